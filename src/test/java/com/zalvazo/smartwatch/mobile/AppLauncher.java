/*
 * Runs the app in Robolectric from a plain main method: it picks a free loopback port for the
 * server, then runs either Launch or the job test named by app.test through JUnit, and exits with
 * the result. Launch starts the app, optionally with the test watch in range, and prints the view
 * tree. It then clicks the views named in app.click one after another, printing the tree after
 * each, and can save a PNG screenshot of the final screen.
 */
package com.zalvazo.smartwatch.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvazo.stubwatch.StubWatch;

import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app's launcher activity in Robolectric, outside a test run: java ... AppLauncher.
 * The stand-in server runs on a free loopback port that the wrist.server setting points at; with
 * -Dapp.watch=true the stand-in watch is in range and advertising, and after each click it advertises again while
 * 11 seconds of the app's clock pass (a scan's length). -Dapp.test=StartTest#method runs that job test in its place.
 */
public final class AppLauncher {
    public static void main(String[] args) throws Exception {
        // Port 0 lets the system choose a free port; the socket is closed right after so that the
        // server can bind that port when it starts.
        ServerSocket socket = new ServerSocket(0);
        System.setProperty("wrist.server", "http://127.0.0.1:" + socket.getLocalPort() + "/Vigor/");
        socket.close();
        System.out.println("server: " + System.getProperty("wrist.server"));
        String test = System.getProperty("app.test", ""); // Class#method: runs that job test instead
        // app.test needs the Class#method form, and the class is looked up in this launcher's
        // package.
        Result r = new JUnitCore().run(test.isEmpty() ? Request.aClass(Launch.class)
                : Request.method(Class.forName(AppLauncher.class.getPackage().getName() + "." + test.split("#")[0]),
                        test.split("#")[1]));
        System.out.println("ran " + r.getRunCount() + ", failed " + r.getFailureCount());
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        // The exit status is 0 only if every test that ran passed, otherwise 1.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    public static class Launch extends AppTestCase {
        @Test
        public void launch() throws Exception {
            Context ctx = RuntimeEnvironment.getApplication();
            Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            System.out.println("launcher: " + intent.getComponent().getClassName());
            StubWatch watch = new StubWatch();
            Activity a = Boolean.getBoolean("app.watch") ? startWithWatch(watch) : start();
            // Advertises after start so that the watch is visible to a scan the start-up begins.
            if (Boolean.getBoolean("app.watch")) watch.advertise();
            System.out.println("started: " + a.getClass().getName());
            View root = a.getWindow().getDecorView();
            dump(root, 0);
            // Each comma-separated entry is a view id name resolved in the app's package; empty
            // entries are skipped.
            for (String click : System.getProperty("app.click", "").split(",")) {
                if (click.isEmpty()) continue;
                int id = a.getResources().getIdentifier(click, "id", ctx.getPackageName());
                a.findViewById(id).performClick();
                if (Boolean.getBoolean("app.watch")) {
                    watch.advertise(); // the watch stays in range while a scan started by the click runs
                    // Advances the main looper's clock by 11 seconds so that a scan started by the
                    // click can run to its end.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
                }
                // A condition that is already true makes waitFor run the main looper for one 20 ms
                // slice before the dump.
                waitFor(() -> true);
                System.out.println("-- after click on " + click);
                dump(root, 0);
            }
            String png = System.getProperty("app.screenshot");
            if (png != null && !png.isEmpty()) {
                // The bitmap takes the laid-out size of the window's root view, so the screenshot
                // matches the printed root size.
                Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(b));
                try (FileOutputStream out = new FileOutputStream(png)) {
                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    b.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("screenshot " + root.getWidth() + "x" + root.getHeight() + " -> " + png);
            }
        }

        /**
         * Prints one line per view, indented two spaces per depth, with the class, id name, text,
         * size and any hidden state, then recurses into its children.
         */
        private static void dump(View v, int depth) {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < depth; i++) s.append("  ");
            s.append(v.getClass().getSimpleName());
            if (v.getId() != View.NO_ID) {
                // Ids without a resource entry name throw, and are then left out of the line.
                try { s.append(" #").append(v.getResources().getResourceEntryName(v.getId())); }
                catch (RuntimeException ignored) { }
            }
            if (v instanceof TextView) s.append(" \"").append(((TextView) v).getText()).append('"');
            s.append(" [").append(v.getWidth()).append('x').append(v.getHeight()).append(']');
            if (v.getVisibility() != View.VISIBLE) s.append(v.getVisibility() == View.GONE ? " gone" : " invisible");
            System.out.println(s);
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
            }
        }
    }
}
