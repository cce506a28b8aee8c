/*
 * Shows one match on a GameboardView and moves it forward turn by turn, for a game against the CPU
 * or an online challenge. onCreate builds the shared GameContext from a new CPU deal, the saved
 * CPU game, or the stored challenge once its cards are dealt. startGame must run before any
 * nextTurn, since nextTurn uses the board view. After each move, whether from the local player
 * (commitCard), the CPU (OnCpuGameUpdate) or a change to the stored challenge, nextTurn updates
 * the board. A CPU game is then saved locally, while an online move is sent to the server as a
 * challenge event. While the board is resumed, server messages are stored, and the online observer
 * picks up those changes.
 */
package com.valrivio.joe.jambo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.gamesparks.sdk.android.GSAndroidPlatform;
import com.gamesparks.sdk.api.autogen.GSTypes.Challenge;
import com.valrivio.joe.jambo.R;
import com.valrivio.joe.jambo.db.entity.LocalGameHistoryItem;
import com.valrivio.joe.jambo.db.entity.OnlineGameItem;
import com.valrivio.joe.jambo.model.Avatars;
import com.valrivio.joe.jambo.model.Card;
import com.valrivio.joe.jambo.model.GameContext;
import com.valrivio.joe.jambo.model.GameData;
import com.valrivio.joe.jambo.model.GameState;
import com.valrivio.joe.jambo.model.GameWinner;
import com.valrivio.joe.jambo.model.Invite;
import com.valrivio.joe.jambo.model.Me;
import com.valrivio.joe.jambo.model.PlayedCard;
import com.valrivio.joe.jambo.model.Player;
import com.valrivio.joe.jambo.model.RoundData;
import com.valrivio.joe.jambo.utils.GSUtils;
import com.valrivio.joe.jambo.utils.MyGSParser;
import com.valrivio.joe.jambo.viewmodel.LocalGameHistoryViewModel;
import com.valrivio.joe.jambo.viewmodel.OnlineGameViewModel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The game board. MATCH_ID with CPU_PERSONAS deals a new game against the CPU (a recreated board goes on
 * with the saved one); MATCH_ID alone continues the saved CPU game when it has that id, otherwise it
 * plays the stored challenge.
 */
public class GameBoardActivity extends AppCompatActivity implements GameContext.GameEventListener,
        GameContext.CpuGameUpdateListener, OnlineGameStatusFragment.onChallengeReadyListener {

    private static final String TAG = "GameBoardActivity";
    // Stake of a CPU game; StarterActivity asks for 80 coins and takes three stakes for an abandon.
    private static final int CPU_GAME_STAKE = 20;
    // Labels of GameContext.VictoryType in its order, as Invite words them.
    private static final String[] VICTORY_TYPES = {"KORA", "TROIS 7", "MOINS DE 21", "4 CARTES DE MEME COULEUR",
            "COULEUR", "VICTOIRE SIMPLE", "VICTOIRE SIMPLE", "DOUBLE KORA", "SANYA'A", "EXCLUSION", "ABANDON"};

    /**
     * The MATCH_ID extra. A CPU game stores it in its data through setMatchID and is resumed only
     * when getChallengeId matches it. For an online game it is the challenge instance id sent with
     * every event.
     */
    private String mMatchId;
    /**
     * Set once in onCreate. It chooses between saving locally or sending to the server, between
     * local stats or server completion, and whether the online buttons and replay are offered.
     */
    private boolean mIsCpuGame;
    /**
     * For an online game this stays null until the observer sees a challenge whose scriptData has
     * players_cards.
     */
    private GameContext mGameContext;
    private GameboardView mGameboardView;
    /**
     * The latest stored copy of the challenge. It is read only by replay, which is offered only
     * for online games.
     */
    private OnlineGameItem mOnlineGameItem;
    private LocalGameHistoryViewModel mLocalGameHistoryViewModel;
    private OnlineGameViewModel mOnlineGameViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_board);

        mMatchId = getIntent().getStringExtra("MATCH_ID");
        String[] cpuPersonas = getIntent().getStringArrayExtra("CPU_PERSONAS");
        mLocalGameHistoryViewModel = new ViewModelProvider(this).get(LocalGameHistoryViewModel.class);

        // On a recreated activity savedInstanceState is non-null, so this falls to the else branch
        // and resumes the saved data instead of dealing again.
        if (cpuPersonas != null && savedInstanceState == null) {
            // New game against the CPU
            GameData gameData = GameData.initVsCPUGame(cpuPersonas);
            mGameContext = new GameContext(gameData.persist(), this, this);
            mGameContext.setMatchID(mMatchId);
            // A fresh CPU deal picks its first player at random, and only a fresh deal is marked
            // initialized. A resumed game keeps whatever state its data holds.
            mGameContext.setCurrentPendingPlayerID(GameData.pickRandomStartingPlayer(gameData));
            mGameContext.setGameInitialized(true);
        } else {
            // The saved CPU game, when it is the one asked for
            LocalGameHistoryItem localItem = mLocalGameHistoryViewModel.getItem();
            if (localItem != null && localItem.mOngoingCpuGameData != null) {
                GameContext savedGame = new GameContext(localItem.mOngoingCpuGameData.getBytes(StandardCharsets.UTF_8), this, this);
                // When the ids differ, mGameContext stays null, so the match is handled as an
                // online challenge below.
                if (mMatchId.equals(savedGame.getChallengeId())) {
                    mGameContext = savedGame;
                }
            }
        }
        mIsCpuGame = mGameContext != null;

        if (mIsCpuGame) {
            startGame();
        } else {
            // The chat and quit buttons are wired only for online games. They become visible at
            // the first deal, when online_game_buttons is shown.
            findViewById(R.id.chat_button).setOnClickListener(view -> getSupportFragmentManager().beginTransaction()
                    .add(ChatMessageDialogFragment.newInstance(mMatchId), "Chat").commit());
            findViewById(R.id.quit_button).setOnClickListener(view -> quitGame());

            mOnlineGameViewModel = new ViewModelProvider(this).get(OnlineGameViewModel.class);
            // The observer fires on every change to the stored challenge with this id, including
            // the inserts made by the message listeners registered in onResume.
            mOnlineGameViewModel.getOnlineGameItem(mMatchId).observe(this, item -> {
                if (item == null) return;
                mOnlineGameItem = item;
                if (mGameContext == null) {
                    // The game is dealt once the challenge has started
                    MyGSParser scriptData = item.getChallengeObject().getObject("scriptData");
                    // Returning here leaves the board empty. A later change that carries
                    // players_cards will build it.
                    if (scriptData == null || scriptData.getObject("players_cards") == null) return;
                    mGameContext = new GameContext(item, this, this);
                    // This is the server's next player. It is overridden only for a replay that
                    // nobody has played yet.
                    String pendingPlayerID = item.getChallengeObject().getNextPlayer();
                    if (item.getGameData() == null) { // nobody has played yet
                        mGameContext.setMatchID(mMatchId);
                        mGameContext.setGameInitialized(true);
                        // A replay starts with the player after the winner of its parent game
                        String parentRawData = scriptData.getString("parentRawData");
                        if (parentRawData != null) {
                            // The parent game is rebuilt without listeners, only to ask which
                            // player starts the rematch.
                            pendingPlayerID = new GameContext(parentRawData.getBytes(StandardCharsets.UTF_8), null, null)
                                    .getStartingPlayerForRematch();
                        }
                    }
                    mGameContext.setCurrentPendingPlayerID(pendingPlayerID);
                    findViewById(R.id.online_game_buttons).setVisibility(View.VISIBLE);
                    startGame();
                } else if (item.getGameData() != null) {
                    // update loads the new moves first, so nextTurn finds the newly played cards
                    // and the new pending player.
                    mGameContext.update(item);
                    nextTurn();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A CPU game has no server traffic, so no message listeners are set.
        if (mIsCpuGame) return;

        // Storing the challenge as it changes while the board is shown
        GSUtils.setChallengeTurnTakenMessageListener(message -> mOnlineGameViewModel.insert(new OnlineGameItem(message.getChallenge())));
        GSUtils.setChallengeWonMessageListener(message -> mOnlineGameViewModel.insert(new OnlineGameItem(message.getChallenge())));
        GSUtils.setChallengeLostMessageListener(message -> mOnlineGameViewModel.insert(new OnlineGameItem(message.getChallenge())));
        GSUtils.setScriptMessageListener(message -> {
            // Only QUIT_CHALLENGE script messages carry a challenge, found under data.challenge.
            if (message.getExtCode().equals("QUIT_CHALLENGE")) {
                mOnlineGameViewModel.insert(new OnlineGameItem(new Challenge(message.getData().getObject("challenge"))));
            }
        });
        // A replay of this game offered by another player
        GSUtils.setChallengeIssuedMessageListener(message -> {
            Challenge challenge = message.getChallenge();
            mOnlineGameViewModel.insert(new OnlineGameItem(challenge));
            // A challenge whose parentId is this match is a replay of it, so its status dialog
            // opens on this board.
            if (mMatchId.equals(challenge.getObject("scriptData").getString("parentId"))) {
                showChallengeStatus(challenge.getChallengeId());
            }
        });
    }

    private void startGame() {
        // The listener is set again here because a GameContext built from saved or stored data
        // gets its listeners only at this point.
        mGameContext.setCpuGameUpdateListener(this);
        // Me is set up before the board view, which is given Me.getID() to know whose hand is
        // shown.
        Me.init(mGameContext);
        mGameboardView = new GameboardView(this, mGameContext, Me.getID());
        ((ViewGroup) findViewById(R.id.game_board_layout)).addView(mGameboardView, 0);
        // A game that ended before shows its end again, without ending it anew
        if (mGameContext.getGameState() == GameState.FINISHED) {
            // The state is already FINISHED, so the nextTurn below will not call endGame, pay
            // stats or report to the server again.
            notifyGameEnded(mGameContext.getGameWinner());
        }
        nextTurn();
    }

    /**
     * Moves the cards played since the last call to the played area, shows the pending player, ends
     * the game when it has a winner, saves a CPU game, then lets the pending player play.
     */
    private void nextTurn() {
        // Every round is scanned on each call. The isOnPlayArea check skips cards that were
        // already moved, so repeated calls move each card only once.
        for (RoundData round : mGameContext.getRoundDataList()) {
            for (PlayedCard playedCard : round.getPlayedCards()) {
                if (!mGameboardView.isOnPlayArea(playedCard.getPlayedCard())) {
                    View cardView = mGameboardView.getCardView(playedCard.getPlayedCard());
                    // A played card of my hand must not be played again
                    cardView.setOnClickListener(null);
                    mGameboardView.updatePlayedCardsList(cardView);
                    mGameboardView.elevateView(cardView);
                    cardView.setVisibility(View.VISIBLE);
                }
            }
        }
        // Cards were moved between lists, so the board is laid out again.
        mGameboardView.requestLayout();

        String pendingPlayerID = mGameContext.getCurrentPendingPlayerID();
        mGameboardView.setAsToPlay(pendingPlayerID);

        boolean isFinished = mGameContext.isMatchFinished();
        // endGame runs only on the first call that sees the match finished, because endGame sets
        // FINISHED and pays or reports the result.
        if (isFinished && mGameContext.getGameState() != GameState.FINISHED) {
            endGame();
        }
        if (mIsCpuGame) {
            // Saved after every turn, including the last one, so a recreated board resumes exactly
            // this state.
            mLocalGameHistoryViewModel.saveOngoingCpuGameData(mGameContext.dumpData());
        }
        // Me may play only while the match runs and only when the pending player's id is its own.
        Me.setAsNextPlayer(!isFinished && Me.getID().equals(pendingPlayerID));
        if (!isFinished) {
            mGameContext.getNextPlayerToPlay();
        }
    }

    private void endGame() {
        GameWinner winner = mGameContext.getGameWinner();
        if (mIsCpuGame) {
            // Only a CPU game updates the local stats. An online result goes to the server
            // instead.
            updateStats(winner, Me.getID().equals(winner.getID()));
            // An early winner's cards are shown in the centre row
            if (mGameContext.isEarlyTypeVictory()) {
                // Posted, so the cards are placed after the layout requested in nextTurn has run.
                mGameboardView.post(() -> {
                    for (View cardView : mGameboardView.getCardViewsForEarlyReveal(winner.getID())) {
                        cardView.setOnClickListener(null);
                        cardView.setVisibility(View.VISIBLE);
                        cardView.setX(mGameboardView.getEarlyWinCardsLeft());
                        cardView.setY(mGameboardView.getEarlyWinCardsTop());
                        // Each card takes the current left edge, and this call moves that edge on,
                        // so the revealed cards lie side by side.
                        mGameboardView.updateEarlyCardLeft();
                    }
                });
            }
        } else if (!mGameContext.isGameCompleted()) {
            if (mGameContext.isEarlyTypeVictory()) {
                GSUtils.earlyWinChallenge(mMatchId, winner.getID(), mGameContext.dumpData(), response -> {
                    if (response.hasErrors()) {
                        Log.d(TAG, "earlyWinChallenge: " + GSUtils.parseError(response.getObject("error")));
                    }
                });
            } else {
                GSUtils.completeChallenge(mMatchId);
            }
        }
        // Set in every branch. nextTurn relies on it so that endGame is not run twice.
        mGameContext.setGameState(GameState.FINISHED);
    }

    @Override
    public void commitCard(Card chosenCard) {
        if (!mIsCpuGame) {
            // The event carries this move's data and the next player. It is sent before nextTurn
            // can mark the game FINISHED.
            sendChallengeEvent("TAKE_TURN");
        }
        nextTurn();
    }

    @Override
    public void OnCpuGameUpdate() {
        // A CPU card played after the board was left or recreated is not kept: the game stays as last saved
        if (!isFinishing() && !isDestroyed()) {
            nextTurn();
        }
    }

    @Override
    public void fouloutEvent(String roundWinner, String kwata) {
        Toast.makeText(this, "Vous êtes éliminé : il fallait jouer " + kwata + " contre " + roundWinner, Toast.LENGTH_LONG).show();
        // Only my own elimination fades a player here. Other players are faded by the board as it
        // is laid out again.
        mGameboardView.fadePlayer(Me.getID());
    }

    @Override
    public void notifyFouledPlayer(String playerName) {
        // The board fades the fouled out players as it is laid out again
        Toast.makeText(this, playerName + " est éliminé", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void notifyQuittedPlayer(String playerName) {
        Toast.makeText(this, playerName + " a abandonné la partie", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void notifyGameEnded(GameWinner winner) {
        boolean isMyWin = Me.getID().equals(winner.getID());
        if (!mIsCpuGame) {
            findViewById(R.id.quit_button).setVisibility(View.GONE);
        }

        View dialogView = getLayoutInflater().inflate(R.layout.endgame_dialog_layout, null);
        ImageView avatarImageView = dialogView.findViewById(R.id.endgame_dialog_imageview);
        avatarImageView.setImageResource(isMyWin ? Me.getAvatarId()
                : Avatars.getAvatarID(this, mGameContext.getPlayer(winner.getID()).getAvatarResName()));
        TextView textView = dialogView.findViewById(R.id.endgame_dialog_textView);
        textView.setText((isMyWin ? "Vous avez gagné" : winner.getName() + " vous a battu")
                + " par " + VICTORY_TYPES[winner.getVictoryType().ordinal()] + " !");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Fin de la partie")
                .setView(dialogView)
                .setPositiveButton("OK", null);
        if (!mIsCpuGame) {
            // A replay is offered only online, since it creates a new challenge with the same
            // opponents and wager.
            builder.setNegativeButton("Rejouer", (dialog, which) -> replay());
        }
        builder.create().show();
    }

    /**
     * The coins and stats of a CPU game, by the rules MyRepository applies to an online game.
     */
    private void updateStats(GameWinner winner, boolean isMyWin) {
        LocalGameHistoryItem updateItem = new LocalGameHistoryItem();
        // Opponents are every player but me. For example, in a 3-player game nbOpponents is 2.
        int nbOpponents = mGameContext.getPlayers().size() - 1;
        updateItem.mGamesAgainstMe = 1;
        if (isMyWin) {
            updateItem.mLossesAgainstMe = 1;
            // Worked numbers with 2 opponents: a simple win moves the balance by +40, a KORA by 40
            // + 80 = +120, and a DOUBLE_KORA by 40 + 120 = +160.
            updateItem.mBalance += nbOpponents * CPU_GAME_STAKE;
            if (winner.getVictoryType() == GameContext.VictoryType.KORA) {
                updateItem.mKoraGivenByMe = 1;
                updateItem.mBalance += 2 * nbOpponents * CPU_GAME_STAKE;
            } else if (winner.getVictoryType() == GameContext.VictoryType.DOUBLE_KORA) {
                updateItem.mDoubleKoraGivenByMe = 1;
                updateItem.mBalance += 3 * nbOpponents * CPU_GAME_STAKE;
            }
        } else {
            // A loss costs one stake whatever the number of players: −20 for a simple loss, −20 −
            // 40 = −60 for a KORA and −20 − 60 = −80 for a DOUBLE_KORA.
            updateItem.mBalance -= CPU_GAME_STAKE;
            if (winner.getVictoryType() == GameContext.VictoryType.KORA) {
                updateItem.mKoraGivenToMe = 1;
                updateItem.mBalance -= 2 * CPU_GAME_STAKE;
            } else if (winner.getVictoryType() == GameContext.VictoryType.DOUBLE_KORA) {
                updateItem.mDoubleKoraGivenToMe = 1;
                updateItem.mBalance -= 3 * CPU_GAME_STAKE;
            }
        }
        // Only the fields set above are given values in the new item that is passed to the view
        // model.
        mLocalGameHistoryViewModel.update(updateItem);
    }

    /**
     * Sends the game's new data and the next player to the server as one event of the challenge.
     */
    private void sendChallengeEvent(String eventKey) {
        GSAndroidPlatform.gs().getRequestBuilder().createLogChallengeEventRequest()
                .setChallengeInstanceId(mMatchId)
                .setEventKey(eventKey)
                .setEventAttribute("RAW_DATA", mGameContext.dumpData())
                .setEventAttribute("NEXT_PLAYER", mGameContext.getCurrentPendingPlayerID())
                .send(response -> {
                    // A failed event is only logged. The local board has already moved on.
                    if (response.hasErrors()) {
                        Log.d(TAG, eventKey + ": " + GSUtils.parseError(response.getObject("error")));
                    }
                });
    }

    private void quitGame() {
        // The quit is recorded in the game data first, so the event sent next carries it.
        mGameContext.quitPlayer(Me.getID());
        sendChallengeEvent("QUIT_CHALLENGE");
        // The board closes without waiting for the server's answer.
        finish();
    }

    private void replay() {
        List<String> opponentsIds = new ArrayList<>();
        for (Player player : mGameContext.getOtherPlayers(Me.getID())) {
            opponentsIds.add(player.getID());
        }
        // The wager of the current challenge is reused, cast to int.
        int wager = (int) new Invite(mOnlineGameItem.getChallengeObject()).getWager();
        // This match's id and data go with the request, so the new challenge can be traced back to
        // this game.
        GSUtils.createChallenge(opponentsIds, wager, mMatchId, mGameContext.dumpData(), response -> {
            if (!response.hasErrors()) {
                Challenge challenge = new Challenge(response.getScriptData().getObject("challenge"));
                mOnlineGameViewModel.insert(new OnlineGameItem(challenge));
                showChallengeStatus(response.getChallengeInstanceId());
            } else {
                Log.d(TAG, "replay: " + GSUtils.parseError(response.getObject("error")));
            }
        });
    }

    private void showChallengeStatus(String challengeId) {
        OnlineGameStatusFragment statusFragment = OnlineGameStatusFragment.newInstance(challengeId);
        statusFragment.setListener(this);
        // The status fragment calls back startChallenge through the listener set above.
        getSupportFragmentManager().beginTransaction().add(statusFragment, "OnlineGameStatus").commit();
    }

    @Override
    public void startChallenge(String instanceID) {
        // The status dialog finishes this board once it is dismissed
        Intent gameBoardActivityIntent = new Intent(this, GameBoardActivity.class);
        // Only MATCH_ID is passed, so the new board plays the stored challenge with that id.
        gameBoardActivityIntent.putExtra("MATCH_ID", instanceID);
        startActivity(gameBoardActivityIntent);
    }
}
