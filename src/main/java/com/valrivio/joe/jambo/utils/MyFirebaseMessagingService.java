/*
 * Receives Firebase Cloud Messaging token callbacks and forwards the token to GameSparks as a push
 * registration, but only while a GameSparks session exists and is authenticated. A token arrives
 * either through the service's onNewToken callback or through sendTokenToServer, which fetches the
 * current token asynchronously. Both paths end in sendTokenToGS, which sends the request and logs
 * the outcome. Incoming messages are only logged.
 */
package com.valrivio.joe.jambo.utils;

import android.util.Log;

import com.gamesparks.sdk.GSEventConsumer;
import com.gamesparks.sdk.android.GSAndroidPlatform;
import com.gamesparks.sdk.api.autogen.GSResponseBuilder;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Shared log tag for the static registration helpers and the service callbacks.
     */
    private final static String TAG = "MessagingService";

    /**
     * Registers a newly issued token with GameSparks.
     *
     * @param token
     */
    @Override
    public void onNewToken(String token) {
        sendTokenToGS(token);
    }

    /**
     * Static, so it can be called without a service instance; the token lookup is asynchronous, so
     * this returns before any registration request is sent.
     */
    public static void sendTokenToServer() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        // On failure only a warning is logged: there is no retry and nothing is
                        // registered.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }
                        String token = task.getResult().getToken();
                        sendTokenToGS(token);
                    }
                });
    }

    // Only registers the token while a GameSparks session is authenticated
    private static void sendTokenToGS(final String token) {
        // Without an authenticated session the token is dropped silently and is registered only if
        // one of the two entry points runs again later.
        if (GSAndroidPlatform.gs() != null && GSAndroidPlatform.gs().isAuthenticated()) {
            GSAndroidPlatform.gs().getRequestBuilder().createPushRegistrationRequest()
                    .setDeviceOS("FCM")
                    .setPushId(token)
                    .send(new GSEventConsumer<GSResponseBuilder.PushRegistrationResponse>() {
                        @Override
                        public void onEvent(GSResponseBuilder.PushRegistrationResponse response) {
                            // The outcome is only logged at debug level and is never reported back
                            // to any caller.
                            if (response.hasErrors()) {
                                Log.d(TAG, "Failed push registration - token : \n" + GSUtils.parseError(response.getObject("error")));
                            } else {
                                Log.d(TAG, "Successful push registration");
                            }
                        }
                    });
        }
    }


    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Only the message type is logged; the payload and any notification are left unused here.
        Log.d(TAG, "onMessageReceived: type: " + message.getMessageType());
    }
}
