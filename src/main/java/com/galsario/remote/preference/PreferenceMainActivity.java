/*
 * Hosts the main settings screen. onCreate inflates the shared preference layout, installs its
 * toolbar as the action bar with an up arrow and no title, then places a MainPreferenceFragment in
 * the preference_content container. onOptionsItemSelected routes the up arrow to onBackPressed, so
 * it acts like the back key.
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
 * The main entrance of preference
 *
 */
public class PreferenceMainActivity extends AppCompatActivity {
    private final Logger logger = LoggerFactory.getLogger("ST-Main");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preference);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar must be installed before getSupportActionBar is called; the null check still
        // guards the up-arrow and title setup.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // replace removes any fragment already in the container, so re-creation never stacks two
        // settings lists.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.preference_content, new MainPreferenceFragment())
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // close this activity and return to the previous activity (if there is any)
                onBackPressed();
                // Returning true marks the item consumed so the superclass does not handle it
                // again.
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
