/*
 * Hosts the login and sign-up fragments in one container and carries out registration. Sign-up
 * takes two steps: processSignInInfos keeps the username, password and email, then the avatar
 * screen calls signIn. signIn sends a registration request with the email and avatar as script
 * data. On success the new account is looked up in the local store and inserted if absent, and the
 * app moves to StarterActivity once a stored record is observed.
 */
package com.valrivio.joe.jambo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.gamesparks.sdk.GSEventConsumer;
import com.gamesparks.sdk.android.GSAndroidPlatform;
import com.gamesparks.sdk.api.GSData;
import com.gamesparks.sdk.api.autogen.GSRequestBuilder;
import com.gamesparks.sdk.api.autogen.GSResponseBuilder;
import com.valrivio.joe.jambo.R;
import com.valrivio.joe.jambo.db.entity.LocalGameHistoryItem;
import com.valrivio.joe.jambo.model.Me;
import com.valrivio.joe.jambo.utils.MyFirebaseMessagingService;
import com.valrivio.joe.jambo.viewmodel.LocalGameHistoryViewModel;

import java.util.HashMap;
import java.util.Map;

public class LoginSignInActivity extends AppCompatActivity implements LoginFragment.LoginFragmentListener, SignInAvatarSelectionFragment.SigninFragmentListener {
    private String mUsername;
    private String mPassword;
    private String mEmail;
    private LocalGameHistoryViewModel mLocalAccountInfosViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLocalAccountInfosViewModel = new ViewModelProvider(this).get(LocalGameHistoryViewModel.class);
        setContentView(R.layout.activity_login_sign_in);
        // Login is the starting fragment and is added without a back stack entry, so pressing back
        // from it leaves the activity.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, new LoginFragment())
                .commit();
    }

    @Override
    public void showSigninFragment() {
        showFragment(new SignInFragment());
    }

    /**
     * Replacing with a back stack entry lets back return to the previous screen;
     * commitAllowingStateLoss lets the commit go through after state is saved, but the change is
     * lost if the activity is restored.
     */
    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void signIn(String avatar) {
        Map<String, Object> data = new HashMap<>();
        data.put("email", mEmail);
        data.put("avatar", avatar);
        if (GSAndroidPlatform.gs() != null) {
            GSRequestBuilder.RegistrationRequest registrationRequest = GSAndroidPlatform.gs().getRequestBuilder().createRegistrationRequest();
            registrationRequest = registrationRequest.setUserName(mUsername)
                    .setPassword(mPassword)
                    .setDisplayName(mUsername);
            registrationRequest.setScriptData(data);

            registrationRequest.send(new GSEventConsumer<GSResponseBuilder.RegistrationResponse>() {
                @Override
                public void onEvent(final GSResponseBuilder.RegistrationResponse registrationResponse) {
                    if (registrationResponse.hasErrors()) {
                        GSData error = registrationResponse.getObject("error");

                        MyFirebaseMessagingService.sendTokenToServer();
                        String e = error != null ? error.getString("DETAILS") : null;
                        Toast.makeText(LoginSignInActivity.this, "Could not sign in!: " + e, Toast.LENGTH_LONG).show();

                    } else {
                        //Check if locally stored account infos
                        mLocalAccountInfosViewModel.getItem(registrationResponse.getUserId()).observe(LoginSignInActivity.this, new Observer<LocalGameHistoryItem>() {
                            @Override
                            public void onChanged(LocalGameHistoryItem localAccountInfos) {
                                if (localAccountInfos == null) {
                                    LocalGameHistoryItem localAccount = LocalGameHistoryItem.fromGSRegistrationResponse(registrationResponse);
                                    mLocalAccountInfosViewModel.insert(localAccount);
                                } else {
                                    Me.setID(localAccountInfos.mMyPlayerId);
                                    startActivity(new Intent(getBaseContext(), StarterActivity.class));
                                    finish();
                                    overridePendingTransition(R.anim.slide_out, R.anim.slide_in);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void processSignInInfos(String username, String password, String email) {
        mUsername = username;
        mPassword = password;
        mEmail = email;
        // Any empty field stops here and leaves the user on the current screen, although the
        // values stay stored; a null argument would throw on equals.
        if (mUsername.equals("") || mPassword.equals("") || mEmail.equals(""))
            return;
        showFragment(new SignInAvatarSelectionFragment());
    }
}
