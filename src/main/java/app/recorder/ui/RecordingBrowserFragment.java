/*
 * Lists the recordings in one storage folder and acts on them from a long-press menu: play,
 * delete, rename, join two files, or share. onCreate reads the folder path from the arguments, and
 * onViewCreated binds the header buttons. That binding sets rootDir and runs the first name sort,
 * which loads the folder through loadDirectory and showRecordings into the recordings list.
 * Delete, rename and join are started through the host's openDialog, and the host later calls the
 * public methods here. Each of those public methods ends by reloading rootDir. Three sort flags
 * are shared by the header buttons and showRecordings and decide the order of the list.
 */
package app.recorder.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.mitedex.myrecordings.activities.MainActivity;
import com.jbrumbaugh.myvoicerecorder.R;

import app.callbacks.ActivityCallbacks;
import app.audio.WaveHeader;
import app.util.StorageUtil;
import app.util.ToastHelper;
import app.filelist.FileListAdapter;
import app.list.ItemComparator;
import app.list.ListItem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;

public class RecordingBrowserFragment extends ListFragment
        implements ActivityCallbacks
{
    private enum PathMode
    {
        ABSOLUTE,
        RELATIVE
    }

    /**
     * Always RELATIVE, so list items hold names relative to the folder that was loaded, not full
     * paths.
     */
    private final PathMode pathMode = PathMode.RELATIVE;

    private View rootView;

    private RecorderHost callbacks;

    /**
     * Set only from the "keyStorageDir" argument in onCreate, and used as the base for every file
     * path built here.
     */
    private String storageDir;

    /**
     * Name of the last item chosen by tap or long-press; the rename, delete and join paths reset
     * it to null.
     */
    private String selectedFilename = null;

    /**
     * rootDir is the folder every reload uses, and currentDir is the last folder actually listed,
     * which showRecordings strips from each path.
     */
    File rootDir = null;
    File currentDir = null;

    /**
     * Backs the list adapter, so a position from a click or a context menu indexes straight into
     * this list.
     */
    private ArrayList<ListItem> recordings = new ArrayList<ListItem>();

    private void loadDirectory(File dir)
    {
        // A path that is not a directory is ignored, and the list and currentDir keep their old
        // contents.
        if (dir.isDirectory())
        {
            currentDir = dir;
            showRecordings(dir.listFiles(new FilenameFilter()
            {
                public boolean accept(File dir, String name)
                {
                    // Matching is on the lower-cased name, so "Talk.WAV" is accepted. Any .mp4 is
                    // accepted except one named "sharevideo.mp4" in any case.
                    String lower = name.toLowerCase();
                    if (lower.endsWith(".3gp")) return true;
                    else if (lower.endsWith(".mp4"))
                        return !lower.equals("shareVideo.mp4".toLowerCase());
                    else return lower.endsWith(".amr") || lower.endsWith(".wav") ||
                                lower.endsWith(".pcm");
                }
            }));
        }
    }

    private void showRecordings(File[] recordingFiles)
    {
        // The list is rebuilt from scratch on every load, so an item removed from disk disappears
        // on the next reload.
        recordings.clear();

        // listFiles can return null, for example on an I/O error. That gives an empty list, which
        // is still sorted and shown.
        if (recordingFiles != null)
        {
            for (File file : recordingFiles)
            {
                Drawable icon = file.isDirectory() ?
                        getResources().getDrawable(R.drawable.ic_folder) :
                        getResources().getDrawable(R.drawable.ic_audio);

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                String sDate = sdf.format(file.lastModified());

                switch(pathMode)
                {
                case RELATIVE:
                    // Cuts the folder path and the separator after it, e.g. folder "/sdcard/Rec"
                    // and file "/sdcard/Rec/a.wav" give "a.wav". This keeps names valid for the
                    // storageDir + "/" + name paths built elsewhere.
                    String relativePath = file.getAbsolutePath()
                            .substring(currentDir.getAbsolutePath().length() + 1);
                    recordings.add(new ListItem(relativePath, icon, file.length(), sDate));
                    break;
                case ABSOLUTE:
                    recordings.add(new ListItem(file.getPath(), icon, file.length(), sDate));
                    break;
                }
            }
        }

        // The first comparator argument is true only for the name sort, and the matching ascending
        // flag is passed with it.
        if (sortByName)
        {
            Collections.sort(recordings, new ItemComparator(true, nameAscending));
        }
        else
        {
            Collections.sort(recordings, new ItemComparator(false, dateAscending));
        }

        Activity activity = getActivity();
        // When the fragment is detached, the list is still rebuilt, but no adapter is set until a
        // later reload.
        if (activity != null)
        {
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            FileListAdapter adapter = new FileListAdapter(activity, inflater);
            adapter.setItems(recordings);
            getListView().setAdapter(adapter);
        }
    }

    /**
     * Maps an extension to the format index that the player expects. The order 0 to 4 is the same
     * as the radio buttons in SettingsFragment, e.g. "talk.wav" gives 3. Any other ending also
     * gives 0, the same as .3gp.
     */
    private int getFormatIndex(String filename)
    {
        if (filename.endsWith(".3gp")) return 0;
        else if (filename.endsWith(".mp4")) return 1;
        else if (filename.endsWith(".amr")) return 2;
        else if (filename.endsWith(".wav")) return 3;
        else if (filename.endsWith(".pcm")) return 4;
        return 0;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_manage, container, false);
        return rootView;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        if (context instanceof Activity)
        {
            // The host is kept as a RecorderHost through a MainActivity cast, and it receives play
            // requests and dialog requests.
            callbacks = (MainActivity)context;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        menu.clear();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Runs after onCreate, so storageDir is already read when rootDir is built from it.
        bindHeaderButtons();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);

        selectedFilename = recordings.get(position).getName();

        int extIndex = selectedFilename.lastIndexOf(".");
        // A name with no dot is not played.
        if (extIndex != -1)
        {
            String base = selectedFilename.substring(0, extIndex);
            // The recorder gets the name without its extension, and the format comes from the
            // extension.
            callbacks.playRecording(base, getFormatIndex(selectedFilename));
        }
    }

    /**
     * Both names are relative to storageDir. On success the folder is reloaded; on failure a toast
     * is shown and the list is left as it is.
     */
    public void renameRecording(String oldFile, String newFile)
    {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        try
        {
            if (StorageUtil.isExternalStorageMounted())
            {
                File renameFile = new File(storageDir + "/" + newFile);
                File oldFileFile = new File(storageDir + "/" + oldFile);
                if (oldFileFile.renameTo(renameFile))
                {
                    loadDirectory(rootDir);
                }
                else
                {
                    ToastHelper.showToast(
                            getResources().getString(R.string.unable_to_rename_file),
                            true, activity
                    );
                }
                // Cleared whether the rename worked or not, but left as it is when storage is not
                // mounted.
                selectedFilename = null;
            }
            else
            {
                showStorageUnavailableDialog();
            }
        }
        catch (Exception ex)
        {
            ToastHelper.showToast(
                    getResources().getString(R.string.unable_to_rename_file),
                    true, activity
            );
            selectedFilename = null;
        }
    }

    /**
     * Writes file1 then file2 into a new file in storageDir, replacing any file with that name.
     * The .wav handling is chosen from file1's extension only.
     */
    public void concatenateRecordings(String file1, String file2, String concatenatedFileName)
    {
        try
        {
            int bufferSize = 8192;
            byte[] buffer = new byte[bufferSize];

            String filename1 = storageDir + "/" + file1;
            String filename2 = storageDir + "/" + file2;
            String newFilePath = storageDir + "/" + concatenatedFileName;

            File inputFile1 = new File(filename1);
            File inputFile2 = new File(filename2);
            File outputFile = new File(newFilePath);
            FileOutputStream outStream = new FileOutputStream(outputFile);
            BufferedOutputStream bufOutStream = new BufferedOutputStream(
                    outStream, bufferSize);

            boolean wave = file1.endsWith(".wav");

            if (wave)
            {
                long waveFile1Length = inputFile1.length();
                long waveFile2Length = inputFile2.length();

                int headerSize = 44;

                // Payload size: both files minus their two 44-byte headers
                int payloadSize = (int)(waveFile1Length + waveFile2Length - (headerSize * 2));

                // The new header is built from fixed format values, not from values read in either
                // input file.
                WaveHeader header = new WaveHeader((short)1,
                                                    (short)1,
                                                    44100,
                                                    (short)16,
                                                    payloadSize);
                header.writeHeader(bufOutStream);
            }

            FileInputStream inStream1 = new FileInputStream(inputFile1);
            BufferedInputStream bufInStream = new BufferedInputStream(inStream1);

            int bytesRead;

            if (wave)
            {
                // Reads past the input's own header, so only one header, the new one written
                // above, ends up in the output.
                bufInStream.read(buffer, 0, 44); // skip header
            }

            // Copies in chunks of up to 8192 bytes, writing only the count each read returned.
            while((bytesRead = bufInStream.read(buffer, 0, bufferSize)) != -1)
            {
                bufOutStream.write(buffer, 0, bytesRead);
            }
            bufInStream.close();

            FileInputStream inStream2 = new FileInputStream(inputFile2);
            bufInStream = new BufferedInputStream(inStream2);

            if (wave)
            {
                bufInStream.read(buffer, 0, 44); // skip header
            }

            while((bytesRead = bufInStream.read(buffer, 0, bufferSize)) != -1)
            {
                bufOutStream.write(buffer, 0, bytesRead);
            }
            bufInStream.close();

            // Closing the buffered stream writes out what is still buffered and closes the file,
            // before the folder is reloaded to show the new file.
            bufOutStream.close();
            selectedFilename = null;
            loadDirectory(rootDir);
        }
        catch (Exception ex)
        {
            FragmentActivity activity = getActivity();
            if (activity != null)
            {
                ToastHelper.showToast(
                        getResources().getString(R.string.unable_to_concatenate_files),
                        true, activity
                );
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // The menu position indexes straight into recordings, which matches the adapter's rows
        // because the adapter was given this list.
        int listPos = info.position;
        selectedFilename = recordings.get(listPos).getName();
        if (selectedFilename == null)
        {
            return true;
        }

        // Each action except share checks that storage is mounted first. The dialog opened by the
        // host receives the chosen file name under its own key.
        switch (item.getItemId())
        {
        case R.id.delete:
            if (StorageUtil.isExternalStorageMounted())
            {
                Bundle args = new Bundle();
                args.putString("keyFileToDelete", selectedFilename);
                // The screen numbers 4, 3 and 5 used here, and the argument keys, must match what
                // the host's openDialog expects.
                callbacks.openDialog(4, args);
            }
            else
            {
                showStorageUnavailableDialog();
            }
            return true;

        case R.id.rename:
            if (StorageUtil.isExternalStorageMounted())
            {
                Bundle args = new Bundle();
                args.putString("keyCurrentFilename", selectedFilename);
                callbacks.openDialog(3, args);
            }
            else
            {
                showStorageUnavailableDialog();
            }
            return true;

        case R.id.concatenate:
            if (StorageUtil.isExternalStorageMounted())
            {
                Bundle args = new Bundle();
                args.putString("keyConcatenateFile1", selectedFilename);
                callbacks.openDialog(5, args);
            }
            else
            {
                showStorageUnavailableDialog();
            }
            return true;

        case R.id.share:
            // Share does not check whether storage is mounted.
            shareRecording(selectedFilename);
            return true;
        }

        // Items this menu does not handle go to the default handling.
        return super.onContextItemSelected(item);
    }

    /**
     * Every storage-mounted check here shows this dialog when it fails. It does nothing if the
     * fragment is detached.
     */
    private void showStorageUnavailableDialog()
    {
        Activity activity = getActivity();
        if (activity == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getResources().getString(R.string.external_storage_unavailable_title));
        builder.setMessage(getResources().getString(R.string.external_storage_unavailable_message));
        builder.setPositiveButton("OK", null);
        builder.show();
    }

    /**
     * Sends the file with ACTION_SEND as an audio stream, with a fixed subject and body text.
     */
    private void shareRecording(String recording)
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("audio/*");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "My recording");
        sendIntent.putExtra(Intent.EXTRA_TEXT, new StringBuffer()
                .append("Here is a recording I made!").append("\n\n").toString());

        String path = storageDir + "/" + recording;
        File recordingFile = new File(path);
        // Expose the file through the app's FileProvider ("<package>.provider")
        Uri uri = FileProvider.getUriForFile(getContext(),
                getContext().getApplicationContext().getPackageName() + ".provider", recordingFile);
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);

        // Lets the receiving app read the content URI, which it could not open without this grant.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(sendIntent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Makes a long-press on a row call onCreateContextMenu and then onContextItemSelected.
        registerForContextMenu(getListView());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its paths, list and sort flags, when the activity is
        // recreated.
        setRetainInstance(true);

        Bundle args = getArguments();
        if (args != null)
        {
            storageDir = args.getString("keyStorageDir");
        }
    }

    /**
     * Sort state: sortByName picks the key, and only the flag for the active key can be true.
     */
    boolean sortByName = false;
    boolean nameAscending = false;
    boolean dateAscending = false;

    /**
     * Each tap flips the date direction, and the name direction is reset to false. So a later tap
     * on the name header starts ascending.
     */
    private void sortByDate()
    {
        sortByName = false;
        dateAscending = !dateAscending;
        nameAscending = false;

        Resources r = getResources();

        Button creationDateButton = (Button) rootView.findViewById(R.id.browserHeaderCreationDateButton);
        creationDateButton.setText(r.getString(dateAscending ?
                R.string.browser_header_creationdate_asc :
                R.string.browser_header_creationdate_desc));
        Button nameButton = (Button)rootView.findViewById(R.id.browserHeaderNameButton);
        nameButton.setText(r.getString(R.string.browser_header_name));

        // Reloads the whole folder so the new order is applied to fresh file data.
        loadDirectory(rootDir);
    }

    private void sortByName()
    {
        sortByName = true;
        // Starts false, so the first call from bindHeaderButtons makes it true and the list opens
        // ascending by name. A second tap on the header then gives descending.
        nameAscending = !nameAscending;
        dateAscending = false;

        Resources r = getResources();

        Button nameButton = (Button) rootView.findViewById(R.id.browserHeaderNameButton);
        nameButton.setText(r.getString(nameAscending ?
                R.string.browser_header_name_asc :
                R.string.browser_header_name_desc));
        Button creationDateButton = (Button)rootView.findViewById(R.id.browserHeaderCreationDateButton);
        creationDateButton.setText(r.getString(R.string.browser_header_creationdate));

        loadDirectory(rootDir);
    }

    /**
     * The name is relative to storageDir. On success the folder is reloaded; on failure a toast is
     * shown.
     */
    public void deleteRecording(String recording)
    {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        try
        {
            if (StorageUtil.isExternalStorageMounted())
            {
                selectedFilename = null;
                String path = storageDir + "/" + recording;
                File file = new File(path);
                if (file.delete())
                {
                    loadDirectory(rootDir);
                }
                else
                {
                    ToastHelper.showToast(
                            getResources().getString(R.string.unable_to_delete_file),
                            true, activity
                    );
                }
                selectedFilename = null;
            }
            else
            {
                showStorageUnavailableDialog();
            }
        }
        catch (Exception ex)
        {
            ToastHelper.showToast(
                    getResources().getString(R.string.unable_to_delete_file),
                    true, activity
            );
            selectedFilename = null;
        }
    }

    @Override
    public void onCreateContextMenu
            (
                    ContextMenu contextMenu,
                    View view,
                    ContextMenu.ContextMenuInfo contextMenuInfo)
    {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);

        // This relies on the fragment being attached, because getActivity() supplies the menu inflater.
        getActivity().getMenuInflater().inflate(R.menu.context_menu_manage, contextMenu);
    }

    private void bindHeaderButtons()
    {
        Button nameButton =
                (Button)rootView.findViewById(R.id.browserHeaderNameButton);
        nameButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                sortByName();
            }
        });
        Button creationDateButton =
                (Button)rootView.findViewById(R.id.browserHeaderCreationDateButton);
        creationDateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                sortByDate();
            }
        });

        // Must be set before sortByName below, because that method reloads rootDir.
        rootDir = new File(storageDir);

        // Default sort: by name, ascending
        sortByName();
    }
}
