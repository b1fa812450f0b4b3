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
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.mitedex.myrecordings.activities.MainActivity;
import com.jbrumbaugh.myvoicerecorder.R;

import app.callbacks.ActivityCallbacks;

/**
 * Dialog that confirms if a user really wants to delete a file.
 *
 */
public class DeleteConfirmDialog extends DialogFragment implements ActivityCallbacks {

    /**
     * Root view of the inflated layout; the OK button handler looks its views up from it.
     */
    private View rootView = null;

    /**
     * Classes that plan on listening for when the user taps OK must implement
     * this interface.
     */
    public interface DeleteListener {
        /**
         * Receives the name this dialog was created with, unchanged.
         */
        void onDeleteConfirmed(String filename);
    }

    /**
     * The listener to notify when the user taps OK.
     */
    private DeleteListener listener = null;

    /**
     * The current filename.
     */
    private String fileName = null;

    /**
     * Creates a new instance and stores any received parameters.
     *
     * @param bundle The bundle containing parameters to store.
     * @return a new instance of the dialog.
     */
    public static DeleteConfirmDialog newInstance(Bundle bundle) {
        DeleteConfirmDialog fragment = new DeleteConfirmDialog();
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
                // notify listener
                if (listener != null) {
                    // The name comes from the creation arguments, not from user input, so the file
                    // confirmed is always the one passed in.
                    listener.onDeleteConfirmed(fileName);
                }

                // dismiss
                dismiss();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // create view
        rootView = inflater.inflate(R.layout.dialog_fragment_delete_confirm, container, false);

        // set title
        TextView titleTextView = (TextView) rootView.findViewById(R.id.titleTextView);
        // The title is built from the same name that will be reported, so the user sees exactly
        // which file is confirmed.
        titleTextView.setText(getResources().getString(R.string.delete_title) + " " + fileName);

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
        fileName = getArguments().getString("keyFileToDelete");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // remove the default title bar
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // make the background transparent
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }
}
