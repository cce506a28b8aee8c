package com.valrivio.joe.jambo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import com.valrivio.joe.jambo.ui.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * The app's start (README): not part of the test suite. Robolectric is the host: it builds the launcher
 * activity, then each activity the app starts, as Android would (the one below resumes when the top one
 * finishes), idling the main looper between steps, prints the texts on each screen and writes a PNG of
 * each window (activity and dialogs) into target/screens/.
 *   mvn test -Dtest=LaunchApp [-Dinput="type:login_username=joe;click:btn_login;...|...device 2..."]
 * The optional input is the user's: "type:ID=TEXT" types into a view, "click:ID" or "click:ID#N" taps
 * the (N-th clickable) view with that id, "clicktext:TEXT" taps the view (or tab) showing that text,
 * "tab:ID#N" taps the N-th tab of the TabLayout with that id, "swipe:TEXT=left|right" swipes the list
 * row showing that text, "back" is the back key; the top dialog is searched first, then the activity.
 * "|" starts the app anew on another device (its own data), the GameSparks stand-in server staying the
 * same, so that players can play each other. An intent with no component, which Android would hand on
 * to another app, is printed.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class LaunchApp {

    /** One device a part of the input, the parts split by "|": each starts the app anew on another device. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "device {0}")
    public static List<Object[]> devices() {
        List<Object[]> devices = new ArrayList<>();
        for (String part : System.getProperty("input", "").split("\\|")) {
            devices.add(new Object[]{devices.size() + 1, part});
        }
        return devices;
    }

    private final int mDevice;
    private final String mInput;

    public LaunchApp(int device, String input) {
        mDevice = device;
        mInput = input;
    }

    private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();
    private final File mDir = new File(System.getProperty("screens", "target/screens"));
    private int mStep;

    @Test
    public void launch() throws Exception {
        mDir.mkdirs();
        TestSupport.newProcess();
        System.out.println("[start] device " + mDevice);
        mStack.push(Robolectric.buildActivity(SplashScreenActivity.class).setup());
        followActivities();
        for (String action : mInput.split(";")) {
            if (action.isBlank()) continue;
            System.out.println("[start] input " + action);
            perform(action.trim());
            followActivities();
        }
    }

    /** Shows the screen, then builds each activity started, and resumes the one below a finished one. */
    private void followActivities() throws Exception {
        for (int i = 0; i < 10; i++) {
            settle();
            Activity top = mStack.peek().get();
            show(top);
            Intent next = shadowOf(top).getNextStartedActivity();
            while (next != null && next.getComponent() == null) {
                System.out.println("[start] intent handed on: " + handedOn(next));
                next = shadowOf(top).getNextStartedActivity();
            }
            if (next != null) {
                Class<? extends Activity> nextClass =
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(nextClass, next);
                mStack.peek().pause();
                controller.setup();
                if (top.isFinishing()) {
                    mStack.pop().stop().destroy();
                } else {
                    mStack.peek().stop();
                }
                mStack.push(controller);
            } else if (top.isFinishing()) {
                mStack.pop().pause().stop().destroy();
                if (mStack.isEmpty()) {
                    System.out.println("[start] the app has finished");
                    return;
                }
                mStack.peek().restart().resume();
            } else {
                return;
            }
        }
    }

    private void perform(String action) {
        if (action.equals("back")) {
            mStack.peek().get().onBackPressed();
            return;
        }
        String verb = action.substring(0, action.indexOf(':'));
        String argument = action.substring(action.indexOf(':') + 1);
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) roots.add(dialogs.get(i).getWindow().getDecorView());
        }
        roots.add(mStack.peek().get().getWindow().getDecorView());
        List<View> found = new ArrayList<>();
        if (verb.equals("type")) {
            String[] idAndText = argument.split("=", 2);
            for (View root : roots) collect(root, viewId(idAndText[0]), null, found);
            ((TextView) found.get(0)).setText(idAndText[1]);
        } else if (verb.equals("click")) {
            String[] idAndIndex = argument.split("#");
            for (View root : roots) collect(root, viewId(idAndIndex[0]), null, found);
            found.removeIf(view -> clickable(view) == null);
            clickable(found.get(idAndIndex.length > 1 ? Integer.parseInt(idAndIndex[1]) : 0)).performClick();
        } else if (verb.equals("tab")) {
            String[] idAndIndex = argument.split("#");
            for (View root : roots) collect(root, viewId(idAndIndex[0]), null, found);
            ((TabLayout) found.get(0)).getTabAt(Integer.parseInt(idAndIndex[1])).view.performClick();
        } else if (verb.equals("swipe")) {
            String[] textAndSide = argument.split("=");
            for (View root : roots) collect(root, 0, textAndSide[0], found);
            View row = found.get(0);
            while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
            RecyclerView list = (RecyclerView) row.getParent();
            TestSupport.swipe(list, list.getChildAdapterPosition(row), textAndSide[1].equals("right"));
        } else {
            for (View root : roots) collect(root, 0, argument, found);
            found.removeIf(view -> clickable(view) == null);
            clickable(found.get(0)).performClick();
        }
    }

    /** The intent's action and its text extras, the inner intent of a chooser included. */
    private static String handedOn(Intent intent) {
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        Bundle extras = intent.getExtras();
        for (String key : extras == null ? Collections.<String>emptySet() : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof CharSequence) text.append(' ').append(key).append("=\"").append(value).append('"');
            if (value instanceof Intent) text.append(' ').append(key).append("=[").append(handedOn((Intent) value)).append(']');
        }
        return text.toString();
    }

    /** The view, or the nearest view holding it, that answers a tap (a tab answers without a listener). */
    private static View clickable(View view) {
        while (view != null && !view.hasOnClickListeners() && !(view instanceof TabLayout.TabView)) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view;
    }

    private int viewId(String name) {
        Activity activity = mStack.peek().get();
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        return id != 0 ? id : activity.getResources().getIdentifier(name, "id", "android");
    }

    private static void collect(View view, int id, String text, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if ((id != 0 && view.getId() == id) || (text != null && view instanceof TextView
                && text.equalsIgnoreCase(((TextView) view).getText().toString()))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, text, found);
            }
        }
    }

    /** Lets posted work, delayed work, the database's background threads and the AsyncTasks finish. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            TestSupport.awaitAsyncTasks();
        }
    }

    private void show(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        mStep++;
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("[start] toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        write(activity.getWindow().getDecorView(), name, mDevice + "-" + mStep + "-" + name);
        int n = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) write(dialog.getWindow().getDecorView(), name + " dialog", mDevice + "-" + mStep + "-" + name + "-dialog" + ++n);
        }
    }

    private void write(View window, String title, String file) throws Exception {
        List<String> texts = new ArrayList<>();
        collectTexts(window, texts);
        System.out.println("[start] " + title + " texts: " + texts);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File(mDir, file + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] wrote " + png.getPath());
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
