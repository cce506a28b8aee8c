/*
 * Robolectric tests of the card game's rules, driven through a GameContext built from a GameData
 * whose hands are set card by card. Each test first resets the shared static state and makes "moi"
 * the local player. It then plays cards by id with play(), which sends the local player's cards
 * through submitCard and a CPU's through processCpuCard. The listener records commits and
 * foul-outs as strings in mEvents for assertions. A CPU's own move is posted to the main looper,
 * so tests that wait for one advance the looper clock with idle().
 */
package com.valrivio.joe.jambo.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valrivio.joe.jambo.TestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Job 5's rules: the deal, turns and rounds, the follow-suit rule, foul-out, quit and the results. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {

    /**
     * Events as strings in arrival order; the game() helper also adds "cpu" for each CPU update
     * callback.
     */
    private final List<String> mEvents = new ArrayList<>();
    /**
     * Only commits and foul-outs are recorded; the three notify callbacks do nothing.
     */
    private final GameContext.GameEventListener mListener = new GameContext.GameEventListener() {
        public void commitCard(Card chosenCard) {
            mEvents.add("commit " + chosenCard);
        }

        public void fouloutEvent(String roundWinner, String kwata) {
            mEvents.add("foul " + roundWinner + " " + kwata);
        }

        public void notifyFouledPlayer(String playerName) {
        }

        public void notifyQuittedPlayer(String playerName) {
        }

        public void notifyGameEnded(GameWinner winner) {
        }
    };

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        Me.setID("moi");
        Me.setDisplayName("Moi");
    }

    @Test
    public void dealGivesEachPlayerFiveCardsOfOneDeck() {
        // Twenty distinct short ids across the four hands means twenty different cards were dealt
        // in all, each with a value from 3 to 10.
        for (int deal = 0; deal < 20; deal++) {
            GameData data = GameData.initVsCPUGame(new String[]{"cpu_bazor", "cpu_sheena", "cpu_franky"});
            assertEquals(4, data.getPlayers().size());
            assertTrue(data.getPlayers().get(0) instanceof CPU);
            assertEquals("moi", data.getPlayers().get(3).getID());
            Set<String> cards = new HashSet<>();
            for (Player player : data.getPlayers()) {
                for (Card card : player.getCards()) {
                    assertTrue(card.getValue() >= 3 && card.getValue() <= 10);
                    cards.add(card.getShortId());
                }
            }
            assertEquals(20, cards.size());
        }
    }

    @Test
    public void cpuFollowsSuitAfterItsDelayAndTheRoundWinnerLeads() {
        GameContext game = game("moi", "cpu_sheena c03s c06d c09d c04c c10h", "moi c05d c08c c07h c09h c06c");
        play(game, "c05d");
        // Sheena's move is posted with a delay: after 600 ms of looper time only my card is in the
        // round, and 100 ms later hers has arrived.
        game.getNextPlayerToPlay();
        idle(600);
        assertEquals(1, game.getRoundDataList().get(0).getPlayedCards().size());
        idle(100);
        // Sheena plays safe: her weakest diamond, not her weakest card
        assertEquals("c06d", game.getRoundDataList().get(0).getPlayedCards().get(1).getPlayedCard());
        // c06d beats my c05d in the led suit, so Sheena takes the round and is awaited to lead the
        // next one.
        assertEquals("cpu_sheena", game.getCurrentPendingPlayerID());

        game.getNextPlayerToPlay();
        idle(700);
        assertEquals("c03s", game.getCurrentRoundWinner().getRoundWinningCard().getPlayedCard());
        // Without a spade any card may be played, and another suit never takes the round
        play(game, "c08c");
        assertTrue(game.getFouledoutPlayers().isEmpty());
        assertEquals("cpu_sheena", game.getCurrentPendingPlayerID());
        assertEquals(2, game.getData().getCurrentRoundId());
    }

    @Test
    public void foulOutLeavesMyCardInTheRoundAndSkipsMyTurns() {
        GameContext game = game("cpu_bazor", "cpu_bazor c04d c05c c06s c07h c08c",
                "cpu_sheena c06d c09c c10s c03h c04h", "moi c05d c09s c10d c03c c04s");
        play(game, "c04d c06d c09s");
        assertTrue(mEvents.toString(), mEvents.contains("foul Sheena ZYING"));
        assertEquals("[moi]", game.getFouledoutPlayers().toString());
        assertNull(game.getGameWinner());
        // With me out, only the two CPUs play: Sheena takes the club and spade rounds, then
        // Bazor's c07h beats her c03h, so he leads c08c in the last round and is the winner.
        play(game, "c09c c05c c10s c06s c03h c07h c08c c04h");
        assertEquals("cpu_bazor", game.getGameWinner().getID());
        assertEquals(GameContext.VictoryType.VICTOIRE_SIMPLE, game.getGameWinner().getVictoryType());
    }

    @Test
    public void earlyWinsFromTheDealtHands() {
        String normal = "c10s c09s c10h c09h c06h";
        // Bazor's hand sums to 44 and has no early pattern, so only my hand decides each case.
        String[][] cases = {
                {"c03d c03h c04c c05s c06d", "VINGT_UN"}, // 21 points
                {"c03d c03h c04c c05s c07d", null}, // 22 points
                {"c07d c07h c07c c03s c04d", "TROIS_7"},
                {"c08d c08h c08c c08s c04d", "CARRE"},
                {"c08d c04d c06d c10d c05d", "FLUSH"},
                {"c03d c03h c03c c03s c04d", "VINGT_UN"}, // before the carre
        };
        // The last case sums to only 16 (four 3s plus a 4) yet gives VINGT_UN, so any total of 21
        // or less counts, as 21 passes and 22 does not, and that check comes before the carre.
        for (String[] c : cases) {
            GameWinner winner = game("moi", "cpu_bazor " + normal, "moi " + c[0]).getGameWinner();
            assertEquals(c[0], c[1], winner == null ? null : winner.getVictoryType().name());
            assertEquals(c[0], c[1] == null ? null : "moi", winner == null ? null : winner.getID());
        }
        // Two early hands: the first player wins
        GameContext game = game("moi", "cpu_bazor c07d c07h c07c c03s c04d", "moi c08c c04c c06c c10c c05c");
        assertEquals("cpu_bazor", game.getGameWinner().getID());
        assertTrue(game.isEarlyTypeVictory());
    }

    @Test
    public void quitGivesTheGameToTheLastPlayerLeft() {
        GameContext game = game("moi", "cpu_bazor c04d c05c c06s c07h c08c",
                "cpu_sheena c06d c09c c10s c03h c04h", "moi c05d c09s c10d c03c c04s");
        game.quitPlayer("moi");
        assertNull(game.getGameWinner());
        // The turn passes on from me, the last in the player list, back to Bazor, the first.
        assertEquals("cpu_bazor", game.getCurrentPendingPlayerID());
        game.quitPlayer("cpu_sheena");
        assertEquals("cpu_bazor", game.getGameWinner().getID());
        assertEquals(GameContext.VictoryType.QUIT, game.getGameWinner().getVictoryType());
    }

    @Test
    public void aSavedGameGoesOnFromItsPendingPlayer() throws Exception {
        GameContext saved = game("moi", "cpu_bazor c04d c05c c06s c07h c08c", "moi c05d c09s c10d c03c c04s");
        // saved before any round was won, without the round winner list
        JSONObject json = new JSONObject(new String(saved.getData().persist(), StandardCharsets.UTF_8));
        json.remove("roundWinnerList");
        // The edited JSON is read back through the same byte constructor game() uses, so the
        // context must cope with the missing list.
        GameContext game = new GameContext(json.toString().getBytes(StandardCharsets.UTF_8), mListener, null);
        Me.init(game);
        game.getNextPlayerToPlay(); // my turn: nothing to do
        play(game, "c05d");
        assertEquals("cpu_bazor", game.getCurrentPendingPlayerID());
        // My lead is the round's winning card and Bazor is awaited next, so play went on from the
        // restored pending player.
        assertEquals("c05d", game.getCurrentRoundWinner().getRoundWinningCard().getPlayedCard());
    }

    /** A started CPU game with the given hands ("id card card..."), the players in that order. */
    private GameContext game(String first, String... hands) {
        // CPU ids are taken from the hands in order, so initVsCPUGame seats the CPUs in the same
        // order as the hands. It puts the local player last, so that hand must be given last for
        // hands[i] to match player i.
        List<String> cpus = new ArrayList<>();
        for (String hand : hands) {
            if (hand.startsWith("cpu")) {
                cpus.add(hand.split(" ")[0]);
            }
        }
        GameData data = GameData.initVsCPUGame(cpus.toArray(new String[0]));
        for (int i = 0; i < hands.length; i++) {
            List<Card> cards = new ArrayList<>();
            // Everything after the first space is the card list, and setCards replaces the dealt
            // hand.
            for (String card : hands[i].substring(hands[i].indexOf(' ') + 1).split(" ")) {
                cards.add(new Card(card));
            }
            data.getPlayers().get(i).setCards(cards.toArray(new Card[0]));
        }
        // The context is built from the persisted bytes, so the hands set above are what the game
        // reads.
        GameContext game = new GameContext(data.persist(), mListener, null);
        game.setCpuGameUpdateListener(() -> mEvents.add("cpu"));
        game.setCurrentPendingPlayerID(first);
        // earlyWins reads getGameWinner right after this helper returns, so early victories are
        // already known by then.
        game.setGameInitialized(true);
        Me.init(game);
        return game;
    }

    /** Each card in turn, played by the player the game waits for, who must hold it. */
    private static void play(GameContext game, String cards) {
        // Each id is looked up in the hand of the player the game now awaits, so a wrong expected
        // turn order fails at once on the assertion below.
        for (String id : cards.split(" ")) {
            String player = game.getCurrentPendingPlayerID();
            Card card = null;
            for (Card held : game.getPlayerCards(player)) {
                if (held.getShortId().equals(id)) {
                    card = held;
                }
            }
            assertTrue(id + " is not held by " + player, card != null && !game.isPlayedCard(id));
            if (player.equals(Me.getID())) {
                game.submitCard(card);
            } else {
                // A CPU's card is handed in directly, so the test picks it instead of waiting for
                // the CPU's delayed choice on the looper.
                game.processCpuCard(card, player);
            }
        }
    }

    /**
     * Advances the main looper's clock and runs the work posted up to that many milliseconds
     * ahead.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
