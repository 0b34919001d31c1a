/*
 * Activity with no layout or logic of its own; close() lets a caller finish it.
 */
package com.soldenix.clickmobile.marsupials;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void close() {
        finish();
    }
}
