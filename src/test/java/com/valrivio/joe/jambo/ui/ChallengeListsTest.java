/*
 * Robolectric tests of the home screen's lists: invitations received, running games and completed
 * games. Each test first sets up server or database state. Some tests use other TestSupport
 * clients that register players and send challenges. Others hand-build challenge maps with game()
 * and quitBy() and write them to the Room database with store(). The test then opens
 * StarterActivity, switches a ViewPager tab with list(), and reads the visible rows as pipe-joined
 * strings with rows(). settle() follows each request or UI action so that answers and view updates
 * are in before anything is asserted.
 */
package com.valrivio.joe.jambo.ui;

import static com.valrivio.joe.jambo.TestSupport.otherClient;
import static com.valrivio.joe.jambo.TestSupport.register;
import static com.valrivio.joe.jambo.TestSupport.settle;
import static com.valrivio.joe.jambo.TestSupport.signedInPlayer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.gamesparks.sdk.android.GSAndroidPlatform;
import com.gamesparks.sdk.api.GSData;
import com.gamesparks.sdk.api.autogen.GSMessageHandler.ChallengeDeclinedMessage;
import com.gamesparks.sdk.api.autogen.GSTypes;
import com.valrivio.joe.jambo.R;
import com.valrivio.joe.jambo.TestSupport;
import com.valrivio.joe.jambo.db.MyRoomDatabase;
import com.valrivio.joe.jambo.db.entity.GameHistoryItem;
import com.valrivio.joe.jambo.db.entity.OnlineGameItem;
import com.valrivio.joe.jambo.model.GameContext;
import com.valrivio.joe.jambo.model.Me;
import com.valrivio.joe.jambo.utils.MyRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** Jobs 9 (invitations), 10 (running games) and 11 (completed games): the home screen's lists. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp") // room for every row of the home screen's lists
public class ChallengeListsTest {

    /**
     * Set by openHome(); list() and running() read it, so a test must open the home screen before
     * asking for a list.
     */
    private StarterActivity mHome;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one begins from the state TestSupport.reset() sets up.
        TestSupport.reset();
    }

    private void openHome() {
        // setup() takes the activity through create, start and resume. settle() then lets its
        // lists load before any tab is read.
        mHome = Robolectric.buildActivity(StarterActivity.class).setup().get();
        settle();
    }

    /** Opens the tab of the given pager that shows the given list, and returns the list. */
    private RecyclerView list(int pagerId, int page, Class<? extends Fragment> type) {
        ((ViewPager) mHome.findViewById(pagerId)).setCurrentItem(page);
        // The pager's fragment for that page must have its view before the loop below can look
        // inside it.
        settle();
        // Returns the first fragment of the wanted class. If none is attached it returns null, and
        // the caller's next call on the list would throw.
        for (Fragment fragment : mHome.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                // Every list fragment puts its RecyclerView under this same id, so only the
                // fragment class tells the lists apart.
                return fragment.getView().findViewById(R.id.simple_layout_with_recyclerview);
            }
        }
        return null;
    }

    private RecyclerView running() {
        // Page 0 of the challenges pager is the running games; the completed-games test opens page
        // 1.
        return list(R.id.challenges_viewpager, 0, RunningChallengesFragment.class);
    }

    /**
     * Only children currently laid out are read, which is why the class asks for a tall screen.
     * Each id adds one "|"-ended cell: a TextView's text, "-" for a hidden image, or else the
     * resource entry name its drawable was made from. For example, "Cid|À vous de
     * jouer!|your_turn_icon|".
     */
    private static List<String> rows(RecyclerView list, int... ids) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            for (int id : ids) {
                View view = list.getChildAt(i).findViewById(id);
                row.append(view instanceof TextView ? ((TextView) view).getText() : view.getVisibility() != View.VISIBLE ? "-"
                        : view.getResources().getResourceEntryName(shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId())).append("|");
            }
            rows.add(row.toString());
        }
        return rows;
    }

    /** A challenge sent by the client, answered with its id. */
    private static String challenge(GSAndroidPlatform from, long wager, String... invited) {
        // The response lambda can only write to an effectively final holder, hence the
        // AtomicReference.
        AtomicReference<String> id = new AtomicReference<>();
        from.getRequestBuilder().createCreateChallengeRequest().setChallengeShortCode("JAMBO").setCurrency1Wager(wager)
                .setUsersToChallenge(Arrays.asList(invited)).send(response -> id.set(response.getChallengeInstanceId()));
        // The callback must have run before id.get(); without settling, the id would still be
        // null.
        settle();
        return id.get();
    }

    private static void accept(GSAndroidPlatform client, String challengeId) {
        // No response handler is given; the test checks the effect afterwards through the UI or
        // the database.
        client.getRequestBuilder().createAcceptChallengeRequest().setChallengeInstanceId(challengeId).send(null);
        settle();
    }

    private static Map<String, Object> player(String id, String name) {
        // Key names "id" and "name" give the shape GSData reads as a player in the game map below.
        Map<String, Object> player = new HashMap<>();
        player.put("id", id);
        player.put("name", name);
        return player;
    }

    /** A two-player game of mine, RUNNING on my turn, with hands that win nothing early. */
    private static Map<String, Object> game(String id, String day, String otherName) {
        // The other player's id is its name, so otherName stands for both in every key below.
        Map<String, Object> me = player(Me.getID(), "Moi"), other = player(otherName, otherName);
        Map<String, Object> cards = new HashMap<>();
        cards.put(Me.getID(), Arrays.asList("c03d", "c05h", "c08c", "c10s", "c09d"));
        cards.put(otherName, Arrays.asList("c04d", "c06h", "c09c", "c10h", "c08s"));
        Map<String, Object> scriptData = new HashMap<>();
        scriptData.put("players_cards", cards);
        scriptData.put("avatars", new ArrayList<>());
        Map<String, Object> game = new HashMap<>();
        game.put("challengeId", id);
        game.put("state", "RUNNING");
        game.put("challenger", me);
        game.put("challenged", Collections.singletonList(other));
        game.put("accepted", Arrays.asList(me, other));
        // nextPlayer set to my id makes it my turn, which is what RUNNING "on my turn" means here.
        game.put("nextPlayer", Me.getID());
        game.put("currency1Wager", 20);
        // Gives a 10:00 UTC start on the given day, so the test's games sort by the days passed
        // in.
        game.put("startDate", day + "T10:00Z");
        game.put("scriptData", scriptData);
        return game;
    }

    private static OnlineGameItem item(Map<String, Object> game) {
        // Wraps the raw map in GSData and a GSTypes.Challenge, the form OnlineGameItem is built
        // from.
        return new OnlineGameItem(new GSTypes.Challenge(new GSData(game)));
    }

    /** Ends the game by the given player's quitting, as its RAW_DATA then tells. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> quitBy(Map<String, Object> game, String playerId) {
        // The context is built with nulls for its other two arguments; it is only used to apply
        // quitPlayer and serialise the result into RAW_DATA.
        GameContext context = new GameContext(item(game), null, null);
        context.quitPlayer(playerId);
        ((Map<String, Object>) game.get("scriptData")).put("RAW_DATA", context.dumpData());
        // Marking the map COMPLETE after writing RAW_DATA gives an ended game whose outcome the
        // stored data holds.
        game.put("state", "COMPLETE");
        return game;
    }

    @SafeVarargs
    private static void store(Map<String, Object>... games) {
        for (Map<String, Object> game : games) {
            new MyRepository(TestSupport.app()).insertOnlineGameItem(item(game));
        }
        // Settling once after all inserts makes every game stored before the home screen is
        // opened.
        settle();
    }

    @Test
    public void invitesAreListedAndASwipeAcceptsOrDeclinesThem() {
        GSAndroidPlatform ann = otherClient("ann");
        register(ann, "Ann");
        String bob = register(otherClient("bob"), "Bob").getUserId();
        List<ChallengeDeclinedMessage> declined = new ArrayList<>();
        // Collects every decline notice Ann's client receives, checked after the decline swipe.
        ann.getMessageHandler().setChallengeDeclinedMessageListener(declined::add);
        String me = signedInPlayer("Moi");
        challenge(ann, 50, me, bob);
        challenge(GSAndroidPlatform.gs(), 20, bob);
        openHome();
        // Sent after the home screen is open; the assertion below shows this 30 invite is listed
        // too.
        challenge(ann, 30, me);

        RecyclerView invites = list(R.id.messages_viewpager, 0, InvitesListFragment.class);
        int[] texts = {R.id.invite_host_textview, R.id.invite_players_textview, R.id.invite_wager_textview};
        List<String> shown = rows(invites, texts);
        // The test does not fix the order of the invites, so rows are sorted before comparing.
        shown.sort(null);
        assertEquals(Arrays.asList("Ann vous invite|Ann|Mise : 30 kolos|", "Ann vous invite|Bob et Ann|Mise : 50 kolos|"), shown);

        // A swipe with false accepts: the 30 invite leaves this list and appears under running
        // games as Ann's turn.
        TestSupport.swipe(invites, rows(invites, texts).indexOf("Ann vous invite|Ann|Mise : 30 kolos|"), false);
        assertEquals(Arrays.asList("Ann vous invite|Bob et Ann|Mise : 50 kolos|"), rows(invites, texts));
        assertEquals(Arrays.asList("Ann|À Ann de jouer|Mise : 30 kolos|", "Bob|En attente des invités|Mise : 20 kolos|"),
                rows(running(), R.id.challenge_players_textview, R.id.challenge_status_textview, R.id.challenge_wager_textview));
        // Accepting also stores Ann as an opponent with her display name, avatar and balance of
        // 200.
        GameHistoryItem opponent = MyRoomDatabase.getDatabase(TestSupport.app()).gameHistoryDAO().getRawAllOpponents(me).get(0);
        assertEquals("Ann avatar_001 200", opponent.mDisplayName + " " + opponent.mAvatarId + " " + opponent.mBalance);

        invites = list(R.id.messages_viewpager, 0, InvitesListFragment.class);
        // A swipe with true declines. Ann then gets one decline naming me, and the challenge is
        // absent from the local games table.
        TestSupport.swipe(invites, 0, true);
        assertEquals(0, invites.getAdapter().getItemCount());
        assertEquals(1, declined.size());
        assertEquals(me, declined.get(0).getChallenge().getDeclined().get(0).getId());
        assertNull(MyRoomDatabase.getDatabase(TestSupport.app()).onlineGameDAO().getRawItem(declined.get(0).getChallenge().getChallengeId()));
    }

    @Test
    public void acceptingAnInviteWithTooFewCoinsGivesAToastAndKeepsIt() {
        GSAndroidPlatform ann = otherClient("ann");
        register(ann, "Ann");
        // The 500 wager is more than the signed-in player holds, so accepting must fail.
        challenge(ann, 500, signedInPlayer("Moi"));
        openHome();
        RecyclerView invites = list(R.id.messages_viewpager, 0, InvitesListFragment.class);

        TestSupport.swipe(invites, 0, false);

        assertEquals("Vous n'avez pas assez de kolos pour cette mise", ShadowToast.getTextOfLatestToast());
        // After the toast the invite stays in the list, and no running game is created.
        assertEquals(1, invites.getAdapter().getItemCount());
        assertEquals(0, running().getAdapter().getItemCount());
    }

    @Test
    public void runningGamesComeMyTurnFirstWithStatusWagerAndChatMarkAndATapOpensTheBoard() {
        GSAndroidPlatform ann = otherClient("ann"), cid = otherClient("cid");
        register(ann, "Ann");
        String bob = register(otherClient("bob"), "Bob").getUserId();
        String cidId = register(cid, "Cid").getUserId();
        String me = signedInPlayer("Moi");
        // Three games: mine waiting on Bob for 20, Ann's accepted by me for 40, and mine accepted
        // by Cid for 60, in which Cid then chats.
        challenge(GSAndroidPlatform.gs(), 20, bob);
        accept(GSAndroidPlatform.gs(), challenge(ann, 40, me));
        String mine = challenge(GSAndroidPlatform.gs(), 60, cidId);
        accept(cid, mine);
        Map<String, Object> stamp = new HashMap<>();
        // The chat carries a timestamp in its script data. Only Cid's row then gets the chat icon,
        // while the others show "-".
        stamp.put("timestamp", System.currentTimeMillis());
        cid.getRequestBuilder().createChatOnChallengeRequest().setChallengeInstanceId(mine).setMessage("Salut")
                .setScriptData(stamp).send(null);
        openHome();

        RecyclerView running = running();
        // The game that is my turn comes first, then Ann's turn, then the one still waiting for
        // invitees.
        assertEquals(Arrays.asList("Cid|À vous de jouer!|your_turn_icon|Mise : 60 kolos|chat_messages_status_icon|",
                "Ann|À Ann de jouer|not_your_turn_icon|Mise : 40 kolos|-|", "Bob|En attente des invités|waiting_accept_icon|Mise : 20 kolos|-|"),
                rows(running, R.id.challenge_players_textview, R.id.challenge_status_textview, R.id.challenge_status_imageview,
                        R.id.challenge_wager_textview, R.id.challenge_chat_imageview));

        // Tapping the first row, the Cid game, starts GameBoardActivity with that challenge id as
        // MATCH_ID.
        running.getChildAt(0).performClick();
        settle();
        Intent board = shadowOf(mHome).getNextStartedActivity();
        assertEquals(GameBoardActivity.class.getName(), board.getComponent().getClassName());
        assertEquals(mine, board.getStringExtra("MATCH_ID"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void aRunningGameWithoutItsCardsIsHiddenWithASnackbarWhenTapped() {
        signedInPlayer("Moi");
        // Without players_cards the game cannot be opened. The tap then starts nothing, shows the
        // snackbar, and marks the game hidden in the database.
        Map<String, Object> game = game("g1", "2020-01-01", "Zoe");
        ((Map<String, Object>) game.get("scriptData")).remove("players_cards");
        store(game);
        openHome();
        RecyclerView running = running();

        running.getChildAt(0).performClick();
        settle();

        assertNull(shadowOf(mHome).getNextStartedActivity());
        TextView snackbar = mHome.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Erreur inconnue lors de la création de la partie! Veuillez en créer une autre", snackbar.getText().toString());
        assertEquals(0, running.getAdapter().getItemCount());
        assertTrue(MyRoomDatabase.getDatabase(TestSupport.app()).onlineGameDAO().getRawItem("g1").isChallengeHidden());
    }

    @Test
    public void aSwipeHidesAGameAfterAConfirmationThatCanBeTurnedOff() {
        signedInPlayer("Moi");
        store(game("g1", "2020-01-01", "Ann"), game("g2", "2020-01-02", "Bob"), game("g3", "2020-01-03", "Cid"));
        openHome();
        RecyclerView running = running();
        // The i-th swipe answers with buttons[i]: negative keeps the game (3 stay), positive hides
        // one (2), neutral hides one (1) and turns the question off.
        int[] buttons = {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL};

        for (int i = 0; i < 3; i++) {
            TestSupport.swipe(running, 0, true);
            Dialog confirm = ShadowDialog.getLatestDialog();
            assertEquals("Masquer la partie", ((TextView) confirm.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            ((AlertDialog) confirm).getButton(buttons[i]).performClick();
            settle();
            // i == 0 ? 3 : 3 - i gives 3, 2, 1 for the three passes.
            assertEquals(i == 0 ? 3 : 3 - i, running.getAdapter().getItemCount());
        }
        // The same dialog is still the latest after the next swipe, so no new confirmation was
        // shown; yet the last game is gone.
        Dialog last = ShadowDialog.getLatestDialog();
        TestSupport.swipe(running, 0, true);

        assertEquals(last, ShadowDialog.getLatestDialog());
        assertEquals(0, running.getAdapter().getItemCount());
        for (String id : new String[]{"g1", "g2", "g3"}) {
            assertTrue(MyRoomDatabase.getDatabase(TestSupport.app()).onlineGameDAO().getRawItem(id).isChallengeHidden());
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    public void completedGamesWithAWinnerAreListedNewestFirst() {
        signedInPlayer("Moi");
        // A COMPLETE game with no RAW_DATA has no winner, and the expected rows leave it out.
        Map<String, Object> draw = game("g3", "2020-03-01", "Cid");
        draw.put("state", "COMPLETE");
        // Dan quit while I was away: the game is over, but not yet completed by me
        Map<String, Object> notSeen = quitBy(game("g4", "2020-04-01", "Dan"), "Dan");
        ((Map<String, Object>) notSeen.get("scriptData")).put("completed", Collections.singletonList("Dan"));
        store(quitBy(game("g1", "2020-01-01", "Ann"), "Ann"), quitBy(game("g2", "2020-02-01", "Bob"), Me.getID()), draw, notSeen);
        openHome();

        RecyclerView completed = list(R.id.challenges_viewpager, 1, CompletedChallengesFragment.class);

        assertEquals(Arrays.asList("Bob|Bob vous a battu par ABANDON !|losses_icon|Deïdo|", "Ann|Vous avez gagné par ABANDON !|wins_icon|Ndokoti|"),
                rows(completed, R.id.challenge_players_textview, R.id.challenge_status_textview, R.id.challenge_status_imageview,
                        R.id.challenge_tatami_textview));
        // a completed game is not hidden by a swipe: no confirmation is asked
        TestSupport.swipe(completed, 0, true);
        // Holds only because no dialog was shown anywhere in this test.
        assertNull(ShadowDialog.getLatestDialog());
        // The game Dan quit, which only Dan has marked completed, stays among the running games
        // with my win shown.
        assertEquals(Arrays.asList("Dan|Vous avez gagné par ABANDON !|"),
                rows(running(), R.id.challenge_players_textview, R.id.challenge_status_textview));
    }
}
