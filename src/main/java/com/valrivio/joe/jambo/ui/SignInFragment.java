/*
 * Registration form that reads a username, password, password confirmation and email, checks them
 * in that order and reports only the first failing check with a toast. When all checks pass, the
 * trimmed values go to the host activity through
 * SignInAvatarSelectionFragment.SigninFragmentListener.processSignInInfos. Nothing is stored here.
 */
package com.valrivio.joe.jambo.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.valrivio.joe.jambo.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SignInFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SignInFragment extends Fragment {

    private EditText mUsernameEditText, mPasswordEditText, mPasswordConfirmEditText, mEmailEditText;

    public SignInFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment SignInFragment.
     */
    public static SignInFragment newInstance() {
        return new SignInFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sign_in, container, false);

        mUsernameEditText = view.findViewById(R.id.signin_username);
        mPasswordEditText = view.findViewById(R.id.signin_password);
        mPasswordConfirmEditText = view.findViewById(R.id.signin_password_confirm);
        mEmailEditText = view.findViewById(R.id.signin_email);

        Button signinButton = view.findViewById(R.id.btn_signin);
        signinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // All four values are trimmed, passwords included, so " secret1 " is checked and
                // sent as "secret1".
                String username = mUsernameEditText.getText().toString().trim();
                String password = mPasswordEditText.getText().toString().trim();
                String passwordConfirm = mPasswordConfirmEditText.getText().toString().trim();
                String email = mEmailEditText.getText().toString().trim();

                // The else-if chain stops at the first failure, so a bad username hides any
                // password or email problem until it is corrected.
                if(! isUsernameValid(username)) {
                    Toast.makeText(getActivity(), R.string.invalid_username, Toast.LENGTH_SHORT).show();
                } else if(! isPasswordValid(password)) {
                    Toast.makeText(getActivity(), R.string.invalid_password, Toast.LENGTH_SHORT).show();
                } else if(! passwordConfirm.equals(password)) {
                    Toast.makeText(getActivity(), R.string.invalid_pwd_confirm, Toast.LENGTH_SHORT).show();
                } else if (! isEmailValid(email)) {
                    Toast.makeText(getActivity(), R.string.invalid_email, Toast.LENGTH_SHORT).show();
                } else {
                    // The sign-in infos are transmitted to the parent activity holding this fragment
                    SignInAvatarSelectionFragment.SigninFragmentListener listener = (SignInAvatarSelectionFragment.SigninFragmentListener)getActivity();
                    // The host activity must implement SigninFragmentListener, or the cast above
                    // throws ClassCastException on a valid submit.
                    listener.processSignInInfos(username, password, email);
                }
            }
        });

        return view;
    }

    private boolean isUsernameValid(String username) {

        // The whole string must be 3 to 15 characters drawn from ASCII letters, digits,
        // underscore, dot and hyphen. "jo" fails for length, "joe.k_2" passes and "joé" fails.
        String pattern="^[a-z0-9_A-Z.-]{3,15}$";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(username);
        return m.matches();
    }

    private boolean isPasswordValid(String pwd) {
        // Only the length is checked: six or more characters after trimming, with any characters
        // allowed.
        return pwd.length()>=6;
    }

    private boolean isEmailValid(String email) {
        String expression = "^([_a-zA-Z0-9-]+(\\.[_a-zA-Z0-9-]+)*@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*(\\.[a-zA-Z]{1,6}))?$";
        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }
}
