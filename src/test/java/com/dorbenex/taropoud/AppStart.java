package com.dorbenex.taropoud;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: runs the app under Robolectric, its host here, against the stand-in server (mvn test -Dtest=AppStart).
 * It launches the manifest's launcher activity, then each activity the app starts, until the app waits for the user;
 * it prints each screen's activity and visible text and saves a picture of each under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "fa-w360dp-h720dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws IOException {
        System.out.println("stand-in server: " + Host.connect());
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.dorbenex.taropoud");
        File dir = new File(System.getProperty("screens.dir", "target/screens"));
        dir.mkdirs();
        for (int screen = 1; intent != null && screen <= 10; screen++) {
            Activity activity = Host.launch(intent);
            Host.settle(40);
            String name = screen + "-" + activity.getClass().getSimpleName();
            System.out.println("== screen " + name + ": " + String.join(" | ", Host.texts(activity)));
            save(activity.getWindow().getDecorView(), new File(dir, name + ".png"));
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) save(dialog.getWindow().getDecorView(), new File(dir, name + "-dialog.png"));
            intent = Host.nextStarted();
        }
        System.out.println("== the app waits for the user; pictures in " + dir);
    }

    static void save(View view, File file) throws IOException {
        if (view.getWidth() == 0 || view.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
