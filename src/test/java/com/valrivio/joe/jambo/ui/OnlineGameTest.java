/*
 * These tests play online games on GameBoardActivity between the signed-in player Alice and a
 * second client, Bob. Bob's message listeners record the latest invitation id, challenge, end,
 * script message and chat message in fields. start() issues a challenge through GSUtils, has Bob
 * accept it, replaces both hands in the started challenge through deal() and waits until the game
 * is stored; open() then builds the board with that MATCH_ID. Alice plays by tapping card views.
 * Bob's moves are worked out by a GameContext built from the last challenge he received, with Me
 * switched to him, and are then sent as challenge events. Messages and storage complete
 * asynchronously, so checks wait through await(), which runs settle() for a bounded number of
 * rounds.
 */
package com.valrivio.joe.jambo.ui;

import static com.valrivio.joe.jambo.TestSupport.app;
import static com.valrivio.joe.jambo.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.gamesparks.sdk.android.GSAndroidPlatform;
import com.gamesparks.sdk.api.autogen.GSMessageHandler;
import com.gamesparks.sdk.api.autogen.GSTypes.Challenge;
import com.valrivio.joe.jambo.R;
import com.valrivio.joe.jambo.TestSupport;
import com.valrivio.joe.jambo.db.MyRoomDatabase;
import com.valrivio.joe.jambo.db.entity.LocalGameHistoryItem;
import com.valrivio.joe.jambo.db.entity.OnlineGameItem;
import com.valrivio.joe.jambo.model.Card;
import com.valrivio.joe.jambo.model.GameContext;
import com.valrivio.joe.jambo.model.GameWinner;
import com.valrivio.joe.jambo.model.Me;
import com.valrivio.joe.jambo.utils.GSUtils;
import com.valrivio.joe.jambo.viewmodel.OnlineGameViewModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Jobs 12 and 13: an online game on the board against Bob, a second client of the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OnlineGameTest {

    // Alice leads every round and wins all five with a 9 (simple win) when Bob follows suit.
    private static final String ALICE = "c10h,c09h,c08h,c10s,c09s";
    /**
     * The turn test plays Bob's hand in this order against ALICE, card i against card i.
     */
    private static final String BOB = "c03h,c04h,c05h,c08s,c06d";
    // 3+4+5+3+6 = 21: an early win ("moins de 21") as soon as the game is dealt
    private static final String TWENTY_ONE = "c03h,c04h,c05h,c03s,c06d";
    /**
     * Ignores every board event, so Bob's GameContext can apply the game rules with no view
     * attached.
     */
    private static final GameContext.GameEventListener NO_BOARD = new GameContext.GameEventListener() {
        public void commitCard(Card chosenCard) { }
        public void fouloutEvent(String roundWinner, String kwata) { }
        public void notifyFouledPlayer(String playerName) { }
        public void notifyQuittedPlayer(String playerName) { }
        public void notifyGameEnded(GameWinner winner) { }
    };

    /**
     * mBobInvite holds the id of the latest challenge offered to Bob; tests set it to null before
     * waiting for a new one.
     */
    private String mAliceId, mBobId, mBobInvite;
    private GSAndroidPlatform mBob;
    /**
     * mBobChallenge is the latest challenge Bob received and the one bobPlays builds his move
     * from; mBobEnd is set by either the won or the lost message.
     */
    private Challenge mBobChallenge, mBobEnd;
    private GSMessageHandler.ScriptMessage mBobScript;
    private GSMessageHandler.ChallengeChatMessage mBobChat;
    /**
     * Kept so that open() can take the previous board through its teardown before it builds the
     * next one.
     */
    private ActivityController<GameBoardActivity> mBoard;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Alice is the signed-in player on this device; her id keys her local record and her hand.
        mAliceId = TestSupport.signedInPlayer("Alice");
        mBob = TestSupport.otherClient("Bob");
        // Bob's user id is needed to deal his hand and to check whose turn it is.
        mBobId = TestSupport.register(mBob, "Bob").getUserId();
        GSMessageHandler handler = mBob.getMessageHandler();
        // Each listener overwrites its field, so only the latest message of each kind is kept.
        handler.setChallengeIssuedMessageListener(m -> mBobInvite = m.getChallenge().getChallengeId());
        handler.setChallengeStartedMessageListener(m -> mBobChallenge = m.getChallenge());
        handler.setChallengeTurnTakenMessageListener(m -> mBobChallenge = m.getChallenge());
        handler.setChallengeWonMessageListener(m -> mBobEnd = m.getChallenge());
        handler.setChallengeLostMessageListener(m -> mBobEnd = m.getChallenge());
        handler.setScriptMessageListener(m -> mBobScript = m);
        handler.setChallengeChatMessageListener(m -> mBobChat = m);
    }

    @Test
    public void turnsGoBothWaysUntilTheEndCompletesTheChallengeAndCountsItOnce() throws Exception {
        GameBoardActivity board = open(start(ALICE, BOB));
        String[] mine = ALICE.split(","), theirs = BOB.split(",");
        for (int i = 0; i < 5; i++) {
            tap(board, mine[i]);
            // After each tap, Bob's copy of the challenge carries the card and names him as the
            // next player.
            assertTrue(mBobChallenge.getObject("scriptData").getString("RAW_DATA").contains(mine[i]));
            assertEquals(mBobId, mBobChallenge.getString("nextPlayer"));
            bobPlays(board, theirs[i]);
            // Bob's card has to reach Alice's play area before the next round starts.
            assertTrue(theirs[i], gameboard(board).isOnPlayArea(theirs[i]));
        }
        assertEquals("Vous avez gagné par VICTOIRE SIMPLE !", endText());
        // the won message is stored after the last turn, both with the winner: counted once
        await(() -> mBobEnd != null && stored(mBobEnd.getChallengeId()).isChallengeCompleted());
        // The server marks the challenge COMPLETE.
        assertEquals("COMPLETE", mBobEnd.getState());
        assertTrue(stored(mBobEnd.getChallengeId()).isChallengeCompleted());
        // the stakes go to the middle of my side
        View coins = gameboard(board).getCoinsViewMap().get(mAliceId);
        // A tolerance of one pixel allows for the integer halving on both sides.
        assertEquals(gameboard(board).getWidth() / 2, coins.getLeft() + coins.getWidth() / 2, 1);
        LocalGameHistoryItem me = local();
        // 220 = the 200 starting coins + the 20 wager from start(); a second count of the end
        // would show more.
        assertEquals(220, me.mBalance);
        // Alice's wins are counted in mLossesAgainstMe, one after one game.
        assertEquals(1, me.mLossesAgainstMe);
        assertEquals(1, me.mGamesAgainstMe);
    }

    @Test
    public void anEarlyWinIsReportedToTheServer() throws Exception {
        // Bob holds TWENTY_ONE, so the game ends as soon as it is dealt, before any tap.
        open(start(ALICE, TWENTY_ONE));
        assertEquals("Bob vous a battu par MOINS DE 21 !", endText());
        // Waits for both Bob's end message and the change in Alice's balance, since they arrive
        // separately.
        await(() -> mBobEnd != null && local().mBalance != 200);
        assertEquals("COMPLETE", mBobEnd.getState());
        // The victory type travels inside RAW_DATA as JSON text.
        assertTrue(mBobEnd.getObject("scriptData").getString("RAW_DATA").contains("\"VictoryType\":\"VINGT_UN\""));
        // 180 = 200 − the 20 wager.
        assertEquals(180, local().mBalance);
    }

    @Test
    public void foulOutsAndQuitsAreAnnounced() throws Exception {
        // Bob plays a spade while he holds hearts
        GameBoardActivity board = open(start(ALICE, BOB));
        tap(board, "c10h");
        // As the comment above describes, this is the off-suit answer that excludes Bob.
        bobPlays(board, "c08s");
        assertEquals("Bob est éliminé", ShadowToast.getTextOfLatestToast());
        assertEquals("Vous avez gagné par EXCLUSION !", endText());

        // Bob wins the first round and leads a heart; I play a spade while I hold a heart
        String lost = start("c03h,c08h,c09s,c10d,c09d", "c10h,c04h,c05c,c07s,c06d");
        board = open(lost);
        // Alice leads, Bob takes the round with c10h and leads c04h, and Alice then answers c09s.
        tap(board, "c03h");
        bobPlays(board, "c10h");
        bobPlays(board, "c04h");
        tap(board, "c09s");
        assertEquals("Vous êtes éliminé : il fallait jouer KOUBI contre Bob", ShadowToast.getTextOfLatestToast());
        assertEquals("Bob vous a battu par EXCLUSION !", endText());
        // Alice's id is listed under fouledout in the data Bob receives.
        assertTrue(mBobChallenge.getObject("scriptData").getString("RAW_DATA").contains("\"fouledout\":[\"" + mAliceId));

        // opened again once I completed it: its end shows again, and it can no longer be quitted
        await(() -> stored(lost).isChallengeCompleted());
        // Dismissing the old end dialog means the showing dialog checked next must come from the
        // reopened board.
        ShadowDialog.getLatestDialog().dismiss();
        board = open(lost);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Bob vous a battu par EXCLUSION !", endText());
        // The quit button is hidden for a completed game.
        assertEquals(View.GONE, board.findViewById(R.id.quit_button).getVisibility());

        // Bob quits on his turn
        board = open(start(ALICE, BOB));
        tap(board, "c10h");
        // A null card makes bobPlays send QUIT_CHALLENGE.
        bobPlays(board, null);
        assertEquals("Bob a abandonné la partie", ShadowToast.getTextOfLatestToast());
        assertEquals("Vous avez gagné par ABANDON !", endText());
    }

    @Test
    public void quittingIsAnnouncedToTheOthers() throws Exception {
        GameBoardActivity board = open(start(ALICE, BOB));
        // Quitting finishes the board and sends Bob a script message with the QUIT_CHALLENGE code.
        board.findViewById(R.id.quit_button).performClick();
        await(() -> mBobScript != null);
        assertTrue(board.isFinishing());
        assertEquals("QUIT_CHALLENGE", mBobScript.getExtCode());
        assertTrue(mBobScript.getData().getObject("challenge").getObject("scriptData").getString("RAW_DATA")
                .contains("\"quitted\":[\"" + mAliceId));
    }

    @Test
    public void aReplayIsOfferedAnsweredAndStartsWhenEveryoneAccepted() throws Exception {
        // I win early and offer a replay; Bob accepts it
        GameBoardActivity board = open(start(TWENTY_ONE, ALICE));
        // Cleared so that the wait below catches only the replay invitation.
        mBobInvite = null;
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await(() -> mBobInvite != null);
        // Offering a replay also shows the status dialog under the tag OnlineGameStatus.
        assertNotNull(board.getSupportFragmentManager().findFragmentByTag("OnlineGameStatus"));
        mBob.getRequestBuilder().createAcceptChallengeRequest().setChallengeInstanceId(mBobInvite).send(null);
        // peekNextStartedActivity leaves the intent in place for getNextStartedActivity to read
        // next.
        await(() -> shadowOf(board).peekNextStartedActivity() != null);
        Intent next = shadowOf(board).getNextStartedActivity();
        // The new board opens the replay challenge itself.
        assertEquals(mBobInvite, next.getStringExtra("MATCH_ID"));
        assertTrue(board.isFinishing());
        // the player after the winner of the first game starts the replay
        assertEquals(mBobId, context(open(next)).getCurrentPendingPlayerID());

        // Bob offers a replay of the game he won early; I accept it in the status dialog
        String second = start(ALICE, TWENTY_ONE);
        GameBoardActivity lost = open(second);
        View status = bobOffersReplay(lost, second);
        assertEquals("Bob vous invite à rejouer", ((TextView) status.findViewById(R.id.online_game_replay_title)).getText().toString());
        assertEquals("Bob", ((TextView) status.findViewById(R.id.first_avatar_layout).findViewById(R.id.opponent_player_name)).getText().toString());
        // Accepting from the status dialog opens the replay board and closes this one.
        status.findViewById(R.id.accept_replay_invite_button).performClick();
        await(() -> shadowOf(lost).peekNextStartedActivity() != null);
        assertEquals(mBobInvite, shadowOf(lost).getNextStartedActivity().getStringExtra("MATCH_ID"));
        assertTrue(lost.isFinishing());

        // he offers another one; I decline it: the board closes and the invitation is dropped
        GameBoardActivity again = open(second);
        bobOffersReplay(again, second).findViewById(R.id.decline_replay_invite_button).performClick();
        // Declining removes the invitation from local storage, so the wait ends when the lookup
        // returns null.
        await(() -> stored(mBobInvite) == null);
        assertTrue(again.isFinishing());
        assertNull(stored(mBobInvite));
    }

    @Test
    public void chatMessagesAreSentShownAndRememberedAsRead() throws Exception {
        String id = start(ALICE, BOB);
        GameBoardActivity board = open(id);
        board.findViewById(R.id.chat_button).performClick();
        settle();
        // The chat dialog is found under its tag "Chat" once settled.
        ChatMessageDialogFragment chat = (ChatMessageDialogFragment) board.getSupportFragmentManager().findFragmentByTag("Chat");
        ((EditText) chat.requireView().findViewById(R.id.chat_message_content_edittext)).setText("Bonjour");
        chat.requireView().findViewById(R.id.chat_message_send_button).performClick();
        await(() -> mBobChat != null);
        // The message reaches Bob as the first entry of chatMessages in the challenge's
        // scriptData.
        assertEquals("Bonjour", chatMessages(mBobChat.getChallenge()).get(0).get("message"));

        // Bob's answer arrives in the open chat: his name shows, mine does not
        mBob.getRequestBuilder().createChatOnChallengeRequest().setChallengeInstanceId(id).setMessage("Salut")
                .setScriptData(Collections.singletonMap("timestamp", 1600000000000L)).send(null);
        RecyclerView list = chat.requireView().findViewById(R.id.chat_message_recyclerview);
        await(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(2, list.getAdapter().getItemCount());
        // Row 0 is Alice's own message, so it hides the sender name.
        assertEquals(View.GONE, row(list, 0, R.id.chat_message_sender).getVisibility());
        assertEquals("Bob", row(list, 1, R.id.chat_message_sender).getText().toString());
        assertEquals("Salut", row(list, 1, R.id.chat_message_content).getText().toString());
        // my row recycled for Bob's message shows his name
        ((ChatMessagesAdapter) list.getAdapter()).onBindViewHolder(
                (ChatMessagesAdapter.ChatMessagesViewHolder) list.findViewHolderForAdapterPosition(0), 1);
        // Binding Bob's message into Alice's row must show the sender again, so no hidden state
        // carries over from the earlier binding.
        assertEquals(View.VISIBLE, row(list, 0, R.id.chat_message_sender).getVisibility());

        // closing the chat remembers what was read; opening it again shows the stored messages
        chat.dismiss();
        // Dismissing stores the read count, 2 here, on the stored game.
        await(() -> stored(id).getChatMessagesReadNb() == 2);
        assertEquals(2, stored(id).getChatMessagesReadNb());
        board.findViewById(R.id.chat_button).performClick();
        settle();
        chat = (ChatMessageDialogFragment) board.getSupportFragmentManager().findFragmentByTag("Chat");
        RecyclerView stored = chat.requireView().findViewById(R.id.chat_message_recyclerview);
        // The reopened dialog loads the stored messages asynchronously, so the test waits for both
        // of them.
        await(() -> stored.getAdapter().getItemCount() == 2);
        assertEquals("Bonjour", row(stored, 0, R.id.chat_message_content).getText().toString());
    }

    @Test
    public void aReplayStatusOpenedBeforeItsChallengeIsStoredShowsItOnceStored() throws Exception {
        String id = start(ALICE, BOB);
        GameBoardActivity board = open(id);
        // The status fragment is opened for the id "replay" before any game with that id is
        // stored, so it starts on its init message.
        board.getSupportFragmentManager().beginTransaction().add(OnlineGameStatusFragment.newInstance("replay"), "OnlineGameStatus").commitNow();
        settle();
        View status = board.getSupportFragmentManager().findFragmentByTag("OnlineGameStatus").requireView();
        assertEquals(View.VISIBLE, status.findViewById(R.id.init_message_textview).getVisibility());
        OnlineGameItem replay = stored(id);
        // Copies the stored game under the id "replay", so inserting it is what the open fragment
        // has to react to.
        replay.setChallengeId("replay");
        new OnlineGameViewModel(app()).insert(replay);
        // The fragment swaps the init message for the status group once the row exists.
        await(() -> status.findViewById(R.id.status_group).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, status.findViewById(R.id.status_group).getVisibility());
        assertEquals(View.GONE, status.findViewById(R.id.init_message_textview).getVisibility());
    }

    /** Bob offers a replay of the game shown on the board; returns the status dialog's view. */
    private View bobOffersReplay(GameBoardActivity board, String parentId) throws Exception {
        // parentId and parentRawData link the new challenge to the game on the board; the raw data
        // is the board's current dump.
        Map<String, Object> parent = new HashMap<>();
        parent.put("parentId", parentId);
        parent.put("parentRawData", context(board).dumpData());
        // Cleared so the wait below sees only the id from this create response.
        mBobInvite = null;
        mBob.getRequestBuilder().createCreateChallengeRequest().setChallengeShortCode("JAMBO").setCurrency1Wager(20)
                .setUsersToChallenge(Collections.singletonList(mAliceId)).setScriptData(parent)
                .send(response -> mBobInvite = response.getChallengeInstanceId());
        // Waits until the challenge id has come back and the challenge is also stored on Alice's
        // device.
        await(() -> mBobInvite != null && stored(mBobInvite) != null);
        View status = board.getSupportFragmentManager().findFragmentByTag("OnlineGameStatus").requireView();
        // The title is filled in after the status dialog appears, so the test waits for Bob's name
        // at its start.
        await(() -> ((TextView) status.findViewById(R.id.online_game_replay_title)).getText().toString().startsWith("Bob"));
        return status;
    }

    /** I challenge Bob as the app does, Bob accepts; the started challenge is dealt the given hands and stored as StarterActivity stores it. */
    private String start(String myCards, String bobCards) throws Exception {
        // Replaces the app's started listener, so the challenge is dealt the given hands before it
        // is stored.
        GSUtils.setChallengeStartedMessageListener(m -> new OnlineGameViewModel(app())
                .insert(new OnlineGameItem(deal(m.getChallenge(), myCards, bobCards))));
        // Bob's copy is dealt the same hands, so both sides agree on the cards.
        mBob.getMessageHandler().setChallengeStartedMessageListener(m -> mBobChallenge = deal(m.getChallenge(), myCards, bobCards));
        mBobInvite = null;
        // The 20 here is the wager behind the 220 and 180 balances checked elsewhere; the response
        // callback does nothing.
        GSUtils.createChallenge(Collections.singletonList(mBobId), 20, response -> { });
        // Bob's invitation listener supplies the challenge id, which Bob then accepts.
        await(() -> mBobInvite != null);
        mBob.getRequestBuilder().createAcceptChallengeRequest().setChallengeInstanceId(mBobInvite).send(null);
        // The id returned is both the challenge id and the MATCH_ID the board is opened with.
        await(() -> stored(mBobInvite) != null);
        return mBobInvite;
    }

    @SuppressWarnings("unchecked")
    private Challenge deal(Challenge challenge, String myCards, String bobCards) {
        // Writes into the challenge's own base data map and returns the same challenge, so the
        // caller stores or keeps the changed hands; other players' entries are left as they were.
        Map<String, Object> cards = challenge.getObject("scriptData").getObject("players_cards").getBaseData();
        cards.put(mAliceId, Arrays.asList(myCards.split(",")));
        cards.put(mBobId, Arrays.asList(bobCards.split(",")));
        return challenge;
    }

    /** Opens the board, as a tap on a running game does, once the board shown before is left. */
    private GameBoardActivity open(Intent intent) throws Exception {
        // Takes the board shown before through pause, stop and destroy, as a user leaving it
        // would.
        if (mBoard != null) mBoard.pause().stop().destroy();
        mBoard = Robolectric.buildActivity(GameBoardActivity.class, intent).setup();
        GameBoardActivity board = mBoard.get();
        // The board is ready once its private mGameContext has been set; after 30 rounds the test
        // goes on without it.
        await(() -> context(board) != null);
        return board;
    }

    private GameBoardActivity open(String challengeId) throws Exception {
        return open(new Intent(app(), GameBoardActivity.class).putExtra("MATCH_ID", challengeId));
    }

    private static GameboardView gameboard(GameBoardActivity board) {
        // The game board view is the first child of game_board_layout.
        return (GameboardView) ((ViewGroup) board.findViewById(R.id.game_board_layout)).getChildAt(0);
    }

    private static GameContext context(GameBoardActivity board) throws Exception {
        // Reads the private mGameContext field through reflection; it is null until the board has
        // loaded its game.
        Field field = GameBoardActivity.class.getDeclaredField("mGameContext");
        field.setAccessible(true);
        return (GameContext) field.get(board);
    }

    /** I play the card; Bob receives it. */
    private void tap(GameBoardActivity board, String card) throws Exception {
        // mBobChallenge must already be set by start(); String.valueOf turns a missing RAW_DATA
        // into "null", which makes the wait keep going instead of throwing.
        gameboard(board).getCardView(card).performClick();
        await(() -> String.valueOf(mBobChallenge.getObject("scriptData").getString("RAW_DATA")).contains("\"LatestCard\":\"" + card));
    }

    /**
     * Bob plays the card (quits when null) on his device: the challenge he last received, read by the
     * app's model with Me switched to him, sent as a TAKE_TURN (or QUIT_CHALLENGE) event.
     */
    private void bobPlays(GameBoardActivity board, String card) throws Exception {
        // Me is switched to Bob so that the GameContext treats him as the local player.
        Me.setID(mBobId);
        GameContext game = new GameContext(new OnlineGameItem(mBobChallenge), NO_BOARD, null);
        // The turn comes from the challenge's nextPlayer, not from the context's own reading.
        game.setCurrentPendingPlayerID(mBobChallenge.getString("nextPlayer"));
        Me.init(game);
        String event = "TAKE_TURN";
        if (card == null) {
            game.quitPlayer(mBobId);
            event = "QUIT_CHALLENGE";
        } else {
            // submitCard is private, so it is called through reflection; if no card in Bob's hand
            // matches, nothing is played.
            Method submit = GameContext.class.getDeclaredMethod("submitCard", Card.class);
            submit.setAccessible(true);
            for (Card bobCard : game.getPlayerCards(mBobId)) {
                if (bobCard.getShortId().equals(card)) submit.invoke(game, bobCard);
            }
        }
        // Sends the whole game dump as RAW_DATA and the following player as NEXT_PLAYER.
        mBob.getRequestBuilder().createLogChallengeEventRequest().setChallengeInstanceId(mBobChallenge.getChallengeId())
                .setEventKey(event).setEventAttribute("RAW_DATA", game.dumpData())
                .setEventAttribute("NEXT_PLAYER", game.getCurrentPendingPlayerID()).send(null);
        // Me is restored to Alice with the board's own context before the wait, since the board
        // acts for her.
        Me.setID(mAliceId);
        Me.init(context(board));
        String played = card == null ? "\"quitted\":[\"" + mBobId : "\"LatestCard\":\"" + card;
        // Bob's move counts as arrived once Alice's context dump contains the card or the quit.
        await(() -> context(board).dumpData().contains(played));
    }

    /** Settles until the condition holds: messages and storage can take longer on a busy machine. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Checks first, so a condition already true costs no settle; after 30 rounds it returns
        // silently and leaves the failure to the assertion that follows.
        for (int i = 0; i < 30 && !condition.call(); i++) {
            settle();
        }
    }

    private static String endText() {
        // Reads the end text from the most recently created dialog, so that dialog has to be the
        // end dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.endgame_dialog_textView)).getText().toString();
    }

    private static TextView row(RecyclerView list, int position, int viewId) {
        // Works only for rows that are laid out; for other positions the view holder is null.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> chatMessages(Challenge challenge) {
        // The unchecked cast relies on chatMessages being a list of maps in the scriptData base
        // data.
        return (List<Map<String, Object>>) challenge.getObject("scriptData").getBaseData().get("chatMessages");
    }

    private static OnlineGameItem stored(String challengeId) {
        // Returns null while the challenge is not stored, which the waits rely on.
        return MyRoomDatabase.getDatabase(app()).onlineGameDAO().getRawItem(challengeId);
    }

    private LocalGameHistoryItem local() {
        // Alice's local record, whose balance and counts the end of a game changes.
        return MyRoomDatabase.getDatabase(app()).localGameHistoryDAO().getRawItem(mAliceId);
    }
}
