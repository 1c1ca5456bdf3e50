package com.fenletix.packking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.IntentService;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.fenletix.packking.activity.CreateListActivity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the tests do in place of Android: start the activity or service that the app asked for,
 * and wait for the app's background work (loaders, services) to finish.
 */
public final class AppTestSupport {

    /**
     * ListSettingsHelper looks for preference files where Android keeps app data; Robolectric keeps
     * it in a temporary folder, which linkAndroidDataDir links there (the tests run as root).
     */
    public static final Path ANDROID_DATA_DIR = Paths.get("/data/data/com.fenletix.packking");

    private AppTestSupport() {
    }

    public static void linkAndroidDataDir() throws java.io.IOException {
        Files.createDirectories(ANDROID_DATA_DIR.getParent());
        Files.deleteIfExists(ANDROID_DATA_DIR);
        Files.createSymbolicLink(ANDROID_DATA_DIR, RuntimeEnvironment.getApplication().getDataDir().toPath());
    }

    /**
     * Runs the main looper, a frame at a time, until the condition holds, for at most ten seconds
     * of real time.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for a few frames, so posted work and layout passes happen. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Clicks a view of the activity and lets the main looper run what the click posted. */
    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** Starts the activity that {@code from} started last, as Android would, and returns it. */
    public static <T extends Activity> T startNext(Activity from, Class<T> expected) {
        settle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        settle();
        return activity;
    }

    /** Runs the service the app started last, as Android would, until its work is done. */
    public static <T extends Service> T runNextService(Class<T> expected) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("no service was started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T service = Robolectric.buildService(expected, intent).create().startCommand(0, 1).get();
        if (service instanceof IntentService) {
            Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(looper).idle();
        }
        settle();
        return service;
    }

    /** The texts of the shown TextViews below {@code view}, one a line. */
    public static String visibleTexts(View view) {
        StringBuilder out = new StringBuilder();
        for (TextView text : findAll(view, TextView.class)) {
            if (text.isShown() && text.getText().length() > 0) {
                out.append(text.getText()).append('\n');
            }
        }
        return out.toString();
    }

    /** The views of a type below {@code view}, in layout order. */
    public static <T extends View> List<T> findAll(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(findAll(group.getChildAt(i), type));
            }
        }
        return found;
    }

    /** Picks a trip from today over the given nights in the create screen's date-range dialog. */
    public static void pickNights(CreateListActivity create, int nights) {
        click(create, R.id.buttonDate);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<DatePicker> pickers = findAll(dialog.getWindow().getDecorView(), DatePicker.class);
        Calendar day = Calendar.getInstance();
        pickers.get(0).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        day.add(Calendar.DAY_OF_MONTH, nights);
        pickers.get(1).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }
}
