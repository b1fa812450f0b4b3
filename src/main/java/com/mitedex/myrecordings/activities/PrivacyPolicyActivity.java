/*
 * Shows a fixed web page inside the app, under the same custom action bar layout the main screen
 * uses.
 */
package com.mitedex.myrecordings.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.callbacks.ActivityCallbacks;

import com.jbrumbaugh.myvoicerecorder.R;

public class PrivacyPolicyActivity extends AppCompatActivity implements ActivityCallbacks {

    private void setupActionBar() {

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {

            actionBar.setDisplayShowHomeEnabled(true);

            actionBar.setDisplayUseLogoEnabled(true);

            actionBar.setDisplayShowTitleEnabled(true);

            actionBar.setLogo(R.mipmap.ic_launcher);

            // setDisplayOptions with a single flag replaces the whole option mask, so the home,
            // logo and title flags set above are cleared and only the custom view shows.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            actionBar.setCustomView(R.layout.actionbar);

        }//if
    }//setupActionBar

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set the main view.
        setContentView(R.layout.activity_privacy_policy);

        //Show the action bar.
        setupActionBar();

        WebView webView = (WebView) findViewById(R.id.webview);
        // A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("http://www.recorderapp.example/privacy-policy.html");
    }//onCreate
}//PrivacyPolicyActivity
