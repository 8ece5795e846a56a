/*
 * Plays four short feedback sounds from raw resources without blocking the caller, since each
 * public method hands its work to a new thread. The four methods differ only in which static
 * player and resource they use.
 */
package com.app.grismobileagent;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * Lazily created shared players, one per sound; a call while that sound is still playing is
 * ignored rather than restarted. The workers create and start the players under the class lock,
 * so calls in quick succession share one player.
 */
public class Sound {

	private static final String LOG_TAG = "dLog-Sound";

	private static MediaPlayer mError;
	private static MediaPlayer mWarning;
	private static MediaPlayer mSuccess;
	private static MediaPlayer mBeep;
	
	/**
	 * The context is used only when the player is first created; later calls reuse that player
	 * whatever context they pass.
	 */
	public static void error(final Context context){
		new Thread(new Runnable() {
			public void run() {
				synchronized (Sound.class) {
					if (mError == null){
						// MediaPlayer.create returns a player that is already prepared, so start
						// can follow without a prepare call.
						mError = MediaPlayer.create(context, R.raw.sound_error);	
						mError.setLooping(false);
					}
					if (mError.isPlaying()) {
						// Only logs; the sound already playing continues and this request is
						// dropped.
						Log.d(LOG_TAG,"mError.stop()");
					} else {
						Log.d(LOG_TAG,"mError.start()");	
						mError.start();
					}
				}
			}
		}).start();
	}
	
	public static void warning(final Context context){
		new Thread(new Runnable() {
			public void run() {
				synchronized (Sound.class) {
					if (mWarning == null){
						mWarning = MediaPlayer.create(context, R.raw.sound_warning);	
						mWarning.setLooping(false);
					}
					if (mWarning.isPlaying()) {
						Log.d(LOG_TAG,"mWarning.stop()");
					} else {
						Log.d(LOG_TAG,"mWarning.start()");	
						mWarning.start();
					}
				}
			}
		}).start();
	}
	
	public static void beep(final Context context){
		new Thread(new Runnable() {
			public void run() {
				synchronized (Sound.class) {
					if (mBeep == null){
						mBeep = MediaPlayer.create(context, R.raw.sound_beep);	
						mBeep.setLooping(false);
					}
					if (mBeep.isPlaying()) {
						Log.d(LOG_TAG, "mSuccess.stop()");
					} else {
						Log.d(LOG_TAG, "mSuccess.start()");	
						mBeep.start();
					}
				}
			}
		}).start();
	}
	
	public static void success(final Context context){
		new Thread(new Runnable() {
			public void run() {
				synchronized (Sound.class) {
					if (mSuccess == null){
						mSuccess = MediaPlayer.create(context, R.raw.sound_success);	
						mSuccess.setLooping(false);
					}
					if (mSuccess.isPlaying()) {
						Log.d(LOG_TAG,"mSuccess.stop()");
					} else {
						Log.d(LOG_TAG,"mSuccess.start()");	
						mSuccess.start();
					}
				}
			}
		}).start();
	}
	
}
