/*
 * Tracks one card game, either a local game restored from persisted bytes or an online match, by
 * wrapping a GameData record and deriving turn order, round winners and the game winner from it.
 * Players submit cards through submitCard (local player) or processCpuCard (CPU); each card
 * updates the round's strongest card, is stored in GameData, then computeGameResult and
 * updateNextPlayerID run in that order. Remote online state is merged through update, which adopts
 * the remote GameData only when it is newer or player exits changed. The current round winner,
 * round counter and pending player are cached here and re-read from GameData by initRoundInfo
 * whenever the data or round changes.
 */
package com.valrivio.joe.jambo.model;

import android.content.Context;
import android.util.Log;

import com.valrivio.joe.jambo.db.entity.GameHistoryItem;
import com.valrivio.joe.jambo.db.entity.OnlineGameItem;
import com.valrivio.joe.jambo.utils.MyRepository;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class GameContext {

    /**
     * Winner of the whole game; null while play continues, and mirrored into GameData by
     * setGameWinner.
     */
    private GameWinner mGameWinner;

    /**
     * Card value that makes a final-round win a KORA victory and that counts for the last-card
     * rule of a sanya.
     */
    private static final int KORA_CARD_VALUE = 3;
    /**
     * Number of rounds in a game; round indexes run from 0 to 4.
     */
    private static final int MAX_ROUNDS_NUMBER = 5;
    private GameData mGameData;
    /**
     * Strongest card of the current round so far, with its owner; null before anyone plays in a
     * new round.
     */
    private RoundWinner mRoundWinner;
    private int mRoundCounter;
    private List<Player> mPlayers;
    private GameEventListener mGameEventListener;
    private CpuGameUpdateListener mCpuGameUpdateListener;
    /**
     * Kept equal to the pending player stored in GameData by setCurrentPendingPlayerID.
     */
    private String mCurrentPendingPlayerID;
    private boolean mIsChallengeCompleted;
    /**
     * Cached infos of the other human players, loaded in init when a Context is given;
     * getPlayerInfo searches it.
     */
    private List<GameHistoryItem> mPlayersInfos;

    // get player infos from cache
    public GameHistoryItem getPlayerInfo(String playerID){
        // Returns null when the cache was never loaded or no entry has this player ID.
        if (mPlayersInfos != null){
            for (GameHistoryItem item : mPlayersInfos){
                if (item.mPlayerId.equals(playerID))
                    return item;
            }
        }
        return null;
    }

    // Constructor from persisted game data
    public GameContext(byte[] gameData, GameEventListener gameEventListener, Context context) {
        // The challenge is treated as not completed for games restored from bytes.
        mGameData = GameData.unpersist(gameData);
        mIsChallengeCompleted = false;
        init(gameEventListener, context);
    }
    // Constructor for online multi-player game
    public GameContext(OnlineGameItem item, GameEventListener gameEventListener, Context context) {
        // No stored game data means the match has not started yet, so a fresh GameData is built
        // from the challenge.
        if (item.getGameData() == null ) // new online game
            mGameData = GameData.initOnlineGame(item.getChallengeObject());
        else
            mGameData = GameData.unpersist(item.getGameData());

        init(gameEventListener, context);

        // Set after init, so the early-win check in init runs before the completed flag is known.
        mIsChallengeCompleted = item.isChallengeCompleted();
    }

    /**
     * Shared constructor setup: copies the players, restores CPU memory of played cards, loads
     * infos of the other human players, then reads round state, the stored winner and checks dealt
     * hands for an instant win.
     */
    private void init(GameEventListener gameEventListener, Context context) {
        // A separate list so later lookups use the players as they were when this context was
        // built.
        mPlayers = new ArrayList<>();
        mPlayers.addAll(mGameData.getPlayers());
        mGameEventListener = gameEventListener;
        mCurrentPendingPlayerID = mGameData.getCurrentPendingPlayerID();
        List<String> onlinePlayerIDS = new ArrayList<>();
        // Each CPU is told, card by card, whether GameData already lists that card as played, so
        // its choices match the restored game.
        for (Player player : mPlayers) { // restore played cards for cpu players (i.e notify them about which cards were played)
            if (player instanceof CPU) {
                Card[] cards = player.getCards();
                for (Card card : cards) {
                    String shortId = card.getShortId();
                    boolean isPlayedCard = isPlayedCard(shortId);
                    ((CPU) player).setCardAsPlayed(shortId, isPlayedCard);
                }
            } else {
                // Human players other than the local one are collected for the info lookup below.
                if (!player.mID.equals(Me.getID()))
                    onlinePlayerIDS.add(player.mID);
            }
            // Without a Context no repository lookup happens and the info cache stays null.
            if (context != null) {
                // retrieve all other players infos to our cache
                MyRepository repo = new MyRepository(context);
                mPlayersInfos = repo.getPlayersInfos(onlinePlayerIDS);
            }
        }
        initRoundInfo();
        setGameWinner(mGameData.getGameWinner());
        // Runs after the stored winner is applied, so a dealt winning hand replaces it.
        checkForEarlyWinner();
    }

    public boolean isGameCompleted(){
        return mIsChallengeCompleted;
    }

    /**
     * Merges a remote snapshot: the pending player is always taken from it, but the rest of the
     * remote data replaces the local data only when it is ahead or player exits changed.
     */
    public void update(OnlineGameItem currentGame){
        byte[] gameData = currentGame.getGameData();
        mIsChallengeCompleted = currentGame.isChallengeCompleted();
        GameData updated = GameData.unpersist(gameData);

        setCurrentPendingPlayerID(updated.getCurrentPendingPlayerID());

        // The latest rounds of both snapshots are compared to decide which one is further along.
        RoundData remoteRoundData = updated.getLatestRoundData();
        RoundData localRoundData = mGameData.getLatestRoundData();

        // detect if there is a game update
        boolean hasGameUpdateOccurred = false;

        // will detect if there is new quitting/fouled out players
        List<String> originalQuittedPlayers = mGameData.getQuittedPlayers();
        List<String> updatedQuittedPlayers = updated.getQuittedPlayers();

        List<String> originalFouledoutPlayers = mGameData.getFouledoutPlayers();
        List<String> updatedFouledoutPlayers = updated.getFouledoutPlayers();

        // case where local round data is empty (fresh start)
        if (localRoundData != null) {
            // case where remote round data is empty
            if (remoteRoundData != null) {
                int localRoundID = localRoundData.getRoundNumber();
                int remoteRoundID = remoteRoundData.getRoundNumber();

                int localRoundCardsNumber = localRoundData.getPlayedCards().size();
                int remoteRoundCardsNumber = remoteRoundData.getPlayedCards().size();

                // Remote is newer when it is in a later round, or in the same round with more
                // cards played; for example local round 2 with 1 card against remote round 2 with
                // 3 cards counts as an update.
                if (localRoundID < remoteRoundID || (localRoundID == remoteRoundID && localRoundCardsNumber < remoteRoundCardsNumber))
                    hasGameUpdateOccurred = true;
            }
        } else{ // Fresh start
            // With no local round yet, any remote snapshot is taken.
            hasGameUpdateOccurred = true;
        }

        // A size difference means players were added to the quit list; only IDs absent from the
        // local list trigger a notice, and the local player is never notified about itself.
        if (updatedQuittedPlayers.size() != originalQuittedPlayers.size()) {
            for (String playerID : updatedQuittedPlayers) {
                if (!originalQuittedPlayers.contains(playerID)){ // new quitting player detected
                    if ( !playerID.equals(Me.getID())) {
                        if (mGameEventListener != null)
                            mGameEventListener.notifyQuittedPlayer(getPlayerName(playerID));
                    }
                }
            }
            hasGameUpdateOccurred = true;
        }

        // Same detection as for quitting players, applied to the fouled-out list.
        if (updatedFouledoutPlayers.size() != originalFouledoutPlayers.size()) {
            for (String playerID : updatedFouledoutPlayers) {
                if (!originalFouledoutPlayers.contains(playerID)){ // new fouled out player detected
                    if ( !playerID.equals(Me.getID())) {
                        if (mGameEventListener != null)
                            mGameEventListener.notifyFouledPlayer(getPlayerName(playerID));
                    }
                }
            }
            hasGameUpdateOccurred = true;
        }

        if (hasGameUpdateOccurred){
            // update local data with updated data
            mGameData = updated;
            // Round counter, round winner and game winner are re-read so the cached fields match
            // the adopted data.
            initRoundInfo();
            setGameWinner(mGameData.getGameWinner());
        }



    }

    public interface CpuGameUpdateListener{
        void OnCpuGameUpdate ();
    }

    public void setCpuGameUpdateListener(CpuGameUpdateListener listener){
        mCpuGameUpdateListener = listener;
    }

    /**
     * The log line runs before the counter is reloaded, so it shows the previous round ID.
     */
    private void initRoundInfo() {
        Log.d("GameBoard", "initRoundInfo: Counter= "+mRoundCounter);
        mRoundCounter = mGameData.getCurrentRoundId();
        mRoundWinner = mGameData.getCurrentRoundWinner();
    }

    /**
     * Returns null when no player has this ID.
     */
    public Card[] getPlayerCards(String ID) {
        for (Player player : mPlayers) {
            if (player.getID().equals(ID))
                return player.getCards();
        }
        return null;
    }

    public boolean isPlayedCard(String cardId) {
        return mGameData.isPlayedCard(cardId);
    }

    public GameData getData() {
        return mGameData;
    }
    public String getChallengeId() {
        return mGameData.getMatchID();
    }

    /**
     * The match counts as finished as soon as any winner is set, including early and mid-game
     * wins.
     */
    public boolean isMatchFinished() {
        GameWinner winner = mGameWinner;
        return (winner != null);
    }

    public List<RoundData> getRoundDataList() {
        return mGameData.getRoundDataList();
    }

    /**
     * The round winner is stored before the card so GameData holds the strongest card including
     * this one; the result is then checked before the turn moves on.
     */
    private void addPlayedCard(Card card, String playerID) {

        mGameData.setCurrentRoundWinner(mRoundWinner);
        mGameData.addPlayedCard(card, playerID);

        computeGameResult();

        updateNextPlayerID();


    }

    /**
     * Decides the winner only once all five rounds are complete and no winner exists yet; a sanya
     * by another player takes priority over the last round's winner.
     */
    private void computeGameResult() {

        if (mGameWinner == null){

            if (isNoMoreTurnsToPlay()){

                String winnerBySanya = isWinnerBySanya();
                if (winnerBySanya != null){
                    GameWinner gameWinner = new GameWinner(winnerBySanya, getPlayerName(winnerBySanya), VictoryType.SANYA);
                    setGameWinner(gameWinner);
                } else { // otherwise the winner of the last round wins the game
                    Card kora = getCurrentStrongCard();
                    // Index 3 is the fourth round, the one before the final round.
                    RoundWinner pastWinnner = mGameData.getRoundWinner(3); // winner of the fourth round
                    String playerID = mRoundWinner.getPlayerID();
                    // A winning final card of value 3 gives KORA; it becomes DOUBLE_KORA when the
                    // same player also won round index 3 with a card whose short ID contains the
                    // text "03"; any other final card gives VICTOIRE_SIMPLE.
                    VictoryType type = (kora.getValue() == KORA_CARD_VALUE) ?
                            (pastWinnner.getPlayerID().equals(playerID) && pastWinnner.getRoundWinningCard().getPlayedCard().contains("03") ? VictoryType.DOUBLE_KORA : VictoryType.KORA)
                            : VictoryType.VICTOIRE_SIMPLE;
                    GameWinner gameWinner = new GameWinner(playerID, getPlayerName(playerID),type);
                    setGameWinner(gameWinner);
                }
            }
        }
    }


    /**
     * True only when five rounds exist and the last one (index 4) has all expected cards.
     */
    private boolean isNoMoreTurnsToPlay() {
        return (getRoundDataList().size() == MAX_ROUNDS_NUMBER && isEndOfRound(MAX_ROUNDS_NUMBER - 1));
    }

    /**
     * Counts the cards a round needs: every active player plus every fouled-out player who already
     * played in that round. Example: 4 players, one fouled out after playing here, none quit,
     * gives 3 + 1 = 4 cards.
     */
    private int getExpectedPlayersNb(RoundData round){

        int players = 0;

        List<String> fouledOutPlayers = getFouledoutPlayers();
        for (String playerID : fouledOutPlayers){

            List<PlayedCard> playedCards = round.getPlayedCards();
            for (PlayedCard card : playedCards){
                if (playerID.equals(card.getPlayerID()))
                    players++;
            }
        }
        return getActivePlayers().size() + players;
    }

    /**
     * Active means neither fouled out nor quit; the result is a new list each call.
     */
    private List<Player> getActivePlayers(){

        List<Player> activePlayers = new ArrayList<>();
        List<Player> players = getPlayers();

        for (Player player : players){
            if ( !getFouledoutPlayers().contains(player.getID()) && !(getQuittedPlayers().contains(player.getID())))
                activePlayers.add(player);
        }

        return activePlayers;
    }

    /**
     * Looks for a player, other than the final round's winner, who meets the sanya rule; the first
     * one found in player order becomes the final round winner in both this context and GameData,
     * and its ID is returned, otherwise null.
     */
    private String isWinnerBySanya() {

        String tie = null;

        if (isNoMoreTurnsToPlay()){

            for (Player player:mPlayers){
                    if (!player.getID().equals(mRoundWinner.getPlayerID())) {
                        RoundWinner winner = hasWonWithSanya(player.mID);
                        if (winner != null) {
                            mRoundWinner = winner;
                            mGameData.setCurrentRoundWinner(winner);
                            return winner.getPlayerID();
                        }
                    }
            }
        }
        return tie;
    }

    /**
     * Picks who plays next: the round winner when the round just filled, otherwise the player
     * after the current one; players who quit or fouled out are skipped.
     */
    private void updateNextPlayerID() {
        String nextPendingPlayer;

        if (isEndOfCurrentRound()){
            nextPendingPlayer = mGameData.getCurrentRoundWinner().getPlayerID();

        }else {
            nextPendingPlayer = mGameData.getPlayerIDAfter(mCurrentPendingPlayerID);
        }

        // skip player(s) that is/are not allowed to play anymore
        while (isInactivePlayer(nextPendingPlayer)){
            nextPendingPlayer = mGameData.getPlayerIDAfter(nextPendingPlayer);
        }

        setCurrentPendingPlayerID(nextPendingPlayer);

        // The round ID is advanced only after the pending player is set, then the cached round
        // state is reloaded for the new round.
        if (isEndOfCurrentRound()){
            mGameData.incrementRoundID();
            refresh();
        }
    }

    private boolean isInactivePlayer(String playerID) {

        List<String> outOfPlayPlayers = new ArrayList<>();
        outOfPlayPlayers.addAll(mGameData.getQuittedPlayers());
        outOfPlayPlayers.addAll(mGameData.getFouledoutPlayers());

        return outOfPlayPlayers.contains(playerID);
    }

    public List<Player> getPlayers(){
        return mGameData.getPlayers();
    }

    /**
     * The player after the winner starts the rematch; null when there is no winner.
     */
    public String getStartingPlayerForRematch() {
        return (mGameWinner != null)?mGameData.getPlayerIDAfter(mGameWinner.getID()):null;
    }

    private void refresh() {
        initRoundInfo();
    }

    public String dumpData() {
        // Converts the persisted bytes with the platform's default charset.
        return new String(mGameData.persist());
    }


    public String getCurrentPendingPlayerID() {
        return mGameData.getCurrentPendingPlayerID();
    }

    public void setCurrentPendingPlayerID(String currentPendingPlayerID) {
        Log.d("ONLINE_PLAYER","Setting pending player: "+currentPendingPlayerID+" - local player: "+Me.getID());
        mCurrentPendingPlayerID = currentPendingPlayerID;
        mGameData.setCurrentPendingPlayerID(currentPendingPlayerID);
    }

    /**
     * Tests a dealt hand for an instant win. Values 3 to 10 map to indexes 0 to 7 of sets, suits
     * are counted per kind, and the checks are ranked VINGT_UN, TROIS_7, CARRE, FLUSH; null means
     * no instant win.
     */
    private VictoryType checkCardForEarlyWin(Card[] cards){

        VictoryType type;
        int [] sets = {0,0,0,0,0,0,0,0}; // [3,4,5,6,7,8,9,10]
        int [] suits =  {0,0,0,0}; // [TREFLE,CARREAU,COEUR,PIQUE]
        int seven_count = 0;
        int flush_count = 0;
        int total_card_value = 0;
        boolean vingtUn = false, carre = false, flush = false, trois7 = false;

        for (Card card : cards){ // [3,4...10]
            int val = card.getValue();
            // A value outside 3 to 10 would fall outside the sets array.
            sets[val - 3]++;
            // A fourth card of the same value sets carre.
            if (sets[val - 3] > 3)
                carre = true;
            if (card.getValue() == 7){
                seven_count++;
            }
            String suit = card.getSuit();

            switch (suit){
                case Card.CLUBS:
                    suits[0]++;
                    break;
                case Card.DIAMONDS:
                    suits[1]++;
                    break;
                // Spades go to index 3 and hearts to index 2, matching the order noted on the
                // suits array.
                case Card.SPADES:
                    suits[3]++;
                    break;
                case Card.HEARTS:
                    suits[2]++;
                    break;
                default:
                    break;
            }
            total_card_value += val;
        }

        for (int i=0; i<4; i++){
            // Five cards of any one suit make a flush.
            if (suits[i] == 5) {
                flush_count = 5;
                break;
            }
        }

        if (flush_count == 5)
            flush = true;
        // A total of at most 21 wins, for example 3 + 4 + 4 + 5 + 5 = 21.
        if (total_card_value <= 21) {
            vingtUn = true;
        }
        // Three or more sevens win.
        if (seven_count > 2) {
            trois7 = true;
        }

        if (vingtUn) {
            type = VictoryType.VINGT_UN;
        } else if (trois7){
            type = VictoryType.TROIS_7;
        } else if (carre) {
            type = VictoryType.CARRE;
        } else if (flush) {
            type = VictoryType.FLUSH;
        }else {
            type = null;
        }

        return type;
    }

    /**
     * When several players hold an instant-win hand, the first in player order is made the winner.
     */
    private void checkForEarlyWinner() {

        List<GameWinner> winner = new ArrayList<>();

        for (int i=0; i<mPlayers.size(); i++){
            VictoryType type = checkCardForEarlyWin(mPlayers.get(i).getCards());
            if (type != null)
                winner.add(new GameWinner(mPlayers.get(i).mID, getPlayerName(mPlayers.get(i).mID), type));
        }

        if (winner.size() > 0){
            setGameWinner(winner.get(0));
        }

    }

    public GameWinner getGameWinner() {
        return mGameWinner;
    }

    /**
     * Keeps the cached winner and the GameData winner in step.
     */
    private void setGameWinner(GameWinner gameWinner) {
        mGameWinner = gameWinner;
        mGameData.setGameWinner(gameWinner);
    }

    /**
     * Returns null when no player has this ID.
     */
    private String getPlayerName(String playerID){
        for (Player player : mPlayers){
            if (player.getID().equals(playerID))
                return player.getPlayerName();
        }
        return null;
    }

    /**
     * Callbacks to the screen: commitCard after the local player's card is stored, fouloutEvent
     * when the local player fouls out, notify calls for other players leaving and for the end of
     * the game.
     */
    public interface GameEventListener {
        void commitCard(Card chosenCard);
        void fouloutEvent(String roundWinner, String kwata);
        void notifyFouledPlayer(String playerName);
        void notifyQuittedPlayer(String playerName);
        void notifyGameEnded(GameWinner winner);
    }



    public enum VictoryType {
        KORA, TROIS_7, VINGT_UN, CARRE, FLUSH, NUL, VICTOIRE_SIMPLE, DOUBLE_KORA, SANYA, FOUL, QUIT

    }

    /**
     * Builds a new Card from the current round winner's card; null when no card has been played
     * this round.
     */
    Card getCurrentStrongCard() {
        if (mRoundWinner != null)
            return new Card(mRoundWinner.getRoundWinningCard().getPlayedCard());
        else
            return null;
    }

    private String getCurrentRoundWinnerName() {
        return (mRoundWinner != null)?getPlayerName(mRoundWinner.getPlayerID()):null;
    }


    /**
     * Judges the local player's card against the round's strongest card: playing another suit
     * while holding a card compatible with it fouls the player out; otherwise a superior card, or
     * the first card of the round, becomes the round winner.
     */
    private void processPlayedCard(Card chosenCard) {

        RoundWinner currentWinner = null;

        Card roundWinningCard = getCurrentStrongCard();
        if (roundWinningCard != null ) { // if we are not the first player to play in the round
            if (Me.hasCompatibleCard(roundWinningCard) && !chosenCard.isSameSuit(roundWinningCard)) { // foul out
                fouloutPlayer(Me.getID());
            } else {
                if (chosenCard.superiorTo(roundWinningCard)) {
                    currentWinner = new RoundWinner(mRoundCounter, new PlayedCard(Me.getID(), chosenCard.getShortId()));
                }
            }
        }else { // our chosen card is the round winning card
            currentWinner = new RoundWinner(mRoundCounter, new PlayedCard(Me.getID(), chosenCard.getShortId()));
        }
        if (currentWinner != null){
            mRoundWinner = currentWinner;
        }
    }

    /**
     * A sanya needs three things: the last two cards of the same suit or a last card of value 3, a
     * round index 3 card not in the suit of that round's winning card, and that round index 3 card
     * beating the final round's winning card in its suit.
     */
    private RoundWinner hasWonWithSanya(String playerID){

        RoundWinner winner = null;

        if ((isLastTwoCardsSameSuit(playerID) || isPlayedLastCardThree(playerID)) && hasNotWonPreviousRound(playerID) && couldWinLastRound(playerID))
            winner = new RoundWinner(mRoundCounter, new PlayedCard(playerID, Objects.requireNonNull(getPlayedCardForRound(playerID, 3)).getShortId()));

        return winner;
    }

    /**
     * Returns the player's card in the round at that index, or null when the player played none
     * there or the round does not exist.
     */
    private Card getPlayedCardForRound(String playerID, int round) {

        Card card = null;

        try {
            RoundData data = getRoundDataList().get(round);
            for (PlayedCard played : data.getPlayedCards()) {
                if (played.getPlayerID().equals(playerID)) {
                    card = new Card(played.getPlayedCard());
                    break;
                }
            }
        }catch (IndexOutOfBoundsException e){
            e.printStackTrace();
        }

        return card;
    }

    /**
     * False when either card of rounds 3 and 4 is missing.
     */
    private boolean isLastTwoCardsSameSuit(String playerID) {

        Card card1 = getPlayedCardForRound(playerID, 3);
        Card card2 = getPlayedCardForRound(playerID, 4);

        return (card1 != null && card2 != null && card1.getSuit().equals(card2.getSuit()));
    }

    /**
     * Checks the player's card in the final round (index 4).
     */
    private boolean isPlayedLastCardThree(String playerID) {

        Card card = null;
        RoundData data =getRoundDataList().get(4);
        for (PlayedCard played : data.getPlayedCards()){
            if (played.getPlayerID().equals(playerID)){
                card = new Card(played.getPlayedCard());
                break;
            }
        }

        return (card != null && card.getValue() == KORA_CARD_VALUE);
    }

    /**
     * A missing round index 3 card counts as not having won that round.
     */
    private boolean hasNotWonPreviousRound(String playerID) {

        Card roundCard = getPlayedCardForRound(playerID, 3);
        Card koraCard = new Card(mGameData.getRoundWinner(3).getRoundWinningCard().getPlayedCard());

        if (roundCard != null) {
            return (!roundCard.getSuit().equals(koraCard.getSuit()));
        }else
            return true;
    }

    /**
     * The player's round index 3 card must share the suit of the current round's winning card and
     * have a higher value.
     */
    private boolean couldWinLastRound(String playerID) {

        boolean win = false;

        Card playerCard = getPlayedCardForRound(playerID, 3);
        Card roundWinningCard = new Card(mRoundWinner.getRoundWinningCard().getPlayedCard());

        if (playerCard != null){
            if (playerCard.getSuit().equals(roundWinningCard.getSuit())  && playerCard.getValue() > roundWinningCard.getValue()){
                win = true;
            }
        }
        return win;
    }

    /**
     * Does nothing without a GameEventListener; otherwise the card is judged, recorded on the
     * local player, stored with its result and turn change, then committed to the listener.
     */
    void submitCard(Card chosenCard) {

        if (mGameEventListener != null) {
            if (chosenCard != null) {
                processPlayedCard(chosenCard);
            }
            Me.registerPlayedCard(chosenCard);
            // A null card skips processPlayedCard but makes requireNonNull throw here, before
            // anything is stored.
            addPlayedCard(Objects.requireNonNull(chosenCard), Me.getID());
            mGameEventListener.commitCard(chosenCard);
        }

    }

    /**
     * Marks the player fouled out; when only one player remains, that player wins with FOUL. The
     * listener then gets the round winner's name and the kwata name of the strongest card's suit.
     */
    private void fouloutPlayer(String playerID) {
        if (mGameEventListener != null) {
            mGameData.fouloutPlayer(playerID);

            Player lateGameWinner = checkForMidGameWin();
            if (lateGameWinner != null){
                setGameWinner(new GameWinner(lateGameWinner.mID, getPlayerName(lateGameWinner.mID),
                        VictoryType.FOUL));
            }
            mGameEventListener.fouloutEvent(getCurrentRoundWinnerName(), Card.kwataName(getCurrentStrongCard().getSuit()));
        }
    }

    /**
     * Records a quit; when one player remains, that player wins with QUIT, otherwise the turn
     * moves on if the local player was the one to play.
     */
    public void quitPlayer(String playerID){
        Me.setAsNextPlayer(false);
        mGameData.quitPlayer(playerID);
        Player lateGameWinner = checkForMidGameWin();
        if (lateGameWinner != null){
           setGameWinner(new GameWinner(lateGameWinner.mID, getPlayerName(lateGameWinner.mID),
                   VictoryType.QUIT));
        }else {
            if (mCurrentPendingPlayerID.equals(Me.getID()))
                updateNextPlayerID();
        }
    }

    /**
     * Returns the only player on neither exit list, or null while two or more remain.
     */
    private Player checkForMidGameWin() {

        Player winner = null;
        List<String> outOfGamePlayers = new ArrayList<>();
        outOfGamePlayers.addAll(mGameData.getQuittedPlayers());
        outOfGamePlayers.addAll(mGameData.getFouledoutPlayers());

        if (mGameData.getPlayers().size() - outOfGamePlayers.size() == 1){
            for (Player player : mGameData.getPlayers()){
                if (!outOfGamePlayers.contains(player.mID)) {
                    winner = player;
                    break;
                }
            }
        }
        return winner;
    }

    public RoundWinner getCurrentRoundWinner() {
        return mRoundWinner;
    }

    /**
     * Hands the turn to the pending player unless it is the local player, who plays through
     * submitCard.
     */
    public void getNextPlayerToPlay() { // lets the pending player play unless it is the local player
        if ( !mCurrentPendingPlayerID.equals(Me.getID())){
            Player player = getPlayer(mCurrentPendingPlayerID);
            if (player!=null) {
                player.setGameContext(this);
                player.play();
            }
        }
    }


    /**
     * CPU card handling: a superior card or the first card of the round becomes the round winner,
     * the card is stored with its result and turn change, then the CPU listener is called; that
     * listener has no null check, so it must be set beforehand.
     */
    void processCpuCard(Card card, String playerID) {
        Card roundWinningCard = getCurrentStrongCard();
        if (roundWinningCard != null){
            if (card.superiorTo(roundWinningCard)){
                mRoundWinner = new RoundWinner(mRoundCounter, new PlayedCard(playerID, card.getShortId()));
            }
        }else {
            mRoundWinner = new RoundWinner(mRoundCounter, new PlayedCard(playerID, card.getShortId()));
        }
        addPlayedCard(card, playerID);
        mCpuGameUpdateListener.OnCpuGameUpdate();
    }

    public Player getPlayer(String playerID) {
        for (Player p : mPlayers){
            if (p.getID().equals(playerID)){
                return p;
            }
        }
        return null;
    }

    public void setMatchID(String matchID) {
        mGameData.setMatchID(matchID);
    }

    public boolean isGameInitialized() {
        return mGameData.isGameInitialized();
    }

    public void setGameInitialized(boolean gameInitialized) {
        mGameData.setGameInitialized(gameInitialized);
    }

    public GameState getGameState() {
        return mGameData.getGameState();
    }

    /**
     * Setting FINISHED passes the current winner, which may be null, to the listener.
     */
    public void setGameState(GameState state) {
        Log.d("STARTING_GAME", "Setting game state: "+state);
        mGameData.setGameState(state);
        if (state == GameState.FINISHED){ // inform local player about ending cases
            if (mGameEventListener!=null)
                mGameEventListener.notifyGameEnded(mGameWinner);
        }
    }

    /**
     * Checks the latest round in the list; false when no round exists yet.
     */
    private boolean isEndOfCurrentRound() {

        boolean roundEnded = false;

        if (mGameData.getRoundDataList().size() > 0)
            roundEnded = isEndOfRound(mGameData.getRoundDataList().size()-1);
        return roundEnded;
    }

    /**
     * A round ends when its played cards equal the count from getExpectedPlayersNb.
     */
    private boolean isEndOfRound(int roundID) {

        boolean roundEnded = false;
        RoundData round = mGameData.getRoundDataList().get(roundID);
        int playedCardNb = round.getPlayedCards().size();

        int expectedPlayerNb = getExpectedPlayersNb(round);

        if (playedCardNb == expectedPlayerNb)
            roundEnded = true;

        return roundEnded;
    }

    public List<Player> getOtherPlayers(String playerID) {
        return mGameData.getOtherPlayers(playerID);
    }

    public List<String> getFouledoutPlayers() {
        return mGameData.getFouledoutPlayers();
    }
    public List<String> getQuittedPlayers(){
        return mGameData.getQuittedPlayers();
    }

    public String getPlayerIDAfter(String playerID) {
        return mGameData.getPlayerIDAfter(playerID);
    }

    /**
     * True only for winners decided from the dealt hands: TROIS_7, VINGT_UN, CARRE or FLUSH.
     */
    public boolean isEarlyTypeVictory() {
        return (mGameWinner != null && (mGameWinner.getVictoryType() == VictoryType.TROIS_7
        || mGameWinner.getVictoryType() == VictoryType.VINGT_UN || mGameWinner.getVictoryType() == VictoryType.CARRE
        || mGameWinner.getVictoryType() == VictoryType.FLUSH));
    }


}
