/*
 * Starts the app under Robolectric with native graphics and a 360×640 dp xhdpi screen, hops from
 * activity to activity through the intents each one starts, and fails unless the main screen is
 * reached within 100 rounds. The main screen's window is then drawn into a bitmap and saved.
 */
package com.zentetro.vpnsecurity.privacy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.zentetro.vpnsecurity.privacy.activity.VpnMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Not a test: the start. It launches the manifest's launcher activity as a launcher would, follows
 * the activities it starts until the main screen shows, prints each one's name and writes
 * target/screenshots/main.png. Excluded from the test run; run it with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The package manager's launch intent names the launcher activity declared in the
        // manifest.
        Activity activity = start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        // The app loads off the main thread, then the splash shows for a while: up to 10 s in all.
        for (int i = 0; i < 100 && !(activity instanceof VpnMainActivity); i++) {
            // Takes the next started intent off the shadow's queue, so each is followed once.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                activity = start(next);
            } else {
                // Real time lets the background load's thread run; the main looper is paused, so
                // its clock is moved on by hand, and a posted delay of 1500 ms runs after 30 idle
                // rounds.
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
        }
        assertTrue("the main screen did not show", activity instanceof VpnMainActivity);

        View root = activity.getWindow().getDecorView();
        // At xhdpi a dp is 2 px, so a full 360×640 dp window gives a 720×1280 px bitmap; a zero
        // size would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/main.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot " + file.getAbsolutePath());
    }

    private static Activity start(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        // Prints the simple class name: "x.y.VpnMainActivity" prints "VpnMainActivity".
        System.out.println(name.substring(name.lastIndexOf('.') + 1));
        // setup() takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
    }
}
