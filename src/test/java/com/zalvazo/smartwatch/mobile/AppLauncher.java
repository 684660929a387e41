package com.zalvazo.smartwatch.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.zalvazo.stubserver.StubServer;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app's launcher activity in Robolectric, outside a test run: java ... AppLauncher.
 * It first starts the stand-in server on a free loopback port and points the app at it.
 */
public final class AppLauncher {
    public static void main(String[] args) throws Exception {
        StubServer server = StubServer.start(0);
        System.setProperty("wrist.server", server.getBaseUrl());
        System.out.println("server: " + server.getBaseUrl());
        Result r = new JUnitCore().run(Launch.class);
        server.stop();
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            Context ctx = RuntimeEnvironment.getApplication();
            Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            System.out.println("launcher: " + intent.getComponent().getClassName());
            Class<? extends Activity> cls =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity a = Robolectric.buildActivity(cls, intent).setup().visible().get();
            // the launcher hands on to the next activity (SplashActivity opens MainActivity)
            Intent next = Shadows.shadowOf(a).getNextStartedActivity();
            if (next != null) {
                System.out.println("started: " + next.getComponent().getClassName());
                a = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().visible().get();
            }
            ShadowLooper.idleMainLooper();
            View root = a.getWindow().getDecorView();
            dump(root, 0);
            for (String click : System.getProperty("app.click", "").split(",")) {
                if (click.isEmpty()) continue;
                int id = a.getResources().getIdentifier(click, "id", ctx.getPackageName());
                a.findViewById(id).performClick();
                ShadowLooper.idleMainLooper();
                System.out.println("-- after click on " + click);
                dump(root, 0);
            }
            String png = System.getProperty("app.screenshot");
            if (png != null && !png.isEmpty()) {
                Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(b));
                try (FileOutputStream out = new FileOutputStream(png)) {
                    b.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("screenshot " + root.getWidth() + "x" + root.getHeight() + " -> " + png);
            }
        }

        private static void dump(View v, int depth) {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < depth; i++) s.append("  ");
            s.append(v.getClass().getSimpleName());
            if (v.getId() != View.NO_ID) {
                try { s.append(" #").append(v.getResources().getResourceEntryName(v.getId())); }
                catch (RuntimeException ignored) { }
            }
            if (v instanceof TextView) s.append(" \"").append(((TextView) v).getText()).append('"');
            s.append(" [").append(v.getWidth()).append('x').append(v.getHeight()).append(']');
            System.out.println(s);
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
            }
        }
    }
}
