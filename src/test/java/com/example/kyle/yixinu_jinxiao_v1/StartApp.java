/*
 * Launches the app the way a user does: AppTestSupport.freshDevice prepares the server and device,
 * the launcher activity is resolved from the package manager, and each activity a screen starts is
 * opened in turn until none is pending. It then prints the final screen's class and visible texts
 * and renders its decor view into a PNG.
 */
package com.example.kyle.yixinu_jinxiao_v1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README; `mvn -Pstart test`, not part of `mvn test`): starts the stand-in
 * server, sets up the device as a user has it, starts the launcher activity the manifest names
 * and follows the screens it opens, then prints the screen it lands on and writes
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = AppTestSupport.freshDevice();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        // Takes the first launcher match; if the package declares none, get(0) throws
        // IndexOutOfBoundsException.
        ResolveInfo entry = found.get(0);
        Intent intent = new Intent(launcher).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
        Activity screen = open(intent);
        // Each open settles for 300 ms, so a screen that forwards from onCreate or a posted task
        // has queued its intent before nextStarted runs; null ends the chain.
        for (Intent next = AppTestSupport.nextStarted(); next != null; next = AppTestSupport.nextStarted()) {
            screen = open(next);
        }
        // A longer settle lets the last screen's server answers arrive before its texts are read.
        AppTestSupport.settle(1500);
        View root = screen.getWindow().getDecorView();
        System.out.println("SCREEN " + screen.getClass().getName());
        for (String text : AppTestSupport.texts(root)) {
            System.out.println("  " + text);
        }
        // The bitmap takes the decor view's laid-out size, which the w360dp-h640dp qualifier
        // fixes; NATIVE graphics mode is what makes draw produce real pixels.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SCREENSHOT target/screen.png (" + root.getWidth() + "x" + root.getHeight() + ")");
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws Exception {
        // The unchecked cast is needed because Class.forName returns Class<?>; an intent with no
        // component throws NullPointerException here.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("started " + type.getSimpleName());
        AppTestSupport.settle(300);
        return activity;
    }
}
