/*
 * These tests drive the sign-up and log-in screens through Robolectric in the order a user meets
 * them. The splash activity is built first, and the intent it starts opens LoginSignInActivity.
 * Each test then fills fields, clicks buttons and calls settle() before it checks the latest toast
 * or snackbar, the next started activity or the Room record of the player. current() looks up
 * whatever fragment R.id.fragment_container holds at that moment, so every helper acts on the
 * screen actually shown. What the server knows is checked from a separate client, so a passing
 * authentication there does not depend on this device's local state.
 */
package com.valrivio.joe.jambo.ui;

import static com.valrivio.joe.jambo.TestSupport.app;
import static com.valrivio.joe.jambo.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.gamesparks.sdk.android.GSAndroidPlatform;
import com.gamesparks.sdk.api.autogen.GSResponseBuilder;
import com.valrivio.joe.jambo.R;
import com.valrivio.joe.jambo.TestSupport;
import com.valrivio.joe.jambo.db.MyRoomDatabase;
import com.valrivio.joe.jambo.db.entity.LocalGameHistoryItem;
import com.valrivio.joe.jambo.model.Me;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

/** Jobs 2 (sign up) and 3 (log in), reached from the launcher as the user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class LoginSignInTest {

    /**
     * Built in setUp from the splash screen's next intent; shadowOf(mActivity) later reports the
     * activity it starts after a sign-up or log-in.
     */
    private LoginSignInActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // Runs before any activity is built, so the splash screen already starts from the state
        // TestSupport.reset leaves.
        TestSupport.reset();
        // The splash screen must run first, because its started intent is what opens the login
        // activity below.
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Lets the splash screen finish its work, so its next started activity exists before it is
        // read.
        settle();
        // Uses the splash screen's own intent rather than a fresh one, so any extras it sets reach
        // the login activity as they would on a device.
        mActivity = Robolectric.buildActivity(LoginSignInActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        settle();
    }

    @Test
    public void signUpCreatesThePlayerAndOpensTheHomeScreen() {
        // A valid form leads to the avatar selection fragment, which signUp returns.
        Fragment avatars = signUp("ana", "secret1", "secret1", "ana@example.com");
        // Sending without a chosen avatar must only toast select_avatar; the check on
        // StarterActivity below shows that nothing was started by this click.
        avatars.requireView().findViewById(R.id.signin_button).performClick();
        assertEquals(app().getString(R.string.select_avatar), ShadowToast.getTextOfLatestToast());
        // Picks the third laid-out row, which the assertion below expects to be stored as
        // avatar_016.
        pickAvatar(avatars, 2);
        settle();

        // getNextStartedActivity consumes the intent, so it can be read only once per test.
        assertEquals(StarterActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        // The local record is keyed by the id Me holds after sign-up.
        LocalGameHistoryItem item = MyRoomDatabase.getDatabase(app()).localGameHistoryDAO().getRawItem(Me.getID());
        assertEquals("ana", item.mDisplayName);
        assertEquals("avatar_016", item.mAvatarResName);
        // A new player starts with 200 coins, the same figure the log-in test expects.
        assertEquals(200, item.mBalance);
        // A fresh client authenticating with the same name and password shows that the server
        // created the account.
        assertFalse(authenticate("ana", "secret1").hasErrors());
    }

    @Test
    public void recycledAvatarRowsShowTheCheckMarkOnlyOnThePickedAvatar() {
        // Needs at least two rows laid out, since getChildAt(1) is read next.
        RecyclerView list = signUp("ana", "secret1", "secret1", "ana@example.com").requireView().findViewById(R.id.avatars_recyclerview);
        RecyclerView.ViewHolder first = list.getChildViewHolder(list.getChildAt(0));
        RecyclerView.ViewHolder second = list.getChildViewHolder(list.getChildAt(1));
        // Picks the avatar bound at position 0.
        first.itemView.performClick();
        // the two rows are bound again to each other's avatar, as a scroll recycles them
        list.getAdapter().bindViewHolder(first, 1);
        // After the swap, the check mark has to follow the picked avatar, not the row view that
        // showed it before.
        list.getAdapter().bindViewHolder(second, 0);
        assertEquals(View.INVISIBLE, checkMark(first));
        assertEquals(View.VISIBLE, checkMark(second));
        // The first row now shows the avatar at position 1, so a click moves the pick there and
        // clears the mark from the other row.
        first.itemView.performClick();
        assertEquals(View.VISIBLE, checkMark(first));
        assertEquals(View.INVISIBLE, checkMark(second));
    }

    @Test
    public void signUpChecksTheFieldsInOrder() {
        // Every field is wrong here, and only the username message appears; each later call fixes
        // one more field, so the toast names the first field still wrong.
        assertFormToast(R.string.invalid_username, signUp("jo", "abc", "abd", "bad@"));
        // the password is trimmed before its length is checked
        assertFormToast(R.string.invalid_password, signUp("ana", " abc12 ", "abd", "bad@"));
        // The password passes now, and only the confirmation differs from it.
        assertFormToast(R.string.invalid_pwd_confirm, signUp("ana", "secret1", "secret2", "bad@"));
        assertFormToast(R.string.invalid_email, signUp("ana", "secret1", "secret1", "bad@"));
    }

    @Test
    public void signUpWithATakenNameSaysSo() {
        // Another client takes the name first, so this sign-up has to fail on the server.
        TestSupport.register(TestSupport.otherClient("other"), "ana");
        pickAvatar(signUp("ana", "secret1", "secret1", "ana@example.com"), 0);
        settle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not sign in"));
        // On failure, no activity is started and the form stays in place.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        // Authentication with the password typed here fails, so no account was created with it.
        assertTrue(authenticate("ana", "secret1").hasErrors());
    }

    @Test
    public void logInOnANewDeviceCreatesTheLocalRecord() {
        // The account is registered from another client, so this device starts with no local
        // record for it.
        String id = TestSupport.register(TestSupport.otherClient("old_phone"), "bob").getUserId();
        logIn("bob", "secret");
        assertEquals(StarterActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        // After log-in, Me holds the server's user id.
        assertEquals(id, Me.getID());
        LocalGameHistoryItem item = MyRoomDatabase.getDatabase(app()).localGameHistoryDAO().getRawItem(id);
        assertEquals("bob", item.mDisplayName);
        // The missing local record is created with the same 200 starting coins as a sign-up.
        assertEquals(200, item.mBalance);
    }

    @Test
    public void logInWithAWrongPasswordShowsASnackbar() {
        TestSupport.register(TestSupport.otherClient("old_phone"), "bob");
        logIn("bob", "wrong");
        // The snackbar's text view is found by the Material library's own id.
        TextView snackbar = mActivity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertTrue(snackbar.getText().toString().startsWith("Could not log in"));
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    private void logIn(String name, String password) {
        // Must be called while the login fragment is shown, since its fields are looked up there.
        View login = current().requireView();
        ((EditText) login.findViewById(R.id.login_username)).setText(name);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        settle();
    }

    /** Opens the sign-up form if needed, fills it in, sends it and returns the fragment shown then. */
    private Fragment signUp(String name, String password, String confirmation, String email) {
        // The login fragment is shown first; its btn_signin switches to the sign-up form. When a
        // test calls this again, the form is already shown and the switch is skipped.
        if (current() instanceof LoginFragment) {
            current().requireView().findViewById(R.id.btn_signin).performClick();
            settle();
        }
        View form = current().requireView();
        ((EditText) form.findViewById(R.id.signin_username)).setText(name);
        ((EditText) form.findViewById(R.id.signin_password)).setText(password);
        ((EditText) form.findViewById(R.id.signin_password_confirm)).setText(confirmation);
        ((EditText) form.findViewById(R.id.signin_email)).setText(email);
        // Returns whatever is shown after settling: the same SignInFragment when a check fails, or
        // the avatar selection fragment when the form passes.
        form.findViewById(R.id.btn_signin).performClick();
        settle();
        return current();
    }

    private static void pickAvatar(Fragment avatars, int position) {
        // Fails at once if the form did not lead to avatar selection.
        assertTrue(avatars instanceof SignInAvatarSelectionFragment);
        ((RecyclerView) avatars.requireView().findViewById(R.id.avatars_recyclerview)).getChildAt(position).performClick();
        // Sends the choice without settling, so the caller settles before it checks the result.
        avatars.requireView().findViewById(R.id.signin_button).performClick();
    }

    private static int checkMark(RecyclerView.ViewHolder row) {
        // Returns the View visibility constant of the row's check mark.
        return row.itemView.findViewById(R.id.is_selected_imageview).getVisibility();
    }

    private Fragment current() {
        // Returns null when the container holds no fragment.
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void assertFormToast(int text, Fragment shown) {
        // A failed check keeps the form on screen, and its message is the latest toast.
        assertTrue(shown instanceof SignInFragment);
        assertEquals(app().getString(text), ShadowToast.getTextOfLatestToast());
    }

    /** Logs in from another device, to see what the server knows. */
    private static GSResponseBuilder.AuthenticationResponse authenticate(String name, String password) {
        // The callback stores the response; it stays null, and so does the return value, if no
        // response arrives before settle returns.
        AtomicReference<GSResponseBuilder.AuthenticationResponse> response = new AtomicReference<>();
        // A separate client named "check" keeps this request apart from the login activity's own
        // session.
        GSAndroidPlatform client = TestSupport.otherClient("check");
        client.getRequestBuilder().createAuthenticationRequest().setUserName(name).setPassword(password).send(response::set);
        settle();
        return response.get();
    }
}
