/*
 * Hosts the portal settings screen with the same layout and toolbar setup as the main settings
 * activity, but places a PortalPreferenceFragment in the preference_content container. The
 * toolbar's up arrow is routed to onBackPressed, so it closes this screen like the back key.
 */
package com.galsario.remote.preference;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galsario.classroom.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The entrance of portal preference
 *
 */
public class PreferencePortalActivity extends AppCompatActivity {
    private final Logger logger = LoggerFactory.getLogger("ST-Main");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preference);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Installing the toolbar first makes getSupportActionBar return an action bar backed by
        // it; the null check still guards the later setup.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // replace swaps out whatever fragment the container already holds, so a restored fragment
        // is not shown twice.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.preference_content, new PortalPreferenceFragment())
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // close this activity and return to the previous activity (if there is any)
                onBackPressed();
                // Consumes the up arrow; any other item falls through to the superclass.
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
