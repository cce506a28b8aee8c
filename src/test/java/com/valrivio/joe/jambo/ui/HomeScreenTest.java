/*
 * Checks the signed-in player's home screen under Robolectric. It covers the name, coins and
 * avatar taken from the local Room record, the rotating tips, a sound toggle that survives a new
 * activity, the share chooser, the info pager, and the stats page with the player's level. Where a
 * test needs particular figures, it edits the record through the DAO before building the activity.
 * Every test signs in a fresh player in setUp, after a reset.
 */
package com.valrivio.joe.jambo.ui;

import static com.valrivio.joe.jambo.TestSupport.app;
import static com.valrivio.joe.jambo.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.valrivio.joe.jambo.R;
import com.valrivio.joe.jambo.TestSupport;
import com.valrivio.joe.jambo.db.MyRoomDatabase;
import com.valrivio.joe.jambo.db.dao.LocalGameHistoryDAO;
import com.valrivio.joe.jambo.db.entity.LocalGameHistoryItem;
import com.valrivio.joe.jambo.model.JamboLevel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.Date;

/** Job 4: the home screen of a signed-in player. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * Id of the player signed in for each test, used to fetch and rewrite that player's record.
     */
    private String mId;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        mId = TestSupport.signedInPlayer("ana");
    }

    @Test
    public void showsThePlayerFromTheLocalRecordAndRotatesTheTips() {
        LocalGameHistoryItem item = dao().getRawItem(mId);
        item.mBalance = 321;
        // The edited record is written back with insert before the activity is built, so the
        // screen reads 321.
        dao().insert(item);
        ActivityController<StarterActivity> controller = Robolectric.buildActivity(StarterActivity.class).setup();
        settle();
        StarterActivity home = controller.get();
        assertEquals("ana", text(home.findViewById(R.id.player_display_name)));
        assertEquals("321", text(home.findViewById(R.id.coins_amount_textview)));
        assertEquals(R.drawable.avatar_001, resourceOf(home.findViewById(R.id.avatar_image_id)));

        // the tips (GET_TIPS) are kept when they arrive, and shown from the next resume on
        controller.pause().resume();
        // The tips view is read only after the pause and resume, when the tips are shown.
        View tips = home.findViewById(R.id.tips_textview);
        String first = text(tips);
        tips.performClick();
        String second = text(tips);
        tips.performClick();
        String third = text(tips);
        // Three taps cycle first, second, third and back to first, so exactly three distinct tips
        // rotate.
        tips.performClick();
        assertTrue(first.length() > 0);
        assertNotEquals(first, second);
        assertNotEquals(second, third);
        assertNotEquals(first, third);
        assertEquals(first, text(tips));
    }

    @Test
    public void soundToggleIsKeptAndShareSendsAText() {
        StarterActivity home = Robolectric.buildActivity(StarterActivity.class).setup().get();
        settle();
        assertEquals(R.drawable.sound_on_icon, resourceOf(home.findViewById(R.id.sounds_imagebutton)));
        home.findViewById(R.id.sounds_imagebutton).performClick();
        assertEquals(R.drawable.sound_off_icon, resourceOf(home.findViewById(R.id.sounds_imagebutton)));
        StarterActivity again = Robolectric.buildActivity(StarterActivity.class).setup().get();
        // A newly built activity also shows sound off, so the toggle is stored rather than held by
        // one activity.
        assertEquals(R.drawable.sound_off_icon, resourceOf(again.findViewById(R.id.sounds_imagebutton)));

        home.findViewById(R.id.share_imagebutton).performClick();
        // Sharing starts a chooser that wraps a plain-text send intent.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains(app().getString(R.string.jambo_app_link)));
        // The shared text holds the app link and ends with the player's name.
        assertTrue(text.endsWith("ana"));
    }

    @Test
    public void infoShowsSevenHowToPagesThenTheCredits() {
        StarterActivity home = Robolectric.buildActivity(StarterActivity.class).setup().get();
        settle();
        home.findViewById(R.id.info_imagebutton).performClick();
        settle();
        DialogFragment info = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("Jambo");
        assertTrue(info.requireDialog().isShowing());
        ViewPager pager = info.requireView().findViewById(R.id.info_viewpager);
        FragmentStatePagerAdapter pages = (FragmentStatePagerAdapter) pager.getAdapter();
        // Eight pages: seven how-to pages, then the credits page.
        assertEquals(8, pages.getCount());
        int[] texts = {R.string.fragment_1_text, R.string.fragment_2_text, R.string.fragment_3_text, R.string.fragment_4_text,
                R.string.fragment_5_text, R.string.fragment_6_text, R.string.fragment_7_text};
        for (int page = 0; page < 7; page++) {
            pager.setCurrentItem(page);
            settle();
            assertEquals(app().getString(texts[page]), text(pages.getItem(page).requireView().findViewById(R.id.info_fragment_textview)));
        }
        pager.setCurrentItem(7);
        settle();
        // The credits page's privacy link opens the privacy policy URL in a view intent.
        pages.getItem(7).requireView().findViewById(R.id.privacy_policy).performClick();
        Intent privacy = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(app().getString(R.string.privacy_policy_url), privacy.getDataString());
    }

    @Test
    public void statsShowRegistrationDateCoinsGamesKorasAndLevel() throws Exception {
        LocalGameHistoryItem item = dao().getRawItem(mId);
        item.mBalance = 1234;
        item.mGamesAgainstMe = 800;
        item.mLossesAgainstMe = 500;
        item.mKoraGivenByMe = 3;
        item.mKoraGivenToMe = 2;
        item.mDoubleKoraGivenByMe = 1;
        item.mDoubleKoraGivenToMe = 4;
        dao().insert(item);
        StarterActivity home = Robolectric.buildActivity(StarterActivity.class).setup().get();
        settle();
        // Searches the whole window for a view with the text Stats, clicks it, and fails if none
        // is found.
        assertTrue(clickText(home.getWindow().getDecorView(), "Stats"));
        settle();

        View stats = home.getSupportFragmentManager().findFragmentByTag("Stats").requireView();
        // the stand-in's ids start with the registration time in seconds, as GameSparks' do
        assertEquals(app().getString(R.string.registered_since, DateFormat.getDateInstance().format(new Date())),
                text(stats.findViewById(R.id.stats_registration_time_textview)));
        assertEquals("1234", text(stats.findViewById(R.id.stats_coins_amount_textview)));
        // 800 games with mLossesAgainstMe at 500 show 500 on the left and 800 − 500 = 300 on the
        // right.
        assertValues(stats.findViewById(R.id.played_games), 500, 300);
        assertValues(stats.findViewById(R.id.koras), 3, 2);
        assertValues(stats.findViewById(R.id.double_koras), 1, 4);
        // 500 won of 800 games: above 60 % in the 701-1000 band
        Field level = JamboLevelView.class.getDeclaredField("mJamboLevel");
        // Reflection reads the private mJamboLevel field, so renaming that field breaks this test.
        level.setAccessible(true);
        assertEquals(JamboLevel.PETIT_NERVEUX.ordinal(), level.getInt(stats.findViewById(R.id.stats_levelview)));
        // above 1500 games: the highest level
        item.mGamesAgainstMe = 1600;
        dao().insert(item);
        settle();
        // The stats view picks up the rewritten record without being rebuilt, so it follows the
        // database live.
        assertEquals(JamboLevel.DONMAN.ordinal(), level.getInt(stats.findViewById(R.id.stats_levelview)));
    }

    private static void assertValues(StatsItemView view, float left, float right) {
        // A delta of 0 requires the float values to match exactly.
        assertEquals(left, view.getLeftValue(), 0);
        assertEquals(right, view.getRightValue(), 0);
    }

    private static LocalGameHistoryDAO dao() {
        return MyRoomDatabase.getDatabase(app()).localGameHistoryDAO();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static int resourceOf(View imageView) {
        // Robolectric reports which resource id the drawable was created from, which identifies
        // the icon shown.
        return shadowOf(((ImageView) imageView).getDrawable()).getCreatedFromResId();
    }

    /**
     * Depth-first search that clicks the first view whose text equals the given string, and
     * returns false when no view matches.
     */
    private static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
