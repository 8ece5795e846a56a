/*
 * Broadcast receiver whose onReceive does nothing, so any delivered broadcast is ignored.
 */
package com.app.grismobileagent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartUp extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
	
}
