package com.mitedex.myrecordings.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.callbacks.ActivityCallbacks;
import app.util.DebugLog;
import app.util.StorageUtil;
import app.recorder.ui.RecorderFragment;
import app.recorder.ui.RecorderHost;
import app.recorder.ui.RecordingBrowserFragment;
import app.recorder.ui.SettingsFragment;
import app.dialogs.files.ConcatenateFilesDialog;
import app.dialogs.files.DeleteConfirmDialog;
import app.dialogs.files.RenameFileDialog;

import com.jbrumbaugh.myvoicerecorder.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the recorder, recording manager and settings screens and their dialogs.
 */
public class MainActivity extends AppCompatActivity implements ActivityCallbacks, RecorderHost,
                                                   RenameFileDialog.RenameListener, DeleteConfirmDialog.DeleteListener,
                                                   ConcatenateFilesDialog.ConcatenateListener,
                                                   MediaScannerConnection.MediaScannerConnectionClient {

    /**
     * Permissions request code.
     */
    private int requestCode = 0;

    /**
     * Used by the scan callbacks below. onScanCompleted disconnects it once the scan at
     * pendingPath is done.
     */
    private MediaScannerConnection mediaScanner = null;
    private String pendingPath = null;

    /**
     * Start a new screen: 1 = manage recordings, 2 = settings, anything else = main recorder.
     */
    @Override
    public void openScreen(int destination, Bundle params) {

        // The destination codes are 1 for manage recordings, 2 for settings, and anything else for
        // the recorder.
        Fragment newFragment = null;

        String fragmentTag = "";

        boolean backStack = true;

        switch (destination) {

            case 1:

                newFragment = new RecordingBrowserFragment();

                // Screen 1 writes into params, so callers must pass a non-null Bundle for it.
                // Passing null here would throw before the fragment is loaded.
                params.putString("keyStorageDir", StorageUtil.getStorageDir(this, false));

                fragmentTag = "fragmentTagManage";

                break;

            case 2:

                newFragment = new SettingsFragment();

                fragmentTag = "fragmentTagSettings";

                break;

            default:

                newFragment = new RecorderFragment();

                fragmentTag = "fragmentTagMain";

                // The recorder is the root screen. It is kept off the back stack so that Back from
                // it leaves the activity instead of showing an empty frame.
                backStack = false;

                break;
        }//switch

        loadFragment(newFragment, fragmentTag, backStack, params);
    }//openScreen

    /**
     * Any failure while attaching the fragment is only logged. The caller gets no error, and the
     * screen just stays as it was.
     */
    private void loadFragment(Fragment fragment, String tag, boolean addToBackStack, Bundle params) {

        try {

            // A null params leaves the fragment without arguments. The recorder screen is opened
            // this way from onCreate.
            if (params != null) {

                fragment.setArguments(params);
            }//if

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            fragmentTransaction.replace(R.id.content_frame, fragment, tag);

            if (addToBackStack) {

                fragmentTransaction.addToBackStack(tag);
            }//if

            fragmentTransaction.commit();

        }//try
        catch (Exception e) {

            DebugLog.log("MVR", "MainActivity : loadFragment() : An error occurred.  " + e.getMessage());
        }//catch
    }//loadFragment

    /**
     * Nothing is popped unless a fragment with this tag is currently in the manager, so calling
     * this for a screen that is not shown is harmless.
     */
    public void popFragment(String tag) {

        FragmentManager fragmentManager = getSupportFragmentManager();

        Fragment fragment = fragmentManager.findFragmentByTag(tag);

        if (fragment != null) {

            fragmentManager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            fragmentManager.executePendingTransactions();
        }//if
    }//popFragment

    /**
     * Pops the settings screen and passes the chosen option to the recorder fragment.
     */
    @Override
    public void setFileNameText(String displayText, int formatCode) {

        //Remove the settings fragment.
        popFragment("fragmentTagSettings");

        // The recorder fragment may be gone, for example after recreation, so the format change is
        // dropped when the lookup returns null.
        RecorderFragment fragment = (RecorderFragment) getSupportFragmentManager().findFragmentByTag("fragmentTagMain");

        if (fragment != null) {

            fragment.changeRecordFormat(displayText, formatCode);

        }//if
    }//setFileNameText

    /**
     * Pops the manage recordings screen and passes the chosen option to the recorder fragment.
     */
    @Override
    public void playRecording(String displayText, int formatCode) {

        //Remove the manage recordings fragment.
        popFragment("fragmentTagManage");

        //Play the chosen recording in the recorder fragment.
        RecorderFragment fragment = (RecorderFragment) getSupportFragmentManager().findFragmentByTag("fragmentTagMain");

        if (fragment != null) {

            fragment.changePlaybackFormat(displayText, formatCode);
        }//if
    }//playRecording

    /**
     * Only permissions not yet held are requested. If all are already granted, the app folder is
     * checked right away; otherwise that happens in onRequestPermissionsResult.
     */
    protected void requestPermissions() {

        List<String> permissionsList = new ArrayList<String>();

        //Check if we already have permission to record.
        if (!this.hasPermission(android.Manifest.permission.RECORD_AUDIO)) {

            permissionsList.add(android.Manifest.permission.RECORD_AUDIO);
        }//if

        //Request permissions to write to and read from external storage.
        if (!this.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }//if

        if (!this.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {

            permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }//if

        // The system dialog is shown only when the list is non-empty. An empty request would still
        // produce a callback with no results.
        if (permissionsList.size() > 0) {

            ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]), requestCode);
        }//if
        else {
            StorageUtil.verifyAppFolder(this);
        }//else
    }//requestPermissions

    protected boolean hasPermission(String permission) {

        return (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED);
    }//hasPermission

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //Set the main view.
        setContentView(R.layout.activity_main);

        Log.i("MVR", "MyVoiceRecorder Device  : MainActivity : onCreate() : is release = true");

        requestPermissions();

        // After recreation the fragment manager restores the recorder fragment itself. Opening it
        // again here would stack a second copy.
        if (getSupportFragmentManager().findFragmentByTag("fragmentTagMain") == null) {

            openScreen(0, null);
        }//if

        setupActionBar();
    }//onCreate

    /**
     * Show the action bar.
     */
    private void setupActionBar() {

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {

            actionBar.setDisplayShowHomeEnabled(true);

            actionBar.setDisplayUseLogoEnabled(true);

            actionBar.setDisplayShowTitleEnabled(true);

            actionBar.setLogo(R.mipmap.ic_launcher);

            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            actionBar.setCustomView(R.layout.actionbar);

        }//if
    }//setupActionBar

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        // Results for other request codes are ignored here and only passed on to the superclass.
        if (requestCode == this.requestCode) {

            // An interrupted request gives empty results, which count as refused.
            boolean hasPermission = grantResults.length > 0;

            //Make sure that all of the permissions have been granted.
            for (int result : grantResults) {

                if (result != PackageManager.PERMISSION_GRANTED) {

                    hasPermission = false;

                    break;
                }//if
            }//for

            //If permissions were not granted, display an alert and exit.
            if (!hasPermission) {

                showMessageDialog(getResources().getString(R.string.no_permissions_title),
                        getResources().getString(R.string.no_permissions), true);
            }//if
            else {

                StorageUtil.verifyAppFolder(this);
            }//else

        }//if

        // The superclass still receives every result so that fragments can see their own requests.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }//onRequestPermissionsResult

    /**
     * Shows a modal dialog with the given title/message and an OK button.  If
     * finishActivity is set, clicking OK finishes the activity.
     */
    protected void showMessageDialog(String title, String message, final boolean finishActivity) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
        alertDialog.setTitle(title);
        // With cancel disabled, only OK closes the dialog. When finishActivity is set, this means
        // the user cannot dismiss it and stay in the app.
        alertDialog.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        //Finish the activity.
                        if (finishActivity) {

                            MainActivity.this.finish();
                        }//if
                    }//onClick
                });

        AlertDialog dialogInstance = alertDialog.create();

        //Show the dialog.
        dialogInstance.show();
    }//showMessageDialog

    @Override
    protected void onResume() {

        super.onResume();

        //If external storage is not mounted, exit the application.
        if (!StorageUtil.isExternalStorageMounted()) {

            // This is checked on every resume, not just at start, because storage can be unmounted
            // while the app is in the background.
            showMessageDialog(getResources().getString(R.string.external_storage_unavailable_title),
                    getResources().getString(R.string.external_storage_unavailable_message), true);

        }//if
    }//onResume

    @Override
    public void onDestroy() {

        super.onDestroy();

        // This runs after super.onDestroy, while the fragment can still be found by its tag.
        RecorderFragment fragment = (RecorderFragment) getSupportFragmentManager().findFragmentByTag("fragmentTagMain");

        if (fragment != null) {

            fragment.releaseRecorder();
        }//if
    }//onDestroy

    /**
     * Show a dialog: 3 = rename, 4 = delete confirmation, 5 = concatenate.
     */
    @Override
    public void openDialog(int screen, Bundle params) {

        DialogFragment dialog = null;

        String fragmentTag = "";

        switch (screen) {

            case 3:

                dialog = RenameFileDialog.newInstance(params);

                fragmentTag = "dialogFragmentTagRenameFile";

                break;

            case 4:

                dialog = DeleteConfirmDialog.newInstance(params);

                fragmentTag = "dialogFragmentTagDeleteConfirm";

                break;

            case 5:

                dialog = ConcatenateFilesDialog.newInstance(params);

                fragmentTag = "dialogFragmentTagConcatenateFiles";

                break;

        }//switch

        //Show the dialog.
        dialog.show(getSupportFragmentManager(), fragmentTag);
    }//openDialog

    /**
     * Hands a saved recording to the media scanner; onMediaScannerConnected starts the scan.
     */
    public void scanFile(String path) {

        pendingPath = path;

        mediaScanner = new MediaScannerConnection(this, this);

        mediaScanner.connect();
    }//scanFile

    @Override
    public void onMediaScannerConnected() {

        try {

            DebugLog.log("MVR", "media scanner connected");

            // The scanner may already be disconnected by the time this runs. In that case the
            // IllegalStateException is ignored and no scan happens.
            mediaScanner.scanFile(pendingPath, "audio/*");

        }//try
        catch (IllegalStateException e) {
        }//catch

    }//onMediaScannerConnected

    @Override
    public void onRenameConfirmed(String originalName, String newName) {

        //Rename the file and update the recording list.
        RecordingBrowserFragment playerFragment = (RecordingBrowserFragment) getSupportFragmentManager().findFragmentByTag("fragmentTagManage");

        // If the manage screen is no longer present, the confirmed rename is silently dropped.
        if (playerFragment != null) {

            playerFragment.renameRecording(originalName, newName);
        }//if
    }//onRenameConfirmed

    @Override
    public void onDeleteConfirmed(String name) {

        //Delete the file and update the recording list.
        RecordingBrowserFragment playerFragment = (RecordingBrowserFragment) getSupportFragmentManager().findFragmentByTag("fragmentTagManage");

        if (playerFragment != null) {

            playerFragment.deleteRecording(name);
        }//if
    }//onDeleteConfirmed

    @Override
    public void onConcatenate(String filePath1, String filePath2, String fileName) {

        //Concatenate the files and update the recording list.
        RecordingBrowserFragment playerFragment = (RecordingBrowserFragment) getSupportFragmentManager().findFragmentByTag("fragmentTagManage");

        if (playerFragment != null) {

            playerFragment.concatenateRecordings(filePath1, filePath2, fileName);
        }//if
    }//onConcatenate

    @Override
    public void onScanCompleted(String path, Uri uri) {

        DebugLog.log("MVR", "onScanCompleted");

        // Only one path is scanned per connection, so the connection is closed as soon as that
        // scan finishes.
        mediaScanner.disconnect();

    }//onScanCompleted
}//MainActivity
