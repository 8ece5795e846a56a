/*
 * Receives Firebase Cloud Messaging callbacks. It turns each data value of an incoming message
 * into a notification through Notificator, and registers this device's messaging tokens with the
 * server. Tokens come from the instance-ID lookup started in the constructor and from onNewToken.
 * Both append the token to mTokens and then call sendRegistrationToServer. That method posts only
 * the head of the queue, together with the device serial number, and uses mState as a busy flag so
 * that one post runs at a time. The listener drops the head when the reply reports success and
 * clears the flag when the request completes.
 */
package com.app.grismobileagent.FireBase;

import android.util.Log;

import androidx.annotation.NonNull;

import com.app.grismobileagent.HttpPostRequest;
import com.app.grismobileagent.Main;
import com.app.grismobileagent.Notificator;
import com.app.grismobileagent.TargetApi;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.LinkedList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GMAFirebaseMessagingService extends FirebaseMessagingService {

    private static final String LOG_TAG = "dLogGMA-fcmServ";
    private NotificationUtils mNotificationUtils;
    private TargetApi mTargetApi;
    /**
     * Queue of tokens waiting to be registered; the head stays until the server confirms it, so a
     * token whose post fails is sent again on the next send.
     */
    private LinkedList<String> mTokens = new LinkedList<>();
    /**
     * True while a registration post is running; set in sendRegistrationToServer and cleared by
     * complete or by the getFirst failure path.
     */
    private boolean mState = false;

    HttpPostRequest.OnHttpPostRequestListener mOnHttpPostRequestListener =  new HttpPostRequest.OnHttpPostRequestListener() {
        @Override
        public void success(String requestName, int httpStatus, String data) {
            super.success(requestName, httpStatus, data);

            try {

                JSONObject json = new JSONObject(data);
                boolean success = json.getBoolean("success");
                // A reply such as {"success":false}, or one that does not parse, leaves the token
                // at the head to be retried.
                if (success) mTokens.removeFirst();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void complete(String requestName, HttpPostRequest request) {
            super.complete(requestName, request);

            // Clears the busy flag whatever the outcome; no further send starts here, so tokens
            // still queued wait until another token arrives.
            setState(false);
        }
    };

    public GMAFirebaseMessagingService() {

        Log.d(LOG_TAG, "FabFirebaseMessagingService");

        getCurrentToken();
        mNotificationUtils = new NotificationUtils(this);
        mTargetApi = TargetApi.getInstance(this);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {

            Map<String, String> data = remoteMessage.getData();

            if (data != null) {
                // Every value in the payload becomes its own notification and keys are ignored, so
                // a payload with three entries yields three notify calls.
                for (String value : data.values()) {

                    Log.d(LOG_TAG, value);
                    Notificator.notify(this, value);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(LOG_TAG, "FabFirebaseMessagingService Destroy");
    }




    private void getCurrentToken() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w(LOG_TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();

                        mTokens.addLast(token);
                        sendRegistrationToServer();
                    }
                });
    }

    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Log.d(LOG_TAG, "onNewToken");

        mTokens.addLast(token);
        sendRegistrationToServer();
    }

    private void setState(boolean state) {
        mState = state;
    }

    /**
     * Sends the first queued token together with the device serial number to the server,
     * unless a request is already in progress.
     */
    private void sendRegistrationToServer() {

        if (mTokens.isEmpty()) return;
        // A token queued while a request is running stays in the list and is not sent by this
        // call.
        if (mState) return;

        setState(true);

        String token;

        try {

            token = mTokens.getFirst();

        } catch (Exception e) {
            e.printStackTrace();
            setState(false);

            // If the list was emptied between the check and getFirst, this retry returns at the
            // empty check with the flag already cleared.
            sendRegistrationToServer();

            return;
        }


        Log.d(LOG_TAG, "Token = " + token);


        String code = Main.getSerialNo(this);
        final JSONObject data = new JSONObject();

        try {
            data.put("code", code);
            data.put("token", token);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The post runs on a new thread, so the network call stays off the thread that called this
        // method.
        new Thread(new Runnable() {
            @Override
            public void run() {

                mTargetApi.post("firebase", data, mOnHttpPostRequestListener);
            }
        }).start();
    }
}
