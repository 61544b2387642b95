/*
 * Host part, not app code: names the screen on top and writes screenshots of it.
 */
package com.briritra.ctrl.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class Screens {

    /**
     * The fragment class shown in android.R.id.content, or null.
     */
    public static String current(Activity activity) {
        final Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        return fragment != null ? fragment.getClass().getSimpleName() : null;
    }

    public static File capture(Activity activity, String name) throws IOException {
        final View root = activity.getWindow().getDecorView();
        final int width = root.getWidth() > 0 ? root.getWidth() : 480;
        final int height = root.getHeight() > 0 ? root.getHeight() : 800;
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        final File dir = new File("target/screens");
        dir.mkdirs();
        final File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private Screens() {
    }
}
