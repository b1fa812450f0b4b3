package app.dialogs.files;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.mitedex.myrecordings.activities.MainActivity;
import com.jbrumbaugh.myvoicerecorder.R;

import java.io.File;

import app.callbacks.ActivityCallbacks;
import app.util.StorageUtil;
import app.util.ToastHelper;

/**
 * Dialog that asks for two existing recordings and a new destination name, then passes all three
 * names to the listener once they pass validation.
 */
public class ConcatenateFilesDialog extends DialogFragment implements ActivityCallbacks {

    private View rootView = null;

    /**
     * Classes that plan on listening for when the user taps OK must implement
     * this interface.
     */
    public interface ConcatenateListener {
        void onConcatenate(String file1, String file2, String destFile);
    }

    /**
     * The listener to notify when the user taps OK.
     */
    private ConcatenateListener listener = null;

    /**
     * The first filename to concatenate.
     */
    private String file1Name = null;

    /**
     * The second filename to concatenate.
     */
    private String file2Name = null;

    /**
     * Validates the received inputs.
     *
     * @return True if the inputs are valid and should be accepted.
     */
    private boolean validateInputs(String file1, String file2, String destFile) {
        // get activity context
        FragmentActivity activity = getActivity();
        // Resources and toasts need a host, so input is rejected when the fragment is detached.
        if (activity == null) {
            // invalid
            return false;
        }

        // have we entered anything?
        if (file1 == null || file2 == null || destFile == null ||
                file1.length() == 0 || file2.length() == 0 || destFile.length() == 0) {
            // invalid
            ToastHelper.showToast(getResources().getString(R.string.please_enter_all_files),
                    true, activity);
            return false;
        }

        // do all extensions match?
        if (!allExtensionsMatch(file1, file2, destFile)) {
            // invalid
            ToastHelper.showToast(getResources().getString(R.string.concatentate_file_file_types_error), true,
                    activity);
            return false;
        }

        // make sure both files exist
        if (!fileExists(file1)) {
            // Each failed check shows its own toast and stops, so the user sees only the first
            // problem found.
            ToastHelper.showToast(file1 + " " + getResources().getString(R.string.file_does_not_exist), true,
                    activity);
            return false;
        }
        if (!fileExists(file2)) {
            ToastHelper.showToast(file2 + " " + getResources().getString(R.string.file_does_not_exist), true,
                    activity);
            return false;
        }
        // The destination must not exist yet, so a concatenation never targets an existing file.
        if (fileExists(destFile)) {
            ToastHelper.showToast(
                    destFile + " " + getResources().getString(R.string.concatentate_file_already_exists), true,
                    activity);
            return false;
        }

        // valid
        return true;
    }

    /**
     * Returns true if all received filenames have the same extension.
     *
     * @param file1   The first file.
     * @param file2   The second file.
     * @param destFile The third file.
     * @return True if all files have the same extension.
     */
    private boolean allExtensionsMatch(String file1, String file2, String destFile) {
        // Each extension must be supported on its own before they are compared, so three matching
        // but unsupported suffixes such as ".mp3" still fail.
        String extension1 = getExtension(file1);
        String extension2 = getExtension(file2);
        String extension3 = getExtension(destFile);

        // is the first one a supported extension?
        // if it's not, punt
        if (!isSupportedExtension(extension1)) {
            return false;
        }

        // is the second one a supported extension?
        // if it's not, punt
        if (!isSupportedExtension(extension2)) {
            return false;
        }

        // is the third one a supported extension?
        // if it's not, punt
        if (!isSupportedExtension(extension3)) {
            return false;
        }

        // do the first and second extensions match?
        if (!extension1.toLowerCase().equals(extension2.toLowerCase())) {
            return false;
        }

        // do the first and third extensions match?
        if (!extension1.toLowerCase().equals(extension3.toLowerCase())) {
            return false;
        }

        // all good!
        return true;
    }

    /**
     * Checks to see if the specified filename exists.
     *
     * @param filename The filename to check.
     * @return True if the filename exists.
     */
    private boolean fileExists(String filename) {
        // get activity context
        FragmentActivity activity = getActivity();
        // Without a host activity there is no storage directory, so the file is reported as
        // missing and validation fails.
        if (activity == null) {
            // invalid filename
            return false;
        }

        // set path to file
        String path = StorageUtil.getStorageDir(activity, false) + "/" + filename;
        File file = new File(path);
        return file.exists();
    }

    /**
     * Returns the file extension from the specified filename.
     *
     * @param filename The filename to get the extension from.
     * @return The file extension from the specified filename.
     */
    private String getExtension(String filename) {
        String extension = "";
        // lastIndexOf keeps only the final suffix, so "a.b.wav" yields ".wav". The result keeps
        // its leading dot, which is why the supported-extension check compares against ".pcm" and
        // ".wav".
        int index = filename.lastIndexOf(".");
        if (index != -1) {
            // store extension
            extension = filename.substring(index);
        }
        return extension;
    }

    /**
     * Returns true if the specified extension is a supported audio type to be concatenated.
     *
     * @param extension The extension to check
     * @return True if the specified extension is a supported audio type to be concatenated.
     */
    private boolean isSupportedExtension(String extension) {
        // Matching ignores case, so ".WAV" and ".wav" both count. Only ".pcm" and ".wav" are
        // accepted; a name with no dot gives "" and is rejected.
        return extension.length() != 0 &&
                (extension.toUpperCase().equals(".pcm".toUpperCase()) ||
                        extension.toUpperCase().equals(".wav".toUpperCase()));
    }

    /**
     * Creates a new instance and stores any received parameters.
     *
     * @param bundle The bundle containing parameters to store.
     * @return a new instance of the dialog.
     */
    public static ConcatenateFilesDialog newInstance(Bundle bundle) {
        // A null bundle leaves no arguments, and onCreate then fails when it reads them, so
        // callers must pass one.
        ConcatenateFilesDialog fragment = new ConcatenateFilesDialog();
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    /**
     * Binds the ok button.
     */
    private void bindOkButton() {
        ((TextView) rootView.findViewById(R.id.okButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // get references to all required controls
                EditText file1EditText = (EditText) rootView.findViewById(R.id.file1EditText);
                EditText file2EditText = (EditText) rootView.findViewById(R.id.file2EditText);
                EditText destFileEditTExt = (EditText) rootView.findViewById(R.id.destFileEditText);

                // get user input
                String file1 = file1EditText.getText().toString();
                String file2 = file2EditText.getText().toString();
                String destFile = destFileEditTExt.getText().toString();

                // validate input
                if (validateInputs(file1, file2, destFile)) {
                    // notify listener
                    if (listener != null) {
                        listener.onConcatenate(file1, file2, destFile);
                    }

                    // dismiss
                    dismiss();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // create view
        rootView = inflater.inflate(R.layout.dialog_fragment_concatenate, container, false);

        // do we have a saved instance state?
        if (savedInstanceState != null) {
            // Both names are read back under the keys that onSaveInstanceState writes.
            file1Name = savedInstanceState.getString("keyConcatenateFile1");
            file2Name = savedInstanceState.getString("keyConcatenateFile2");
        }

        // set filename
        EditText file1EditText = (EditText) rootView.findViewById(R.id.file1EditText);
        EditText file2EditText = (EditText) rootView.findViewById(R.id.file2EditText);
        file1EditText.setText(file1Name);
        file2EditText.setText(file2Name);

        // bind buttons
        bindOkButton();

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // make sure we can get a handle to MainActivity and the listener
        if (context instanceof Activity) {
            // Any hosting Activity is cast to MainActivity, so this dialog must be shown from
            // MainActivity or attaching throws ClassCastException.
            listener = (MainActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // store the original filename
        file1Name = getArguments().getString("keyConcatenateFile1");
        // The second name always starts empty; only the first comes from the caller's bundle.
        file2Name = "";
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // get references to all required controls
        EditText file1EditTExt = (EditText) rootView.findViewById(R.id.file1EditText);
        EditText file2EditText = (EditText) rootView.findViewById(R.id.file2EditText);

        // get user input
        file1Name = file1EditTExt.getText().toString();
        file2Name = file2EditText.getText().toString();

        // store current input
        savedInstanceState.putString("keyConcatenateFile1", file1Name);
        savedInstanceState.putString("keyConcatenateFile2", file2Name);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The window changes below must come before the dialog's content is set, since
        // requestFeature fails once the content exists.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // remove the default title bar
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // raise up the keyboard
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // make the background transparent
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }
}
