/*
 * Exercises the manage-recordings screen. Before each test it starts the app, writes nine files
 * and a subfolder with set modification times into the recordings folder, and opens the screen
 * from the menu; the list must show only the seven audio recordings. Tests act through row taps,
 * the long-press context menu and its dialog fragments. They check both the files on disk and the
 * refreshed list, and finally that nothing changes while storage is unmounted.
 */
package com.mitedex.myrecordings.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.jbrumbaugh.myvoicerecorder.R;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import app.list.ListItem;

public class ManageTest extends AppTest {

    /**
     * Indexes of the context menu's items, in the order the dialog lists them.
     */
    private static final int RENAME = 0, DELETE = 1, CONCATENATE = 2, SHARE = 3;

    /** Writes a recording of the given bytes, last modified at the given time (UTC). */
    private void recording(String name, byte[] bytes, String modified) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), bytes);
        // Parsed in the default zone, which AppTest set to UTC, to the minute, so the displayed
        // dates and the date sort are predictable.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // setLastModified reports failure by returning false, which would otherwise spoil the date
        // checks unnoticed.
        assertTrue(file.setLastModified(format.parse(modified).getTime()));
    }

    /**
     * A 44-byte zeroed space where a WAV header goes, then each sample's low byte; for example,
     * wave(7, 8) is 46 bytes ending in 7, 8.
     */
    private static byte[] wave(int... samples) {
        byte[] wav = new byte[44 + samples.length];
        for (int i = 0; i < samples.length; i++) {
            wav[44 + i] = (byte) samples[i];
        }
        return wav;
    }

    @Before
    public void openManageRecordings() throws Exception {
        start();
        recording("a.3gp", new byte[0], "2026-01-05 09:00");
        recording("b.wav", wave(1, 2, 3, 4), "2026-01-05 14:00");
        recording("c.pcm", new byte[] {5, 6}, "2026-02-01 10:00");
        recording("d.mp4", new byte[0], "2026-10-01 08:00");
        recording("e.amr", new byte[0], "2026-03-01 12:00");
        recording("f.wav", wave(7, 8), "2025-12-31 23:00");
        recording("g.pcm", new byte[] {9}, "2026-01-20 10:00");
        // Neither this file, notes.txt nor the Old folder below may appear in the list.
        recording("SHAREVIDEO.MP4", new byte[0], "2026-01-01 10:00");
        recording("notes.txt", new byte[0], "2026-01-01 10:00");
        assertTrue(new File(dir, "Old").mkdir());
        menu(R.id.menu_manage_files);
    }

    private ListView list() {
        return activity.findViewById(android.R.id.list);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            names.add(((ListItem) list().getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private void contextMenu(String name, int item) {
        // The row is found by the name's position in the adapter, which matches the child index
        // while the list is unscrolled; the long press raises the context menu as an AlertDialog,
        // whose item is then clicked by index.
        list().getChildAt(names().indexOf(name)).performLongClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    private View dialog(String tag) {
        // Dialogs are DialogFragments found by their tag; their view gives access to the fields
        // and the OK button.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    private void type(View dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    @Test
    public void listsTheRecordingsAndSortsByNameOrDate() {
        // The screen opens sorted by name, A to Z.
        assertEquals(Arrays.asList("a.3gp", "b.wav", "c.pcm", "d.mp4", "e.amr", "f.wav", "g.pcm"), names());
        View row = list().getChildAt(1);
        // Row 1 is b.wav, dated from its modification time in year/month/day hour:minute form.
        assertEquals("2026/01/05 14:00", ((TextView) row.findViewById(R.id.creationDateTextView)).getText().toString());

        // Tapping the name header while the list is already sorted by name reverses the order and
        // shows the direction in the label.
        click(R.id.browserHeaderNameButton);
        assertEquals(Arrays.asList("g.pcm", "f.wav", "e.amr", "d.mp4", "c.pcm", "b.wav", "a.3gp"), names());
        assertEquals("Name (Z to A)", text(R.id.browserHeaderNameButton));

        click(R.id.browserHeaderCreationDateButton);
        // Date sort starts oldest first: f.wav from the year before, then a.3gp at 09:00 before
        // b.wav at 14:00 on the same day, and so on. The name label drops its direction.
        assertEquals(Arrays.asList("f.wav", "a.3gp", "b.wav", "g.pcm", "c.pcm", "e.amr", "d.mp4"), names());
        assertEquals("Date (oldest first)", text(R.id.browserHeaderCreationDateButton));
        assertEquals("Name", text(R.id.browserHeaderNameButton));
        // A second tap on the date header flips to newest first, the exact reverse.
        click(R.id.browserHeaderCreationDateButton);
        assertEquals(Arrays.asList("d.mp4", "e.amr", "c.pcm", "g.pcm", "b.wav", "a.3gp", "f.wav"), names());
        assertEquals("Date (newest first)", text(R.id.browserHeaderCreationDateButton));

        // Returning to name sort starts again at A to Z and clears the date label's direction.
        click(R.id.browserHeaderNameButton);
        assertEquals("Name (A to Z)", text(R.id.browserHeaderNameButton));
        assertEquals("Date", text(R.id.browserHeaderCreationDateButton));
        assertEquals("a.3gp", names().get(0));
    }

    @Test
    public void tappingARecordingPlaysItOnTheRecorder() {
        // The shadow MediaPlayer only prepares sources it has info for; 2000 ms shows as
        // "00:02:000" in the minutes:seconds:milliseconds display.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(dir, "a.3gp").getPath()),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Tapping a row leaves the list for the recorder screen and starts playing that file
        // there, which is why the recorder views below are found.
        shadowOf(list()).performItemClick(0);
        idle();

        assertEquals("a.3gp", text(R.id.filenameEditText));
        assertEquals("Current playback format : 3GP", text(R.id.currentFileFormatTextView));
        assertEquals("00:02:000", text(R.id.durationTextView));
        assertEquals(R.drawable.pause_button,
                shadowOf(activity.findViewById(R.id.playButton).getBackground()).getCreatedFromResId());
    }

    @Test
    public void renameChecksTheNameThenRenames() {
        contextMenu("b.wav", RENAME);
        View dialog = dialog("dialogFragmentTagRenameFile");
        assertEquals("b.wav", ((TextView) dialog.findViewById(R.id.newFilenameEditText)).getText().toString());
        // Each refusal shows its toast and leaves b.wav in place, and the same dialog stays open
        // for the next try.
        String[][] refused = {{"", "Please enter a file name."},
                {"bee.pcm", "The file type (extension) can't be changed."},
                {"f.wav", "A file with this name already exists."}};
        for (String[] name : refused) {
            type(dialog, R.id.newFilenameEditText, name[0]);
            dialog.findViewById(R.id.okButton).performClick();
            idle();
            assertEquals(name[1], ShadowToast.getTextOfLatestToast());
            assertTrue(new File(dir, "b.wav").exists());
        }

        type(dialog, R.id.newFilenameEditText, "bee.wav");
        dialog.findViewById(R.id.okButton).performClick();
        idle();
        // A valid name with the same extension renames the file on disk and refreshes the list.
        assertFalse(new File(dir, "b.wav").exists());
        assertTrue(new File(dir, "bee.wav").exists());
        assertTrue(names().contains("bee.wav"));
        assertFalse(names().contains("b.wav"));
    }

    @Test
    public void deleteConfirmsThenDeletes() {
        contextMenu("a.3gp", DELETE);
        View dialog = dialog("dialogFragmentTagDeleteConfirm");
        // The confirmation's title names the file; OK removes it from disk and from the list.
        assertEquals("Delete a.3gp", ((TextView) dialog.findViewById(R.id.titleTextView)).getText().toString());
        dialog.findViewById(R.id.okButton).performClick();
        idle();
        assertFalse(new File(dir, "a.3gp").exists());
        assertFalse(names().contains("a.3gp"));
    }

    @Test
    public void concatenateChecksTheNamesThenJoins() throws Exception {
        contextMenu("b.wav", CONCATENATE);
        View dialog = dialog("dialogFragmentTagConcatenateFiles");
        // The long-pressed file is pre-filled as the first source.
        assertEquals("b.wav", ((TextView) dialog.findViewById(R.id.file1EditText)).getText().toString());
        // In order: an empty destination, a pcm source with a wav destination, a source that
        // doesn't exist, a pcm destination for wav sources, and a destination that already exists.
        String[][] refused = {{"f.wav", "", "Please enter both files and the new file name."},
                {"c.pcm", "bc.wav", "All three files must be .wav or all .pcm."},
                {"z.wav", "bz.wav", "z.wav does not exist."},
                {"f.wav", "g.pcm", "All three files must be .wav or all .pcm."},
                {"f.wav", "b.wav", "b.wav already exists."}};
        for (String[] names : refused) {
            type(dialog, R.id.file2EditText, names[0]);
            type(dialog, R.id.destFileEditText, names[1]);
            dialog.findViewById(R.id.okButton).performClick();
            idle();
            assertEquals(names[2], ShadowToast.getTextOfLatestToast());
        }
        // None of the refused attempts created a file, so seven recordings are still listed.
        assertEquals(7, names().size());

        type(dialog, R.id.file2EditText, "f.wav");
        type(dialog, R.id.destFileEditText, "bf.wav");
        dialog.findViewById(R.id.okButton).performClick();
        idle();
        byte[] joined = Files.readAllBytes(new File(dir, "bf.wav").toPath());
        ByteBuffer expected = ByteBuffer.allocate(50).order(ByteOrder.LITTLE_ENDIAN);
        // The sources' 44-byte headers are dropped and a new header is written for 44100 Hz, mono,
        // 16-bit. Byte rate is 88200 = 44100 × 1 × 2 bytes, block align is 2, and data size is 6 =
        // 4 bytes from b.wav then 2 from f.wav, giving a RIFF size of 36 + 6.
        expected.put("RIFF".getBytes()).putInt(36 + 6).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(44100).putInt(88200)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(6)
                .put(new byte[] {1, 2, 3, 4, 7, 8});
        assertArrayEquals(expected.array(), joined);
        assertTrue(names().contains("bf.wav"));

        contextMenu("c.pcm", CONCATENATE);
        dialog = dialog("dialogFragmentTagConcatenateFiles");
        type(dialog, R.id.file2EditText, "g.pcm");
        type(dialog, R.id.destFileEditText, "cg.pcm");
        dialog.findViewById(R.id.okButton).performClick();
        idle();
        // PCM sources have no header, so the result is the bytes of c.pcm followed by those of
        // g.pcm.
        assertArrayEquals(new byte[] {5, 6, 9}, Files.readAllBytes(new File(dir, "cg.pcm").toPath()));
    }

    @Test
    public void shareSendsTheFilesContentUri() {
        contextMenu("b.wav", SHARE);
        // Sharing starts an ACTION_SEND whose stream is a content URI under the app's provider
        // authority, with read permission granted to the receiver.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.jbrumbaugh.myvoicerecorder.provider", uri.getAuthority());
        // Querying the URI through the resolver reports the file's display name and its size, 48 =
        // 44 header bytes + 4 samples.
        try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("b.wav", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(48, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void unmountedStorageChangesNothing() {
        // Storage is removed after the screen has opened; rename, delete and concatenate each show
        // the storage dialog instead, and reset() ensures that the dialog checked is the new one.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        for (int item : new int[] {RENAME, DELETE, CONCATENATE}) {
            ShadowAlertDialog.reset();
            contextMenu("b.wav", item);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Storage unavailable", shadowOf(dialog).getTitle().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        assertTrue(new File(dir, "b.wav").exists());
        // Ten entries: the nine files and the Old folder, all untouched.
        assertEquals(10, dir.list().length);

        // Back on the recorder screen, recording is refused the same way and the default name
        // stays in the field.
        activity.onBackPressed();
        idle();
        ShadowAlertDialog.reset();
        click(R.id.recordButton);
        assertEquals("Storage unavailable", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("MyRec.3gp", text(R.id.filenameEditText));
    }
}
