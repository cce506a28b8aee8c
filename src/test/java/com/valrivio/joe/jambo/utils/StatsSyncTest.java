/*
 * Checks the path from LocalGameHistoryViewModel to the server: a change is added to the stored
 * record and sent, and the record's mShallBeSynced flag is cleared only when the server accepts
 * it. The server's copy is read through a second client that logs in as the same player, so the
 * test sees what another device would. Two further tests cover creating a missing record and
 * checking that a cleared view model can be collected.
 */
package com.valrivio.joe.jambo.utils;

import static com.valrivio.joe.jambo.TestSupport.app;
import static com.valrivio.joe.jambo.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;

import com.gamesparks.sdk.android.GSAndroidPlatform;
import com.gamesparks.sdk.api.GSData;
import com.gamesparks.sdk.api.autogen.GSResponseBuilder;
import com.valrivio.joe.jambo.TestSupport;
import com.valrivio.joe.jambo.db.MyRoomDatabase;
import com.valrivio.joe.jambo.db.dao.LocalGameHistoryDAO;
import com.valrivio.joe.jambo.db.entity.LocalGameHistoryItem;
import com.valrivio.joe.jambo.model.Me;
import com.valrivio.joe.jambo.viewmodel.LocalGameHistoryViewModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

/** Job 15: every local stats change is sent (SYNC_STATS) and marked synced once the server accepts it. */
@RunWith(RobolectricTestRunner.class)
public class StatsSyncTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void aStatsChangeSendsTheStoredValuesAndIsMarkedSynced() {
        String id = TestSupport.signedInPlayer("ana");
        LocalGameHistoryItem stored = dao().getRawItem(id);
        stored.mGamesAgainstMe = 4;
        stored.mLossesAgainstMe = 2;
        stored.mKoraGivenByMe = 1;
        dao().insert(stored);

        LocalGameHistoryItem change = new LocalGameHistoryItem();
        change.mBalance = 30;
        change.mGamesAgainstMe = 1;
        change.mLossesAgainstMe = 1;
        change.mKoraGivenByMe = 1;
        // The change is expected to be added to the stored values: 200 + 30 = 230 coins, 4 + 1 = 5
        // games, 2 + 1 = 3 wins and 1 + 1 = 2 koras, the same numbers the server must then hold.
        new LocalGameHistoryViewModel(app()).update(change);
        settle();

        LocalGameHistoryItem item = dao().getRawItem(id);
        assertEquals(230, item.mBalance);
        assertEquals(5, item.mGamesAgainstMe);
        assertEquals(0, item.mShallBeSynced);
        GSResponseBuilder.AccountDetailsResponse server = accountDetailsFromAnotherDevice("ana");
        // On the server, SYNC_STATS copies every NB_ key into the player's stats and BALANCE into
        // currency1, and AccountDetailsRequest returns these as currency1 and scriptData.
        assertEquals(230, (long) server.getCurrency1());
        GSData stats = server.getScriptData();
        assertEquals(5, (int) stats.getInteger("NB_GAMES_PLAYED"));
        assertEquals(3, (int) stats.getInteger("NB_GAMES_WON"));
        assertEquals(2, (int) stats.getInteger("NB_KORAS"));
    }

    @Test
    public void aChangeTheServerRefusesStaysMarkedToSync() {
        // a local record whose player is not authenticated on this client
        Me.setID("5f5e1000000000000000002a");
        LocalGameHistoryItem stored = new LocalGameHistoryItem();
        stored.mBalance = 100;
        dao().insert(stored);
        TestSupport.appClient();

        // handle() refuses any request from a client whose player the server does not know, so 100
        // - 60 = 40 is kept locally and mShallBeSynced must stay 1.
        new LocalGameHistoryViewModel(app()).updateBalance(-60);
        settle();

        LocalGameHistoryItem item = dao().getRawItem(Me.getID());
        assertEquals(40, item.mBalance);
        assertEquals(1, item.mShallBeSynced);
    }

    @Test
    public void initDbCreatesTheRecordOfAPlayerWhoHasNone() {
        Me.setID("5f5e1000000000000000002b");
        Me.setDisplayName("ana");
        LocalGameHistoryViewModel viewModel = new LocalGameHistoryViewModel(app());
        settle();
        viewModel.initDb();
        settle();
        assertEquals("ana", dao().getRawItem(Me.getID()).mDisplayName);
    }

    @Test
    public void aClearedViewModelIsNotKeptByItsRecord() {
        TestSupport.signedInPlayer("ana");
        ViewModelStore screen = new ViewModelStore();
        // Only a WeakReference to the view model is kept, so once the store's clear() has run,
        // nothing in the test holds it.
        WeakReference<LocalGameHistoryViewModel> cleared = new WeakReference<>(new ViewModelProvider(screen,
                ViewModelProvider.AndroidViewModelFactory.getInstance(app())).get(LocalGameHistoryViewModel.class));
        settle();
        screen.clear();
        // A garbage collection is only requested, so it is retried up to 10 times with settle in
        // between; the test fails if anything still references the view model.
        for (int i = 0; i < 10 && cleared.get() != null; i++) {
            System.gc();
            settle();
        }
        assertNull(cleared.get());
    }

    private static LocalGameHistoryDAO dao() {
        return MyRoomDatabase.getDatabase(app()).localGameHistoryDAO();
    }

    private static GSResponseBuilder.AccountDetailsResponse accountDetailsFromAnotherDevice(String name) {
        GSAndroidPlatform client = TestSupport.otherClient("phone");
        // send(null) drops the login's response; the login only has to reach the server before the
        // details request, and both are posted in this order with the same delay.
        client.getRequestBuilder().createAuthenticationRequest().setUserName(name).setPassword("secret").send(null);
        AtomicReference<GSResponseBuilder.AccountDetailsResponse> response = new AtomicReference<>();
        // response::set keeps the answer when it arrives; if settle does not run it, null is
        // returned.
        client.getRequestBuilder().createAccountDetailsRequest().send(response::set);
        settle();
        return response.get();
    }
}
