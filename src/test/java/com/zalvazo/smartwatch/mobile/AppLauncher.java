package com.zalvazo.smartwatch.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvazo.stubwatch.StubWatch;

import java.io.FileOutputStream;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app's launcher activity in Robolectric, outside a test run: java ... AppLauncher.
 * The stand-in server runs on a free loopback port that the wrist.server setting points at; with
 * -Dapp.watch=true the stand-in watch is in range and advertising.
 */
public final class AppLauncher {
    public static void main(String[] args) throws Exception {
        ServerSocket socket = new ServerSocket(0);
        System.setProperty("wrist.server", "http://127.0.0.1:" + socket.getLocalPort() + "/Vigor/");
        socket.close();
        System.out.println("server: " + System.getProperty("wrist.server"));
        Result r = new JUnitCore().run(Launch.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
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
            if (Boolean.getBoolean("app.watch")) watch.advertise();
            System.out.println("started: " + a.getClass().getName());
            View root = a.getWindow().getDecorView();
            dump(root, 0);
            for (String click : System.getProperty("app.click", "").split(",")) {
                if (click.isEmpty()) continue;
                int id = a.getResources().getIdentifier(click, "id", ctx.getPackageName());
                a.findViewById(id).performClick();
                waitFor(() -> true);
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
