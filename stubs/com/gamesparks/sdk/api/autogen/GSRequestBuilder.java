package com.gamesparks.sdk.api.autogen;

import com.gamesparks.sdk.GSEventConsumer;
import com.gamesparks.sdk.android.GSAndroidPlatform;
import com.gamesparks.sdk.api.autogen.GSResponseBuilder.*;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Stand-in for the GameSparks SDK's GSRequestBuilder; not the vendor's code. A request is a map
 * of what its setters set; send() hands it, under the request's class name, to the platform.
 */
public class GSRequestBuilder {

    private final GSAndroidPlatform mPlatform;

    public GSRequestBuilder(GSAndroidPlatform platform) {
        mPlatform = platform;
    }

    @SuppressWarnings("unchecked")
    public class Request<S extends Request<S, R>, R> {
        final Map<String, Object> mData = new HashMap<>();
        private final Function<Map<String, Object>, R> mResponseMaker;

        Request(Function<Map<String, Object>, R> responseMaker) {
            mResponseMaker = responseMaker;
        }

        S set(String key, Object value) {
            mData.put(key, value);
            return (S) this;
        }

        /** The consumer may be null: the response is then dropped. */
        public void send(GSEventConsumer<R> consumer) {
            mPlatform.send(getClass().getSimpleName(), mData, consumer, mResponseMaker);
        }
    }

    public class AcceptChallengeRequest extends Request<AcceptChallengeRequest, AcceptChallengeResponse> {
        AcceptChallengeRequest() { super(AcceptChallengeResponse::new); }

        public AcceptChallengeRequest setChallengeInstanceId(String id) { return set("challengeInstanceId", id); }
    }

    public class AccountDetailsRequest extends Request<AccountDetailsRequest, AccountDetailsResponse> {
        AccountDetailsRequest() { super(AccountDetailsResponse::new); }
    }

    public class AuthenticationRequest extends Request<AuthenticationRequest, AuthenticationResponse> {
        AuthenticationRequest() { super(AuthenticationResponse::new); }

        public AuthenticationRequest setUserName(String userName) { return set("userName", userName); }

        public AuthenticationRequest setPassword(String password) { return set("password", password); }
    }

    public class ChatOnChallengeRequest extends Request<ChatOnChallengeRequest, ChatOnChallengeResponse> {
        ChatOnChallengeRequest() { super(ChatOnChallengeResponse::new); }

        public ChatOnChallengeRequest setChallengeInstanceId(String id) { return set("challengeInstanceId", id); }

        public ChatOnChallengeRequest setMessage(String message) { return set("message", message); }

        public ChatOnChallengeRequest setScriptData(Map<String, Object> scriptData) { return set("scriptData", scriptData); }
    }

    public class CreateChallengeRequest extends Request<CreateChallengeRequest, CreateChallengeResponse> {
        CreateChallengeRequest() { super(CreateChallengeResponse::new); }

        public CreateChallengeRequest setAccessType(String accessType) { return set("accessType", accessType); }

        public CreateChallengeRequest setChallengeMessage(String message) { return set("challengeMessage", message); }

        public CreateChallengeRequest setChallengeShortCode(String shortCode) { return set("challengeShortCode", shortCode); }

        public CreateChallengeRequest setCurrency1Wager(long wager) { return set("currency1Wager", wager); }

        public CreateChallengeRequest setEndTime(Date endTime) { return set("endTime", endTime.getTime()); }

        public CreateChallengeRequest setMaxPlayers(int maxPlayers) { return set("maxPlayers", maxPlayers); }

        public CreateChallengeRequest setScriptData(Map<String, Object> scriptData) { return set("scriptData", scriptData); }

        public CreateChallengeRequest setUsersToChallenge(List<String> userIds) { return set("usersToChallenge", userIds); }
    }

    public class DeclineChallengeRequest extends Request<DeclineChallengeRequest, DeclineChallengeResponse> {
        DeclineChallengeRequest() { super(DeclineChallengeResponse::new); }

        public DeclineChallengeRequest setChallengeInstanceId(String id) { return set("challengeInstanceId", id); }
    }

    public class DismissMessageRequest extends Request<DismissMessageRequest, DismissMessageResponse> {
        DismissMessageRequest() { super(DismissMessageResponse::new); }

        public DismissMessageRequest setMessageId(String messageId) { return set("messageId", messageId); }
    }

    public class LeaderboardDataRequest extends Request<LeaderboardDataRequest, LeaderboardDataResponse> {
        LeaderboardDataRequest() { super(LeaderboardDataResponse::new); }

        public LeaderboardDataRequest setLeaderboardShortCode(String shortCode) { return set("leaderboardShortCode", shortCode); }

        public LeaderboardDataRequest setEntryCount(int entryCount) { return set("entryCount", entryCount); }
    }

    public class ListChallengeRequest extends Request<ListChallengeRequest, ListChallengeResponse> {
        ListChallengeRequest() { super(ListChallengeResponse::new); }

        public ListChallengeRequest setShortCode(String shortCode) { return set("shortCode", shortCode); }

        public ListChallengeRequest setStates(List<String> states) { return set("states", states); }
    }

    public class ListMessageRequest extends Request<ListMessageRequest, ListMessageResponse> {
        ListMessageRequest() { super(ListMessageResponse::new); }
    }

    public class LogChallengeEventRequest extends Request<LogChallengeEventRequest, LogChallengeEventResponse> {
        LogChallengeEventRequest() { super(LogChallengeEventResponse::new); }

        public LogChallengeEventRequest setChallengeInstanceId(String id) { return set("challengeInstanceId", id); }

        public LogChallengeEventRequest setEventKey(String eventKey) { return set("eventKey", eventKey); }

        public LogChallengeEventRequest setEventAttribute(String key, Object value) { return set(key, value); }
    }

    public class LogEventRequest extends Request<LogEventRequest, LogEventResponse> {
        LogEventRequest() { super(LogEventResponse::new); }

        public LogEventRequest setEventKey(String eventKey) { return set("eventKey", eventKey); }

        public LogEventRequest setEventAttribute(String key, Object value) { return set(key, value); }
    }

    public class PushRegistrationRequest extends Request<PushRegistrationRequest, PushRegistrationResponse> {
        PushRegistrationRequest() { super(PushRegistrationResponse::new); }

        public PushRegistrationRequest setDeviceOS(String deviceOS) { return set("deviceOS", deviceOS); }

        public PushRegistrationRequest setPushId(String pushId) { return set("pushId", pushId); }
    }

    public class RegistrationRequest extends Request<RegistrationRequest, RegistrationResponse> {
        RegistrationRequest() { super(RegistrationResponse::new); }

        public RegistrationRequest setUserName(String userName) { return set("userName", userName); }

        public RegistrationRequest setPassword(String password) { return set("password", password); }

        public RegistrationRequest setDisplayName(String displayName) { return set("displayName", displayName); }

        public RegistrationRequest setScriptData(Map<String, Object> scriptData) { return set("scriptData", scriptData); }
    }

    public AcceptChallengeRequest createAcceptChallengeRequest() { return new AcceptChallengeRequest(); }

    public AccountDetailsRequest createAccountDetailsRequest() { return new AccountDetailsRequest(); }

    public AuthenticationRequest createAuthenticationRequest() { return new AuthenticationRequest(); }

    public ChatOnChallengeRequest createChatOnChallengeRequest() { return new ChatOnChallengeRequest(); }

    public CreateChallengeRequest createCreateChallengeRequest() { return new CreateChallengeRequest(); }

    public DeclineChallengeRequest createDeclineChallengeRequest() { return new DeclineChallengeRequest(); }

    public DismissMessageRequest createDismissMessageRequest() { return new DismissMessageRequest(); }

    public LeaderboardDataRequest createLeaderboardDataRequest() { return new LeaderboardDataRequest(); }

    public ListChallengeRequest createListChallengeRequest() { return new ListChallengeRequest(); }

    public ListMessageRequest createListMessageRequest() { return new ListMessageRequest(); }

    public LogChallengeEventRequest createLogChallengeEventRequest() { return new LogChallengeEventRequest(); }

    public LogEventRequest createLogEventRequest() { return new LogEventRequest(); }

    public PushRegistrationRequest createPushRegistrationRequest() { return new PushRegistrationRequest(); }

    public RegistrationRequest createRegistrationRequest() { return new RegistrationRequest(); }
}
