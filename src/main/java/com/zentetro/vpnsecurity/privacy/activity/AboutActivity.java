/*
 * Shows the about page: the tv_version line is the about_version string, filled with the
 * versionName that the package manager reports for this app's own package.
 */
package com.zentetro.vpnsecurity.privacy.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import free.usavpn.unblock.proxy.vpn.master.freevpn.R;

/**
 * The "about us" page opened from settings: the app's name and version.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.tv_version)).setText(getString(R.string.about_version, version));
        } catch (PackageManager.NameNotFoundException e) {
            // Reached only if the package manager cannot find this app's own package; the trace is
            // printed and tv_version keeps its layout text.
            e.printStackTrace();
        }
    }
}
