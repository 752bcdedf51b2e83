/*
 * Starts one activity of the app under Robolectric and saves what it shows. The activity is picked
 * from the start.activity property or, when that is empty, from the launcher entry in the
 * manifest. It is created and resumed, its decor view is drawn into a bitmap written as a PNG, and
 * its visible texts go to a .txt file beside it and to standard output.
 */
package com.renroria.host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renroria.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.List;

/**
 * The host's part of "starting the app" here: Robolectric plays the device. It resolves the
 * launcher activity from the manifest (or the one named by -Dstart.activity), lets Android create
 * it, then writes a PNG of its screen and the texts shown on it into target/start/.
 * Run by the README's start command (mvn test -Dtest=StartApp); it starts the chat service
 * replacement first and stops with the JVM.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.startChatService();
        Intent intent;
        // An empty property selects the launcher activity. Any other value must be a fully
        // qualified activity class name, which Class.forName loads below.
        String name = System.getProperty("start.activity", "");
        if (name.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(main, 0);
            // Takes the first match. An empty result makes get(0) throw IndexOutOfBoundsException.
            name = found.get(0).activityInfo.name;
            intent = main;
        } else {
            intent = new Intent();
        }
        intent.setClassName(RuntimeEnvironment.getApplication(), name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Runs work posted to the main looper during start-up, so the drawn screen shows it.
        ShadowLooper.idleMainLooper();
        Activity shown = activity;
        // An activity started in turn is only reported. The image and texts stay those of the
        // activity built here.
        Intent next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            System.out.println("started next: " + next.getComponent().getClassName());
        }
        View root = shown.getWindow().getDecorView();
        // A view not yet laid out has size zero, so the bitmap falls back to 320 by 470 pixels.
        int w = root.getWidth() > 0 ? root.getWidth() : 320;
        int h = root.getHeight() > 0 ? root.getHeight() : 470;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("start.dir", "target/start"));
        dir.mkdirs();
        // The files take the simple class name, so a.b.MainActivity gives MainActivity.png and
        // MainActivity.txt.
        String simple = name.substring(name.lastIndexOf('.') + 1);
        try (FileOutputStream png = new FileOutputStream(new File(dir, simple + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        try (PrintWriter texts = new PrintWriter(new File(dir, simple + ".txt"), "UTF-8")) {
            printTexts(root, texts);
        }
        System.out.println("screen of " + name + " written to " + new File(dir, simple + ".png"));
        printTexts(root, new PrintWriter(System.out, true));
    }

    /**
     * Walks the tree depth first in child order. A view that is not VISIBLE is skipped together
     * with its children. Any TextView, buttons and edit fields included, adds its non-empty text
     * as one line.
     */
    private static void printTexts(View view, PrintWriter out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), out);
            }
        }
        out.flush();
    }
}
