/*
 * Lets the user set the default recording name and the file format, and passes both to the host
 * when OK is tapped. onCreate reads the current values from the arguments. onCreateView then fills
 * the text field and radio buttons from those fields and attaches the click handlers. Radio taps
 * only change fileFormat. OK sends that value with the typed name, cut at its first dot, to the
 * host's setFileNameText. A separate button opens the privacy policy screen.
 */
package app.recorder.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mitedex.myrecordings.activities.MainActivity;
import com.mitedex.myrecordings.activities.PrivacyPolicyActivity;
import com.jbrumbaugh.myvoicerecorder.R;

import app.callbacks.ActivityCallbacks;

public class SettingsFragment extends Fragment
        implements ActivityCallbacks
{
    private View rootView;

    private RecorderHost callbacks;

    /**
     * Format index 0 to 4 in radio order: 3gp, mp4, amr, wav, pcm. The same order is used by the
     * browser's getFormatIndex.
     */
    private int fileFormat = 0; // 3gp
    /**
     * Replaced by the argument value when arguments exist, and that value may be null if the key
     * is missing.
     */
    private String defaultFilename = "MyRec";

    /**
     * Fills the controls from the current fields, so it must run after onCreate has read the arguments.
     */
    private void bindSettings()
    {
        // Handlers are attached before the controls are filled, and setChecked does not fire them.
        bindClickListeners();

        EditText editText = (EditText)rootView.findViewById(R.id.defaultFilenameEditText);
        // Keeps only the text before the first dot, e.g. "MyRec.3gp" gives "MyRec" and "a.b.wav"
        // gives "a". This stripped value is also the fallback when OK is tapped.
        if (defaultFilename != null && defaultFilename.length() > 0)
        {
            int index = defaultFilename.indexOf(".");
            if (index != -1)
            {
                defaultFilename = defaultFilename.substring(0, index);
            }
        }
        editText.setText(defaultFilename);
        RadioButton radio3gp = (RadioButton)rootView.findViewById(R.id.fileformat3gpRadioButton);
        RadioButton radioMp4 = (RadioButton)rootView.findViewById(R.id.fileformatmp4RadioButton);
        RadioButton radioAmr = (RadioButton)rootView.findViewById(R.id.fileformatamrRadioButton);
        RadioButton radioWav = (RadioButton)rootView.findViewById(R.id.fileformatwavRadioButton);
        RadioButton radioPcm = (RadioButton)rootView.findViewById(R.id.fileformatpcmRadioButton);
        // An out-of-range value goes to the default case and checks 3gp, but fileFormat itself is
        // left unchanged.
        switch(fileFormat)
        {
        case 0: // 3gp
        default:
            radio3gp.setChecked(true);
            radioMp4.setChecked(false);
            radioAmr.setChecked(false);
            radioWav.setChecked(false);
            radioPcm.setChecked(false);
            break;

        case 1: // MP4
            radio3gp.setChecked(false);
            radioMp4.setChecked(true);
            radioAmr.setChecked(false);
            radioWav.setChecked(false);
            radioPcm.setChecked(false);
            break;

        case 2: // AMR
            radio3gp.setChecked(false);
            radioMp4.setChecked(false);
            radioAmr.setChecked(true);
            radioWav.setChecked(false);
            radioPcm.setChecked(false);
            break;

        case 3: // WAV
            radio3gp.setChecked(false);
            radioMp4.setChecked(false);
            radioAmr.setChecked(false);
            radioWav.setChecked(true);
            radioPcm.setChecked(false);
            break;

        case 4: // PCM
            radio3gp.setChecked(false);
            radioMp4.setChecked(false);
            radioAmr.setChecked(false);
            radioWav.setChecked(false);
            radioPcm.setChecked(true);
            break;
        }
    }

    /**
     * The radio handlers only record the choice; nothing reaches the host until OK is tapped.
     */
    private void bindClickListeners()
    {
        RadioButton radio3gp = (RadioButton)rootView.findViewById(R.id.fileformat3gpRadioButton);
        radio3gp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                fileFormat = 0; // 3gp
            }
        });

        RadioButton radioMp4 = (RadioButton)rootView.findViewById(R.id.fileformatmp4RadioButton);
        radioMp4.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                fileFormat = 1; // MP4
            }
        });

        RadioButton radioAmr = (RadioButton)rootView.findViewById(R.id.fileformatamrRadioButton);
        radioAmr.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                fileFormat = 2; // AMR
            }
        });

        RadioButton radioWav = (RadioButton)rootView.findViewById(R.id.fileformatwavRadioButton);
        radioWav.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                fileFormat = 3; // WAV
            }
        });

        RadioButton radioPcm = (RadioButton)rootView.findViewById(R.id.fileformatpcmRadioButton);
        radioPcm.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                fileFormat = 4; // PCM
            }
        });

        Button okButton = (Button)rootView.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String textName = "";

                TextView editText = (TextView)rootView
                        .findViewById(R.id.defaultFilenameEditText);
                textName = defaultFilename;

                // Text that is empty after trimming keeps the stripped default name. Otherwise the
                // text is cut at its first dot, e.g. "  Memo.wav " becomes "Memo".
                String enteredText = editText.getText().toString().trim();
                if (enteredText != null && enteredText.length() > 0)
                {
                    int index = enteredText.indexOf(".");
                    if (index != -1)
                    {
                        textName = enteredText.substring(0, index);
                    }
                    else
                    {
                        textName = enteredText;
                    }
                }

                // Sends the name and the last radio choice, or the argument value if no radio was
                // tapped.
                callbacks.setFileNameText(textName, fileFormat);
            }
        });

        Button privacyPolicyButton = (Button)rootView.findViewById(R.id.privacyPolicyButton);
        privacyPolicyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                openPrivacyPolicy();
            }
        });
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Combined with onCreateOptionsMenu clearing the menu, no options items show while this
        // screen is up.
        setHasOptionsMenu(true);

        rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        // Runs here because the views exist only after inflation, and onCreate has already read
        // the arguments.
        bindSettings();

        return rootView;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        if (context instanceof Activity)
        {
            // Cast to MainActivity and kept as the host that receives the OK result.
            callbacks = (MainActivity)context;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Removes every item already in the menu passed in.
        menu.clear();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps the instance, with the edited fileFormat, across activity recreation.
        setRetainInstance(true);

        Bundle args = getArguments();
        if (args != null)
        {
            // getInt returns 0, which is 3gp, when the key is missing.
            fileFormat = args.getInt("keyRecordingFileFormat");
            defaultFilename = args.getString("keyDefaultFilename");
        }
    }

    public void openPrivacyPolicy()
    {
        Intent intent = new Intent(getActivity(), PrivacyPolicyActivity.class);
        startActivity(intent);
    }
}
