/*
 * Feeds challenges built as GSTypes.Challenge through OnlineGameViewModel.insert, then checks both
 * the stored OnlineGameItem and the changes to the signed-in player's LocalGameHistoryItem.
 * challenge() builds the server-shaped maps, store() inserts and polls until the database holds
 * the same challenge string, and local() and stored() read the rows back. Most games are stored
 * twice, first as started and then as finished, because the stats are expected to change only when
 * an earlier stored copy had no winner.
 */
package com.valrivio.joe.jambo.utils;

import static com.valrivio.joe.jambo.TestSupport.app;
import static com.valrivio.joe.jambo.TestSupport.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gamesparks.sdk.api.GSData;
import com.gamesparks.sdk.api.autogen.GSTypes;
import com.valrivio.joe.jambo.TestSupport;
import com.valrivio.joe.jambo.db.MyRoomDatabase;
import com.valrivio.joe.jambo.db.entity.LocalGameHistoryItem;
import com.valrivio.joe.jambo.db.entity.OnlineGameItem;
import com.valrivio.joe.jambo.viewmodel.OnlineGameViewModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Rules of MyRepository.insertOnlineGamesAsyncTask, through OnlineGameViewModel.insert as the app stores challenges. */
@RunWith(RobolectricTestRunner.class)
public class OnlineGameStorageTest {

    /**
     * Id of the signed-in "Alice", used both as a winner id and as the key of the local record.
     */
    private String mMe;
    private OnlineGameViewModel mViewModel;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        mMe = TestSupport.signedInPlayer("Alice");
        // One view model per test; every store goes through it.
        mViewModel = new OnlineGameViewModel(app());
    }

    @Test
    public void statsChangeOnlyWhenTheStoredCopyFirstHasAWinner() throws Exception {
        // a finished game never stored before is only stored
        store(challenge("g1", 20, 2, mMe, "VICTOIRE_SIMPLE"));
        // 200 is unchanged, so storing g1 touched no stats.
        assertStats(200, 0, 0);
        // started (no game data yet), then finished: counted; the same finished copy again: not counted twice
        store(challenge("g2", 20, 2, null, null));
        store(challenge("g2", 20, 2, mMe, "VICTOIRE_SIMPLE"));
        store(challenge("g2", 20, 2, mMe, "VICTOIRE_SIMPLE"));
        // 220 = 200 + one opponent × wager 20 for a two-player simple win, counted once although
        // the finished copy was stored twice.
        assertStats(220, 1, 1);
    }

    @Test
    public void winLossKoraDoubleKoraAndQuitAmounts() throws Exception {
        // winner (null: another player), victory, players, wager; balance change, wins, koras by me,
        // double koras by me, koras to me, double koras to me
        Object[][] cases = {
                {mMe, "VICTOIRE_SIMPLE", 3, 20, 40, 1, 0, 0, 0, 0},
                {mMe, "KORA", 3, 20, 120, 1, 1, 0, 0, 0},
                {mMe, "DOUBLE_KORA", 3, 20, 160, 1, 0, 1, 0, 0},
                {null, "VICTOIRE_SIMPLE", 3, 20, -20, 0, 0, 0, 0, 0},
                {null, "KORA", 2, 20, -60, 0, 0, 0, 1, 0},
                {null, "DOUBLE_KORA", 2, 20, -80, 0, 0, 0, 0, 1},
                // a quit costs four wagers, even to the winner
                {mMe, "QUIT", 2, 20, -80, 0, 0, 0, 0, 0},
                // no wager: no coins, the game still counts
                {mMe, "VICTOIRE_SIMPLE", 2, null, 0, 1, 0, 0, 0, 0},
        };
        // Each case uses its own game id, so each pair of stores is a first start followed by a
        // first finish, and the stats are compared as differences from the values read before the
        // case.
        for (int i = 0; i < cases.length; i++) {
            Object[] c = cases[i];
            LocalGameHistoryItem before = local();
            String id = "game" + i;
            store(challenge(id, (Integer) c[3], (Integer) c[2], null, null));
            // A null winner in the table becomes "bob", another player, so the case is a loss for
            // me.
            store(challenge(id, (Integer) c[3], (Integer) c[2], c[0] == null ? "bob" : mMe, (String) c[1]));
            LocalGameHistoryItem after = local();
            // Worked deltas: with 3 players and wager 20 a simple win gives 2 × 20 = 40, a kora 3
            // × 40 = 120 and a double kora 4 × 40 = 160; a simple loss costs one wager (-20), and
            // a kora or double kora received costs 3 or 4 wagers (-60, -80). The trailing 1 is the
            // single game each case adds, and the second column is checked against
            // mLossesAgainstMe.
            assertArrayEquals(c[1] + " " + c[0], new long[]{(Integer) c[4], (Integer) c[5], (Integer) c[6], (Integer) c[7], (Integer) c[8], (Integer) c[9], 1},
                    new long[]{after.mBalance - before.mBalance, after.mLossesAgainstMe - before.mLossesAgainstMe,
                            after.mKoraGivenByMe - before.mKoraGivenByMe, after.mDoubleKoraGivenByMe - before.mDoubleKoraGivenByMe,
                            after.mKoraGivenToMe - before.mKoraGivenToMe, after.mDoubleKoraGivenToMe - before.mDoubleKoraGivenToMe,
                            after.mGamesAgainstMe - before.mGamesAgainstMe});
        }
    }

    @Test
    public void aFinishedGameIsStoredEvenWithoutALocalRecord() throws Exception {
        store(challenge("g", 20, 2, null, null));
        // The player's record is deleted before the finishing copy arrives, to check that a
        // missing record does not stop the game from being written.
        MyRoomDatabase.getDatabase(app()).localGameHistoryDAO().deleteAll(mMe);
        store(challenge("g", 20, 2, mMe, "VICTOIRE_SIMPLE"));
        assertNotNull("the finished copy is stored", stored("g").getGameData());
    }

    @Test
    public void readCountNeverLoweredAndHiddenStateKeptOnlyForAnUnchangedChallenge() throws Exception {
        // A stored read count of 3 is the value that later incoming copies, which carry none, must
        // not lower.
        OnlineGameItem read = new OnlineGameItem(challenge("g", 20, 2, null, null));
        read.setChatMessagesReadNb(3);
        store(read);
        mViewModel.hideChallenge("g");
        // hideChallenge writes in the background, so the test polls up to 30 settle rounds until
        // the flag shows.
        for (int i = 0; i < 30 && !stored("g").isChallengeHidden(); i++) {
            settle();
        }
        // the same challenge again, as an incoming copy that read nothing
        store(new OnlineGameItem(challenge("g", 20, 2, null, null)));
        assertEquals(3, stored("g").getChatMessagesReadNb());
        assertTrue(stored("g").isChallengeHidden());
        // a changed challenge shows again
        store(new OnlineGameItem(challenge("g", 40, 2, null, null)));
        assertEquals(3, stored("g").getChatMessagesReadNb());
        assertFalse(stored("g").isChallengeHidden());
    }

    /**
     * A running challenge of 2 or 3 players (me first, then "bob", "carl"), none with an early-win
     * hand; with game data (RAW_DATA) naming the winner and victory when winner is not null.
     */
    private GSTypes.Challenge challenge(String id, Integer wager, int players, String winner, String victory) throws Exception {
        // Index 0 is always the signed-in player, so players = 2 gives me and bob, and players = 3
        // adds carl.
        String[] ids = {mMe, "bob", "carl"};
        String[] hands = {"c10h,c09h,c08h,c10s,c09s", "c03h,c04h,c05h,c08s,c06d", "c07h,c07d,c08d,c09d,c10d"};
        List<Object> accepted = new ArrayList<>();
        JSONArray gamePlayers = new JSONArray();
        for (int i = 0; i < players; i++) {
            accepted.add(map("id", ids[i], "name", ids[i]));
            gamePlayers.put(new JSONObject().put("id", ids[i]).put("displayName", ids[i]).put("cards", hands[i]));
        }
        Map<String, Object> scriptData = new HashMap<>();
        // Without a winner no RAW_DATA is put, which models a challenge that has started but has
        // no game data yet.
        if (winner != null) {
            scriptData.put("RAW_DATA", new JSONObject().put("players", gamePlayers).put("roundWinnerList", new JSONArray())
                    .put("GameWinner", winner).put("VictoryType", victory).toString());
        }
        // The challenger is the same map as the first accepted entry, me; a null wager is passed
        // through as a null currency1Wager.
        return new GSTypes.Challenge(new GSData(map("challengeId", id, "state", "RUNNING", "challenger", accepted.get(0),
                "accepted", accepted, "currency1Wager", wager, "scriptData", scriptData)));
    }

    /**
     * Builds an insertion-ordered map from alternating keys and values; an odd count throws
     * ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Wraps the challenge in the app's OnlineGameItem so both overloads take the same path.
     */
    private void store(GSTypes.Challenge challenge) {
        store(new OnlineGameItem(challenge));
    }

    /** Stores the item as the app does and waits until it is written (the stats are changed before). */
    private void store(OnlineGameItem item) {
        mViewModel.insert(item);
        // Polls at most 30 settle rounds until a row with this id holds the same challenge string;
        // after that it stops without failing and leaves it to the assertions to report.
        for (int i = 0; i < 30 && (stored(item.getChallengeId()) == null
                || !stored(item.getChallengeId()).getChallengeString().equals(item.getChallengeString())); i++) {
            settle();
        }
    }

    private static OnlineGameItem stored(String id) {
        return MyRoomDatabase.getDatabase(app()).onlineGameDAO().getRawItem(id);
    }

    /**
     * Reads mMe's record afresh on each call, so the before and after values in the cases come
     * from separate objects.
     */
    private LocalGameHistoryItem local() {
        return MyRoomDatabase.getDatabase(app()).localGameHistoryDAO().getRawItem(mMe);
    }

    private void assertStats(long balance, int wins, int games) {
        LocalGameHistoryItem item = local();
        assertEquals(balance, item.mBalance);
        // The wins count is read from mLossesAgainstMe, the field the case table also checks for
        // wins.
        assertEquals(wins, item.mLossesAgainstMe);
        assertEquals(games, item.mGamesAgainstMe);
    }
}
