/*
 * Runs the app's launcher activity under Robolectric from a plain main method and prints the
 * visible text on its first screen. main runs the nested Launch test through JUnitCore, prints the
 * trace of each failure and exits with 0 on success or 1 otherwise. Launch finds the launcher
 * activity from the package manager's launch intent, builds and sets it up, then walks the
 * window's view tree depth-first.
 */
package sytezo.pwg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric: launches the manifest's launcher activity and prints
 * the texts its screen shows. Run by the README's start command.
 */
public class StartApp {

    public static void main(String[] args) {
        // Launch needs the Robolectric runner, so it is run as a JUnit test rather than called
        // directly.
        Result result = new JUnitCore().run(Launch.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {

        @Test
        public void launch() throws ClassNotFoundException {
            Context context = RuntimeEnvironment.getApplication();
            // The launcher activity is found from the manifest instead of being named, so this
            // keeps working if it changes.
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> launcher =
                    Class.forName(launchIntent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launchIntent).setup().get();
            System.out.println("Started " + launcher.getSimpleName());
            printTexts(activity.getWindow().getDecorView());
        }

        private void printTexts(View view) {
            // A hidden view is skipped together with all its children, since the return comes
            // before the recursion.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println(((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
