/*
 * Plays games against the CPU on the game board activity under Robolectric and checks what the
 * board stores in the signed-in player's local Room record: the game state, the coin balance and
 * the game and kora counters. Each test resets the support state and signs a player in, then opens
 * the board in one of two ways: with CPU_PERSONAS to deal a new game, or with only a MATCH_ID to
 * resume the stored one. The main looper's clock is then advanced so CPU turns come due, while the
 * helpers tap the player's cards. After every step the saved() helper decodes the stored game
 * again, so assertions read what was persisted rather than what the view shows. The saved(hands,
 * pending, rounds) helper builds a JSON game that is planted through the DAO, so that chosen
 * endings can be replayed the same way each time.
 */
package com.valrivio.joe.jambo.ui;

import static com.valrivio.joe.jambo.TestSupport.app;
import static com.valrivio.joe.jambo.TestSupport.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrivio.joe.jambo.R;
import com.valrivio.joe.jambo.TestSupport;
import com.valrivio.joe.jambo.db.MyRoomDatabase;
import com.valrivio.joe.jambo.db.dao.LocalGameHistoryDAO;
import com.valrivio.joe.jambo.db.entity.LocalGameHistoryItem;
import com.valrivio.joe.jambo.model.GameContext;
import com.valrivio.joe.jambo.model.GameState;
import com.valrivio.joe.jambo.model.GameWinner;
import com.valrivio.joe.jambo.model.PlayedCard;
import com.valrivio.joe.jambo.model.RoundData;
import com.valrivio.joe.jambo.model.RoundWinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Job 5 on the board: a game against the CPU played, ended, paid, saved and resumed. */
@RunWith(RobolectricTestRunner.class)
public class CpuGameBoardTest {

    /**
     * Id returned by the sign-in. It is compared with the pending player and the winner, used as
     * the key of the local record, and substituted for ME in planted games.
     */
    private String mMe;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        mMe = TestSupport.signedInPlayer("joueur");
    }

    @Test
    public void wholeGamePlaysToOneEndAndPaysOnce() {
        // Two personas make a three-player table, which is why every full round below must hold
        // exactly three played cards.
        ActivityController<GameBoardActivity> board = board(new Intent(app(), GameBoardActivity.class)
                .putExtra("MATCH_ID", "GAME_1").putExtra("CPU_PERSONAS", new String[]{"cpu_bazor", "cpu_sheena"}));
        // A null first card lets tapLegalCard pick a card on every one of my turns.
        String text = playToEnd(board.get(), null);
        // The stored balance and counters are read only after settle(), never straight after the
        // end dialog appears.
        settle();

        GameContext game = saved();
        GameWinner winner = game.getGameWinner();
        // The test does not fix the winner, so won selects which end text and which counter values
        // are expected.
        boolean won = mMe.equals(winner.getID());
        assertEquals(GameState.FINISHED, game.getGameState());
        // The dialog text is also the assertion message, so a failure prints what the board
        // actually showed.
        assertTrue(text, text.startsWith(won ? "Vous avez gagné par " : winner.getName() + " vous a battu par "));
        if (!game.isEarlyTypeVictory()) { // a rare deal wins before the first card
            // A game that reaches its last card is expected to have five rounds, each with one
            // card per player.
            assertEquals(5, game.getRoundDataList().size());
            for (RoundData round : game.getRoundDataList()) {
                assertEquals(3, round.getPlayedCards().size());
            }
        }
        LocalGameHistoryItem item = local();
        assertEquals(1, item.mGamesAgainstMe);
        assertEquals(won ? 1 : 0, item.mLossesAgainstMe);
        assertEquals(won, item.mBalance > 200);

        // The finished game shown again shows its end, but is not paid again
        int dialogs = ShadowDialog.getShownDialogs().size();
        // The first board is closed before reopening, so only the reopened board can add a dialog.
        finish(board);
        // Without personas the board resumes GAME_1, which is already finished, so it should show
        // the end dialog again.
        finish(board(new Intent(app(), GameBoardActivity.class).putExtra("MATCH_ID", "GAME_1")));
        settle();
        // Exactly one new dialog means the end was shown once more and nothing else popped up.
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        // An unchanged game count and balance show that the second showing did not pay again.
        assertEquals(1, local().mGamesAgainstMe);
        assertEquals(item.mBalance, local().mBalance);
    }

    @Test
    public void gameIsSavedAfterEachCardAndResumesWhereItStood() {
        ActivityController<GameBoardActivity> board = null;
        int attempt = 0;
        do { // a deal that wins at once has no turn to save: its end dialog is closed, and another is dealt
            if (board != null) {
                // A showing dialog would make playToEnd return at once, so the instant win's
                // dialog is dismissed before the next deal.
                ShadowDialog.getLatestDialog().dismiss();
                finish(board);
            }
            // Pre-increment gives each attempt a new id (GAME_1, GAME_2, …), and leaves attempt
            // holding the number of the game that is kept.
            board = board(new Intent(app(), GameBoardActivity.class).putExtra("MATCH_ID", "GAME_" + ++attempt)
                    .putExtra("CPU_PERSONAS", new String[]{"cpu_sheena"}));
        } while (saved().isMatchFinished());
        String matchId = "GAME_" + attempt;

        // Counts every card played by anyone. After each step it must equal the saved card count,
        // which shows that a save follows every single card.
        int cards = 0;
        List<String> mine = new ArrayList<>();
        while (mine.size() < 2 || !mMe.equals(saved().getCurrentPendingPlayerID())) {
            if (mMe.equals(saved().getCurrentPendingPlayerID())) {
                mine.add(tapLegalCard(board.get(), null));
            } else {
                idle(800); // the CPU plays after its delay
            }
            // Each pass must add exactly one saved card. If the CPU did not play within the 800
            // ms, or my tap was not saved, the count would fall behind.
            assertEquals(++cards, playedCards(saved()).size());
        }
        assertTrue(playedCards(saved()).containsAll(mine));
        // Snapshots of the stored cards and my hand, taken before the recreation, for comparison
        // after it.
        List<String> played = playedCards(saved());
        List<String> hand = hand(board.get());

        // Turning the phone recreates the board: the same game goes on
        board.recreate();
        // Gives the recreated activity time to rebuild its board before it is inspected.
        idle(100);
        // List equality also checks the order of the cards in my hand.
        assertEquals(hand, hand(board.get()));
        assertEquals(played, playedCards(saved()));
        for (String card : played) {
            assertTrue(card, boardView(board.get()).isOnPlayArea(card));
        }
        finish(board);

        // Opening the same match id without personas resumes the stored game instead of dealing a
        // new one.
        board = board(new Intent(app(), GameBoardActivity.class).putExtra("MATCH_ID", matchId));
        GameboardView view = boardView(board.get());
        assertEquals(3, view.getCardViewsForEarlyReveal(mMe).size());
        for (String card : played) {
            assertTrue(card, view.isOnPlayArea(card));
        }
        assertEquals(mMe, saved().getCurrentPendingPlayerID());
        playToEnd(board.get(), null);
        GameContext game = saved();
        // The finished game's cards start with the ones saved before closing, which shows the
        // resumed game continued rather than being redealt.
        assertEquals(played, playedCards(game).subList(0, played.size()));
        assertTrue(game.isMatchFinished());
    }

    @Test
    public void lastCardsGiveResultCoinsAndStats() throws Exception {
        // {saved game, end text, coins, games, wins, koras by me, double koras by me, koras to me, double koras to me}
        Object[][] cases = {
                // Won with a 3 in the last round against two CPUs: three stakes from each
                {saved("cpu_bazor c04d c05c c06d c08s c09d|cpu_sheena c04c c05d c06c c08d c10c|ME c10h c09h c08h c07h c03s",
                        "ME", "c10h* c04d c04c", "c09h* c05c c05d", "c08h* c06d c06c", "c07h* c08s c08d"),
                        "Vous avez gagné par KORA !", new int[]{120, 1, 1, 1, 0, 0, 0}},
                // Rounds four and five won by the CPU with 3s: four stakes
                {saved("cpu_bazor c10d c09d c08d c03h c03c|ME c04s c05s c06s c07d c09s",
                        "cpu_bazor", "c10d* c07d", "c09d* c04s", "c08d* c05s", "c03h* c06s"),
                        "Bazor vous a battu par DOUBLE KORA !", new int[]{-80, 1, 0, 0, 0, 0, 1}},
                // Last two cards of one suit, the fourth beating the last round's winner: one stake
                {saved("cpu_bazor c10d c09c c08d c05h c07s|ME c06d c10c c03d c09s c04s",
                        "cpu_bazor", "c10d* c06d", "c09c c10c*", "c03d c08d*", "c05h* c09s"),
                        "Vous avez gagné par SANYA'A !", new int[]{20, 1, 1, 0, 0, 0, 0}},
        };
        // All cases share one record, so each case is measured as differences from a snapshot
        // taken just before it.
        for (Object[] c : cases) {
            LocalGameHistoryItem before = local();
            // The game is planted before the board opens, because a board opened with only a
            // MATCH_ID reads the stored game.
            dao().storeOngoingCpuGameData(mMe, (String) c[0]);
            ActivityController<GameBoardActivity> board = board(new Intent(app(), GameBoardActivity.class).putExtra("MATCH_ID", "SAVED"));
            assertEquals(c[1], playToEnd(board.get(), null));
            settle();
            LocalGameHistoryItem after = local();
            // The end text names the failing case. The stake is 20 coins: 120 in the first case is
            // 3 stakes × 2 CPUs × 20, −80 is four stakes lost, and 20 is a single stake.
            assertArrayEquals((String) c[1], (int[]) c[2], new int[]{(int) (after.mBalance - before.mBalance),
                    after.mGamesAgainstMe - before.mGamesAgainstMe, after.mLossesAgainstMe - before.mLossesAgainstMe,
                    after.mKoraGivenByMe - before.mKoraGivenByMe, after.mDoubleKoraGivenByMe - before.mDoubleKoraGivenByMe,
                    after.mKoraGivenToMe - before.mKoraGivenToMe, after.mDoubleKoraGivenToMe - before.mDoubleKoraGivenToMe});
            // Dismissing is needed, or the next case's playToEnd would find this dialog still
            // showing and return its text.
            ShadowDialog.getLatestDialog().dismiss();
            finish(board);
        }
    }

    @Test
    public void offSuitCardWhileHoldingTheSuitFoulsMeOut() throws Exception {
        dao().storeOngoingCpuGameData(mMe, saved("cpu_bazor c04d c10c c09c c08s c07h|ME c05d c09s c10s c06h c03c",
                "ME", "c04d*"));
        ActivityController<GameBoardActivity> board = board(new Intent(app(), GameBoardActivity.class).putExtra("MATCH_ID", "SAVED"));

        // c09s is tapped first whatever the lead; my later turns never come because the foul ends
        // the game.
        assertEquals("Bazor vous a battu par EXCLUSION !", playToEnd(board.get(), "c09s"));
        assertEquals("Vous êtes éliminé : il fallait jouer ZYING contre Bazor", ShadowToast.getTextOfLatestToast());
        // The single fouled-out player is me.
        assertEquals(1, saved().getFouledoutPlayers().size());
        settle();
        // 180 is one 20-coin stake below the 200 line that the first test uses.
        assertEquals(180, local().mBalance);
        assertEquals(1, local().mGamesAgainstMe);
    }

    // ---- helpers

    private static ActivityController<GameBoardActivity> board(Intent intent) {
        // setup() takes the activity through create, start and resume. The 100 ms idle then runs
        // work posted during startup.
        ActivityController<GameBoardActivity> board = Robolectric.buildActivity(GameBoardActivity.class, intent).setup();
        idle(100);
        return board;
    }

    /** Leaves the board as the back key does. */
    private static void finish(ActivityController<GameBoardActivity> board) {
        // Robolectric does not advance the lifecycle on finish(), so the controller is driven
        // through to destroy by hand.
        board.get().finish();
        board.pause().stop().destroy();
    }

    private static void idle(long millis) {
        // Advances the main looper's clock, running every delayed post that falls due in that
        // span, such as the CPU's play delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static GameboardView boardView(GameBoardActivity board) {
        // Relies on the board view being the first child of game_board_layout. Adding a view in
        // front of it would break every helper.
        return (GameboardView) ((ViewGroup) board.findViewById(R.id.game_board_layout)).getChildAt(0);
    }

    private List<String> hand(GameBoardActivity board) {
        List<String> cards = new ArrayList<>();
        // The early-reveal card views for my id are read as my hand, in their view order.
        for (View cardView : boardView(board).getCardViewsForEarlyReveal(mMe)) {
            cards.add(boardView(board).getCardID(cardView));
        }
        return cards;
    }

    private static LocalGameHistoryDAO dao() {
        return MyRoomDatabase.getDatabase(app()).localGameHistoryDAO();
    }

    private LocalGameHistoryItem local() {
        return dao().getRawItem(mMe);
    }

    /** The game as the board last saved it. */
    private GameContext saved() {
        // Reads the database again on each call, so the result always reflects the board's latest
        // save.
        return new GameContext(local().mOngoingCpuGameData.getBytes(StandardCharsets.UTF_8), null, null);
    }

    /**
     * Flattens the game round by round, in playing order within each round, so two lists can be
     * compared position by position.
     */
    private static List<String> playedCards(GameContext game) {
        List<String> cards = new ArrayList<>();
        for (RoundData round : game.getRoundDataList()) {
            for (PlayedCard card : round.getPlayedCards()) {
                cards.add(card.getPlayedCard());
            }
        }
        return cards;
    }

    /** Taps the given card, or else one of the lead's suit when I have one; returns the card. */
    private String tapLegalCard(GameBoardActivity board, String card) {
        GameboardView view = boardView(board);
        // The current round's winner gives the lead suit. It is null when no round winner is
        // stored, and then any card is accepted.
        RoundWinner lead = saved().getCurrentRoundWinner();
        View chosen = null;
        for (View cardView : new ArrayList<>(view.getCardViewsForEarlyReveal(mMe))) {
            String id = view.getCardID(cardView);
            // A named card must match exactly. Otherwise the first card is a fallback, and each
            // later card whose suit matches the lead replaces it, so the last matching card wins.
            // With lead c04d and a hand of c10s c05d c06d, the choice goes c10s, then c05d, then
            // c06d.
            if (card != null ? id.equals(card) : chosen == null
                    || lead != null && id.endsWith(lead.getRoundWinningCard().getPlayedCard().substring(3))) {
                chosen = cardView;
            }
        }
        // If the named card is not in my hand, chosen stays null and the test fails here or on the
        // click below.
        String id = view.getCardID(chosen);
        chosen.performClick();
        return id;
    }

    /** Plays my turns (the given card first) until the end dialog shows; returns its text. */
    private String playToEnd(GameBoardActivity board, String firstCard) {
        // At most 200 steps of 800 ms, which caps a game at 160 seconds of looper time before it
        // is declared stuck.
        for (int i = 0; i < 200; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a dialog that is still showing counts as the end, which is why the tests
            // dismiss earlier ones.
            if (dialog != null && dialog.isShowing()) {
                return ((TextView) dialog.findViewById(R.id.endgame_dialog_textView)).getText().toString();
            }
            if (mMe.equals(saved().getCurrentPendingPlayerID())) {
                tapLegalCard(board, firstCard);
                // The forced card applies only to my first turn; later turns pick freely.
                firstCard = null;
            }
            // Each step advances the clock by the same 800 ms the CPU waits before it plays.
            idle(800);
        }
        throw new AssertionError("the game did not end");
    }

    /**
     * A saved CPU game "SAVED": hands "id card card...|..." (ME is the signed-in player), the player
     * to play, then the rounds played, each card in playing order, the round's winning card starred.
     */
    private String saved(String hands, String pending, String... rounds) throws Exception {
        hands = hands.replace("ME", mMe);
        JSONArray players = new JSONArray();
        for (String hand : hands.split("\\|")) {
            // Splits only at the first space: the player id, then that player's cards, which are
            // stored comma-separated.
            String[] parts = hand.split(" ", 2);
            players.put(new JSONObject().put("id", parts[0]).put("displayName", "Moi").put("cards", parts[1].replace(' ', ',')));
        }
        JSONArray roundData = new JSONArray();
        JSONArray winners = new JSONArray();
        int round = 0;
        for (String r : rounds) {
            JSONArray cards = new JSONArray();
            for (String card : r.split(" ")) {
                String id = card.replace("*", "");
                // Finds the hand that holds the card. The search goes back from the card's
                // position to the nearest '|' and takes the segment after it; for the first hand
                // lastIndexOf returns −1, so +1 starts at 0. The owner is the first word of that
                // segment.
                String owner = hands.substring(hands.lastIndexOf('|', hands.indexOf(id)) + 1);
                owner = owner.substring(0, owner.indexOf(' '));
                JSONObject played = new JSONObject().put("id", owner).put("card", id);
                cards.put(played);
                // A starred card becomes an entry in roundWinnerList, keyed by round index and
                // holding the same played-card object.
                if (card.endsWith("*")) {
                    winners.put(new JSONObject().put("id", round).put("card", played));
                }
            }
            roundData.put(new JSONObject().put("id", round).put("cards", cards));
            // The round index advances only when a round holds a card from every player. In the
            // foul test, c04d alone at a two-player table keeps round 0 current, so it is the card
            // to follow. Four full rounds of three cards leave round 4 current.
            if (cards.length() == players.length()) {
                round++;
            }
        }
        // The planted game is always RUNNING, with nobody quitted or fouled out, and with the
        // given player to play.
        return new JSONObject().put("matchID", "SAVED").put("isInit", true).put("state", "RUNNING")
                .put("currentRoundId", round).put("currentPendingPlayer", pending.replace("ME", mMe))
                .put("players", players).put("quitted", new JSONArray()).put("fouledout", new JSONArray())
                .put("roundDataList", roundData).put("roundWinnerList", winners).toString();
    }
}
