/*
 * Holds only a few of the GameSparks SDK's response classes, each with only some of its getters,
 * where the SDK's GSResponseBuilder defines many more of both.
 */
package com.gamesparks.sdk.api.autogen;

import com.gamesparks.sdk.api.GSData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the GameSparks SDK's GSResponseBuilder; not the vendor's code. A response is the
 * map the stand-in server answered: "error" when it failed, "scriptData" when its script added data.
 */
public class GSResponseBuilder {

    public static class Response extends GSData {

        Response(Map<String, Object> data) {
            super(data);
        }

        public boolean hasErrors() {
            return data.get("error") != null;
        }

        public GSData getScriptData() {
            return getObject("scriptData");
        }
    }

    public static class AcceptChallengeResponse extends Response {
        public AcceptChallengeResponse(Map<String, Object> data) { super(data); }
    }

    public static class AccountDetailsResponse extends Response {
        public AccountDetailsResponse(Map<String, Object> data) { super(data); }

        public String getUserId() { return getString("userId"); }

        public String getDisplayName() { return getString("displayName"); }

        public Long getCurrency1() { return getLong("currency1"); }

        public GSTypes.Location getLocation() {
            return getObject("location") == null ? null : new GSTypes.Location(getObject("location"));
        }
    }

    public static class AuthenticationResponse extends Response {
        public AuthenticationResponse(Map<String, Object> data) { super(data); }

        public String getUserId() { return getString("userId"); }

        public String getDisplayName() { return getString("displayName"); }
    }

    public static class ChatOnChallengeResponse extends Response {
        public ChatOnChallengeResponse(Map<String, Object> data) { super(data); }
    }

    public static class CreateChallengeResponse extends Response {
        public CreateChallengeResponse(Map<String, Object> data) { super(data); }

        public String getChallengeInstanceId() { return getString("challengeInstanceId"); }
    }

    public static class DeclineChallengeResponse extends Response {
        public DeclineChallengeResponse(Map<String, Object> data) { super(data); }
    }

    public static class DismissMessageResponse extends Response {
        public DismissMessageResponse(Map<String, Object> data) { super(data); }
    }

    public static class LeaderboardDataResponse extends Response {
        public LeaderboardDataResponse(Map<String, Object> data) { super(data); }

        public List<GSTypes.LeaderboardData> getData() {
            List<GSData> list = getObjectList("data");
            if (list == null) return null;
            List<GSTypes.LeaderboardData> entries = new ArrayList<>();
            for (GSData entry : list) {
                entries.add(new GSTypes.LeaderboardData(entry));
            }
            return entries;
        }
    }

    public static class ListChallengeResponse extends Response {
        public ListChallengeResponse(Map<String, Object> data) { super(data); }

        public List<GSTypes.Challenge> getChallengeInstances() {
            List<GSData> list = getObjectList("challengeInstances");
            if (list == null) return null;
            List<GSTypes.Challenge> challenges = new ArrayList<>();
            for (GSData challenge : list) {
                challenges.add(new GSTypes.Challenge(challenge));
            }
            return challenges;
        }
    }

    public static class ListMessageResponse extends Response {
        public ListMessageResponse(Map<String, Object> data) { super(data); }

        public List<GSData> getMessageList() { return getObjectList("messageList"); }
    }

    public static class LogChallengeEventResponse extends Response {
        public LogChallengeEventResponse(Map<String, Object> data) { super(data); }
    }

    public static class LogEventResponse extends Response {
        public LogEventResponse(Map<String, Object> data) { super(data); }
    }

    public static class PushRegistrationResponse extends Response {
        public PushRegistrationResponse(Map<String, Object> data) { super(data); }
    }

    public static class RegistrationResponse extends Response {
        public RegistrationResponse(Map<String, Object> data) { super(data); }

        public String getUserId() { return getString("userId"); }

        public String getDisplayName() { return getString("displayName"); }
    }
}
