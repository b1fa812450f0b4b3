/*
 * Records from the microphone with MediaRecorder and plays the same file back with MediaPlayer,
 * reporting time, progress and button states to the listener. startRecording and startPlaying
 * first call initUpdater to create a Handler and a Runnable that reposts itself. updateProgress
 * then runs about once a second until playback ends, the state goes idle or an exception stops it.
 * The recording, playing and paused flags decide what each entry point does. stop ends a session,
 * and release frees both media objects and cancels the pending update.
 */
package app.audio;

import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;

import app.util.DebugLog;

import java.io.File;
import java.util.Date;

public class CompressedAudioController extends AudioController {

    private MediaRecorder recorder;
    private MediaPlayer player;

    public CompressedAudioController(AudioListener listener, String path, int outputFormat){
        super(listener, path, outputFormat);
    }

    /**
     * While recording, this shows the time since startTime. While playing, it sets progress to
     * position over duration as a percent, so 30000 of 120000 ms gives 25. The task reposts itself
     * after 1000 ms unless neither flag is set, the duration is 0, or playback has finished, in
     * which case progress is forced to 100.
     */
    public void updateProgress(Runnable runnable){
        try {
            if (recording){
                Date now = new Date();
                long diff = (now.getTime() - startTime);
                this.listener.setTime(timeFormat.format(new Date(diff)));
            }else if(playing){
                int duration = player.getDuration();
                int currentPosition = player.getCurrentPosition();
                if(duration == 0){
                    return;
                }

                double progress = currentPosition;
                double finalProgress = (progress / duration) * 100;
                listener.setProgress((int)finalProgress);

                if(!player.isPlaying()){
                    listener.setProgress(100);
                    return;
                }else{
                    handler.postDelayed(runnable,   1000);
                    return;
                }
            }else{
                return;
            }

            handler.postDelayed(runnable,   1000);
        }catch (Exception ex){
            return;
        }

    }


    @Override
    @SuppressWarnings("MissingPermission")
    public void doRecord(boolean newRecording) {
        try{
            recorder = new MediaRecorder();
            this.recording = true;
            String time = timeFormat.format(0);
            listener.setTime(time);
            listener.setPlayButtonState(2);
            listener.setRecordButtonState(2);

            // MediaRecorder needs this order: source, output format, output file, encoder, then
            // prepare and start. A failure anywhere in the setup lands in the catch, which logs it
            // and reports onStopped.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            listener.showStatus("Live Recording...", Color.RED);

            if(outputFormat == 0){
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            }else if(outputFormat == 1){
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            }else if(outputFormat == 2){
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            }

            recorder.setOutputFile(filePath);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            recorder.prepare();
            recorder.start();

            // startTime is taken after start() so the displayed clock counts from when capture
            // actually began.
            Date now = new Date();
            startTime = now.getTime();

            // A zero delay runs the first clock update at once. handler must already exist from
            // initUpdater, which startRecording calls before this method.
            handler.postDelayed(updateTask, 0);

        }catch (Exception ex){
            DebugLog.log("MVR", "CompressedAudio : doRecord() : An error occurred " + ex.getMessage());
            this.listener.onStopped();
        }

    }

    @Override
    public void release() {
        // Updates are cancelled first so no queued task touches a recorder or player that is being
        // freed. Nulling the fields makes the next play or record build new ones.
        cancelUpdates();
        if(recorder != null){
            recorder.reset();
            recorder.release();
            recorder = null;
        }
        if(player != null){
            player.reset();
            player.release();
            player = null;
        }

        recording = false;
        playing = false;
        paused = false;
    }

    @Override
    public void cancelUpdates(){
        if(handler != null){
            handler.removeCallbacks(updateTask);
        }

        // After this, handler and updateTask are null, so initUpdater must run again before
        // anything is posted.
        handler = null;
        updateTask = null;
    }

    @Override
    public void startPlaying() {
        try{
            // Ignored while recording. Each call acts as a toggle: playing pauses, paused resumes,
            // and otherwise a new player is prepared from filePath and started.
            if(!recording){
                initUpdater();
                listener.setButtonsEnabled(true);

                if(playing){
                    playing = false;
                    paused = true;

                    listener.setPlayButtonState(0);
                    player.pause();
                }else{
                    if(paused){
                        listener.setPlayButtonState(1);
                        handler.postDelayed(updateTask, 1000);
                        player.start();
                        playing = true;
                    }else{
                        player = new MediaPlayer();
                        player.setOnCompletionListener(
                                new MediaPlayer.OnCompletionListener() {
                                    public void onCompletion(MediaPlayer _player) {
                                        listener.onStopped();
                                    }
                                });

                        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                            // Returning true marks the error as handled, so MediaPlayer does not
                            // also call the completion listener.
                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                try{
                                    listener.onStopped();
                                    release();
                                }catch (Exception ex){
                                    DebugLog.log("MVR", "CompressedAudio : MediaPlayer onError() : " + ex.getMessage());
                                }
                                return true;
                            }
                        });

                        player.setDataSource(filePath);
                        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        // prepare() is synchronous, so getDuration below already returns the file
                        // length, which is shown as the total time before progress ticks begin.
                        player.prepare();

                        listener.setProgress(0);
                        int duration = player.getDuration();
                        String time = timeFormat.format(new Date(duration));
                        listener.setTime(time);

                        listener.setPlayButtonState(1);
                        listener.setRecordButtonState(2);
                        handler.postDelayed(updateTask, 1000);

                        player.start();
                        playing = true;
                    }
                    paused = false;
                }
            }
        }catch (Exception ex){
            DebugLog.log("MVR", "CompressedAudio : startPlaying() : An error occurred " + ex.getMessage());
            this.listener.onStopped();
        }
    }

    @Override
    @SuppressWarnings("MissingPermission")
    public void startRecording() {
        try{
            // Only starts from the idle state. An existing file at filePath is not overwritten;
            // the listener is told that playback is ready instead.
            if(!playing && !paused && !recording){
                initUpdater();
                listener.setButtonsEnabled(false);

                File f = new File(filePath);
                if(f.exists()){
                    listener.onPlaybackReady();
                }else{
                    doRecord(true);
                }
            }
        }catch(Exception ex){
            DebugLog.log("MVR", "CompressedAudio : startRecording() : An error occurred " + ex.getMessage());
            this.listener.onStopped();
        }

    }

    @Override
    public void stop() {
        try{
            if(recording){
                // The time is shown before the recorder is stopped, and then the file is handed to
                // the listener with shouldSaveName set to true.
                listener.setTime(timeFormat.format(new Date(elapsedMillis)));

                recorder.stop();

                this.listener.onFileReady(filePath, true);
            }else if(playing || paused){
                player.stop();
            }
        }catch (Exception ex){
            DebugLog.log("MVR", "CompressedAudio : stop() : An error occurred " + ex.getMessage());
        }finally {
            this.listener.onStopped();
        }
    }

    public void initUpdater() {
        this.handler = new Handler();
        // The task passes itself to updateProgress so that method can repost the same Runnable on
        // the same handler.
        this.updateTask = new Runnable() {
            @Override
            public void run() {
                updateProgress(this);
            }

        };
    }
}
