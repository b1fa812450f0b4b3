/*
 * Holds the state that recording and playback share: the recording, loaded, playing and paused
 * flags, a start time, a Handler with the periodic task posted on it, the target file path, a time
 * formatter and the listener that gets every UI update. CompressedAudioController overrides
 * record, play, stop, release and cancelUpdates and drives these fields. isBusy reports whether
 * recording or loaded is set.
 */
package app.audio;

import android.os.Handler;

import app.callbacks.ActivityCallbacks;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class AudioController implements ActivityCallbacks {
    /**
     * handler and updateTask start out null and can only be used after a subclass creates them, as
     * CompressedAudioController does in initUpdater.
     */
    public Handler handler;
    public Runnable updateTask;
    public boolean recording = false;
    public boolean loaded = false;
    public boolean playing = false;
    public boolean paused = false;
    public long elapsedMillis = 0;
    public long startTime = 0;
    protected AudioListener listener;
    public String filePath;
    public SimpleDateFormat timeFormat;

    /**
     * Container selector: CompressedAudioController maps 0, 1 and 2 to 3GPP, MPEG-4 and AMR-NB,
     * and sets no format for any other value.
     */
    int outputFormat;

    public AudioController(AudioController.AudioListener listener, String path, int outputFormat){
        this.listener = listener;
        this.filePath = path;
        // Pattern gives minutes, seconds and milliseconds, e.g. 65432 ms formats as "01:05:432";
        // spans of an hour or more wrap around. UTC keeps the zone's offset out of the span.
        timeFormat = new SimpleDateFormat("mm:ss:SSS");
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.outputFormat = outputFormat;
    }

    public void doRecord(boolean newRecording){
        throw null;
    }

    public boolean isBusy(){
        return this.recording || this.loaded;
    }


    public void release() {
        throw null;
    }


    public void cancelUpdates(){
        throw null;
    }



    public interface AudioListener {
        void setPlayButtonState(int state);
        void showMessage(String message);
        void showStatus(String message, int color);
        void onFileReady(String path, boolean shouldSaveName);
        void setButtonsEnabled(boolean status);
        void setRecordButtonState(int state);
        void setTime(String time);
        void setProgress(int progress);
        void onStopped();
        void onPlaybackReady();
    }


    public void startPlaying() {
        throw null;
    }

    public void startRecording() {
        throw null;
    }
    public void stop() {
        throw null;
    }
}
