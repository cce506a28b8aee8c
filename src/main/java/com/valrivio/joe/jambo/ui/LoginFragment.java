/*
 * Login screen that reads the username and password and sends an authentication request to the
 * game backend. On success it looks up the account in the local game-history store. When a stored
 * record exists, the player id is set and the app moves to StarterActivity; when none exists, a
 * record is built from the response and inserted. The hosting activity must implement
 * LoginFragmentListener, which is used to switch to the sign-up screen.
 */
package com.valrivio.joe.jambo.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.gamesparks.sdk.GSEventConsumer;
import com.gamesparks.sdk.android.GSAndroidPlatform;
import com.gamesparks.sdk.api.GSData;
import com.gamesparks.sdk.api.autogen.GSRequestBuilder;
import com.gamesparks.sdk.api.autogen.GSResponseBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.valrivio.joe.jambo.R;
import com.valrivio.joe.jambo.db.entity.LocalGameHistoryItem;
import com.valrivio.joe.jambo.model.Me;
import com.valrivio.joe.jambo.viewmodel.LocalGameHistoryViewModel;

public class LoginFragment extends Fragment {
    private EditText mUsernameEditText;
    private EditText mPasswordEditText;
    private LoginFragmentListener mListener;
    private LocalGameHistoryViewModel mLocalAccountInfosViewModel;

    public interface LoginFragmentListener {
        void showSigninFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing here means a host without the interface is found on attach rather than on the
        // first tap of the sign-up button.
        if (context instanceof LoginFragmentListener) {
            mListener = (LoginFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement LoginSigninFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The ViewModel is scoped to the fragment, so it outlives view recreation; the login
        // callback uses it for both the lookup and the insert.
        mLocalAccountInfosViewModel = new ViewModelProvider(this).get(LocalGameHistoryViewModel.class);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        mUsernameEditText = view.findViewById(R.id.login_username);
        mPasswordEditText = view.findViewById(R.id.login_password);
        final ProgressBar progressBar = view.findViewById(R.id.connection_progressbar);
        final Button loginButton = view.findViewById(R.id.btn_login);
        final Button signinButton = view.findViewById(R.id.btn_signin);
        signinButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mListener.showSigninFragment();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Trimming strips surrounding spaces from both fields, including the password,
                // before they are sent.
                final String username = mUsernameEditText.getText().toString().trim();
                final String password = mPasswordEditText.getText().toString().trim();
                // When there is no backend instance, the tap does nothing and the progress bar
                // stays hidden.
                if (GSAndroidPlatform.gs() != null) {
                    // Shown only while a request waits for its answer, which hides it again.
                    progressBar.setVisibility(View.VISIBLE);
                    GSRequestBuilder.AuthenticationRequest authenticationRequest = GSAndroidPlatform.gs().getRequestBuilder().createAuthenticationRequest();
                    authenticationRequest = authenticationRequest.setUserName(username).setPassword(password);
                    authenticationRequest.send(new GSEventConsumer<GSResponseBuilder.AuthenticationResponse>() {
                        public void onEvent(final GSResponseBuilder.AuthenticationResponse authenticationResponse) {
                            if (authenticationResponse.hasErrors()) {

                                GSData error = authenticationResponse.getObject("error");
                                // An error response without an 'error' object gets a generic
                                // connectivity message; otherwise the server's DETAILS text is
                                // shown.
                                String e = error != null ? error.getString("DETAILS") : "Check your internet connection";
                                Snackbar snackBar = Snackbar.make(requireActivity().getWindow().getDecorView()
                                                .findViewById(android.R.id.content),
                                        "Could not log in!: " + e, Snackbar.LENGTH_LONG);
                                snackBar.show();

                            } else {
                                //Check if locally stored account infos
                                mLocalAccountInfosViewModel.getItem(authenticationResponse.getUserId()).
                                        observe(getViewLifecycleOwner(), new Observer<LocalGameHistoryItem>() {
                                            @Override
                                            public void onChanged(LocalGameHistoryItem localAccountInfos) {
                                                if (localAccountInfos == null) {
                                                    LocalGameHistoryItem localAccount = LocalGameHistoryItem.fromGSAuthenticationResponse(authenticationResponse);
                                                    mLocalAccountInfosViewModel.insert(localAccount);
                                                } else {
                                                    Me.setID(localAccountInfos.mMyPlayerId);
                                                    // The login activity finishes after starting
                                                    // StarterActivity, so pressing back does not return
                                                    // here.
                                                    startActivity(new Intent(getContext(), StarterActivity.class));
                                                    requireActivity().finish();
                                                    requireActivity().overridePendingTransition(R.anim.slide_out, R.anim.slide_in);
                                                }
                                            }
                                        });
                            }
                            // Runs for both outcomes, hiding the bar as soon as the response
                            // arrives, before the local lookup answers.
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }
        });

        return view;
    }
}
