package com.valrivio.joe.jambo.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrivio.joe.jambo.R;
import com.valrivio.joe.jambo.model.Avatars;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SignInAvatarSelectionFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SignInAvatarSelectionFragment extends Fragment {

    /**
     * Avatar step of sign-up. The chosen avatar name goes to the host activity through
     * SigninFragmentListener.
     */
    private Context mContext;
    private SigninFragmentListener mListener;
    private RecyclerView mAvatarsRecyclerView;

    public SignInAvatarSelectionFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment SignInAvatarSelectionFragment.
     */
    public static SignInAvatarSelectionFragment newInstance() {
        return new SignInAvatarSelectionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sign_in_avatar, container, false);
        Button signinButton = view.findViewById(R.id.signin_button);

        mAvatarsRecyclerView = view.findViewById(R.id.avatars_recyclerview);
        Avatars adapter = new Avatars(getContext());
        mAvatarsRecyclerView.setAdapter(adapter);
        // mContext is set in onAttach, which runs before onCreateView, so it is non-null here.
        mAvatarsRecyclerView.setLayoutManager(new GridLayoutManager(mContext, 4));
        mAvatarsRecyclerView.addItemDecoration(new CpuPersonaRecyclerViewSpacing(4));

        signinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Avatars avatars = (Avatars)mAvatarsRecyclerView.getAdapter();
                String avatarName = avatars.getSelectedAvatarName();
                // A null name means no avatar is selected yet. Nothing is sent and the user is
                // asked to pick one.
                if(avatarName!=null) {
                    // The picked avatar is transmitted to the parent activity holding this fragment
                    mListener.signIn(avatarName);
                } else {
                    Toast.makeText(getActivity(), R.string.select_avatar, Toast.LENGTH_SHORT).show();
                }

            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement the listener, otherwise attaching fails immediately.
        if (context instanceof SigninFragmentListener) {
            mListener = (SigninFragmentListener) context;
            mContext = context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement LoginSigninFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment keeps no reference to an activity that is gone.
        mListener = null;
    }

    /**
     * Both sign-up steps report through this interface. SignInFragment also casts its activity to
     * it.
     */
    public interface SigninFragmentListener {
        void signIn(String avatarName);
        void processSignInInfos(String username, String pwd, String emailAddress);
    }
}
