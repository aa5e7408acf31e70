/*
 * Tests for the start screen: its two buttons, the changelog popup, the back button, and the
 * automatic logout after time away. The logout test drives the generator's lifecycle and the main
 * looper's clock, and shows that the inactivity timer set on pause only logs out once ten minutes
 * have passed.
 */
package sytezo.pwg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.PopupWindow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import sytezo.pwg.main.MainActivity;
import sytezo.pwg.main.MyApp;

public class MainActivityTest extends AppTestBase {

    @Test
    public void loginAndRegisterButtonsOpenTheirScreens() {
        MainActivity main = open(MainActivity.class);
        assertEquals(string(R.string.prompt_login), ((Button) main.findViewById(R.id.login_button)).getText().toString());
        assertEquals(string(R.string.prompt_register), ((Button) main.findViewById(R.id.reg_button)).getText().toString());

        click(main, R.id.login_button);
        assertOpened(main, LoginActivity.class);
        click(main, R.id.reg_button);
        assertOpened(main, RegisterActivity.class);
    }

    @Test
    public void theChangelogShowsAfterAnUpdateOnlyAndTheFirstStartRecordsTheVersion() {
        open(MainActivity.class);
        // The popup would appear after a delay, so the looper is idled one second before checking.
        // On a first start no changelog is shown, but the current version is stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(app).getLatestPopupWindow());
        SharedPreferences preferences = app.getSharedPreferences(MyApp.PREFS_NAME, Context.MODE_PRIVATE);
        assertEquals(string(R.string.about_version), preferences.getString(MyApp.PREF_LAST_CHANGELOG_VERSION, null));

        // Storing an older version ("0.9") makes the next start show the changelog. Its OK button
        // dismisses it and stores the current version again.
        preferences.edit().putString(MyApp.PREF_LAST_CHANGELOG_VERSION, "0.9").commit();
        open(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PopupWindow changelog = shadowOf(app).getLatestPopupWindow();
        assertTrue(changelog.isShowing());
        changelog.getContentView().findViewById(R.id.button_changelog_ok).performClick();
        assertFalse(changelog.isShowing());
        assertEquals(string(R.string.about_version), preferences.getString(MyApp.PREF_LAST_CHANGELOG_VERSION, null));
    }

    @Test
    public void backGoesHomeAndFinishes() {
        MainActivity main = open(MainActivity.class);
        // Back starts the home screen with ACTION_MAIN and CATEGORY_HOME, and finishes the main
        // screen.
        main.onBackPressed();
        Intent home = nextStarted(main);
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(main.isFinishing());
    }

    @Test
    public void tenMinutesAwayLogOutAndMainSaysSoOnce() throws Exception {
        createLoggedInUser(string(R.string.algorithm_next_char), "", "");
        ActivityController<CodeGeneratorActivity> generator = Robolectric.buildActivity(CodeGeneratorActivity.class).setup();
        // Pausing the generator starts the app's inactivity timer. Resuming after 9 minutes
        // cancels it and sets app.timer to null, so idling 2 more minutes logs nobody out.
        generator.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        generator.resume();
        assertNull(app.timer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertFalse(MainActivity.isAutomaticLogout());
        assertEquals(NAME, MainActivity.getCurrentUser());

        generator.pause();
        // After 10 minutes away, the logout happens on resume. Earlier starts are cleared first,
        // so the next started intent read is the one that logout causes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        shadowOf(app).clearNextStartedActivities();
        generator.resume();
        assertEquals(MainActivity.class.getName(), nextStarted(generator.get()).getComponent().getClassName());
        assertNull(MainActivity.getCurrentUser());

        open(MainActivity.class);
        // The first main screen after an automatic logout shows the toast and then clears the
        // flag. The second opening therefore shows no toast.
        assertEquals(string(R.string.toast_automatic_logout), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        open(MainActivity.class);
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
