/*
 * Shows the app name and the build's version name on a screen whose toolbar up arrow closes it.
 */
package com.privalio.gpstracking;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow needs the toolbar installed by setSupportActionBar first, and its clicks
        // arrive in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle(R.string.title_about);

        TextView aboutText = findViewById(R.id.about_text);
        // Builds two lines: the app name, then the version label and BuildConfig.VERSION_NAME
        // joined by one space.
        aboutText.setText(getString(R.string.app_name) + "\n" + getString(R.string.about_version) + " " + BuildConfig.VERSION_NAME);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
