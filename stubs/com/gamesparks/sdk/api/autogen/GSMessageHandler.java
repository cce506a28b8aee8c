package com.gamesparks.sdk.api.autogen;

import android.os.Handler;
import android.os.Looper;

import com.gamesparks.sdk.GSEventConsumer;
import com.gamesparks.sdk.api.GSData;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the GameSparks SDK's GSMessageHandler; not the vendor's code. One listener per
 * message type; a message reaches the listener set at that time, later, on the main looper.
 */
public class GSMessageHandler {

    private final Map<Class<?>, GSEventConsumer<?>> mListeners = new HashMap<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /** Used by the stand-in server to push a message to this client. */
    @SuppressWarnings("unchecked")
    public void deliver(final GSData message) {
        mMainHandler.post(() -> {
            GSEventConsumer<GSData> listener = (GSEventConsumer<GSData>) mListeners.get(message.getClass());
            if (listener != null) {
                listener.onEvent(message);
            }
        });
    }

    public static class ChallengeMessage extends GSData {
        ChallengeMessage(Map<String, Object> data) { super(data); }

        public GSTypes.Challenge getChallenge() { return new GSTypes.Challenge(getObject("challenge")); }
    }

    public static class ChallengeAcceptedMessage extends ChallengeMessage {
        public ChallengeAcceptedMessage(Map<String, Object> data) { super(data); }
    }

    public static class ChallengeChatMessage extends ChallengeMessage {
        public ChallengeChatMessage(Map<String, Object> data) { super(data); }
    }

    public static class ChallengeDeclinedMessage extends ChallengeMessage {
        public ChallengeDeclinedMessage(Map<String, Object> data) { super(data); }
    }

    public static class ChallengeDrawnMessage extends ChallengeMessage {
        public ChallengeDrawnMessage(Map<String, Object> data) { super(data); }
    }

    public static class ChallengeExpiredMessage extends ChallengeMessage {
        public ChallengeExpiredMessage(Map<String, Object> data) { super(data); }
    }

    public static class ChallengeIssuedMessage extends ChallengeMessage {
        public ChallengeIssuedMessage(Map<String, Object> data) { super(data); }
    }

    public static class ChallengeLostMessage extends ChallengeMessage {
        public ChallengeLostMessage(Map<String, Object> data) { super(data); }
    }

    public static class ChallengeStartedMessage extends ChallengeMessage {
        public ChallengeStartedMessage(Map<String, Object> data) { super(data); }
    }

    public static class ChallengeTurnTakenMessage extends ChallengeMessage {
        public ChallengeTurnTakenMessage(Map<String, Object> data) { super(data); }
    }

    public static class ChallengeWonMessage extends ChallengeMessage {
        public ChallengeWonMessage(Map<String, Object> data) { super(data); }
    }

    public static class ScriptMessage extends GSData {
        public ScriptMessage(Map<String, Object> data) { super(data); }

        public String getExtCode() { return getString("extCode"); }

        public String getSummary() { return getString("summary"); }

        public GSData getData() { return getObject("data"); }

        public String getMessageId() { return getString("messageId"); }
    }

    public void setChallengeAcceptedMessageListener(GSEventConsumer<ChallengeAcceptedMessage> listener) { mListeners.put(ChallengeAcceptedMessage.class, listener); }

    public void setChallengeChatMessageListener(GSEventConsumer<ChallengeChatMessage> listener) { mListeners.put(ChallengeChatMessage.class, listener); }

    public void setChallengeDeclinedMessageListener(GSEventConsumer<ChallengeDeclinedMessage> listener) { mListeners.put(ChallengeDeclinedMessage.class, listener); }

    public void setChallengeDrawnMessageListener(GSEventConsumer<ChallengeDrawnMessage> listener) { mListeners.put(ChallengeDrawnMessage.class, listener); }

    public void setChallengeExpiredMessageListener(GSEventConsumer<ChallengeExpiredMessage> listener) { mListeners.put(ChallengeExpiredMessage.class, listener); }

    public void setChallengeIssuedMessageListener(GSEventConsumer<ChallengeIssuedMessage> listener) { mListeners.put(ChallengeIssuedMessage.class, listener); }

    public void setChallengeLostMessageListener(GSEventConsumer<ChallengeLostMessage> listener) { mListeners.put(ChallengeLostMessage.class, listener); }

    public void setChallengeStartedMessageListener(GSEventConsumer<ChallengeStartedMessage> listener) { mListeners.put(ChallengeStartedMessage.class, listener); }

    public void setChallengeTurnTakenMessageListener(GSEventConsumer<ChallengeTurnTakenMessage> listener) { mListeners.put(ChallengeTurnTakenMessage.class, listener); }

    public void setChallengeWonMessageListener(GSEventConsumer<ChallengeWonMessage> listener) { mListeners.put(ChallengeWonMessage.class, listener); }

    public void setScriptMessageListener(GSEventConsumer<ScriptMessage> listener) { mListeners.put(ScriptMessage.class, listener); }
}
