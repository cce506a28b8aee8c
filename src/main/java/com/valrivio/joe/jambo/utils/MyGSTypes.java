/*
 * Typed readers for a stored challenge's JSON and for the player entries inside it, both built on
 * MyGSParser so that a missing key reads as null. Challenge turns its player arrays into
 * PlayerDetail lists through one helper that gives an empty list instead of null. That lets
 * hasAcceptedChallenge loop without a null check. The start date is parsed from the server's
 * minute-precision UTC text, and avatars are looked up by player id in the scriptData array.
 */
package com.valrivio.joe.jambo.utils;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The GameSparks types read back from a stored challenge (see OnlineGameItem).
 */
public class MyGSTypes {

    public static class Challenge extends MyGSParser {

        public Challenge(JSONObject data) {
            super(data);
        }

        public String getChallengeId() {
            return getString("challengeId");
        }

        public String getState() {
            return getString("state");
        }

        public PlayerDetail getChallenger() {
            // The object is read from mData directly, so an absent challenger, or one that is not
            // a JSON object, gives null.
            JSONObject challenger = mData.optJSONObject("challenger");
            return challenger == null ? null : new PlayerDetail(challenger);
        }

        public List<PlayerDetail> getChallenged() {
            return getPlayerDetails("challenged");
        }

        public List<PlayerDetail> getAccepted() {
            return getPlayerDetails("accepted");
        }

        public List<PlayerDetail> getDeclined() {
            return getPlayerDetails("declined");
        }

        public String getNextPlayer() {
            return getString("nextPlayer");
        }

        public Long getCurrency1Wager() {
            return getLong("currency1Wager");
        }

        /**
         * Null when the date is missing or not in the server's format.
         */
        public Date getStartDate() {
            String startDate = getString("startDate");
            if (startDate == null) return null;
            // Only text of exactly this shape matches: a value with seconds after the minutes
            // fails at the colon where the literal Z is expected, and parse then throws, so the
            // method returns null.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US);
            // The trailing Z is a quoted literal, not a zone field, so the zone has to be set
            // here; without this the same text would be read in the device's local zone.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return format.parse(startDate);
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * The avatar name stored for this player in scriptData "avatars", or null.
         */
        public String getAvatar(String playerId) {
            MyGSParser scriptData = getObject("scriptData");
            List<MyGSParser> avatars = scriptData == null ? null : scriptData.getObjectList("avatars");
            if (avatars != null) {
                for (MyGSParser avatar : avatars) {
                    // playerId is on the left, so an avatar entry with no id gives null for that
                    // side and simply does not match.
                    if (playerId.equals(avatar.getString("id"))) {
                        return avatar.getString("avatarResName");
                    }
                }
            }
            return null;
        }

        public boolean hasAcceptedChallenge(String playerId) {
            // getAccepted never returns null, so a challenge with no accepted array just gives
            // false.
            for (PlayerDetail player : getAccepted()) {
                if (player.getId().equals(playerId)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * A missing list reads as empty.
         */
        private List<PlayerDetail> getPlayerDetails(String key) {
            List<PlayerDetail> players = new ArrayList<>();
            List<MyGSParser> objects = getObjectList(key);
            if (objects != null) {
                for (MyGSParser object : objects) {
                    // The same JSONObject is wrapped again as a PlayerDetail, which gives access
                    // to its id and name getters.
                    players.add(new PlayerDetail(object.mData));
                }
            }
            return players;
        }
    }

    public static class PlayerDetail extends MyGSParser {

        public PlayerDetail(JSONObject data) {
            super(data);
        }

        public String getId() {
            return getString("id");
        }

        public String getName() {
            return getString("name");
        }
    }
}
