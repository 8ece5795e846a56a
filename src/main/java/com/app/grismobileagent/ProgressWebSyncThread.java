/*
 * Sends a progress tick to the given Handler about every 100 ms, with total in arg1, until another
 * thread calls setState(STATE_DONE). A stop set during a sleep still lets one last message out
 * before the loop exits.
 */
package com.app.grismobileagent;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class ProgressWebSyncThread extends Thread {
      Handler mHandler;
      final static int STATE_DONE = 0;
      final static int STATE_RUNNING = 1;
      /**
       * Written from another thread, so volatile; running from construction, so a stop set
       * before run starts is kept.
       */
      volatile int mState = STATE_RUNNING;
      int total;
      ProgressWebSyncThread(Handler h) {
            mHandler = h;
      }
      public void run() {
            total = 0;
            while (mState == STATE_RUNNING) {
                  try {
                        // An interrupt is only logged and the loop continues; only mState ends it.
                        Thread.sleep(100);
                  } catch (InterruptedException e) {
                        Log.e("ERROR", "Thread Interrupted");
                  }      		            
                  Message msg = mHandler.obtainMessage();
                  msg.arg1 = total;
                  mHandler.sendMessage(msg);
            }      
      }
      public void setState(int state) {
            mState = state;
      }
}
