/*
 * Wraps the GameSparks Android SDK for the game. It initialises and starts the shared client,
 * creates private five-day challenges, sends custom log events, registers server message listeners
 * and loads three leaderboards. The network calls all go through GSAndroidPlatform.gs(), so
 * initialiseGS must run before startGS or any request; before that, requests are either skipped by
 * a null check or their exceptions are caught. Leaderboard requests are answered asynchronously
 * into three static LeaderboardResponseProcessor instances, and the getter methods later read
 * their lists. A getter therefore returns an empty or earlier list until a response arrives.
 * Recent-opponent stats come back from a log event and are written to the local database through
 * MyRepository.
 */
package com.valrivio.joe.jambo.utils;

import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.gamesparks.sdk.GSEventConsumer;
import com.gamesparks.sdk.android.GSAndroidPlatform;
import com.gamesparks.sdk.api.GSData;
import com.gamesparks.sdk.api.autogen.GSMessageHandler;
import com.gamesparks.sdk.api.autogen.GSRequestBuilder;
import com.gamesparks.sdk.api.autogen.GSResponseBuilder;
import com.gamesparks.sdk.api.autogen.GSTypes;
import com.valrivio.joe.jambo.db.entity.GameHistoryItem;
import com.valrivio.joe.jambo.model.Me;
import com.valrivio.joe.jambo.ui.OnlinePlayerAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static. The three processor fields are the only state, shared between the
 * leaderboard requests that fill them and the getters that read them.
 */
public class GSUtils {

    /**
     * Leaderboard short codes, each passed to setLeaderboardShortCode by the retrieve methods
     * below.
     */
    public static final String MOST_RECENTLY_SEEN_LEADERBOARD = "MOST_RECENTLY_SEEN";
    /**
     * The top-coins and top-koras boards ask for ten entries, and the most-recently-seen board
     * asks for twenty.
     */
    private static final int TEN_LEADERBOARD_ENTRIES_COUNT = 10;
    public static final String TOP_COINS_LEADERBOARD = "COINS_LEADERBOARD";
    public static final String TOP_KORAS_LEADERBOARD = "KORAS_LEADERBOARD";
    private static final int TWENTY_LEADERBOARD_ENTRIES_COUNT = 20;

    //GameSparks events keys
    private static final String GS_COMPLETE_CHALLENGE_EVENT_KEY = "COMPLETE_CHALLENGE";
    /**
     * Each key is passed to setEventKey by the event methods at the end of the class.
     */
    private static final String GS_EARLY_WIN_CHALLENGE_EVENT_KEY = "EARLY_WIN_CHALLENGE";
    private static final String GS_GET_TIPS_EVENT_KEY = "GET_TIPS";
    /**
     * One processor per leaderboard. Each keeps the entries of the last non-empty response it
     * received, and the getters hand out that list object directly.
     */
    private static LeaderboardResponseProcessor mOnlineTopCoinsPlayersProcessor = new LeaderboardResponseProcessor();
    private static LeaderboardResponseProcessor mOnlineTopKorasPlayersProcessor = new LeaderboardResponseProcessor();
    private static LeaderboardResponseProcessor mMostRecentlySeenPlayersProcessor = new LeaderboardResponseProcessor();

    /**
     * Builds one "key : value" line per entry of the error's base data, in the map's key order.
     * For example, {"error":"timeout"} gives "error : timeout\n", and an empty map gives "".
     */
    public static String parseError(GSData error){
        StringBuilder parsedErrorMsg = new StringBuilder();
        for (String key : error.getBaseData().keySet()){
            parsedErrorMsg.append(key);
            parsedErrorMsg.append(" : ");
            parsedErrorMsg.append(error.getString(key));
            parsedErrorMsg.append("\n");
        }
        return parsedErrorMsg.toString();
    }

    /**
     * Initialises the platform only when no client exists yet, so repeated calls keep the first
     * client. This must run before startGS, which does nothing while gs() is null.
     */
    public static void initialiseGS(Context pContext) {
        if (GSAndroidPlatform.gs() == null) {
            GSAndroidPlatform.initialise(pContext, "YOUR_GAMESPARKS_API_KEY", "YOUR_GAMESPARKS_API_SECRET",
                    "", true, true);
        }
    }

    /**
     * Starts the client created by initialiseGS. If initialisation has not happened, the call is
     * silently ignored.
     */
    public static void startGS(){
        if (GSAndroidPlatform.gs() != null) {
            GSAndroidPlatform.gs().start();
        }
    }

    /**
     * Creates a private "JAMBO" challenge that ends five days from now and wagers goldenKoraPrice
     * of currency 1. If gs() is null, nothing is sent and challengeCreated is never called.
     */
    public static void createChallenge(List<String> usersToChallenge, int goldenKoraPrice,
                                       GSEventConsumer<GSResponseBuilder.CreateChallengeResponse> challengeCreated) {
        if (GSAndroidPlatform.gs() != null) {
            Calendar endTime = Calendar.getInstance();
            endTime.add(Calendar.DATE, 5);

            GSRequestBuilder.CreateChallengeRequest createRequest = GSAndroidPlatform.gs().getRequestBuilder().createCreateChallengeRequest();

            Map<String,Object> scriptData = new HashMap<>();
            // This overload puts only an explicit null "startingPlayer" entry into the script
            // data. The other overload sends parent information instead.
            scriptData.put("startingPlayer",null);
            createRequest.setScriptData(scriptData);

            // Max players counts the invitees plus the creator, so inviting two users gives 3.
            createRequest.setAccessType("PRIVATE")
                    .setChallengeMessage("")
                    .setChallengeShortCode("JAMBO")
                    .setCurrency1Wager(goldenKoraPrice)
                    .setEndTime(endTime.getTime())
                    .setMaxPlayers(usersToChallenge.size() + 1)
                    .setUsersToChallenge(usersToChallenge)
                    .send(challengeCreated);
        }
    }

    /**
     * Same request as the overload above, but the script data carries parentId and parentRawData,
     * which tie the new challenge to an earlier one.
     */
    public static void createChallenge(List<String> usersToChallenge, int goldenKoraPrice, String parentId,String parentRawData,
                                       GSEventConsumer<GSResponseBuilder.CreateChallengeResponse> challengeCreated) {
        if (GSAndroidPlatform.gs() != null) {
            Calendar endTime = Calendar.getInstance();
            endTime.add(Calendar.DATE, 5);

            GSRequestBuilder.CreateChallengeRequest createRequest = GSAndroidPlatform.gs().getRequestBuilder().createCreateChallengeRequest();

            Map<String,Object> scriptData = new HashMap<>();
            scriptData.put("parentId",parentId);
            scriptData.put("parentRawData", parentRawData);
            createRequest.setScriptData(scriptData);

            createRequest.setAccessType("PRIVATE")
                    .setChallengeMessage("")
                    .setChallengeShortCode("JAMBO")
                    .setCurrency1Wager(goldenKoraPrice)
                    .setEndTime(endTime.getTime())
                    .setMaxPlayers(usersToChallenge.size() + 1)
                    .setUsersToChallenge(usersToChallenge)
                    .send(challengeCreated);
        }
    }

    /**
     * Returns 0 whenever getInteger gives null for the key, so callers cannot tell an absent value
     * from a real 0.
     */
    public static int getIntFromScriptData(GSData scriptData, String key) {
        if (scriptData.getInteger(key) != null) {
            return scriptData.getInteger(key);
        }
        return 0;
    }

    /**
     * Returns exactly what getString gives, with null when the key is absent.
     */
    public static String getStringFromScriptData(GSData scriptData, String key) {
        if (scriptData.getString(key) != null) {
            return scriptData.getString(key);
        }
        return null;
    }

    /**
     * Sends the request and returns at once. The processor fills its list only when the response
     * arrives, and nothing is sent while gs() is null.
     */
    private static void retrieveLeaderboardEntries(String leaderboardEntryShortCode, LeaderboardResponseProcessor processor, int entriesCount){
        if (GSAndroidPlatform.gs() != null) {
            GSAndroidPlatform.gs().getRequestBuilder().createLeaderboardDataRequest()
                    .setLeaderboardShortCode(leaderboardEntryShortCode)
                    .setEntryCount(entriesCount)
                    .send(processor);
        }
    }

    /**
     * The result is read later through getTopCoinsLeaderboardsEntries.
     */
    public static void retrieveOnlineTopCoinsPlayers() {
        retrieveLeaderboardEntries(TOP_COINS_LEADERBOARD, mOnlineTopCoinsPlayersProcessor, TEN_LEADERBOARD_ENTRIES_COUNT);
    }

    public static void retrieveOnlineTopKorasPlayers(){
        retrieveLeaderboardEntries(TOP_KORAS_LEADERBOARD, mOnlineTopKorasPlayersProcessor, TEN_LEADERBOARD_ENTRIES_COUNT);
    }

    public static void retrieveMostRecentlySeenPlayers() {
        retrieveLeaderboardEntries(MOST_RECENTLY_SEEN_LEADERBOARD, mMostRecentlySeenPlayersProcessor, TWENTY_LEADERBOARD_ENTRIES_COUNT);
    }

    /**
     * Returns the processor's live list: the last non-empty response, or an empty list before any
     * has arrived.
     */
    public static List<OnlinePlayerAdapter.OnlinePlayer> getTopCoinsLeaderboardsEntries() {
        return mOnlineTopCoinsPlayersProcessor.leaderEntries;
    }

    public static List<OnlinePlayerAdapter.OnlinePlayer> getTopKorasLeaderboardsEntries(){
        return mOnlineTopKorasPlayersProcessor.leaderEntries;
    }

    /**
     * Removes entries from the stored most-recently-seen list in place, so the change persists
     * until the next response replaces that list.
     */
    public static List<OnlinePlayerAdapter.OnlinePlayer> getMostRecentlySeenLeaderboardsEntries() {
        //Remove players that are in the other two leaderboards from this list
        for (OnlinePlayerAdapter.OnlinePlayer player : mOnlineTopCoinsPlayersProcessor.leaderEntries) {
            // The break stops after the first match, so at most one copy of each top-coins player
            // is removed.
            for (OnlinePlayerAdapter.OnlinePlayer secondListPlayer : mMostRecentlySeenPlayersProcessor.leaderEntries) {
                if (player.id.equals(secondListPlayer.id)) {
                    mMostRecentlySeenPlayersProcessor.leaderEntries.remove(secondListPlayer);
                    break;
                }
            }
        }
        // The same removal against the top-koras list. Example: coins {A,B}, koras {B,C}, recent
        // {A,C,D,me}: A and C are removed here, then the current player below, leaving {D}.
        for (OnlinePlayerAdapter.OnlinePlayer player : mOnlineTopKorasPlayersProcessor.leaderEntries) {
            for (OnlinePlayerAdapter.OnlinePlayer secondListPlayer : mMostRecentlySeenPlayersProcessor.leaderEntries) {
                if (player.id.equals(secondListPlayer.id)) {
                    mMostRecentlySeenPlayersProcessor.leaderEntries.remove(secondListPlayer);
                    break;
                }
            }
        }

        //Remove the current player
        for (OnlinePlayerAdapter.OnlinePlayer player : mMostRecentlySeenPlayersProcessor.leaderEntries) {
            // Drops the first entry whose id equals the current player's id. Breaking right after
            // the remove ends the for-each before its iterator is used again.
            if (Me.getID().equals(player.id)) {
                mMostRecentlySeenPlayersProcessor.leaderEntries.remove(player);
                break;
            }
        }
        // The same list object the processor holds, already filtered.
        return mMostRecentlySeenPlayersProcessor.leaderEntries;
    }

    /**
     * Extracts fields from a space-separated "key=value" string. For example, "country=France
     * city=Lyon latitude=45.7 longditude=4.8" gives France, Lyon, 45.7 and 4.8.
     */
    public static GSData parseLocationStringToGSData(String location) {
        String country = "", city = "";
        float latitude = 0, longditute = 0;
        try {
            //Expected format: "country=... city=... latitude=... longditude=..."
            Matcher countryMatcher = Pattern.compile("\\bcountry=(.+?)\\b").matcher(location);
            // The lazy group ends at the first word boundary, so only the first word after "city="
            // is captured.
            Matcher cityMatcher = Pattern.compile("\\bcity=(.+?)\\b").matcher(location);
            // Latitude and longitude take everything up to the next whitespace, including a minus
            // sign, before Float.parseFloat.
            Matcher latitudeMatcher = Pattern.compile("\\blatitude=(\\S+)").matcher(location);
            Matcher longditudeMatcher = Pattern.compile("\\blongditude=(\\S+)").matcher(location);

            //Find the first match and assign if available
            if (countryMatcher.find()) {
                country = countryMatcher.group(1);
            }
            if (cityMatcher.find()) {
                city = cityMatcher.group(1);
            }
            if (latitudeMatcher.find()) {
                // A non-numeric value throws NumberFormatException. Fields parsed before it keep
                // their values, and longitude stays 0 if latitude fails.
                latitude = Float.parseFloat(Objects.requireNonNull(latitudeMatcher.group(1)));
            }
            if (longditudeMatcher.find()) {
                longditute = Float.parseFloat(Objects.requireNonNull(longditudeMatcher.group(1)));
            }
        }catch (NullPointerException | NumberFormatException exception) {
            // A failure is only printed, and the method still returns data with defaults for the
            // fields not yet parsed.
            exception.printStackTrace();
        }

        // Fields that were not found keep their defaults, "" for text and 0 for coordinates.
        Map<String,Object> scriptData = new HashMap<>();
        scriptData.put("country",country);
        scriptData.put("city",city);
        scriptData.put("latitide",latitude);
        scriptData.put("longditute",longditute);
        return new GSData(scriptData);
    }

    /**
     * Collects the player id of each history item and asks the server for their stats. A null list
     * does nothing, and an empty one is ignored by updateRecentOpponents.
     */
    public static void updateRecentOpponentsItems(List<GameHistoryItem> items, Application application) {
        List<String> opponentsIds = null;
        if (items != null) {
            opponentsIds = new ArrayList<>();
            for (GameHistoryItem item : items) {
                opponentsIds.add(item.mPlayerId);
            }
            updateRecentOpponents(opponentsIds, application);
        }
    }

    /**
     * Requires a non-empty id list and an application. The application is needed later to build
     * GameHistoryItem objects and the repository.
     */
    public static void updateRecentOpponents(List<String> opponentsIds, Application application) {
        if (opponentsIds != null && opponentsIds.size() > 0 && application != null) {
            try {
                JSONObject idsJsonObject = new JSONObject();
                // Sends the ids as a JSON string such as {"players_id":["a","b"]} in the
                // PLAYERS_ID event attribute.
                idsJsonObject.put("players_id", new JSONArray(opponentsIds));

                // Dereferences gs() without a null check, so the NullPointerException catch below
                // covers a client that was never initialised.
                GSAndroidPlatform.gs().getRequestBuilder().createLogEventRequest()
                        .setEventKey("GET_PLAYERS_STATS")
                        .setEventAttribute("PLAYERS_ID", idsJsonObject.toString())
                        .send(new GSEventConsumer<GSResponseBuilder.LogEventResponse>() {
                            @Override
                            public void onEvent(GSResponseBuilder.LogEventResponse logEventResponse) {
                                // Expects script data with a "players_info" object list. If that
                                // data or the list is missing, nothing is stored.
                                GSData scriptData = logEventResponse.getScriptData();
                                if (scriptData != null) {
                                    List<GSData> playersInfo = scriptData.getObjectList("players_info");
                                    if (playersInfo != null){
                                        List<GameHistoryItem> opponentsInfo = new ArrayList<>();
                                        for (GSData playerInfo : playersInfo) {
                                            // Entries without an "id" string are skipped. The rest
                                            // become GameHistoryItem objects built from the
                                            // returned data.
                                            if (playerInfo.getString("id") != null) {
                                                opponentsInfo.add(new GameHistoryItem(application, playerInfo));
                                            }
                                        }
                                        // Stores all the collected items in a single
                                        // insertGameHistoryItems call on a new repository.
                                        MyRepository repository = new MyRepository(application);
                                        repository.insertGameHistoryItems(opponentsInfo);
                                    }
                                }
                            }
                        });
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    //GS Message Listeners
    //------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public static void setChallengeTurnTakenMessageListener(GSEventConsumer<GSMessageHandler.ChallengeTurnTakenMessage> listener) {
        // Each listener setter catches any exception, including a null gs(), and reports it to
        // Crashlytics. Registration can therefore fail without the caller knowing.
        try {
            GSAndroidPlatform.gs().getMessageHandler().setChallengeTurnTakenMessageListener(listener);
        }catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Same pattern as above, for challenge-won messages.
     */
    public static void setChallengeWonMessageListener(GSEventConsumer<GSMessageHandler.ChallengeWonMessage> listener) {
        try {
            GSAndroidPlatform.gs().getMessageHandler().setChallengeWonMessageListener(listener);
        }catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Same pattern, for challenge-lost messages.
     */
    public static void setChallengeLostMessageListener(GSEventConsumer<GSMessageHandler.ChallengeLostMessage> listener) {
        try {
            GSAndroidPlatform.gs().getMessageHandler().setChallengeLostMessageListener(listener);
        }catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Same pattern, for script messages sent from server code.
     */
    public static void setScriptMessageListener(GSEventConsumer<GSMessageHandler.ScriptMessage> listener) {
        try {
            GSAndroidPlatform.gs().getMessageHandler().setScriptMessageListener(listener);
        }catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Same pattern, for challenge-issued messages.
     */
    public static void setChallengeIssuedMessageListener(GSEventConsumer<GSMessageHandler.ChallengeIssuedMessage> listener) {
        try {
            GSAndroidPlatform.gs().getMessageHandler().setChallengeIssuedMessageListener(listener);
        }catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Same pattern, for challenge chat messages.
     */
    public static void setChallengeChatMessageListener(GSEventConsumer<GSMessageHandler.ChallengeChatMessage> listener) {
        try {
            GSAndroidPlatform.gs().getMessageHandler().setChallengeChatMessageListener(listener);
        }catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Same pattern, for challenge-started messages.
     */
    public static void setChallengeStartedMessageListener(GSEventConsumer<GSMessageHandler.ChallengeStartedMessage> listener) {
        try {
            GSAndroidPlatform.gs().getMessageHandler().setChallengeStartedMessageListener(listener);
        }catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Same pattern, for challenge-accepted messages.
     */
    public static void setChallengeAcceptedMessageListener(GSEventConsumer<GSMessageHandler.ChallengeAcceptedMessage> listener) {
        try {
            GSAndroidPlatform.gs().getMessageHandler().setChallengeAcceptedMessageListener(listener);
        }catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Same pattern, for challenge-declined messages.
     */
    public static void setChallengeDeclinedMessageListener(GSEventConsumer<GSMessageHandler.ChallengeDeclinedMessage> listener) {
        try {
            GSAndroidPlatform.gs().getMessageHandler().setChallengeDeclinedMessageListener(listener);
        }catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Same pattern, for challenge-drawn messages.
     */
    public static void setChallengeDrawnMessageListener(GSEventConsumer<GSMessageHandler.ChallengeDrawnMessage> listener) {
        try {
            GSAndroidPlatform.gs().getMessageHandler().setChallengeDrawnMessageListener(listener);
        }catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Same pattern, for challenge-expired messages.
     */
    public static void setChallengeExpiredMessageListener(GSEventConsumer<GSMessageHandler.ChallengeExpiredMessage> listener) {
        try {
            GSAndroidPlatform.gs().getMessageHandler().setChallengeExpiredMessageListener(listener);
        }catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    //GS Events
    //------------------------------------------------------------------------------------------------------------------------------------------------------------------

    public static void retrieveTipsFromServer(GSEventConsumer<GSResponseBuilder.LogEventResponse> tipsResponseProcessor) {
        // Sends the GET_TIPS event with no attributes. The caller's consumer receives the log
        // event response that carries the tips.
        try {
            GSAndroidPlatform.gs().getRequestBuilder().createLogEventRequest()
                    .setEventKey(GS_GET_TIPS_EVENT_KEY)
                    .send(tipsResponseProcessor);
        }catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Reports an early win with the challenge id, the winner's id and the raw game data as string
     * attributes. Failures go to Crashlytics instead of the caller.
     */
    public static void earlyWinChallenge(String challengeId, String winnerId, String rawData, GSEventConsumer<GSResponseBuilder.LogEventResponse> responseProcessor) {
        try {
            GSAndroidPlatform.gs().getRequestBuilder().createLogEventRequest()
                    .setEventKey(GS_EARLY_WIN_CHALLENGE_EVENT_KEY)
                    .setEventAttribute("CHALLENGE_ID", challengeId)
                    .setEventAttribute("WINNER_ID", winnerId)
                    .setEventAttribute("RAW_DATA", rawData)
                    .send(responseProcessor);
        }catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public static void completeChallenge(String challengeId) {
        try {
            // Passes null as the consumer, so no response to this event is handled.
            GSAndroidPlatform.gs().getRequestBuilder().createLogEventRequest()
                    .setEventKey(GS_COMPLETE_CHALLENGE_EVENT_KEY)
                    .setEventAttribute("CHALLENGE_ID", challengeId)
                    .send(null);
        }catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    private static class LeaderboardResponseProcessor implements GSEventConsumer<GSResponseBuilder.LeaderboardDataResponse> {

        /**
         * Starts as an empty list so the getters never return null before the first response.
         */
        List<OnlinePlayerAdapter.OnlinePlayer> leaderEntries = new ArrayList<>();

        @Override
        public void onEvent(GSResponseBuilder.LeaderboardDataResponse leaderboardDataResponse) {
            // A null or empty response leaves the previous entries in place.
            if (leaderboardDataResponse.getData() != null && leaderboardDataResponse.getData().size() > 0) {
                // A new list replaces the field rather than clearing the old one. A list handed
                // out earlier by a getter keeps the older entries.
                leaderEntries = new ArrayList<>();
                for (GSTypes.LeaderboardData userTop : leaderboardDataResponse.getData()) {
                    leaderEntries.add(new OnlinePlayerAdapter.OnlinePlayer(userTop));
                }
            }
        }
    }
}
