/*
 * Runs a record/play/stop screen around one AudioController held in `recorder`. The record button
 * checks storage, builds a full path from the typed name plus the extension for recordFormat, and
 * starts recording. The play button finds the typed file and takes recordFormat from its extension
 * before playing. createRecorder builds the controller lazily from filePath and recordFormat, and
 * releaseRecorder, onStopped or onDestroy discard it. The overridden callbacks (setTime,
 * setProgress, button states, showStatus, onStopped) update views that initViews looked up, so
 * onCreateView must have inflated rootView first.
 */
package app.recorder.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.audio.AudioController;
import app.audio.CompressedAudioController;
import app.audio.UncompressedAudio;
import app.callbacks.ActivityCallbacks;
import app.util.DebugLog;
import app.util.FileNameHelper;
import app.util.StorageUtil;
import app.util.ToastHelper;

import com.mitedex.myrecordings.activities.MainActivity;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Fragment for the audio recorder primary interface. Lets the user define a filename, record or playback.
 */
public class RecorderFragment extends Fragment implements ActivityCallbacks, AudioController.AudioListener {

    /**
     * Set in onCreateView. Every view lookup in the click handlers and callbacks goes through it,
     * so none may run before inflation.
     */
    private View rootView;
    
    /**
     * Set in onAttach by casting the host to MainActivity. The host must be one, or the cast
     * throws. onOptionsItemSelected uses it to open other screens.
     */
    private RecorderHost callbacks;
    
    private TextView formatView;
    
    
    private FileNameHelper fileHelper;
    
    /*
     * recorder properties
     */
    private AudioController recorder = null;
    /**
     * Values 0–4 map to .3gp, .mp4, .amr, .wav and .pcm. Values 3 and 4 select UncompressedAudio
     * in createRecorder.
     */
    private int recordFormat = 0; // default is 3gp which is a universal format
    private String filePath;  // full path including filename and extension
    /**
     * After applyFormat it also carries an extension, for example "Talk.wav".
     */
    private String fileName = "MyRec"; // just name with no path or extension

    private ProgressBar progressBar;
    private TextView durationView;
    private SimpleDateFormat timeFormat;

    // for the record/stop/play toggle
    private Drawable playDrawable;
    private Drawable playGreyDrawable;
    private Drawable recordDrawable;
    private Drawable recordGreyDrawable;
    private Drawable pauseDrawable;


    // make sure recorder is released before we kill the ram
    @Override
    public void onDestroy() {
        releaseRecorder();
        super.onDestroy();
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void initViews() {
        playDrawable = getResources().getDrawable(com.jbrumbaugh.myvoicerecorder.R.drawable.play_button);
        playGreyDrawable = getResources().getDrawable(com.jbrumbaugh.myvoicerecorder.R.drawable.play_button_grey);
        recordDrawable = getResources().getDrawable(com.jbrumbaugh.myvoicerecorder.R.drawable.record_button);
        recordGreyDrawable = getResources().getDrawable(com.jbrumbaugh.myvoicerecorder.R.drawable.record_button_grey);
        pauseDrawable = getResources().getDrawable(com.jbrumbaugh.myvoicerecorder.R.drawable.pause_button);

        progressBar = (ProgressBar) rootView.findViewById(com.jbrumbaugh.myvoicerecorder.R.id.progress_horizontal);

        durationView = (TextView) rootView.findViewById(com.jbrumbaugh.myvoicerecorder.R.id.durationTextView);
        // Set to UTC so that a millisecond count formatted as a date reads as elapsed time with no
        // local offset. For example, 61500 formats as "01:01:500".
        timeFormat = new SimpleDateFormat("mm:ss:SSS");
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        ((TextView) rootView.findViewById(com.jbrumbaugh.myvoicerecorder.R.id.filenameEditText)).setText(fileName + ".3gp"); // default rec mode 3gp

        formatView = (TextView) rootView.findViewById(com.jbrumbaugh.myvoicerecorder.R.id.currentFileFormatTextView); // label
        setupButtons();
    }


    private void setupButtons() {
        // record button on click
        Button button = (Button) rootView.findViewById(com.jbrumbaugh.myvoicerecorder.R.id.recordButton);
        // Record click flow: bail out if detached, hide the keyboard, require mounted storage,
        // then build the path and record.
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                androidx.fragment.app.FragmentActivity activity = getActivity();
                // A detached fragment has no context for toasts or the storage directory, so the
                // click is ignored.
                if (activity == null) {
                    return;
                }

                hideKeyboard();

                boolean mounted = StorageUtil.isExternalStorageMounted();
                if (!mounted) {
                    showStorageError();
                    return;
                }

                TextView et = (TextView) rootView.findViewById(com.jbrumbaugh.myvoicerecorder.R.id.filenameEditText);
                String basename = et.getText().toString().trim();
                // getFilePathOrWarn cuts the name at its first dot and appends recordFormat's
                // extension. For example, "my.song" with format 3 becomes
                // "<external>/MyRecordings/my.wav". An empty name yields null after a toast.
                String fullname = fileHelper.getFilePathOrWarn(activity, recordFormat, basename, StorageUtil.getStorageDir(activity, false));
                if (fullname != null) {
                    filePath = fullname;

                    // display just name part of filepath in box
                    String file = FileNameHelper.getFileName(filePath);
                    // The box now shows "my.wav", so a later Play click finds the same file.
                    et.setText(file);

                    // An existing controller is reused as is; only a null one is rebuilt from the
                    // new filePath.
                    startRecording();

                }
            }

        });


        // play button on click
        button = (Button) rootView.findViewById(com.jbrumbaugh.myvoicerecorder.R.id.playButton);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                androidx.fragment.app.FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                hideKeyboard();

                boolean mounted = StorageUtil.isExternalStorageMounted();
                if (!mounted) {
                    showStorageError();
                    return;
                }


                TextView et = (TextView) rootView.findViewById(com.jbrumbaugh.myvoicerecorder.R.id.filenameEditText);
                // Here the typed text must already include its extension, because findExistingFile
                // only prefixes the storage folder.
                String fullname = et.getText().toString().trim();
                // Returns null after a toast when the name is empty or no such file exists.
                String path = fileHelper.findExistingFile(activity, fullname, StorageUtil.getStorageDir(activity, false));

                if (path != null) {
                    filePath = path; // global used by the player
                    // The extension is lower-cased first, so "talk.WAV" gives 3; an unknown
                    // extension gives -1 and a toast.
                    int format = fileHelper.getFormatFromName(activity, filePath);
                    if (format != -1) {
                        // Overwriting recordFormat makes createRecorder pick the controller type
                        // matching the file.
                        recordFormat = format;

                        startPlayback();
                    }
                }
            }

        });


        // stop button on click
        button = (Button) rootView.findViewById(com.jbrumbaugh.myvoicerecorder.R.id.stopButton);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only forwarded to the controller; with no controller the click does nothing.
                stopRecording();
            }

        });
    }

    /**
     * Show a message that the external storage is unavailable.
     */
    private void showStorageError() {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity == null)  return;

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(getResources().getString(com.jbrumbaugh.myvoicerecorder.R.string.external_storage_unavailable_title));
        alertDialog.setMessage(getResources().getString(com.jbrumbaugh.myvoicerecorder.R.string.external_storage_unavailable_message));
        // A null listener lets the OK button just dismiss the dialog.
        alertDialog.setPositiveButton("OK", null);
        alertDialog.show();
    }

    /**
     * Hide the virtual keyboard.
     */
    private void hideKeyboard() {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity != null) {
            TextView filenameTextView = (TextView) rootView.findViewById(com.jbrumbaugh.myvoicerecorder.R.id.filenameEditText);
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the filename box's window token, since that box is what raises the keyboard.
            imm.hideSoftInputFromWindow(filenameTextView.getWindowToken(), 0);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Enables this fragment's options menu, which onCreateOptionsMenu then fills.
        setHasOptionsMenu(true);

        float density = getResources().getDisplayMetrics().density;
        DebugLog.log("MVR", "density = " + density);

        // attachToRoot is false because the fragment manager adds the returned view itself.
        rootView = inflater.inflate(com.jbrumbaugh.myvoicerecorder.R.layout.fragment_main, parent, false);

        // Created before any click handler can run; those handlers dereference it.
        fileHelper = new FileNameHelper();

        initViews();
        return rootView;
    }


    // keep a reference to the host activity and keep the keyboard hidden
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            // Casting to MainActivity also lets onFileReady call scanFile on the same host.
            callbacks = (MainActivity) context;
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    // title and options menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only this fragment's items in the menu.
        menu.clear();
        inflater.inflate(com.jbrumbaugh.myvoicerecorder.R.menu.options_menu_main, menu);
    }


    @Override
    public void onFileReady(String path, boolean shouldSaveName) {
        // Only acts while attached; the shouldSaveName flag is not consulted.
        if (getActivity() != null) ((MainActivity) getActivity()).scanFile(path);
    }

    @Override
    public void onPlaybackReady() {
        // Asks the user before overwriting; a Yes resumes recording through doRecord(true), a No
        // resets the UI as if stopped.
        AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
        alertDialog.setTitle(getResources().getString(com.jbrumbaugh.myvoicerecorder.R.string.app_name));
        alertDialog.setMessage(getResources().getString(com.jbrumbaugh.myvoicerecorder.R.string.recording_file_already_exists));
        alertDialog.setButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // send the overwrite confirmation to the rec engine to continue the recording
                recorder.doRecord(true);
            }
        });
        alertDialog.setButton2("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // don't overwrite the existing file
                onStopped();
            }
        });
        alertDialog.show();
    }

    /**
     * Releasing first ensures a new controller never coexists with an old one that still holds the
     * audio device or file.
     */
    protected void createRecorder() {
        releaseRecorder();
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // need to create a diff recorder depending on the output format (3 = wave, 4 = pcm)
        if (recordFormat == 4 || recordFormat == 3) {
            // uncompressed audio writer
            String destparent = StorageUtil.getStorageDir(activity,false);
            // Only the uncompressed writer also receives the storage folder.
            recorder = new UncompressedAudio(this, filePath, recordFormat, destparent);
        } else {
            // android compressed audio writer
            recorder = new CompressedAudioController(this, filePath, recordFormat);
        }
    }

    /**
     * Updates are cancelled before release. Nulling the field makes the next start build a fresh
     * controller.
     */
    public void releaseRecorder() {
        if (recorder != null) {
            recorder.cancelUpdates();
            recorder.release();
            recorder = null;
        }
    }
    public void stopRecording() {
        if (recorder != null) {
            recorder.stop();
        }
    }
    /**
     * Updates the label before creating the controller. The second null check covers
     * createRecorder returning early while detached.
     */
    protected void startRecording() {
        fileHelper.showFormatLabel(formatView, true, recordFormat);
        if (recorder == null) {
            createRecorder();
        }
        if (recorder == null) {
            return;
        }

        recorder.startRecording();
    }

    // start playback of file
    protected void startPlayback() {
        // Mirrors startRecording with the playback label.
        fileHelper.showFormatLabel(formatView, false, recordFormat);
        if (recorder == null) {
            createRecorder();
        }

        recorder.startPlaying();
    }

    /**
     * Resets both buttons, the progress bar to 0 and the duration to "00:00:000", and hides the
     * status text. It then clears the controller's flags, releases it and drops it, so the next
     * start creates a new one.
     */
    @Override
    public void onStopped() {
        Button button = (Button) rootView.findViewById(com.jbrumbaugh.myvoicerecorder.R.id.recordButton);
        button.setBackgroundDrawable(recordDrawable);
        button = (Button) rootView.findViewById(com.jbrumbaugh.myvoicerecorder.R.id.playButton);
        button.setBackgroundDrawable(playDrawable);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        durationView.setText(timeFormat.format(0));
        TextView tv = (TextView) rootView.findViewById(com.jbrumbaugh.myvoicerecorder.R.id.statusTextView);
        tv.setVisibility(View.INVISIBLE);
        tv.setText("");
        if (recorder != null) {
            recorder.recording = false;
            recorder.loaded = false;
            recorder.playing = false;
            recorder.paused = false;
            recorder.release();
        }
        recorder = null;
    }

    @Override
    public void setButtonsEnabled(boolean enabled) {
        // Only the progress bar's visibility follows the flag; the buttons themselves are
        // untouched.
        int visible = (enabled) ? View.VISIBLE : View.INVISIBLE;
        progressBar.setVisibility(visible);
    }

    @Override
    public void setTime(String time) {
        durationView.setText(time);
    }

    /**
     * @param mode 1 = paused, 2 = disabled, anything else = enabled
     */
    @Override
    public void setPlayButtonState(int mode) {
        Button button = (Button) rootView.findViewById(com.jbrumbaugh.myvoicerecorder.R.id.playButton);
        switch (mode) {
            case 1:
                button.setBackgroundDrawable(pauseDrawable);
                break;
            case 2:
                button.setBackgroundDrawable(playGreyDrawable);
                break;
            default:
                button.setBackgroundDrawable(playDrawable);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
          // The fragment instance survives configuration changes, so recorder, filePath and
          // recordFormat persist. onCreateView still rebuilds rootView and the view fields.
          setRetainInstance(true);
    }

    @Override
    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    /**
     * The status stays visible until onStopped hides and clears it.
     */
    @Override
    public void showStatus(String statusText, int color) {
        TextView tv = (TextView) rootView.findViewById(com.jbrumbaugh.myvoicerecorder.R.id.statusTextView);
        tv.setVisibility(View.VISIBLE);
        tv.setText(statusText);
        tv.setTextColor(color);
    }

    @Override
    public void showMessage(String msg) {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity == null) return;
        ToastHelper.showToast(msg, true, activity);
    }


    /**
     * @param state 1 = paused, 2 = disabled, anything else = enabled
     */
    @Override
    public void setRecordButtonState(int state) {
        Button button = (Button) rootView.findViewById(com.jbrumbaugh.myvoicerecorder.R.id.recordButton);
        switch(state) {
            case 1:
                button.setBackgroundDrawable(pauseDrawable);
                break;
            case 2:
                button.setBackgroundDrawable(recordGreyDrawable);
                break;
            default:
                button.setBackgroundDrawable(recordDrawable);
                break;
        }
    }


    /**
     * Applies the given format to the base name, shows the resulting filename
     * and updates the format label.
     *
     * @param baseName
     * @param format
     */
    public void changeRecordFormat(String baseName, int format) {
        // applyFormat rejects formats outside 0–4, leaving the box and label unchanged. For
        // example, ("Talk", 1) shows "Talk.mp4", while ("", 1) keeps the previous fileName.
        if (!applyFormat(baseName, format))
            return;
        TextView et = (TextView) rootView.findViewById(com.jbrumbaugh.myvoicerecorder.R.id.filenameEditText);
        et.setText(fileName);
        fileHelper.showFormatLabel(formatView, true, recordFormat);
    }

    // pass the current format and default filename to the next screen
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action buttons
        switch (item.getItemId()) {

            case com.jbrumbaugh.myvoicerecorder.R.id.menu_settings:
                // A busy controller blocks leaving the screen with a toast. An idle one is
                // released, so returning later starts with a fresh controller.
                if (recorder != null) {
                    if (recorder.isBusy()) {
                        String msg = getString(com.jbrumbaugh.myvoicerecorder.R.string.recording_is_live);
                        ToastHelper.showToast(msg, true, getActivity());
                        return true;
                    }
                    releaseRecorder();
                }
                Bundle args = new Bundle();
                // The next screen receives the current format and name under these keys.
                args.putInt("keyRecordingFileFormat", recordFormat); // default is 3gp
                args.putString("keyDefaultFilename", fileName);
                callbacks.openScreen(2, args);
                return true;

            case com.jbrumbaugh.myvoicerecorder.R.id.menu_manage_files:
                // Same busy check and release as the settings item.
                if (recorder != null) {
                    if (recorder.isBusy()) {
                        String msg = getString(com.jbrumbaugh.myvoicerecorder.R.string.recording_is_live);
                        ToastHelper.showToast(msg, true, getActivity());
                        return true;
                    }
                    releaseRecorder();
                }

                // pass hints
                Bundle args2 = new Bundle();
                args2.putInt("keyRecordingFileFormat", recordFormat); // default is 3gp
                args2.putString("keyDefaultFilename", fileName);
                callbacks.openScreen(1, args2);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Update format and extension of filename to match requiredFormat.
     * Composes a new extension (based on the required audio format)
     * that is appended to the base name, then starts playback.
     * If success, will also set the global filename.
     */
    public void changePlaybackFormat(String baseName, int format) {
        if (!applyFormat(baseName, format))
            return;
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        TextView et = (TextView) rootView.findViewById(com.jbrumbaugh.myvoicerecorder.R.id.filenameEditText);
        et.setText(fileName);

        // Built in the same folder the play button searches. For example, fileName "Talk.wav"
        // gives "<external>/MyRecordings/Talk.wav".
        filePath = StorageUtil.getStorageDir(activity, false) + "/" + fileName;
        // show current file format in our label

        fileHelper.showFormatLabel(formatView, false, recordFormat);

        // playback too
        startPlayback();
    }


    // accepts formats 0 to 4 and updates the format and filename
    private boolean applyFormat(String baseName, int format) {
        // For example, ("Talk", 3) sets recordFormat to 3 and fileName to "Talk.wav". ("", 3)
        // changes only recordFormat, and a format of 5 returns false with nothing changed.
        boolean result = true;
        if (format >= 0 && format <= 4) {
            recordFormat = format;
            fileName = fileHelper.withDefaultExtension(recordFormat, baseName, fileName);
        } else
            result = false;
        return result;
    }

}
