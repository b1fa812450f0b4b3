/*
 * Base for the Robolectric screen tests. Before each test it fixes the time zone, mounts external
 * storage and grants the three permissions; subclasses then call start() to build MainActivity.
 * The helpers act on views by id and then run the main looper's queued work, so a check made right
 * after a click sees what the click posted. waitFor covers work on background threads by polling
 * while idling.
 */
package com.mitedex.myrecordings.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts MainActivity as a phone would: storage mounted, permissions granted, times in UTC.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * The recordings folder under external storage; tests put files here and read results from it
     * directly.
     */
    protected final File dir = new File(Environment.getExternalStorageDirectory(), "MyRecordings");

    protected MainActivity activity;

    @Before
    public void mountAndGrant() {
        // UTC makes the times tests parse agree with the dates the app shows; a test may set
        // another zone after this and before start().
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    protected MainActivity start() {
        // setup() takes the activity through create, start, resume and becoming visible before it
        // is returned.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, while background threads work. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds, each also running main-looper work that
        // a background thread posted.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Fails the test if the condition never held in time.
        assertTrue(condition.getAsBoolean());
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        // Idling after the click runs whatever the click handler posted to the main thread.
        idle();
    }

    protected void menu(int id) {
        // Goes through the activity's options-item handling as a real menu choice would.
        shadowOf(activity).clickMenuItem(id);
        idle();
    }
}
