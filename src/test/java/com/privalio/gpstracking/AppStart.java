/*
 * Launches the sign-in screen against a local tracking server and prints what it shows. start()
 * reads the seed JSON as UTF-8, starts StubTrackingServer on it, writes the server's address under
 * "url" in the APP_PREF preferences, and only then builds LoginActivity, so the screen reads that
 * address when it is created. print() walks the window's view tree depth-first, and the finally
 * block shuts the server down even when launching or printing throws.
 */
package com.privalio.gpstracking;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubserver.StubTrackingServer;

/**
 * The README's start: serves the seed data on the stand-in tracking server, points the app's server
 * setting at it, launches the sign-in screen under Robolectric and prints what it shows.
 * Not a test: run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The seed system property overrides the path, which is otherwise resolved against the
        // working directory.
        String seed = new String(Files.readAllBytes(Paths.get(System.getProperty("seed", "stubs/server/seed.json"))),
                StandardCharsets.UTF_8);
        StubTrackingServer server = StubTrackingServer.start(seed);
        try {
            System.out.println("Stand-in tracking server: " + server.url());
            // commit() writes synchronously, so the address is stored before the activity below
            // reads its settings.
            RuntimeEnvironment.getApplication().getSharedPreferences("APP_PREF", Context.MODE_PRIVATE)
                    .edit().putString("url", server.url()).commit();
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            System.out.println("Sign-in screen (" + activity.getClass().getSimpleName() + "):");
            print(activity.getWindow().getDecorView());
        } finally {
            server.shutdown();
        }
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Non-empty text is printed; otherwise the hint is printed in brackets, and with
            // neither, nothing prints.
            if (text.getText().length() > 0) {
                System.out.println("  " + text.getText());
            } else if (text.getHint() != null) {
                System.out.println("  [" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
