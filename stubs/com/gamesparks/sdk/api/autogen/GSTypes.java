/*
 * Holds only a few of the GameSparks SDK's GSTypes classes, with only some of their getters, where
 * the SDK defines many more.
 */
package com.gamesparks.sdk.api.autogen;

import com.gamesparks.sdk.api.GSData;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the GameSparks SDK's GSTypes; not the vendor's code. Each type reads the GSData it
 * is built from.
 */
public class GSTypes {

    public static class Challenge extends GSData {

        public Challenge(GSData data) {
            super(data.getBaseData());
        }

        public String getChallengeId() {
            return getString("challengeId");
        }

        public String getState() {
            return getString("state");
        }

        public List<PlayerDetail> getAccepted() {
            return players("accepted");
        }

        public List<PlayerDetail> getDeclined() {
            return players("declined");
        }

        private List<PlayerDetail> players(String key) {
            List<GSData> list = getObjectList(key);
            if (list == null) return null;
            List<PlayerDetail> players = new ArrayList<>();
            for (GSData player : list) {
                players.add(new PlayerDetail(player));
            }
            return players;
        }
    }

    public static class PlayerDetail extends GSData {

        public PlayerDetail(GSData data) {
            super(data.getBaseData());
        }

        public String getId() {
            return getString("id");
        }
    }

    public static class LeaderboardData extends GSData {

        public LeaderboardData(GSData data) {
            super(data.getBaseData());
        }

        public String getUserId() {
            return getString("userId");
        }

        public String getUserName() {
            return getString("userName");
        }
    }

    public static class Location extends GSData {

        public Location(GSData data) {
            super(data.getBaseData());
        }

        public String getCountry() {
            return getString("country");
        }

        public String getCity() {
            return getString("city");
        }

        public Double getLatitide() {
            return data.get("latitide") == null ? null : ((Number) data.get("latitide")).doubleValue();
        }

        public Double getLongditute() {
            return data.get("longditute") == null ? null : ((Number) data.get("longditute")).doubleValue();
        }
    }
}
