package cn.brisadex.customer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;
import cn.brisadex.customer.ui.MainActivity;
import cn.brisadex.customer.ui.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host here: the backend stand-in, then the launcher screen as a user starts
 * it, its 3 s splash, MainActivity from the intent it starts, and the home tab with its lists. Prints
 * the visible texts and writes target/screenshots/home.png. Not a test: surefire's default run
 * leaves it out; README tells how to run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        BackendServer server = Backend.start();
        try {
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // Robolectric's main looper is paused, so the splash's delayed work runs only once
            // three seconds of its clock are idled past.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // The intent the splash fired is reused, so MainActivity gets whatever it carries.
            Intent next = shadowOf(splash).getNextStartedActivity();
            // Registered before MainActivity is created, so a bind it makes to LocationService
            // finds the real service's binder.
            Backend.bindLocationService();
            final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            // idleUntil gives up after ten seconds and its false result is ignored here, so the
            // texts and screenshot are taken either way.
            Backend.idleUntil(() -> listed(main.getWindow().getDecorView()));
            StringBuilder texts = new StringBuilder();
            collect(main.getWindow().getDecorView(), texts);
            System.out.println("SCREEN TEXTS:" + texts);
            View root = main.getWindow().getDecorView();
            // The bitmap takes the laid-out decor view's size, which follows the screen fixed by
            // the @Config qualifiers.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File out = new File("target/screenshots/home.png");
            // Creates target/screenshots when missing; its result is not checked, and a failure
            // shows up when the stream is opened.
            out.getParentFile().mkdirs();
            try (FileOutputStream fos = new FileOutputStream(out)) {
                // PNG is lossless, so the quality of 100 is ignored; compress returns false if
                // writing fails.
                assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos));
            }
            System.out.println("SCREENSHOT " + out.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /**
     * True at the first shown ListView at or below view with more than one item, so a list holding
     * a single entry does not end the wait.
     */
    private static boolean listed(View view) {
        if (view instanceof ListView && view.isShown() && ((ListView) view).getCount() > 1) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (listed(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A hidden view is skipped together with its whole subtree; every shown TextView, buttons
     * included, with non-empty text adds one indented line, in depth-first order.
     */
    private static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
