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
 * Dialog that prompts the user for a file's new name.
 */
public class RenameFileDialog extends DialogFragment implements ActivityCallbacks {

    private View rootView = null;

    /**
     * Classes that plan on listening for when the user taps OK must implement
     * this interface.
     */
    public interface RenameListener {
        /**
         * originalName is the name the dialog opened with; newName has already passed validation.
         */
        void onRenameConfirmed(String originalName, String newName);
    }

    /**
     * The listener to notify when the user taps OK.
     */
    private RenameListener listener = null;

    /**
     * The original filename.
     */
    private String originalFilename = null;

    /**
     * The current filename.
     */
    private String currentFilename = null;

    /**
     * Checks to see if the specified filename exists.
     *
     * @param filename The filename to check.
     * @return True if the filename exists.
     */
    private boolean fileExists(String filename) {
        // get activity context
        FragmentActivity activity = getActivity();
        if (activity == null) {
            // invalid filename
            return false;
        }

        // set path to file
        String path = StorageUtil.getStorageDir(activity, false) + "/" + filename;
        File file = new File(path);
        //noinspection SimplifiableIfStatement
        if (file.exists()) {
            return true;
        }

        // no matches
        return false;
    }

    /**
     * Returns the file extension from the specified filename.
     *
     * @param filename The filename to get the extension from.
     * @return The file extension from the specified filename.
     */
    private String getExtension(String filename) {
        String extension = "";
        int index = filename.lastIndexOf(".");
        if (index != -1) {
            // store extension
            extension = filename.substring(index);
        }
        return extension;
    }

    /**
     * Returns true if the specified filename is valid.
     *
     * @param newFilename The filename to check.
     * @return True if the specified filename is valid.
     */
    private boolean isValidFilename(String newFilename) {
        // get activity context
        Context context = getActivity();
        // Without a host activity there are no resources or toasts, so the name is rejected
        // without a message.
        if (context == null) {
            // invalid filename
            return false;
        }

        // initialize toast message
        String toastMessage = getResources().getString(R.string.please_enter_a_filename);

        // validate filename
        boolean valid;
        // An empty name keeps the default "enter a filename" message set above.
        if (newFilename == null || newFilename.length() == 0) {
            // invalid filename!
            valid = false;
        } else if (getExtension(originalFilename).toLowerCase().
                equals(getExtension(newFilename).toLowerCase()) == false) {
            // cannot change the file type!
            toastMessage = getResources().getString(R.string.rename_file_suffixes_not_the_same);
            valid = false;
        } else if (fileExists(newFilename)) {
            // file already exists!
            toastMessage = context.getResources().getString(R.string.file_already_exists);
            valid = false;
        } else {
            // we're good!
            valid = true;
        }

        // did we have a valid filename?
        if (!valid) {
            // notify user
            ToastHelper.showToast(toastMessage, true, context);
            return false;
        } else {
            return true;
        }
    }

    /*
    * Creates a new instance and stores any received parameters.
    *
    * @param bundle The bundle containing parameters to store.
    * @return a new instance of the dialog.
    */
    public static RenameFileDialog newInstance(Bundle bundle) {
        // A null bundle leaves no arguments, and onCreate then throws when reading the filename.
        RenameFileDialog fragment = new RenameFileDialog();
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
                // get user's filename
                EditText editText = (EditText) rootView.findViewById(R.id.newFilenameEditText);
                String newFilename = editText.getText().toString();

                // is the filename valid?
                if (isValidFilename(newFilename)) {
                    // notify listener
                    if (listener != null) {
                        listener.onRenameConfirmed(originalFilename, newFilename);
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
        rootView = inflater.inflate(R.layout.dialog_fragment_rename_file, container, false);

        // get references to header views
        TextView titleTextView = (TextView) rootView.findViewById(R.id.titleTextView);

        // do we have a saved instance state?
        if (savedInstanceState != null) {
            // After recreation, the text the user typed replaces the argument value so edits
            // survive rotation.
            currentFilename = savedInstanceState.getString("keyCurrentFilename");
        }

        // set filename
        EditText newFilenameEditText = (EditText) rootView.findViewById(R.id.newFilenameEditText);
        newFilenameEditText.setText(currentFilename);

        // bind buttons
        bindOkButton();

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // make sure we can get a handle to MainActivity and the listener
        if (context instanceof Activity) {
            // Any hosting Activity is cast to MainActivity, so this dialog must be hosted by
            // MainActivity.
            listener = (MainActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // store the original filename
        currentFilename = originalFilename = getArguments().getString("keyCurrentFilename");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // get current filename
        EditText newFilenameEditText = (EditText) rootView.findViewById(R.id.newFilenameEditText);
        // Saved from the view rather than the field so unsubmitted typing is kept.
        currentFilename = newFilenameEditText.getText().toString();

        // store current filename
        savedInstanceState.putString("keyCurrentFilename", currentFilename);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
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
