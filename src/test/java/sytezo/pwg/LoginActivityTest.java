/*
 * Tests for the login screen. A registered user is created in the credential file, the form is
 * filled in with chosen checkbox states, and the effect is read from the started intent, the
 * current user, the field errors and the shared preferences. Fingerprint tests switch on the
 * feature, permission and hardware in Robolectric's shadows before the screen opens, then drive
 * the biometric prompt session by hand.
 */
package sytezo.pwg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import sytezo.pwg.main.MainActivity;
import sytezo.pwg.main.MyApp;
import sytezo.pwg.manager.CredentialFileManager;

public class LoginActivityTest extends AppTestBase {

    private void registerUser() throws Exception {
        new CredentialFileManager().createCredentialFile(NAME, PASSWORD, MASTER_KEY, string(R.string.algorithm_next_char), "", "");
        // Sets the seed back to empty after writing the file, so no seed left by the creation
        // carries into the login being tested.
        CredentialFileManager.setSeed("");
    }

    /**
     * Opens a fresh login screen each time, so an earlier attempt's errors or intents do not carry
     * over.
     */
    private LoginActivity logIn(String name, String password, boolean rememberMe, boolean useFingerprint) {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.login_user, name);
        type(login, R.id.login_password, password);
        ((CheckBox) login.findViewById(R.id.login_remember_me)).setChecked(rememberMe);
        ((CheckBox) login.findViewById(R.id.login_use_fingerprint)).setChecked(useFingerprint);
        click(login, R.id.login_sign_in_button);
        return login;
    }

    /**
     * Sets up a detected fingerprint sensor with the feature and permission granted. The enrolled
     * fingerprint count is left to the caller, since it decides whether a session starts.
     */
    private ShadowFingerprintManager fingerprintSensor() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        return sensor;
    }

    @Test
    public void theRightPasswordOpensTheCodeGeneratorAsThatUser() throws Exception {
        registerUser();
        LoginActivity login = logIn(NAME, PASSWORD, false, false);
        assertOpened(login, CodeGeneratorActivity.class);
        assertEquals(NAME, MainActivity.getCurrentUser());
        // After a successful login, the stored password can be read back through the credential
        // file manager.
        assertEquals(PASSWORD, new CredentialFileManager().getPasswordFromFile(NAME));
    }

    @Test
    public void aWrongPasswordOrAnUnknownNameShowsTheErrorAndLogsNobodyIn() throws Exception {
        registerUser();
        // A wrong password and an unknown name give the same error on the password field, so the
        // screen does not reveal which names exist.
        for (String[] attempt : new String[][]{{NAME, "wrong1"}, {"nobody", PASSWORD}}) {
            LoginActivity login = logIn(attempt[0], attempt[1], true, false);
            assertEquals(string(R.string.error_incorrect_password), errorOf(login, R.id.login_password));
            assertNull(nextStarted(login));
            assertNull(MainActivity.getCurrentUser());
        }
        // Remember me is checked in both failed attempts, yet preferences stay empty: only a
        // successful login stores anything.
        assertTrue(app.getSharedPreferences(MyApp.PREFS_NAME, Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void anEmptyFieldShowsItsError() {
        // Both fields are checked in one click, so both errors are shown at once.
        LoginActivity login = logIn("", "", false, false);
        assertEquals(string(R.string.error_name_required), errorOf(login, R.id.login_user));
        assertEquals(string(R.string.error_missing_password), errorOf(login, R.id.login_password));
        assertNull(nextStarted(login));
    }

    @Test
    public void rememberMeMakesTheNextStartJumpToLoginWithTheNameFilledIn() throws Exception {
        registerUser();
        logIn(NAME, PASSWORD, true, false);

        // After a remembered login, starting the main screen goes straight on to login, where the
        // name is already filled in and remember me is still checked.
        MainActivity main = open(MainActivity.class);
        assertOpened(main, LoginActivity.class);
        LoginActivity login = open(LoginActivity.class);
        assertEquals(NAME, ((EditText) login.findViewById(R.id.login_user)).getText().toString());
        assertTrue(((CheckBox) login.findViewById(R.id.login_remember_me)).isChecked());
    }

    @Test
    public void backOpensMainWhichDoesNotJumpBackToLogin() throws Exception {
        registerUser();
        logIn(NAME, PASSWORD, true, false);
        LoginActivity login = open(LoginActivity.class);
        // Back from login opens the main screen and finishes login. That main screen then starts
        // nothing, so the two screens do not bounce between each other.
        login.onBackPressed();
        assertOpened(login, MainActivity.class);
        assertTrue(login.isFinishing());
        assertNull(nextStarted(open(MainActivity.class)));
    }

    @Test
    public void aSuccessfulFingerprintSessionLogsInWithTheStoredLogin() throws Exception {
        registerUser();
        fingerprintSensor().setDefaultFingerprints(1);
        // The first login, with fingerprint checked, is what stores the login for later
        // fingerprint use. Clearing the current user afterwards makes the next opening act like a
        // fresh start.
        logIn(NAME, PASSWORD, true, true);
        MainActivity.setCurrentUser(null);

        LoginActivity login = open(LoginActivity.class);
        // Opening login starts a biometric session. The session's success is delivered through the
        // main looper, so it is idled before checking.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertOpened(login, CodeGeneratorActivity.class);
        assertEquals(NAME, MainActivity.getCurrentUser());
    }

    @Test
    public void noEnrolledFingerprintOrACancelledSessionOnlyShowsItsToast() throws Exception {
        registerUser();
        ShadowFingerprintManager sensor = fingerprintSensor();
        sensor.setDefaultFingerprints(1);
        logIn(NAME, PASSWORD, true, true);
        MainActivity.setCurrentUser(null);

        LoginActivity login = open(LoginActivity.class);
        // A cancelled session only shows a toast with the error text, and logs nobody in.
        ShadowBiometricPrompt.cancelCurrentSession();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Fingerprint error: Authentication canceled", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(login));

        // With no enrolled fingerprint, opening the screen shows the not-available toast instead
        // of starting a session.
        sensor.setDefaultFingerprints(0);
        login = open(LoginActivity.class);
        assertEquals(string(R.string.toast_fingerprint_not_available), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(login));
        assertNull(MainActivity.getCurrentUser());
    }
}
