package sytezo.pwg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sytezo.pwg.main.MainActivity;
import sytezo.pwg.main.MyApp;
import sytezo.pwg.manager.CredentialFileManager;
import sytezo.pwg.profile.AlgorithmChangeActivity;

/**
 * Runs each test in a new app with the static state of the screens reset, and holds the steps a
 * person takes on a screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static final String NAME = "alice";
    static final String PASSWORD = "secret1";
    static final String MASTER_KEY = "Abcdef1!";

    MyApp app;

    @Before
    public void resetStaticState() {
        app = (MyApp) RuntimeEnvironment.getApplication();
        MainActivity.setCurrentUser(null);
        MainActivity.setAutomaticLogout(false);
        MainActivity.setCameBackFromRegisterOrLoginOrLogout(false);
        RegisterActivity.setOwnAlgorithm(null);
        RegisterActivity.cleanRegisterData();
        AlgorithmChangeActivity.setChangeAlgorithm(null);
        CreateAlgorithmActivity.setFromRegister(false);
        CreateAlgorithmActivity.setFromChangeAlgo(false);
        CredentialFileManager.setSeed("");
    }

    /** Writes the user's credential file and logs the user in as the LoginActivity does. */
    void createLoggedInUser(String algorithm, String fillCharacter, String saveServiceNameFile) throws Exception {
        new CredentialFileManager().createCredentialFile(NAME, PASSWORD, MASTER_KEY, algorithm, fillCharacter, saveServiceNameFile);
        MainActivity.setCurrentUser(NAME);
    }

    <T extends Activity> T open(Class<T> activityClass) {
        return open(activityClass, new Intent(app, activityClass));
    }

    /** Opens the screen; what was started before it is forgotten. */
    <T extends Activity> T open(Class<T> activityClass, Intent intent) {
        shadowOf(app).clearNextStartedActivities();
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** Focuses the field and types the text, as a person does. */
    static void type(Activity activity, int id, String text) {
        activity.findViewById(id).requestFocus();
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Taps the toolbar's navigation icon (back arrow or menu). */
    static void clickNavigation(Activity activity, int toolbarId) {
        ViewGroup toolbar = activity.findViewById(toolbarId);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }

    static CharSequence errorOf(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getError();
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static void assertOpened(Activity activity, Class<? extends Activity> expected) {
        Intent next = nextStarted(activity);
        assertEquals(expected.getName(), next == null ? null : next.getComponent().getClassName());
    }

    String string(int id) {
        return app.getString(id);
    }
}
