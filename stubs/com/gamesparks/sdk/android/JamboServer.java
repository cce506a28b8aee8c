package com.gamesparks.sdk.android;

import com.gamesparks.sdk.api.GSData;
import com.gamesparks.sdk.api.autogen.GSMessageHandler.*;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Function;

/**
 * Stand-in for the game's GameSparks server (the game's cloud scripts and the platform's players,
 * challenges and messages); not the vendor's code. One in-memory instance per JVM, shared by every
 * GSAndroidPlatform client; reset() empties it. Data is kept as Maps/Lists/Strings/Numbers, and
 * every answer and message carries copies of it.
 */
public class JamboServer {

    private static final long STARTING_COINS = 200;
    private static final String[] TIPS = {
            "Touchez l'astuce pour passer \u00e0 la suivante.",
            "Plus de pi\u00e8ces ? Demandez-en \u00e0 Katika ou \u00e0 un ami.",
            "Balayez une invitation pour l'accepter ou la refuser."
    };
    private static final String[] SUITS = {"d", "h", "c", "s"};

    private static JamboServer sServer = new JamboServer();
    private long mIdCounter;
    final List<GSAndroidPlatform> mClients = new ArrayList<>();
    final Map<String, Player> mPlayers = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> mChallenges = new LinkedHashMap<>();

    static class Player {
        String id, userName, password, displayName, avatar, email, pushId;
        long currency1 = STARTING_COINS, lastSeen;
        final Map<String, Object> stats = new HashMap<>();
        final Map<String, Object> location = new LinkedHashMap<>();
        final List<Map<String, Object>> messages = new ArrayList<>();
    }

    static JamboServer get() {
        return sServer;
    }

    /** Forgets every player, challenge, message and client, the app's gs() included. */
    public static void reset() {
        sServer = new JamboServer();
        GSAndroidPlatform.sInstance = null;
    }

    /** 24 hex digits, the first 8 being the time in seconds. */
    private String newId() {
        return String.format("%08x%016x", System.currentTimeMillis() / 1000, ++mIdCounter);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static <T> T copy(T value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                map.put(entry.getKey(), copy(entry.getValue()));
            }
            return (T) map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<Object>) value) {
                list.add(copy(item));
            }
            return (T) list;
        }
        return value;
    }

    private static Map<String, Object> error(String key, String value) {
        return map("error", map(key, value));
    }

    private static String formatDate(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    private void deliver(String playerId, GSData message) {
        for (GSAndroidPlatform client : mClients) {
            if (playerId.equals(client.mPlayerId)) {
                client.getMessageHandler().deliver(message);
            }
        }
    }

    /** Sends the challenge, in a message made by maker, to each of the given players. */
    private void deliverChallenge(Map<String, Object> challenge, List<Map<String, Object>> players,
                                  Function<Map<String, Object>, GSData> maker) {
        for (Map<String, Object> player : players) {
            deliver((String) player.get("id"), maker.apply(map("messageId", newId(), "challenge", copy(challenge))));
        }
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> handle(GSAndroidPlatform client, String requestType, Map<String, Object> sentRequest) {
        Map<String, Object> request = copy(sentRequest);
        if (requestType.equals("RegistrationRequest")) {
            return register(client, request);
        }
        if (requestType.equals("AuthenticationRequest")) {
            Player player = findByName((String) request.get("userName"));
            if (player == null || !player.password.equals(request.get("password"))) {
                return error("DETAILS", "UNRECOGNISED");
            }
            return authenticated(client, player);
        }
        Player me = mPlayers.get(client.mPlayerId);
        if (me == null) {
            return error("authentication", "NOT_AUTHORIZED");
        }
        me.lastSeen = System.currentTimeMillis();
        Map<String, Object> challenge = mChallenges.get((String) request.get("challengeInstanceId"));
        switch (requestType) {
            case "AccountDetailsRequest":
                return map("userId", me.id, "displayName", me.displayName, "currency1", me.currency1,
                        "location", copy(me.location), "scriptData", playerScriptData(me));
            case "PushRegistrationRequest":
                // The push id is only stored here. Messages reach a player only through deliver,
                // to clients connected in this JVM, whereas the GameSparks platform sends push
                // notifications to registered devices.
                me.pushId = (String) request.get("pushId");
                return map();
            case "LeaderboardDataRequest":
                return leaderboard((String) request.get("leaderboardShortCode"), (Integer) request.get("entryCount"));
            case "LogEventRequest":
                return logEvent(me, request);
            case "ListMessageRequest":
                return map("messageList", copy(me.messages));
            case "DismissMessageRequest":
                Object messageId = request.get("messageId");
                me.messages.removeIf(message -> message.get("messageId").equals(messageId));
                return map();
            case "CreateChallengeRequest":
                return createChallenge(me, request);
            case "ListChallengeRequest":
                List<Object> found = new ArrayList<>();
                for (Map<String, Object> c : mChallenges.values()) {
                    if ((isIn(c, "challenged", me.id) || me.id.equals(((Map<?, ?>) c.get("challenger")).get("id")))
                            && ((List<?>) request.get("states")).contains(c.get("state"))) {
                        found.add(copy(c));
                    }
                }
                return map("challengeInstances", found);
            case "AcceptChallengeRequest":
                if (challenge == null || !isIn(challenge, "challenged", me.id)) {
                    return error("challengeInstanceId", "UNKNOWN");
                }
                if (me.currency1 < ((Number) challenge.get("currency1Wager")).longValue()) {
                    return error("currency1Wager", "INSUFFICIENT_FUNDS");
                }
                answer(challenge, me, "accepted", ChallengeAcceptedMessage::new);
                return map("challengeInstanceId", challenge.get("challengeId"));
            case "DeclineChallengeRequest":
                if (challenge == null || !isIn(challenge, "challenged", me.id)) {
                    return error("challengeInstanceId", "UNKNOWN");
                }
                answer(challenge, me, "declined", ChallengeDeclinedMessage::new);
                return map("challengeInstanceId", challenge.get("challengeId"));
            case "ChatOnChallengeRequest":
                if (challenge == null) {
                    return error("challengeInstanceId", "UNKNOWN");
                }
                chatMessages(challenge).add(map("senderId", me.id, "senderName", me.displayName, "message",
                        request.get("message"), "timestamp", ((Map<String, Object>) request.get("scriptData")).get("timestamp")));
                deliverChallenge(challenge, players(challenge, "accepted"), ChallengeChatMessage::new);
                return map("challengeInstanceId", challenge.get("challengeId"));
            case "LogChallengeEventRequest":
                if (challenge == null) {
                    return error("challengeInstanceId", "UNKNOWN");
                }
                scriptData(challenge).put("RAW_DATA", request.get("RAW_DATA"));
                challenge.put("nextPlayer", request.get("NEXT_PLAYER"));
                if ("QUIT_CHALLENGE".equals(request.get("eventKey"))) {
                    for (Map<String, Object> player : players(challenge, "accepted")) {
                        if (!player.get("id").equals(me.id)) {
                            deliver((String) player.get("id"), new ScriptMessage(map("messageId", newId(),
                                    "extCode", "QUIT_CHALLENGE", "summary", me.displayName + " a quitt\u00e9 la partie",
                                    "data", map("challenge", copy(challenge)))));
                        }
                    }
                } else {
                    deliverChallenge(challenge, players(challenge, "accepted"), ChallengeTurnTakenMessage::new);
                }
                return map();
            // A request type not listed above gets this error, while the GameSparks platform
            // answers many more request types.
            default:
                return error("DETAILS", "UNKNOWN_REQUEST " + requestType);
        }
    }

    private Player findByName(String userName) {
        for (Player player : mPlayers.values()) {
            if (player.userName.equalsIgnoreCase(userName)) {
                return player;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> register(GSAndroidPlatform client, Map<String, Object> request) {
        if (findByName((String) request.get("userName")) != null) {
            return error("DETAILS", "USERNAME_TAKEN");
        }
        Player player = new Player();
        player.id = newId();
        player.userName = (String) request.get("userName");
        player.password = (String) request.get("password");
        player.displayName = (String) request.get("displayName");
        Map<String, Object> scriptData = (Map<String, Object>) request.get("scriptData");
        player.avatar = (String) scriptData.get("avatar");
        player.email = (String) scriptData.get("email");
        // No IP lookup here: the device's country, no city, no coordinates.
        player.location.putAll(map("country", Locale.getDefault().getCountry(), "city", "", "latitide", 0.0, "longditute", 0.0));
        mPlayers.put(player.id, player);
        return authenticated(client, player);
    }

    private Map<String, Object> authenticated(GSAndroidPlatform client, Player player) {
        player.lastSeen = System.currentTimeMillis();
        client.authenticated(player.id);
        Map<String, Object> scriptData = playerScriptData(player);
        scriptData.put("coins", player.currency1);
        scriptData.put("location", copy(player.location));
        return map("userId", player.id, "displayName", player.displayName, "scriptData", scriptData);
    }

    private static Map<String, Object> playerScriptData(Player player) {
        Map<String, Object> scriptData = copy(player.stats);
        scriptData.put("avatarResName", player.avatar);
        return scriptData;
    }

    private static String locationString(Player player) {
        return "country=" + player.location.get("country") + " latitude=" + player.location.get("latitide")
                + " longditude=" + player.location.get("longditute");
    }

    private static long stat(Player player, String key) {
        Object value = player.stats.get(key);
        return value == null ? 0 : ((Number) value).longValue();
    }

    private Map<String, Object> leaderboard(String shortCode, int entryCount) {
        List<Player> players = new ArrayList<>(mPlayers.values());
        switch (shortCode) {
            case "COINS_LEADERBOARD":
                players.sort((a, b) -> Long.compare(b.currency1, a.currency1));
                break;
            case "KORAS_LEADERBOARD":
                players.sort((a, b) -> Long.compare(stat(b, "NB_KORAS"), stat(a, "NB_KORAS")));
                break;
            case "MOST_RECENTLY_SEEN":
                players.sort((a, b) -> Long.compare(b.lastSeen, a.lastSeen));
                break;
            default:
                return error("leaderboardShortCode", "INVALID");
        }
        List<Object> data = new ArrayList<>();
        for (Player player : players.subList(0, Math.min(entryCount, players.size()))) {
            data.add(map("userId", player.id, "userName", player.displayName,
                    "AVATAR", player.avatar, "BALANCE", player.currency1, "LOCATION", locationString(player)));
        }
        return map("data", data);
    }

    private Map<String, Object> logEvent(Player me, Map<String, Object> request) {
        Map<String, Object> challenge = mChallenges.get((String) request.get("CHALLENGE_ID"));
        switch ((String) request.get("eventKey")) {
            case "GET_TIPS":
                return map("scriptData", map("tips", new ArrayList<>(Arrays.asList(TIPS))));
            case "SEARCH_PLAYER":
                Player found = findByName((String) request.get("USERNAME"));
                return found == null ? map() : map("scriptData", map("player", map("id", found.id,
                        "displayName", found.displayName, "balance", found.currency1,
                        "avatarResName", found.avatar, "location", copy(found.location))));
            case "GET_PLAYERS_STATS":
                List<Object> playersInfo = new ArrayList<>();
                try {
                    JSONArray ids = new JSONObject((String) request.get("PLAYERS_ID")).getJSONArray("players_id");
                    for (int i = 0; i < ids.length(); i++) {
                        Player player = mPlayers.get(ids.getString(i));
                        if (player != null) {
                            playersInfo.add(map("id", player.id, "name", player.displayName, "avatar", player.avatar,
                                    "location", copy(player.location), "balance", player.currency1));
                        }
                    }
                } catch (JSONException e) {
                    return error("PLAYERS_ID", "INVALID");
                }
                return map("scriptData", map("players_info", playersInfo));
            case "SYNC_STATS":
                for (String key : request.keySet()) {
                    if (key.startsWith("NB_")) {
                        me.stats.put(key, request.get(key));
                    }
                }
                me.currency1 = ((Number) request.get("BALANCE")).longValue();
                return map();
            case "COINS_REQUEST":
                Player target = findByName((String) request.get("TARGET_NAME"));
                if (target == null) {
                    return error("TARGET_NAME", "UNKNOWN");
                }
                Map<String, Object> message = map("messageId", newId(), "extCode", "COINS_REQUEST_MESSAGE",
                        "summary", me.displayName + " vous demande " + request.get("REQUESTED_AMOUNT") + " pi\u00e8ces",
                        "data", map("requester", me.displayName, "requesterID", me.id, "requesterAvatar", me.avatar,
                                "requestMessage", request.get("MESSAGE"), "amount", request.get("REQUESTED_AMOUNT")));
                target.messages.add(message);
                deliver(target.id, new ScriptMessage(copy(message)));
                return map();
            case "COINS_TRANSFER":
                Player receiver = mPlayers.get((String) request.get("TARGET_ID"));
                long amount = ((Number) request.get("AMOUNT")).longValue();
                if (receiver == null) {
                    return error("TARGET_ID", "UNKNOWN");
                }
                if (amount > me.currency1) {
                    return error("AMOUNT", "INSUFFICIENT_FUNDS");
                }
                me.currency1 -= amount;
                receiver.currency1 += amount;
                me.messages.stream().filter(coinsRequest -> "COINS_REQUEST_MESSAGE".equals(coinsRequest.get("extCode"))
                        && receiver.id.equals(((Map<?, ?>) coinsRequest.get("data")).get("requesterID"))
                        && ((Number) ((Map<?, ?>) coinsRequest.get("data")).get("amount")).longValue() == amount)
                        .findFirst().ifPresent(me.messages::remove);
                return map("scriptData", map("BALANCE", me.currency1));
            case "EARLY_WIN_CHALLENGE":
                if (challenge == null) {
                    return error("CHALLENGE_ID", "UNKNOWN");
                }
                scriptData(challenge).put("RAW_DATA", request.get("RAW_DATA"));
                complete(challenge, (String) request.get("WINNER_ID"), me);
                return map();
            case "COMPLETE_CHALLENGE":
                if (challenge == null) {
                    return error("CHALLENGE_ID", "UNKNOWN");
                }
                String winner = null;
                try {
                    winner = new JSONObject((String) scriptData(challenge).get("RAW_DATA")).optString("GameWinner", null);
                } catch (JSONException | NullPointerException e) {
                    // No game data: no winner.
                }
                complete(challenge, winner, me);
                return map();
            default:
                return error("eventKey", "UNKNOWN");
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> createChallenge(Player me, Map<String, Object> request) {
        List<Object> challenged = new ArrayList<>();
        List<Object> avatars = new ArrayList<>();
        avatars.add(map("id", me.id, "avatarResName", me.avatar));
        for (String userId : (List<String>) request.get("usersToChallenge")) {
            Player player = mPlayers.get(userId);
            if (player == null) {
                return error("usersToChallenge", "UNKNOWN " + userId);
            }
            challenged.add(map("id", player.id, "name", player.displayName));
            avatars.add(map("id", player.id, "avatarResName", player.avatar));
        }
        Map<String, Object> scriptData = request.get("scriptData") == null ? map() : (Map<String, Object>) request.get("scriptData");
        scriptData.put("avatars", avatars);
        Map<String, Object> challenge = map("challengeId", newId(), "shortCode", request.get("challengeShortCode"),
                "state", "ISSUED", "challenger", map("id", me.id, "name", me.displayName), "challenged", challenged,
                "accepted", new ArrayList<>(Collections.singletonList(map("id", me.id, "name", me.displayName))),
                "declined", new ArrayList<>(), "currency1Wager", request.get("currency1Wager"),
                "startDate", formatDate(System.currentTimeMillis()), "scriptData", scriptData);
        mChallenges.put((String) challenge.get("challengeId"), challenge);
        deliverChallenge(challenge, players(challenge, "challenged"), ChallengeIssuedMessage::new);
        return map("challengeInstanceId", challenge.get("challengeId"), "scriptData", map("challenge", copy(challenge)));
    }

    /** An invited player accepts or declines; once all have answered the game starts or is declined. */
    @SuppressWarnings("unchecked")
    private void answer(Map<String, Object> challenge, Player me, String list, Function<Map<String, Object>, GSData> maker) {
        if (isIn(challenge, "accepted", me.id) || isIn(challenge, "declined", me.id)) {
            return;
        }
        players(challenge, list).add(map("id", me.id, "name", me.displayName));
        List<Map<String, Object>> accepted = players(challenge, "accepted");
        boolean allAnswered = accepted.size() + players(challenge, "declined").size() - 1 >= players(challenge, "challenged").size();
        if (allAnswered && accepted.size() < 2) {
            challenge.put("state", "DECLINED");
        }
        List<Map<String, Object>> participants = new ArrayList<>(players(challenge, "challenged"));
        participants.add((Map<String, Object>) challenge.get("challenger"));
        // the player who declines has dropped the challenge already
        participants.removeIf(player -> list.equals("declined") && player.get("id").equals(me.id));
        deliverChallenge(challenge, participants, maker);
        if (!allAnswered || accepted.size() < 2) {
            return;
        }
        List<String> deck = new ArrayList<>();
        for (int value = 3; value <= 10; value++) {
            for (String suit : SUITS) {
                deck.add(String.format(Locale.ENGLISH, "c%02d%s", value, suit));
            }
        }
        Collections.shuffle(deck);
        Map<String, Object> playersCards = map();
        for (Map<String, Object> player : accepted) {
            playersCards.put((String) player.get("id"), new ArrayList<>(deck.subList(0, 5)));
            deck.subList(0, 5).clear();
        }
        scriptData(challenge).put("players_cards", playersCards);
        challenge.put("nextPlayer", accepted.get(0).get("id"));
        challenge.put("state", "RUNNING");
        deliverChallenge(challenge, accepted, ChallengeStartedMessage::new);
    }

    /** Marks the player's game as completed; the first completion ends the challenge. */
    @SuppressWarnings("unchecked")
    private void complete(Map<String, Object> challenge, String winnerId, Player me) {
        List<Object> completed = (List<Object>) scriptData(challenge).computeIfAbsent("completed", key -> new ArrayList<>());
        if (!completed.contains(me.id)) {
            completed.add(me.id);
        }
        // the first completion tells every player, a later one only the player who completes
        boolean first = !challenge.get("state").equals("COMPLETE");
        challenge.put("state", "COMPLETE");
        for (Map<String, Object> player : players(challenge, "accepted")) {
            String id = (String) player.get("id");
            if (!first && !id.equals(me.id)) {
                continue;
            }
            Map<String, Object> data = map("messageId", newId(), "challenge", copy(challenge));
            deliver(id, winnerId == null ? new ChallengeDrawnMessage(data)
                    : id.equals(winnerId) ? new ChallengeWonMessage(data) : new ChallengeLostMessage(data));
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> scriptData(Map<String, Object> challenge) {
        return (Map<String, Object>) challenge.get("scriptData");
    }

    @SuppressWarnings("unchecked")
    private static List<Object> chatMessages(Map<String, Object> challenge) {
        return (List<Object>) scriptData(challenge).computeIfAbsent("chatMessages", key -> new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> players(Map<String, Object> challenge, String list) {
        return (List<Map<String, Object>>) challenge.get(list);
    }

    private static boolean isIn(Map<String, Object> challenge, String list, String playerId) {
        for (Map<String, Object> player : players(challenge, list)) {
            if (player.get("id").equals(playerId)) {
                return true;
            }
        }
        return false;
    }
}
