/*
 * Drives the recorder screen through recording and playback. Compressed formats go through a
 * shadow MediaRecorder and MediaPlayer. WAVE and PCM recording read from a shadow AudioRecord fed
 * by a counter, so the saved file can be checked byte by byte, and WAVE playback writes to a
 * shadow AudioTrack. Recording and saving run on background threads, so tests wait with waitFor,
 * and assertReset checks the idle state each session returns to after stop.
 */
package com.mitedex.myrecordings.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ProgressBar;

import com.jbrumbaugh.myvoicerecorder.R;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class RecorderTest extends AppTest {

    /** Bytes the microphone has given so far; each is the low byte of its own index. */
    private final AtomicInteger fed = new AtomicInteger();

    /**
     * Every read waits 20 ms, like a buffer filling, then fills the request with the next counter
     * bytes; for example, after 8 bytes, a 4-byte read gives 8, 9, 10, 11.
     */
    private void feedMicrophone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // An interrupted read hands over nothing, so no counter bytes are used up that
                    // the file could lack.
                    return 0;
                }
                // getAndAdd reserves the range atomically, since reads run on the recorder thread
                // while the test thread reads fed.
                int first = fed.getAndAdd(size);
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (byte) (first + i);
                }
                return size;
            }
        });
    }

    private int background(int id) {
        // The drawable resource each button's background was created from tells its record, play
        // and pause states apart.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /**
     * The idle state after stop: status cleared, duration zero, and both buttons back to record
     * and play.
     */
    private void assertReset() {
        assertEquals("", text(R.id.statusTextView));
        assertEquals("00:00:000", text(R.id.durationTextView));
        assertEquals(R.drawable.record_button, background(R.id.recordButton));
        assertEquals(R.drawable.play_button, background(R.id.playButton));
    }

    /**
     * The default name Memo with the chosen format makes the field read Memo plus that format's
     * extension.
     */
    private void chooseFormat(int radioId) {
        menu(R.id.menu_settings);
        click(radioId);
        type(R.id.defaultFilenameEditText, "Memo");
        click(R.id.okButton);
    }

    @Test
    public void recordsCompressedAudio() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // half an hour off whole hours
        start();
        type(R.id.filenameEditText, "Memo");
        click(R.id.recordButton);
        // The sleep lets some time pass so the duration checked below is above zero; idle runs the
        // posted timer update.
        Thread.sleep(20);
        idle();

        assertEquals("Memo.3gp", text(R.id.filenameEditText));
        assertEquals("Current recording format : 3GP", text(R.id.currentFileFormatTextView));
        assertEquals("Live Recording...", text(R.id.statusTextView));
        // Elapsed time only: the zone's half-hour offset must not show in the minutes.
        assertTrue(text(R.id.durationTextView).matches("00:00:\\d\\d\\d"));
        assertNotEquals("00:00:000", text(R.id.durationTextView));
        // The fields named recorder, first on the main fragment and then on its controller, give
        // the MediaRecorder, whose output path and format are checked.
        Object controller = ReflectionHelpers.getField(
                activity.getSupportFragmentManager().findFragmentByTag("fragmentTagMain"), "recorder");
        MediaRecorder recorder = ReflectionHelpers.getField(controller, "recorder");
        assertEquals(new File(dir, "Memo.3gp").getPath(), shadowOf(recorder).getOutputPath());
        assertEquals(MediaRecorder.OutputFormat.THREE_GPP, shadowOf(recorder).getOutputFormat());

        // Leaving the screen is refused while the recording is live.
        menu(R.id.menu_settings);
        assertEquals("A recording is live: stop it first.", ShadowToast.getTextOfLatestToast());
        // The manage menu is refused as well, so the recorder's views are still on screen.
        menu(R.id.menu_manage_files);
        assertNotNull(activity.findViewById(R.id.recordButton));

        click(R.id.stopButton);
        assertReset();
    }

    @Test
    public void asksBeforeOverwritingAndWarnsOfAnEmptyName() throws Exception {
        start();
        // An existing Memo.3gp makes recording ask first; declining leaves everything idle.
        assertTrue(new File(dir, "Memo.3gp").createNewFile());
        type(R.id.filenameEditText, "Memo");
        click(R.id.recordButton);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A recording with this name already exists. Overwrite it?",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertReset();

        click(R.id.recordButton);
        // Confirming the overwrite starts the recording.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Live Recording...", text(R.id.statusTextView));
        click(R.id.stopButton);

        // An empty name gives a toast and no recording.
        type(R.id.filenameEditText, "");
        click(R.id.recordButton);
        assertEquals("Please enter a valid file name.", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(R.id.statusTextView));
    }

    @Test
    public void recordsWaveInTakesJoinedUnderOneHeader() throws Exception {
        start();
        chooseFormat(R.id.fileformatwavRadioButton);
        feedMicrophone();

        click(R.id.recordButton);
        assertEquals("Live Recording...", text(R.id.statusTextView));
        // Waits until the microphone has given at least one read.
        waitFor(() -> fed.get() > 0);
        // A second tap on record pauses, turning the button back to the record icon.
        click(R.id.recordButton);
        assertEquals(R.drawable.record_button, background(R.id.recordButton));
        Thread.sleep(100); // the paused take's last read ends, as it does between a user's presses
        // Counter value once the first take has settled; the resumed take must read past it.
        int firstTake = fed.get();
        click(R.id.recordButton);
        waitFor(() -> fed.get() > firstTake);
        Thread.sleep(50);
        click(R.id.stopButton);
        // Saving ends off the main thread, and the status clears once it has.
        waitFor(() -> text(R.id.statusTextView).isEmpty());

        byte[] wav = Files.readAllBytes(new File(dir, "Memo.wav").toPath());
        int data = fed.get();
        // Both takes land in one file under one 44-byte header, so the length is 44 plus every
        // byte fed.
        assertEquals(44 + data, wav.length);
        ByteBuffer header = ByteBuffer.wrap(wav, 0, 44).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        // Header offsets checked: RIFF size at 4, channels 1 at 22, rate 44100 at 24, 16 bits at
        // 34, and data size at 40.
        assertEquals(36 + data, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
        assertEquals(1, header.getShort(22));
        assertEquals(44100, header.getInt(24));
        assertEquals(16, header.getShort(34));
        assertEquals(data, header.getInt(40));
        // Each data byte equals the low byte of its index, so no byte was lost, doubled or
        // reordered across the pause.
        for (int i = 0; i < data; i++) {
            assertEquals((byte) i, wav[44 + i]);
        }
        // The folder holds only the result, so nothing else written there during recording
        // remains.
        assertArrayEquals(new String[] {"Memo.wav"}, dir.list());
        assertReset();
    }

    @Test
    public void recordsPcmWithoutAHeader() throws Exception {
        start();
        chooseFormat(R.id.fileformatpcmRadioButton);
        feedMicrophone();

        click(R.id.recordButton);
        waitFor(() -> fed.get() > 0);
        click(R.id.stopButton);
        waitFor(() -> text(R.id.statusTextView).isEmpty());

        byte[] pcm = Files.readAllBytes(new File(dir, "Memo.pcm").toPath());
        // PCM has no header: the file is exactly the bytes fed, starting with counter byte 0.
        assertEquals(fed.get(), pcm.length);
        assertEquals((byte) 0, pcm[0]);
        assertArrayEquals(new String[] {"Memo.pcm"}, dir.list());
    }

    @Test
    public void playsCompressedAudioWithRunningProgress() throws Exception {
        start();
        File memo = new File(dir, "Memo.3gp");
        assertTrue(memo.createNewFile());
        // A 4000 ms duration is registered for the empty file so the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(memo.getPath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        type(R.id.filenameEditText, "Memo.3gp");
        click(R.id.playButton);

        assertEquals("00:04:000", text(R.id.durationTextView));
        assertEquals(R.drawable.pause_button, background(R.id.playButton));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ProgressBar progress = activity.findViewById(R.id.progress_horizontal);
        // One second of 4000 ms is 25 percent.
        assertEquals(25, progress.getProgress());
        click(R.id.playButton);
        assertEquals(R.drawable.play_button, background(R.id.playButton));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // While playback is paused, a further second leaves progress unchanged.
        assertEquals(25, progress.getProgress());
        click(R.id.playButton);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After resuming, another second brings it to 2000 of 4000 ms, which is 50 percent.
        assertEquals(50, progress.getProgress());
        click(R.id.stopButton);
        assertReset();
    }

    @Test
    public void playsWaveThroughTheAudioTrack() throws Exception {
        start();
        // The header is zeroed and 3 × 88200 data bytes follow; at 88200 bytes per second (44100
        // Hz, 16-bit mono) that is the 3 seconds shown below.
        Files.write(new File(dir, "Memo.wav").toPath(), new byte[44 + 3 * 88200]);
        AtomicInteger played = new AtomicInteger();
        // Counts the bytes written to the AudioTrack; the 2 ms sleep per write keeps playback
        // going long enough to pause it.
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> {
            played.addAndGet(audio.length);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        type(R.id.filenameEditText, "Memo.wav");
        click(R.id.playButton);

        assertEquals("00:03:000", text(R.id.durationTextView));
        assertEquals("Current playback format : WAVE", text(R.id.currentFileFormatTextView));
        assertEquals(R.drawable.pause_button, background(R.id.playButton));
        waitFor(() -> played.get() > 0);
        click(R.id.playButton);
        assertEquals(R.drawable.play_button, background(R.id.playButton));
        click(R.id.playButton);
        assertEquals(R.drawable.pause_button, background(R.id.playButton));
        click(R.id.stopButton);
        assertReset();
    }

    @Test
    public void playWarnsOfMissingEmptyAndUnknownNames() throws Exception {
        start();
        // Missing, empty and unknown-extension names each give their own toast, and playback never
        // starts.
        type(R.id.filenameEditText, "Gone.wav");
        click(R.id.playButton);
        assertEquals("Gone.wav does not exist.", ShadowToast.getTextOfLatestToast());
        type(R.id.filenameEditText, "");
        click(R.id.playButton);
        assertEquals("Please enter a file name.", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(dir, "Memo.mp3").createNewFile());
        type(R.id.filenameEditText, "Memo.mp3");
        click(R.id.playButton);
        assertEquals("Please enter a valid file name.", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.play_button, background(R.id.playButton));
    }

    /** The host's media provider: takes the scanner's requests. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static so the test can read what the provider instance recorded; a thread-safe list,
         * since the test polls it while requests may arrive from another thread.
         */
        static final List<String> scanned = new CopyOnWriteArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Keeps the argument of each call, which for a scan is the file's path.
            scanned.add(arg);
            return new Bundle();
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void savedRecordingGoesToTheMediaScanner() throws Exception {
        // Registers this provider under the media authority, so the app's scan requests reach it.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        start();
        type(R.id.filenameEditText, "Memo");
        click(R.id.recordButton);
        click(R.id.stopButton);
        // The scan request must carry the canonical path of the saved recording.
        String path = new File(dir, "Memo.3gp").getCanonicalPath();
        waitFor(() -> MediaProvider.scanned.contains(path));
    }
}
