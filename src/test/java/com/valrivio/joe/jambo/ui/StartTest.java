/*
 * Robolectric tests of the start-up path. Each test builds SplashScreenActivity, lets pending work
 * run with settle(), then checks which activity it starts and what the player's
 * LocalGameHistoryItem holds. The helpers save a player whose local record differs from the
 * server's, then clear the process-level state so the splash runs as after a relaunch. Preferences
 * and the Room database are left in place between the steps of a test, which is what lets the
 * first-run migration be checked twice.
 */
package com.valrivio.joe.jambo.ui;

import static com.valrivio.joe.jambo.TestSupport.app;
import static com.valrivio.joe.jambo.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;


import com.gamesparks.sdk.android.GSAndroidPlatform;
import com.valrivio.joe.jambo.TestSupport;
import com.valrivio.joe.jambo.db.MyRoomDatabase;
import com.valrivio.joe.jambo.db.dao.LocalGameHistoryDAO;
import com.valrivio.joe.jambo.db.entity.LocalGameHistoryItem;
import com.valrivio.joe.jambo.model.Me;
import com.valrivio.joe.jambo.utils.JamboDefaultPrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void splashOpensLoginWhenNoPlayerIsStored() {
        // With no saved player the splash is expected to go to LoginSignInActivity;
        // getNextStartedActivity reads the intent Robolectric recorded instead of launching it.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        settle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginSignInActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void splashOpensStarterAndRefreshesTheLocalRecordFromTheServer() throws Exception {
        // 0 means the local record holds no unsent changes, so the splash is expected to overwrite
        // its balance 5, name "old" and 9 games with the server's 200 coins, "ana" and 0 games.
        String id = storedPlayerWithStaleRecord(0);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        settle();
        assertEquals(StarterActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // restartProcess cleared Me's id, so a match shows the splash restored the saved player.
        assertEquals(id, Me.getID());
        LocalGameHistoryItem item = dao().getRawItem(id);
        assertEquals(200, item.mBalance);
        assertEquals("ana", item.mDisplayName);
        assertEquals(0, item.mGamesAgainstMe);
    }

    @Test
    public void splashKeepsALocalRecordThatWaitsToBeSynced() throws Exception {
        // With mShallBeSynced at 1 the record counts as waiting to be sent, so the server's copy
        // must not replace it: 5 and 9 stay.
        String id = storedPlayerWithStaleRecord(1);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        settle();
        LocalGameHistoryItem item = dao().getRawItem(id);
        assertEquals(5, item.mBalance);
        assertEquals(9, item.mGamesAgainstMe);
    }

    @Test
    public void firstRunMigratesTheStatsKeptInPreferences() throws Exception {
        String id = TestSupport.signedInPlayer("ana");
        JamboDefaultPrefManager.saveCurrentPlayerIdAndBalance(app());
        // With no record left the splash has to build one, and the three preference counters 12, 7
        // and 3 are what it is expected to take it from.
        dao().deleteAll();
        JamboDefaultPrefManager.get(app()).edit().putInt(JamboDefaultPrefManager.NB_GAMES_PLAYED, 12)
                .putInt(JamboDefaultPrefManager.NB_GAMES_WON, 7).putInt(JamboDefaultPrefManager.NB_KORAS, 3).apply();
        restartProcess();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        settle();
        LocalGameHistoryItem item = dao().getRawItem(id);
        // NB_GAMES_PLAYED feeds mGamesAgainstMe, NB_GAMES_WON feeds mLossesAgainstMe and NB_KORAS
        // feeds mKoraGivenByMe.
        assertEquals(12, item.mGamesAgainstMe);
        assertEquals(7, item.mLossesAgainstMe);
        assertEquals(3, item.mKoraGivenByMe);

        // only once: a record missing later is made from the server's, not from preferences again
        dao().deleteAll();
        restartProcess();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        settle();
        item = dao().getRawItem(id);
        assertNotNull("the record is made from the server's", item);
        assertEquals(0, item.mGamesAgainstMe);
    }

    private static LocalGameHistoryDAO dao() {
        return MyRoomDatabase.getDatabase(app()).localGameHistoryDAO();
    }

    /** Player "ana" stored as the latest player, with a local record that differs from the server's. */
    private static String storedPlayerWithStaleRecord(int shallBeSynced) throws Exception {
        String id = TestSupport.signedInPlayer("ana");
        // Saving the id marks ana as the latest player; without it the splash would take the login
        // path checked by the first test.
        JamboDefaultPrefManager.saveCurrentPlayerIdAndBalance(app());
        LocalGameHistoryItem item = dao().getRawItem(id);
        item.mBalance = 5;
        item.mDisplayName = "old";
        item.mGamesAgainstMe = 9;
        item.mShallBeSynced = shallBeSynced;
        // The test relies on insert storing this edited copy in place of the record read above,
        // under the same id.
        dao().insert(item);
        // The restart comes last, so the splash sees only what survives a relaunch.
        restartProcess();
        return id;
    }

    /** What a new process forgets: the platform instance and Me (the preferences and the database stay). */
    private static void restartProcess() throws Exception {
        // sInstance is package-private in com.gamesparks.sdk.android, hence the reflection; once
        // it is null, gs() returns null until initialise builds a new client.
        setStatic(GSAndroidPlatform.class, "sInstance", null);
        Me.setID(null);
        Me.setDisplayName(null);
    }

    /**
     * Sets a static field of any access level; getDeclaredField throws NoSuchFieldException when
     * the name is absent, which fails the test.
     */
    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
