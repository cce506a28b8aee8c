package com.valrivio.joe.jambo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import androidx.lifecycle.ViewModelProvider;

import com.gamesparks.sdk.android.GSAndroidPlatform;
import com.gamesparks.sdk.android.JamboServer;
import com.gamesparks.sdk.api.autogen.GSResponseBuilder;
import com.google.firebase.FirebaseApp;
import com.valrivio.joe.jambo.db.MyRoomDatabase;
import com.valrivio.joe.jambo.db.entity.LocalGameHistoryItem;
import com.valrivio.joe.jambo.model.Me;
import com.valrivio.joe.jambo.utils.GSUtils;
import com.valrivio.joe.jambo.utils.JamboDefaultPrefManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** Shared by the tests: state that outlives a Robolectric test, and players on the GameSparks stand-in. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Forgets the stand-in server, the database instance, the cached preferences, the view models' factory, Firebase and Me (all static across tests). */
    public static void reset() throws Exception {
        JamboServer.reset();
        FirebaseApp.clearInstancesForTest();
        Field instance = MyRoomDatabase.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        MyRoomDatabase database = (MyRoomDatabase) instance.get(null);
        if (database != null) {
            database.close();
        }
        instance.set(null, null);
        Field preferences = JamboDefaultPrefManager.class.getDeclaredField("sp");
        preferences.setAccessible(true);
        preferences.set(null, null);
        // the view models' factory keeps the first test's Application (and so its preferences)
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
        Me.setID(null);
        Me.setDisplayName(null);
        startProcess();
    }

    /** What Android does as the app's process starts: it installs the manifest's content providers (FirebaseInitProvider). */
    public static void startProcess() throws Exception {
        PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs posted and delayed work and lets the database's and AsyncTask's threads finish. */
    public static void settle() {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Another device: a second client of the stand-in server. */
    public static GSAndroidPlatform otherClient(String name) {
        return new GSAndroidPlatform(app().getSharedPreferences("client_" + name, Context.MODE_PRIVATE));
    }

    /** The app's own client, as SplashScreenActivity makes it. */
    public static GSAndroidPlatform appClient() {
        GSUtils.initialiseGS(app());
        return GSAndroidPlatform.gs();
    }

    /** Registers a player (password "secret", avatar avatar_001) through the given client. */
    public static GSResponseBuilder.RegistrationResponse register(GSAndroidPlatform client, String name) {
        Map<String, Object> data = new HashMap<>();
        data.put("email", name + "@example.com");
        data.put("avatar", "avatar_001");
        AtomicReference<GSResponseBuilder.RegistrationResponse> response = new AtomicReference<>();
        client.getRequestBuilder().createRegistrationRequest().setUserName(name).setPassword("secret")
                .setDisplayName(name).setScriptData(data).send(response::set);
        settle();
        return response.get();
    }

    /** Registers a player with the app's client and stores its local record, as the sign-up does. */
    public static String signedInPlayer(String name) {
        GSResponseBuilder.RegistrationResponse response = register(appClient(), name);
        LocalGameHistoryItem item = LocalGameHistoryItem.fromGSRegistrationResponse(response);
        MyRoomDatabase.getDatabase(app()).localGameHistoryDAO().insert(item);
        Me.setID(item.mMyPlayerId);
        Me.setDisplayName(item.mDisplayName);
        return item.mMyPlayerId;
    }
}
