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
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class Screens {

    /**
     * The fragment class shown in android.R.id.content, or null.
     */
    public static String current(Activity activity) {
        final Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        return fragment != null ? fragment.getClass().getSimpleName() : null;
    }

    /**
     * The n-th view (0 first) with the app's id of that name, on screen.
     */
    public static View find(Activity activity, String idName, int n) {
        final int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        final List<View> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), id, found);
        if (found.size() <= n) {
            throw new IllegalArgumentException("no view " + idName + " #" + n + " on screen");
        }
        return found.get(n);
    }

    private static void collect(View view, int id, List<View> found) {
        if (view.getId() == id && view.isShown()) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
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
