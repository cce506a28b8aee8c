package com.valrivio.joe.jambo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.gamesparks.sdk.GSEventConsumer;
import com.gamesparks.sdk.android.GSAndroidPlatform;
import com.gamesparks.sdk.api.autogen.GSResponseBuilder;
import com.valrivio.joe.jambo.R;
import com.valrivio.joe.jambo.db.entity.LocalGameHistoryItem;
import com.valrivio.joe.jambo.model.Me;
import com.valrivio.joe.jambo.utils.GSUtils;
import com.valrivio.joe.jambo.utils.JamboDefaultPrefManager;
import com.valrivio.joe.jambo.utils.MyFirebaseMessagingService;
import com.valrivio.joe.jambo.viewmodel.LocalGameHistoryViewModel;

/**
 * Entry screen. It starts the SDK, refreshes account details once authenticated, then after a
 * short delay routes to StarterActivity or LoginSignInActivity.
 */
public class SplashScreenActivity extends AppCompatActivity {

    private LocalGameHistoryViewModel mLocalAccountInfosViewModel;
    private String mLatestPlayerId = null;
    private Handler mHandler;
    private Runnable mTransition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mLocalAccountInfosViewModel = new ViewModelProvider(this).get(LocalGameHistoryViewModel.class);
        // Null when no player has been stored, in which case the user goes straight to sign-in.
        mLatestPlayerId = JamboDefaultPrefManager.getLatestPlayerId(this);

        mHandler = new Handler();
        mTransition = new Runnable() {
            @Override
            public void run() {
                final SplashScreenActivity activity = SplashScreenActivity.this;
                if(mLatestPlayerId!=null) {
                    //1. We check if the latest id has been stored in Room. If the latest local item is not
                    // found (e.g. the user has a new device), the user is offered to sign in.
                    mLocalAccountInfosViewModel.getItem(mLatestPlayerId).observe(activity, new Observer<LocalGameHistoryItem>() {
                        @Override
                        public void onChanged(LocalGameHistoryItem item) {
                            if(item!=null) {
                                // No need for an explicit login. The latest user is still alive.
                                Me.setID(mLatestPlayerId);
                                transitionToNextActivity(StarterActivity.class);
                            } else {
                                transitionToNextActivity(LoginSignInActivity.class);
                            }
                        }
                    });
                } else {
                    transitionToNextActivity(LoginSignInActivity.class);
                }
            }
        };

        // As we speak, Gamesparks is initializing
        GSUtils.initialiseGS(getApplicationContext());

        if(GSAndroidPlatform.gs() != null) {
            // In case the user is still logged in, we collect the account details and update the account infos accordingly.
            GSAndroidPlatform.gs().setOnAuthenticated(new GSEventConsumer<String>() {
                @Override
                public void onEvent(String s) {

                    // We send the current FCM token to the server.
                    MyFirebaseMessagingService.sendTokenToServer();
                    // gs() is re-checked because this callback runs later, when the instance may
                    // no longer be there.
                    if (GSAndroidPlatform.gs() != null) {
                        GSAndroidPlatform.gs().getRequestBuilder().createAccountDetailsRequest()
                                .send(new GSEventConsumer<GSResponseBuilder.AccountDetailsResponse>() {
                                    @Override
                                    public void onEvent(GSResponseBuilder.AccountDetailsResponse response) {
                                        if (!response.hasErrors()) {
                                            mLocalAccountInfosViewModel.updateFromServer(response, getApplicationContext());
                                        } else {
                                            Log.d("STARTER", "DisplayName error: " + response.getObject("error").getString("DETAILS"));
                                        }
                                    }
                                });
                    }
                    if (GSAndroidPlatform.gs() != null) {
                        // The handler unregisters itself after its first run, so account details
                        // are requested once per registration.
                        GSAndroidPlatform.gs().setOnAuthenticated(null);
                    }
                }
            });
        }

        // Show the splash screen for a little moment before moving on
        mHandler.postDelayed(mTransition, 600);
    }

    @Override
    protected void onDestroy() {
        // A splash left (back) before the delay ends opens no next screen.
        mHandler.removeCallbacks(mTransition);
        super.onDestroy();
    }

    private void transitionToNextActivity(Class<?> nextActivityClass) {
        // finish() removes the splash from the back stack, so Back does not return to it.
        startActivity(new Intent(getBaseContext(), nextActivityClass));
        finish();
        overridePendingTransition(R.anim.slide_out, R.anim.slide_in);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, including when the activity returns to the foreground.
        GSUtils.startGS();
    }
}
