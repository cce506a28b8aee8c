package com.gamesparks.sdk.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.gamesparks.sdk.GSEventConsumer;
import com.gamesparks.sdk.api.autogen.GSMessageHandler;
import com.gamesparks.sdk.api.autogen.GSRequestBuilder;

import java.util.Map;
import java.util.function.Function;

/**
 * Stand-in for the GameSparks SDK's GSAndroidPlatform; not the vendor's code. A client of the
 * in-memory JamboServer of this JVM: its requests are answered, and its messages arrive, later on
 * the main looper. The authenticated player id is kept in the given SharedPreferences, so a
 * restarted client is authenticated again by start() while the server knows that player.
 */
public class GSAndroidPlatform {

    private static final String PLAYER_ID_KEY = "gs_player_id";
    private static final long ROUND_TRIP_MS = 100;
    static GSAndroidPlatform sInstance;

    private final SharedPreferences mPrefs;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final GSRequestBuilder mRequestBuilder = new GSRequestBuilder(this);
    private final GSMessageHandler mMessageHandler = new GSMessageHandler();
    private GSEventConsumer<String> mOnAuthenticated;
    private boolean mStarted;
    String mPlayerId;

    /** A client of the server; the app's own is made by initialise(), a test may make others. */
    public GSAndroidPlatform(SharedPreferences prefs) {
        mPrefs = prefs;
        JamboServer.get().mClients.add(this);
    }

    public static void initialise(Context context, String apiKey, String apiSecret, String credential,
                                  boolean liveMode, boolean autoUpdate) {
        sInstance = new GSAndroidPlatform(context.getSharedPreferences("gamesparks", Context.MODE_PRIVATE));
    }

    public static GSAndroidPlatform gs() {
        return sInstance;
    }

    /** Connects once; a stored player the server knows is authenticated again. */
    public void start() {
        if (mStarted) return;
        mStarted = true;
        String storedId = mPrefs.getString(PLAYER_ID_KEY, null);
        if (storedId != null && JamboServer.get().mPlayers.containsKey(storedId)) {
            authenticated(storedId);
        }
    }

    void authenticated(String playerId) {
        mPlayerId = playerId;
        mPrefs.edit().putString(PLAYER_ID_KEY, playerId).apply();
        mMainHandler.post(() -> {
            if (mOnAuthenticated != null) {
                mOnAuthenticated.onEvent(playerId);
            }
        });
    }

    public void setOnAuthenticated(GSEventConsumer<String> onAuthenticated) {
        mOnAuthenticated = onAuthenticated;
    }

    public boolean isAuthenticated() {
        return mPlayerId != null;
    }

    public boolean isAvailable() {
        return mStarted;
    }

    public GSRequestBuilder getRequestBuilder() {
        return mRequestBuilder;
    }

    public GSMessageHandler getMessageHandler() {
        return mMessageHandler;
    }

    /**
     * Used by GSRequestBuilder: the server answers on the main looper after a network's round trip,
     * then the consumer (if any) gets it.
     */
    public <R> void send(String requestType, Map<String, Object> request, GSEventConsumer<R> consumer,
                         Function<Map<String, Object>, R> responseMaker) {
        mMainHandler.postDelayed(() -> {
            Map<String, Object> response = JamboServer.get().handle(this, requestType, request);
            if (consumer != null) {
                consumer.onEvent(responseMaker.apply(response));
            }
        }, ROUND_TRIP_MS);
    }
}
