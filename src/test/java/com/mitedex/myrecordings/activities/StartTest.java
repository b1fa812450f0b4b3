/*
 * Checks startup. With every permission granted and storage mounted, the recorder screen opens
 * with the recordings folder created, the default name and a two-item menu. Otherwise the app asks
 * for what it lacks or warns about the storage, and pressing OK on its dialog finishes the
 * activity.
 */
package com.mitedex.myrecordings.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.Window;
import android.widget.TextView;

import com.jbrumbaugh.myvoicerecorder.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTest {

    @Test
    public void startsOnTheRecorderScreenOnceAllIsGranted() {
        start();

        // Starting creates the recordings folder.
        assertTrue(dir.isDirectory());
        assertEquals("MyRec.3gp", text(R.id.filenameEditText));
        assertEquals("Voice Recorder", ((TextView) activity.getSupportActionBar().getCustomView()).getText().toString());
        RoboMenu menu = new RoboMenu(activity);
        // Inflating the options menu into a RoboMenu gives exactly the two items below.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertEquals(2, menu.size());
        assertEquals("Settings", menu.findItem(R.id.menu_settings).getTitle().toString());
        assertEquals("Manage recordings", menu.findItem(R.id.menu_manage_files).getTitle().toString());
    }

    @Test
    public void asksForWhatItLacksAndFinishesWhenRefused() {
        // Only RECORD_AUDIO is denied, so it is the only permission requested.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        start();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        // The folder is not created before the permission is granted.
        assertFalse(dir.exists());
        // Answering the request with a denial brings up the dialog that finishes the app.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Permissions needed", okFinishes());
    }

    @Test
    public void refusesStorageThatIsNotMounted() {
        // Removed storage gives a toast and a dialog at start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        start();

        assertEquals("External storage is not mounted.", ShadowToast.getTextOfLatestToast());
        assertEquals("Storage unavailable", okFinishes());
    }

    /** Presses OK on the dialog shown, sees the activity finish and returns the dialog's title. */
    private String okFinishes() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The activity is not finishing before OK, which shows it is the button that finishes it.
        assertFalse(activity.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        return shadowOf(dialog).getTitle().toString();
    }
}
