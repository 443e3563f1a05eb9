/*
 * Gives every screen that extends it one rule: the action bar's home item acts as back, and every
 * other menu item falls through to the default handling.
 */
package com.zentetro.vpnsecurity.privacy.activity;

import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of every screen. The up arrow of a screen's action bar goes back.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            // True marks the item handled, so the superclass never sees it.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
