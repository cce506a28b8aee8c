/*
 * Holds the whole state of one card match and turns it into UTF-8 JSON bytes and back. That state
 * is the players and their hands, the cards played in each round, the round winners, the ids of
 * players who quit or fouled out, the turn and round counters, the latest play and the game
 * winner. A match is set up by initOnlineGame, which takes hands from a challenge's script data,
 * or by initVsCPUGame, which adds the local player to the CPUs and deals from a shuffled deck.
 * Both end in initMatch, which resets the round state. During play, addPlayedCard,
 * setCurrentRoundWinner and getCurrentRoundWinner all key on currentRoundId. persist and unpersist
 * must agree on key names, because unpersist reads each key only when it is present.
 */
package com.valrivio.joe.jambo.model;

import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.valrivio.joe.jambo.utils.MyGSParser;
import com.valrivio.joe.jambo.utils.MyGSTypes;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameData {
    private static final String TAG = "EBTurn";

    public String data = "";

    private int turnCounter;
    private boolean isGameInitialized;

    private GameState mGameState;
    private String matchID;
    private List<Player> players;
    /**
     * Both lists start empty so quitPlayer and fouloutPlayer can add to them before initMatch
     * runs. initMatch replaces them, and so does unpersist when its keys are present.
     */
    private List<String> quitted = new ArrayList<>();
    private List<String> fouledout = new ArrayList<>();

    private String mLatestPlayedCardId;
    private String mLatestPlayerID;

    /**
     * Stays null until initMatch runs, or until unpersist finds a roundDataList key. addPlayedCard
     * and isPlayedCard both need it to be non-null.
     */
    private List<RoundData> roundDataList;
    private List<RoundWinner> roundWinners = new ArrayList<>();
    private String currentPendingPlayerID;

    /**
     * Index into both roundDataList and roundWinners for the round being played. incrementRoundID
     * stops it at 4, so rounds run from 0 to 4.
     */
    private int currentRoundId;

    private GameWinner mGameWinner;

    /**
     * Builds the players in the order of the challenge's accepted list, and that order becomes the
     * seating order that getPlayerIDAfter walks.
     */
    public static GameData initOnlineGame(MyGSTypes.Challenge challenge) {
        GameData gameData = new GameData();
        ArrayList<Player> playerArrayList = new ArrayList<>();

        // Both lookups expect scriptData to hold an avatars list and a players_cards object keyed
        // by player id.
        List<MyGSParser> avatarArray = challenge.getObject("scriptData").getObjectList("avatars");

        List<MyGSTypes.PlayerDetail> acceptedPlayers = challenge.getAccepted();
        for (MyGSTypes.PlayerDetail playerDetail : acceptedPlayers) {
            Player onlinePlayer = new Player(playerDetail.getId(), playerDetail.getName());
            MyGSParser playersCards = challenge.getObject("scriptData").getObject("players_cards");
            onlinePlayer.setCardsFromStringList(playersCards.getStringList(playerDetail.getId()));

            // Falls back to "unknown" when no avatar entry matches this id, or when the matching
            // entry has no avatarResName. The first match that has a name wins.
            String avatarResName = "unknown";
            for (MyGSParser avatar : avatarArray) {
                if (avatar.getString("id").equals(playerDetail.getId())) {
                    if (avatar.getString("avatarResName") != null) {
                        avatarResName = avatar.getString("avatarResName");
                        break;
                    }
                }
            }
            onlinePlayer.setAvatarResName(avatarResName);

            playerArrayList.add(onlinePlayer);

            Log.d("OnlineGame", "PlayerID: " + playerDetail.getId() +
                    "PlayerName: " + playerDetail.getName() +
                    "Cards: " + TextUtils.join("-", playersCards.getStringList(playerDetail.getId())));
        }
        gameData.initMatch(playerArrayList);
        return gameData;
    }

    /**
     * Every key is optional, and a missing key leaves the field at its default. Persist drops keys
     * whose value is null, so null fields come back as defaults. A JSONException stops reading and
     * returns whatever was filled in up to that point. Null input returns an empty GameData with
     * no players, a null round data list and an empty round winner list.
     */
    public static GameData unpersist(byte[] data) {
        if (data == null) {
            Log.d(TAG, "Empty array---possible bug.");
            return new GameData();
        }
        // Decoded as UTF-8 to match the encoding that persist writes.
        String jsonString = new String(data, StandardCharsets.UTF_8);
        Log.d(TAG, "====UNPERSIST \n" + jsonString);

        GameData gameData = new GameData();

        try {
            JSONObject jo = new JSONObject(jsonString);
            List<Player> arrayPlayers = new ArrayList<>();
            if (jo.has("players")) {
                JSONArray array = jo.getJSONArray("players");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject playerJson = array.getJSONObject(i);
                    String id = null;
                    if (playerJson.has("id")) {
                        id = playerJson.getString("id");
                    }
                    String displayName = null;
                    if (playerJson.has("displayName")) {
                        displayName = playerJson.getString("displayName");
                    }
                    String cards = null;
                    if (playerJson.has("cards")) {
                        cards = playerJson.getString("cards");
                    }

                    String avatarResName = "unknown";
                    if (playerJson.has("avatarResName")) {
                        avatarResName = playerJson.getString("avatarResName");
                    }

                    // A player entry that lacks an id or cards is skipped entirely. Ids starting
                    // with "cpu" are rebuilt as CPU, whose constructor takes only the id, so the
                    // stored displayName is not applied to them.
                    if (id != null && cards != null) {
                        Player player;
                        if (id.startsWith("cpu")) {
                            player = new CPU(id);
                        } else {
                            player = new Player(id, displayName);
                        }

                        // Reads the string that stringifyCards produced in persist, so those two
                        // formats must stay in step.
                        player.setCardsFromString(cards);
                        player.setAvatarResName(avatarResName);
                        arrayPlayers.add(player);
                    }
                }
                gameData.setPlayers(arrayPlayers);
            }

            if (jo.has("quitted")) {
                JSONArray array = jo.getJSONArray("quitted");
                List<String> quittedList = new ArrayList<>();
                for (int x = 0; x < array.length(); x++) {
                    quittedList.add(array.getString(x));
                }
                gameData.setQuittedPlayers(quittedList);
            }
            if (jo.has("fouledout")) {
                JSONArray array = jo.getJSONArray("fouledout");
                List<String> fouledoutList = new ArrayList<>();
                for (int x = 0; x < array.length(); x++) {
                    fouledoutList.add(array.getString(x));
                }
                gameData.setFouledoutPlayers(fouledoutList);
            }

            if (jo.has("turnCounter")) {
                gameData.turnCounter = jo.getInt("turnCounter");
            }

            if (jo.has("state")) {
                // An unknown state name makes valueOf throw IllegalArgumentException. The
                // JSONException catch does not handle it, so it reaches the caller.
                gameData.mGameState = GameState.valueOf(jo.getString("state"));
            }

            if (jo.has("matchID")) {
                gameData.matchID = jo.getString("matchID");
            }

            if (jo.has("currentPendingPlayer")) {
                gameData.currentPendingPlayerID = jo.getString("currentPendingPlayer");
            }

            if (jo.has("currentRoundId")) {
                gameData.currentRoundId = jo.getInt("currentRoundId");
            }

            if (jo.has("LatestPlayer")) {
                gameData.mLatestPlayerID = jo.getString("LatestPlayer");
            }

            if (jo.has("LatestCard")) {
                gameData.mLatestPlayedCardId = jo.getString("LatestCard");
            }

            // The winner is restored only when both keys are present. Its name is looked up among
            // the players restored above, the last match wins, and the name stays null if no
            // player matches.
            if (jo.has("GameWinner") && jo.has("VictoryType")) {
                String gameWinnerPID = jo.getString("GameWinner");

                String gameWinnerName = null;
                for (Player p : arrayPlayers) {
                    if (p.getID().equals(gameWinnerPID)) {
                        gameWinnerName = p.getPlayerName();
                    }
                }

                GameWinner gameWinner = new GameWinner(gameWinnerPID, gameWinnerName, GameContext.VictoryType.valueOf(jo.getString("VictoryType")));

                gameData.setGameWinner(gameWinner);
            }

            if (jo.has("isInit")) {
                gameData.isGameInitialized = jo.getBoolean("isInit");
            }

            if (jo.has("roundWinnerList")) {
                JSONArray roundWinnerListArray = jo.getJSONArray("roundWinnerList");
                List<RoundWinner> roundWinnerList = new ArrayList<>();
                for (int x = 0; x < roundWinnerListArray.length(); x++) {
                    JSONObject roundWinnerObject = roundWinnerListArray.getJSONObject(x);

                    // persist writes the round id as a number. getString turns it into text, so 2
                    // becomes "2", and parseInt turns it back into 2. An entry with no id gets id
                    // 0.
                    int id = 0;
                    if (roundWinnerObject.has("id")) {
                        id = Integer.parseInt(roundWinnerObject.getString("id"));
                    }

                    // Entries without a card object are skipped, so list positions follow only the
                    // entries that are kept.
                    if (roundWinnerObject.has("card")) {
                        JSONObject cardObject = roundWinnerObject.getJSONObject("card");
                        String playerId = null;
                        if (cardObject.has("id")) {
                            playerId = cardObject.getString("id");
                        }

                        String card = null;
                        if (cardObject.has("card")) {
                            card = cardObject.getString("card");
                        }
                        // Unlike round data cards, the player id or card here may be null when its
                        // key is missing.
                        roundWinnerList.add(new RoundWinner(id, new PlayedCard(playerId, card)));
                    }
                }
                gameData.setRoundWinners(roundWinnerList);
            }

            if (jo.has("roundDataList")) {
                JSONArray roundDataListArray = jo.getJSONArray("roundDataList");
                List<RoundData> roundDataList = new ArrayList<>();
                for (int i = 0; i < roundDataListArray.length(); i++) {
                    JSONObject roundDataObject = roundDataListArray.getJSONObject(i);

                    RoundData roundData = new RoundData();
                    if (roundDataObject.has("id")) {
                        roundData.setRoundNumber(roundDataObject.getInt("id"));
                    }

                    if (roundDataObject.has("cards")) {
                        JSONArray playedCardArray = roundDataObject.getJSONArray("cards");
                        List<PlayedCard> playedCardList = new ArrayList<>();
                        for (int x = 0; x < playedCardArray.length(); x++) {
                            JSONObject playedCardJSONObject = playedCardArray.getJSONObject(x);

                            String id = null;
                            if (playedCardJSONObject.has("id")) {
                                id = playedCardJSONObject.getString("id");
                            }
                            String card = null;
                            if (playedCardJSONObject.has("card")) {
                                card = playedCardJSONObject.getString("card");
                            }
                            // A played card missing either field is dropped.
                            if (id != null && card != null) {
                                playedCardList.add(new PlayedCard(id, card));
                            }


                            roundData.setPlayedCards(playedCardList);
                        }
                    }
                    // Rounds keep their array order, so position i holds what persist wrote at
                    // position i.
                    roundDataList.add(roundData);
                }
                gameData.setRoundDataList(roundDataList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return gameData;
    }

    GameWinner getGameWinner() {
        return mGameWinner;
    }

    void setGameWinner(GameWinner gameWinner) {
        mGameWinner = gameWinner;
    }

    /**
     * CPUs are seated first, in the given order, and the local player last. Each player gets one
     * getPlayersCards call on the same shuffled deck, in seating order.
     */
    public static GameData initVsCPUGame(String[] cpuPlayerIDs) {
        GameData gameData = new GameData();

        //Create the players
        ArrayList<Player> arrayPlayers = new ArrayList<>();
        for (String cpuID : cpuPlayerIDs) {
            arrayPlayers.add(new CPU(cpuID));
        }

        arrayPlayers.add(new Player(Me.getID(), Me.getDisplayName()));

        //Shuffle the card set
        CardDeck deck = new CardDeck();
        deck.shuffle();

        //Deal the cards to each player
        for (Player p : arrayPlayers) {
            p.setCards(deck.getPlayersCards());
        }

        gameData.initMatch(arrayPlayers);

        return gameData;
    }

    /**
     * Picks an index evenly over the player list. Random.nextInt throws IllegalArgumentException
     * if the list is empty, and getPlayers must not return null.
     */
    public static String pickRandomStartingPlayer(GameData gameData) {
        Random rnd = new Random();

        int randomIndex = rnd.nextInt(gameData.getPlayers().size());

        return gameData.getPlayers().get(randomIndex).getID();
    }

    /**
     * A JSONException stops adding keys, but the object built up to that point is still written
     * out.
     */
    public byte[] persist() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("turnCounter", this.turnCounter);
            jo.put("currentRoundId", this.currentRoundId);
            jo.put("currentPendingPlayer", this.currentPendingPlayerID);
            jo.put("matchID", this.matchID);
            jo.put("isInit", isGameInitialized);
            // Stored as text, which unpersist reads back with GameState.valueOf.
            jo.put("state", mGameState);

            //save players
            if (this.players != null) {
                JSONArray arrayPlayers = new JSONArray();
                for (Player p : players) {
                    JSONObject playerObject = new JSONObject();
                    playerObject.put("id", p.getID());
                    playerObject.put("displayName", p.getPlayerName());
                    playerObject.put("cards", p.stringifyCards());
                    playerObject.put("avatarResName", p.getAvatarResName());

                    arrayPlayers.put(playerObject);
                }
                jo.put("players", arrayPlayers);
            }

            //save quitted players
            if (this.quitted != null) {
                JSONArray arrayQuitted = new JSONArray();
                for (String id : quitted) {
                    arrayQuitted.put(id);
                }
                jo.put("quitted", arrayQuitted);
            }
            //save fouled out players
            if (this.fouledout != null) {
                JSONArray arrayFouledout = new JSONArray();
                for (String id : this.fouledout) {
                    arrayFouledout.put(id);
                }
                jo.put("fouledout", arrayFouledout);
            }

            //save roundData
            if (this.roundDataList != null) {
                Log.d(TAG, "RoundDataList size: " + this.roundDataList.size());
                JSONArray rd = new JSONArray();
                for (RoundData roundData : this.roundDataList) {
                    JSONObject rdo = new JSONObject();
                    rdo.put("id", roundData.getRoundNumber());

                    JSONArray playedCardArray = new JSONArray();
                    // Every round gets a cards array, even an empty one.
                    for (PlayedCard pc : roundData.getPlayedCards()) {
                        JSONObject pco = new JSONObject();
                        pco.put("id", pc.getPlayerID());
                        pco.put("card", pc.getPlayedCard());
                        playedCardArray.put(pco);
                    }
                    rdo.put("cards", playedCardArray);
                    rd.put(rdo);
                }
                jo.put("roundDataList", rd);
            }

            //save round winners
            JSONArray roundWinnerList = new JSONArray();
            // Unlike the other lists, this one is never null, so it needs no null check.
            for(RoundWinner roundWinner : this.roundWinners){
                JSONObject roundWinnerObject = new JSONObject();
                roundWinnerObject.put("id",roundWinner.getRoundId());
                JSONObject playedCardObject = new JSONObject();
                playedCardObject.put("id",roundWinner.getRoundWinningCard().getPlayerID());
                playedCardObject.put("card",roundWinner.getRoundWinningCard().getPlayedCard());
                roundWinnerObject.put("card",playedCardObject);

                roundWinnerList.put(roundWinnerObject);
            }
            jo.put("roundWinnerList",roundWinnerList);

            //save latest played card and player
            jo.put("LatestPlayer", mLatestPlayerID);
            jo.put("LatestCard", mLatestPlayedCardId);

            // Only the winner's id and victory type are saved. unpersist gets the name back from
            // the player list.
            if (mGameWinner != null) {
                jo.put("GameWinner", mGameWinner.getID());
                jo.put("VictoryType", mGameWinner.getVictoryType());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String json = jo.toString();

        return json.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Starts round 0 with fresh empty lists and sets the state to RUNNING. turnCounter, matchID,
     * the pending player and the latest play are left as they were.
     */
    private void initMatch(List<Player> players) {
        this.players = players;
        this.currentRoundId = 0;
        this.quitted = new ArrayList<>();
        this.fouledout = new ArrayList<>();
        this.mGameState = GameState.RUNNING;
        roundDataList = new ArrayList<>();
        roundWinners = new ArrayList<>();
    }

    List<Player> getPlayers() {
        return players;
    }

    private void setPlayers(List<Player> players) {
        this.players = players;
    }

    List<String> getQuittedPlayers() {
        return quitted;
    }

    private void setQuittedPlayers(List<String> qp) {
        this.quitted = qp;
    }

    /**
     * No duplicate check is made, so quitting the same id twice stores it twice. The same holds
     * for fouloutPlayer.
     */
    void quitPlayer(String pid) {
        quitted.add(pid);
    }

    List<String> getFouledoutPlayers() {
        return fouledout;
    }

    private void setFouledoutPlayers(List<String> fp) {
        this.fouledout = fp;
    }

    void fouloutPlayer(String pid) {
        fouledout.add(pid);
    }

    /**
     * Returns the ids of CPU players in seating order, or an empty array when there are none.
     */
    public String[] getCPUPlayers() {
        List<String> cpuList = new ArrayList<>();
        for (Player player : players) {
            if (player instanceof CPU) {
                cpuList.add(player.getID());
            }
        }
        return cpuList.toArray(new String[0]);
    }

    /**
     * Builds a new list and leaves players unchanged. The result is empty when only the excluded
     * player is seated.
     */
    List<Player> getOtherPlayers(String exludedPlayerID) {
        List<Player> otherPlayers = new ArrayList<>();
        for (Player player : players) {
            if (!player.getID().equals(exludedPlayerID)) {
                otherPlayers.add(player);
            }
        }
        return otherPlayers;
    }

    /**
     * Wraps around the seating order. With 3 players and the id at index 2, row becomes 3, which
     * equals size, so it resets to 0.
     */
    private int getNextPlayerIndex(String forPlayerID) {
        int row = players.size();
        for (int i = 0; i < players.size(); i++) {
            if (players.get(i).getID().equals(forPlayerID)) {
                row = i;
                break;
            }
        }
        row++;
        if (row == players.size()) {
            row = 0;
        }

        return row;
    }

    /**
     * Once it reaches round 4, further calls leave it there.
     */
    void incrementRoundID() {
        if (currentRoundId != 4) {
            currentRoundId++;
        }
    }

    /**
     * Records the card as the latest play, then adds it to the round at index currentRoundId. When
     * that index is past the end of the list, a new RoundData numbered currentRoundId is appended
     * instead. The new round sits at that index only if the list held exactly currentRoundId
     * rounds.
     */
    void addPlayedCard(Card card, String personID) {
        setLatestPlayer(personID);
        setLatestCard(card);
        PlayedCard pc = new PlayedCard(personID, card.getShortId());
        try {
            this.roundDataList.get(currentRoundId).addPlayedCard(pc);
        } catch (IndexOutOfBoundsException e) {
            //no round data for the current round yet, create it and add the card
            RoundData round = new RoundData();
            round.setRoundNumber(currentRoundId);
            round.addPlayedCard(pc);
            this.roundDataList.add(round);
        }
    }

    List<RoundData> getRoundDataList() {

        return roundDataList;
    }

    private void setRoundDataList(List<RoundData> roundData) {
        this.roundDataList = roundData;
    }

    /**
     * Compares the short id with every played card in every round, and stops at the first match.
     */
    boolean isPlayedCard(String card) {
        for (RoundData roundData : roundDataList) {
            for (PlayedCard playedCard : roundData.getPlayedCards()) {
                if (playedCard.getPlayedCard().equals(card)) {
                    return true;
                }
            }
        }
        return false;
    }

    String getPlayerIDAfter(String changePersonsID) {
        Log.d("ONLINE_PLAYER", "Getting player after: " + changePersonsID + " - localPID: " + Me.getID());
        return players.get(getNextPlayerIndex(changePersonsID)).getID();
    }

    private void setLatestPlayer(String personID) {
        mLatestPlayerID = personID;
    }

    private void setLatestCard(Card latestCard) {
        mLatestPlayedCardId = latestCard.getShortId();
    }

    private void setRoundWinners(List<RoundWinner> roundWinners) {
        this.roundWinners = roundWinners;
    }

    /**
     * Replaces the entry when the index is already filled and appends otherwise. With 2 winners
     * stored, round 1 is replaced and round 2 is appended. Round 3 makes add throw, and the winner
     * is not stored.
     */
    private void setRoundWinner(int roundID, RoundWinner roundWinner) {
        try {
            if (this.roundWinners.size() > roundID) {
                this.roundWinners.set(roundID, roundWinner);
            } else {
                this.roundWinners.add(roundID, roundWinner);
            }
        } catch (Exception e) {
            // Any failure is reported to Crashlytics together with the full persisted state.
            Crashlytics.setString("GAMEDATA", new String(persist(), StandardCharsets.UTF_8));
            Crashlytics.logException(e);
        }
    }

    int getCurrentRoundId() {
        return currentRoundId;
    }

    /**
     * Returns null instead of throwing for any index outside the list, including negative ones.
     */
    RoundWinner getRoundWinner(int roundID) {
        try {
            return this.roundWinners.get(roundID);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    RoundWinner getCurrentRoundWinner() {
        try {
            return this.roundWinners.get(currentRoundId);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    void setCurrentRoundWinner(RoundWinner roundWinner) {
        setRoundWinner(currentRoundId, roundWinner);
    }

    public String getCurrentPendingPlayerID() {
        return currentPendingPlayerID;
    }

    void setCurrentPendingPlayerID(String pendingPlayerID) {
        this.currentPendingPlayerID = pendingPlayerID;
    }

    String getMatchID() {
        return matchID;
    }

    void setMatchID(String matchID) {
        this.matchID = matchID;
    }

    /**
     * Returns the round appended last, which need not be the round at currentRoundId. Returns null
     * when the list is null or empty.
     */
    RoundData getLatestRoundData() {
        if (this.roundDataList == null || this.roundDataList.size() == 0) {
            return null;
        }
        int index = this.roundDataList.size() - 1;
        return this.roundDataList.get(index);
    }

    boolean isGameInitialized() {
        return isGameInitialized;
    }

    void setGameInitialized(boolean gameInitialized) {
        isGameInitialized = gameInitialized;
    }

    GameState getGameState() {
        return mGameState;
    }

    void setGameState(GameState gameState) {
        mGameState = gameState;
    }
}
