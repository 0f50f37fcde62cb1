/*
 * The server runs as a child java process that launches its single source file from a path
 * relative to the working folder. The port is polled until it accepts a connection, and only then
 * is the domain set and the launcher activity built. After launch, real sleeps alternate with main
 * looper time so that background work can finish. The decor view is then laid out at a fixed
 * 2000x1200 and its visible tree is printed with one line per view, indented two spaces per level.
 * The server process is destroyed in finally even when a step throws.
 */
package com.baidu.faceplay;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.faceplay.app.BuildType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.Socket;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts the stand-in server (stubs/server) and points the app at it
 * through its own setting (the custom domain), then starts the app as Android does, under
 * Robolectric (the Application from the manifest, then the MAIN/LAUNCHER activity) and prints
 * what that screen shows. Not a test: run it with
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dport=8080]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Read from the port system property, with 8080 when it is not set.
        int port = Integer.getInteger("port", 8080);
        // inheritIO sends the server's output to this console.
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/server/StubServer.java", String.valueOf(port)).inheritIO().start();
        try {
            waitForPort(port);
            BuildType.setCustomDomain(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + port);
            System.out.println("Application: " + RuntimeEnvironment.getApplication().getApplicationInfo().className);
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
            Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
            // bundled materials are copied and the home list fetched in the background
            for (int i = 0; i < 30; i++) {
                Thread.sleep(100);
                shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            View decor = activity.getWindow().getDecorView();
            // EXACTLY specs give every view a real size before the tree is printed.
            decor.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 2000, 1200);
            System.out.println("Launcher: " + launcher.getName());
            print(decor, "");
        } finally {
            server.destroy();
        }
    }

    /**
     * Up to 100 connection attempts 100 ms apart, about ten seconds. The first connection that
     * succeeds is closed at once.
     */
    private static void waitForPort(int port) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("stand-in server did not start on port " + port);
    }

    private static void print(View view, String indent) {
        // INVISIBLE and GONE views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only positive ids are looked up, so views without an id print no name.
        String name = view.getId() != View.NO_ID && view.getId() > 0 ? idName(view) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + name + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static String idName(View view) {
        try {
            return " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return "";
        }
    }
}
