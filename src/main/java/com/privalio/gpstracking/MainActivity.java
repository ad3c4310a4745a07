/*
 * Sets the toolbar as action bar and, on first creation only, adds a MapFragment to content_frame;
 * after a recreation the fragment manager restores the one already added.
 */
package com.privalio.gpstracking;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.privalio.gpstracking.Fragment.MapFragment;

/**
 * Map screen: a toolbar and the MapFragment, which adds the menu.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, new MapFragment())
                    .commit();
        }
    }
}
