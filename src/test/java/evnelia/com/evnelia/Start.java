package evnelia.com.evnelia;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command's host part: starts the app from its launcher intent under Robolectric, as a
 * device would, prints what each screen shows and writes target/screen-N.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Runs the test outside a JUnit runner. The exit code is 0 only when every test passed, so a
     * calling script can tell failure from success.
     */
    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Activity activity = App.launch();
        // Ends when App.follow() returns null. Numbering starts at 1, so the first image is
        // target/screen-1.png.
        for (int screen = 1; activity != null; screen++) {
            // The wait is read from the start.wait system property in milliseconds, with a default
            // of 4000. Each screen gets its own deadline.
            long end = System.currentTimeMillis() + Long.getLong("start.wait", 4000);
            App.settle(() -> System.currentTimeMillis() > end);
            System.out.println("== screen " + screen + ": " + activity.getClass().getName() + "\n" + App.text(activity));
            App.screenshot(activity, "target/screen-" + screen + ".png");
            activity = App.follow();
        }
    }
}
