/*
 * Screen that only inflates the activity_about layout; it keeps no state and reads nothing from
 * its intent.
 */
package org.syviro.findcycles;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * About screen, opened from MainActivity's menu.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
