/*
 * Fixes are fed through MainActivityTest.fix 2.5 s apart on the looper clock, so the fields
 * printed at the end show the last fix. Each entry needs three comma-separated numbers, or parsing
 * fails when it is fed. The address wait gives up after 5 s, and the second print shows whatever
 * is there by then.
 */
package com.selritro.herve.gpslocationsharing;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app: plays a phone with GPS on and Wi-Fi, the first fix of -Dfix=lat,lon,speed[;...]
 * as its last known location, starts MainActivity, feeds the fixes, prints the fields and writes
 * a screenshot to target/main.png. Run with: mvn -q test -Dtest=RunApp -Dfix=48.8566,2.3522,10
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    @Test
    public void run() throws Exception {
        LocationManager manager = MainActivityTest.playPhone(RuntimeEnvironment.getApplication(), true);
        // With no property, one fix over Paris at 10 m/s is used.
        String[] fixes = System.getProperty("fix", "48.8566,2.3522,10").split(";");
        String[] first = fixes[0].split(",");
        // Only the first fix's latitude and longitude become the last known location; its speed is
        // not set.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                MainActivityTest.location(Double.parseDouble(first[0]), Double.parseDouble(first[1])));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        print("At start", activity);
        for (String fix : fixes) {
            String[] values = fix.split(",");
            MainActivityTest.fix(manager, Double.parseDouble(values[0]), Double.parseDouble(values[1]),
                    Float.parseFloat(values[2]));
        }
        // A lookup finishing on another thread is waited for before the final print.
        MainActivityTest.waitFor(() -> activity.addressTV.length() > 0);
        print("After the fixes", activity);
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size after setupActivity has laid it out; native
        // graphics mode makes the drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/main.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void print(String when, MainActivity activity) {
        System.out.println(when + ":\n  latitude: " + activity.latTV.getText() + "\n  longitude: "
                + activity.longTV.getText() + "\n  speed: " + activity.speedTV.getText()
                + "\n  address: " + activity.addressTV.getText());
    }
}
