/*
 * Robolectric test that renders the app's first screen to a PNG. With the image property set, it
 * clicks pick, feeds that file back as the picker's result, builds the activity MainActivity then
 * starts from the intent it recorded, and renders that screen instead. The output is a picture to
 * look at; the test asserts nothing.
 */
package com.miberio.photocutfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.miberio.photocutfree.ye.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric, its host here, and writes its screen to target/launch.png; with
 * -Dimage=FILE that file comes back as the picked photo and the screen that follows is written.
 * Run with: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        // setup() runs the activity through create, start and resume, so its views are laid out.
        Activity screen = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        String image = System.getProperty("image");
        if (image != null && !image.isEmpty()) {
            // Robolectric starts no real picker; the click only records the intent that was asked
            // for.
            screen.findViewById(R.id.pick).performClick();
            Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
            // Delivered with the request code of the recorded intent, so MainActivity's check on
            // REQUEST_PICK_IMAGE passes. An absolute file URI lets CropActivity open the file
            // through the content resolver.
            shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(new File(image).getAbsoluteFile())));
            // The intent MainActivity started in response, normally for CropActivity, with the
            // file URI as its data.
            Intent next = shadowOf(screen).getNextStartedActivity();
            // Built from that same intent so the new screen reads the picked URI from getIntent().
            screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        // Runs work posted to the main thread, such as task results, before the screen is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View root = screen.getWindow().getDecorView();
        // Sized from the decor view as laid out by setup().
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative to the working directory, which under Maven is the project
        // directory.
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/launch.png: " + screen.getClass().getSimpleName());
    }
}
