package com.valrivio.joe.jambo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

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
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Shared by the tests: state that outlives a Robolectric test, and players on the GameSparks stand-in. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Forgets the stand-in server, then starts a new process. */
    public static void reset() throws Exception {
        JamboServer.reset();
        newProcess();
    }

    /**
     * A new process of the app (or the app on another device): the platform instance, the database
     * instance, the cached preferences, the view models' factory, Firebase and Me start over (all static
     * across tests); the stand-in server stays.
     */
    public static void newProcess() throws Exception {
        Field platform = GSAndroidPlatform.class.getDeclaredField("sInstance");
        platform.setAccessible(true);
        // the old process's connection ends: the server stops sending it messages
        Method server = JamboServer.class.getDeclaredMethod("get");
        server.setAccessible(true);
        Field clients = JamboServer.class.getDeclaredField("mClients");
        clients.setAccessible(true);
        ((List<?>) clients.get(server.invoke(null))).remove(platform.get(null));
        platform.set(null, null);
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
                awaitAsyncTasks();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (at most 5 s) until the AsyncTasks started so far are done. */
    public static void awaitAsyncTasks() throws InterruptedException {
        CountDownLatch tasksDone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
        tasksDone.await(5, TimeUnit.SECONDS);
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

    /** A finger dragged across a row of the list, to its end or to its start. */
    public static void swipe(RecyclerView list, int position, boolean toEnd) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = list.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f, step = (toEnd ? 1 : -1) * list.getWidth() / 25f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + step * i, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + step * 10, y, 0));
        settle();
    }
}
