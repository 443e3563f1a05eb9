/*
 * Offers three ways to share the app, one button each. Bluetooth sends the installed APK file
 * through an ACTION_SEND intent aimed at the Bluetooth package. A second button sends the AppUtils
 * share intent to one messaging package, and is hidden when that package is not installed. The
 * third button opens the system chooser. The click listener sets shareInProgress before it
 * dispatches; onStop turns that flag into returnedFromShare, and onStart clears it again.
 */
package com.zentetro.vpnsecurity.privacy.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.zentetro.vpnsecurity.privacy.utils.AppUtils;
import com.zentetro.vpnsecurity.privacy.utils.ToastUtils;

import free.usavpn.unblock.proxy.vpn.master.freevpn.R;

import java.io.File;

public class ShareActivity extends BaseActivity {
    private boolean shareInProgress;
    private boolean returnedFromShare;

    /**
     * Builds a file Uri for this app's own installed APK, taken from ApplicationInfo.sourceDir. It
     * returns null if the file is missing or if the lookup throws.
     */
    private Uri getApkUri() {
        try {
            ApplicationInfo app = getPackageManager().getApplicationInfo(getPackageName(), 0);
            File file = new File(app.sourceDir);

            return file.exists() ? Uri.fromFile(file) : null;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    private void shareApp() {
        // Wraps the shared intent in a chooser titled with R.string.settings_share, so the user
        // picks the target app.
        startActivity(Intent.createChooser(AppUtils.getShareIntent(this), getString(R.string.settings_share)));
    }

    private void shareViaBluetooth() {
        try {
            // Any throwable from the Bluetooth share is printed, and the user gets a toast.
            shareToPackage("com.android.bluetooth");
        } catch (Throwable e) {
            e.printStackTrace();
            ToastUtils.showToast(this, "Failed to share via Bluetooth, Sorry.");
        }
    }

    private void shareViaWhatsapp() {
        Intent intent = AppUtils.getShareIntent(this);
        // setPackage limits the intent to that one package; if nothing there handles it,
        // startActivity throws ActivityNotFoundException.
        intent.setPackage("com.whatsapp");

        // A failed launch shows a toast.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtils.showToast(this, "Failed to launch WhatsApp, Sorry.");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share);

        // whatsapp not installed? hide the button!
        if (!AppUtils.isAppInstalled(this, "com.whatsapp")) {
            findViewById(R.id.tv_whatsapp_share).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tv_whatsapp_share).setOnClickListener(shareClickListener);
        }

        findViewById(R.id.tv_bluetooth_share).setOnClickListener(shareClickListener);
        findViewById(R.id.tv_more_share).setOnClickListener(shareClickListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (returnedFromShare) {
            returnedFromShare = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (shareInProgress) {
            shareInProgress = false;
            returnedFromShare = true;
        }
    }

    private void shareToPackage(String packageName) {
        Uri apkUri = getApkUri();
        // With no APK Uri the method returns quietly, so the caller shows no toast in this case.
        if (apkUri == null) return;

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // A wildcard MIME type keeps the target free to accept the APK stream, whatever type it
        // declares.
        shareIntent.setType("*/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, apkUri);
        shareIntent.setPackage(packageName);
        startActivity(shareIntent);
    }

    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Set for every click before dispatch, even for an unknown id that falls to default.
            shareInProgress = true;
            switch (v.getId()) {
                case R.id.tv_bluetooth_share:
                    shareViaBluetooth();
                    break;
                case R.id.tv_whatsapp_share:
                    shareViaWhatsapp();
                    break;
                case R.id.tv_more_share:
                    shareApp();
                    break;
                default:
                    break;
            }
        }
    };
}
