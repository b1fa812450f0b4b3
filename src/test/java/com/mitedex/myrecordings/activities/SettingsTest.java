/*
 * Checks the settings screen. It opens with the current default name and format, and OK closes it
 * and sets the recorder's file name field to the name plus the chosen format's extension. A blank
 * name keeps the current one, and a name with a dot keeps only its first part. The privacy-policy
 * button opens a separate activity that shows the policy page in a web view under a custom action
 * bar.
 */
package com.mitedex.myrecordings.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.RadioButton;

import com.jbrumbaugh.myvoicerecorder.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends AppTest {

    @Test
    public void settingsChangeTheDefaultNameAndFormat() {
        start();
        menu(R.id.menu_settings);
        // Out of the box, the default name is MyRec with 3GP selected.
        assertEquals("MyRec", text(R.id.defaultFilenameEditText));
        assertTrue(((RadioButton) activity.findViewById(R.id.fileformat3gpRadioButton)).isChecked());

        click(R.id.fileformatwavRadioButton);
        type(R.id.defaultFilenameEditText, "Lecture");
        click(R.id.okButton);
        // After OK the settings views are gone, and the recorder screen shows the new name and
        // format.
        assertNull(activity.findViewById(R.id.defaultFilenameEditText));
        assertEquals("Lecture.wav", text(R.id.filenameEditText));
        assertEquals("Current recording format : WAVE", text(R.id.currentFileFormatTextView));

        // A blank name keeps the current one, shown without its extension.
        menu(R.id.menu_settings);
        assertEquals("Lecture", text(R.id.defaultFilenameEditText));
        assertTrue(((RadioButton) activity.findViewById(R.id.fileformatwavRadioButton)).isChecked());
        // A single space counts as blank.
        type(R.id.defaultFilenameEditText, " ");
        click(R.id.fileformatpcmRadioButton);
        click(R.id.okButton);
        assertEquals("Lecture.pcm", text(R.id.filenameEditText));

        // A name typed with a dot keeps the part before it.
        menu(R.id.menu_settings);
        type(R.id.defaultFilenameEditText, "Talk.mp3");
        click(R.id.okButton);
        assertEquals("Talk.pcm", text(R.id.filenameEditText));
        assertEquals("Current recording format : PCM", text(R.id.currentFileFormatTextView));
    }

    @Test
    public void privacyPolicyShowsThePolicyPage() {
        start();
        menu(R.id.menu_settings);
        click(R.id.privacyPolicyButton);
        // The button only starts the activity; a separate build with the same intent checks what
        // that activity shows.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), intent.getComponent().getClassName());

        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup().get();
        assertTrue(policy.getSupportActionBar().isShowing());
        assertNotNull(policy.getSupportActionBar().getCustomView());
        // The web view's last loaded address must be the policy page.
        WebView webView = policy.findViewById(R.id.webview);
        assertEquals("http://www.recorderapp.example/privacy-policy.html", shadowOf(webView).getLastLoadedUrl());
    }
}
