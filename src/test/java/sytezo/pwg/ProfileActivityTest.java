/*
 * Tests for the profile screen and the info tooltips shared by several screens. Profile buttons
 * show their label and value on two lines. Export and delete are confirmed through popups read
 * back from Robolectric's latest popup window, and logout from the drawer clears the current user,
 * the seed and the clipboard. Where a static setting or a preference could change the outcome, the
 * tests set it beforehand.
 */
package sytezo.pwg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import sytezo.pwg.main.MainActivity;
import sytezo.pwg.main.MyApp;
import sytezo.pwg.manager.Algorithm;
import sytezo.pwg.manager.CredentialFileManager;
import sytezo.pwg.profile.AlgorithmChangeActivity;
import sytezo.pwg.profile.SaveServiceNamesChangeActivity;

public class ProfileActivityTest extends AppTestBase {

    /**
     * Each profile entry is a button whose text is the prompt string, a newline and the value.
     */
    private static String textOf(ProfileActivity profile, int id) {
        return ((Button) profile.findViewById(id)).getText().toString();
    }

    /**
     * Relies on the click showing its popup synchronously, so the latest popup window is the one
     * this button opened.
     */
    private PopupWindow openPopup(ProfileActivity profile, int button) {
        click(profile, button);
        return shadowOf(app).getLatestPopupWindow();
    }

    @Test
    public void showsTheProfileWithPasswordAndMasterKeyMasked() throws Exception {
        createLoggedInUser(string(R.string.algorithm_mix_reverse_service_and_master_key), "_", "");
        ProfileActivity profile = open(ProfileActivity.class);
        assertEquals(string(R.string.prompt_login_name) + "\n" + NAME, textOf(profile, R.id.profile_login_name));
        // The password "secret1" shows as seven asterisks and the master key "Abcdef1!" as eight,
        // so the mask length follows the length of the hidden value.
        assertEquals(string(R.string.prompt_password) + "\n*******", textOf(profile, R.id.profile_password));
        assertEquals(string(R.string.prompt_master_key) + "\n********", textOf(profile, R.id.profile_master_key));
        assertEquals(string(R.string.prompt_algorithm) + "\n" + string(R.string.algorithm_mix_reverse_service_and_master_key),
                textOf(profile, R.id.profile_algorithm));
        assertEquals(string(R.string.prompt_fill_character) + "\n_", textOf(profile, R.id.profile_fill_character));
        assertEquals(string(R.string.prompt_save_service_names) + "\n" + string(R.string.txt_save_service_names_deactivated),
                textOf(profile, R.id.profile_save_service_names));

        // Logs in again, as the same name, with a custom algorithm. The profile then shows that
        // algorithm's name "mine", and the non-empty service-names file shows as activated.
        createLoggedInUser(Algorithm.createStringFromAlgorithm(new Algorithm("mine", Algorithm.CharactersFromService.ALL,
                Algorithm.ChangeCharacters.NOTHING, Algorithm.PlaceCharacters.IN_FRONT, Algorithm.GetCharacters.AS_ENTERED, false)), "", "services");
        profile = open(ProfileActivity.class);
        assertEquals(string(R.string.prompt_algorithm) + "\nmine", textOf(profile, R.id.profile_algorithm));
        assertEquals(string(R.string.prompt_save_service_names) + "\n" + string(R.string.txt_save_service_names_activated),
                textOf(profile, R.id.profile_save_service_names));
    }

    @Test
    public void exportWritesTheEncryptedProfileOnYesAndNothingOnNo() throws Exception {
        createLoggedInUser(string(R.string.algorithm_next_char), "_", "services");
        ProfileActivity profile = open(ProfileActivity.class);
        // The export target is pwg/pwg_user_ plus the name, under the external documents
        // directory.
        File exported = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "pwg/pwg_user_" + NAME);

        PopupWindow popup = openPopup(profile, R.id.export_profile_btn);
        // No closes the popup without writing the export file.
        popup.getContentView().findViewById(R.id.button_no).performClick();
        assertFalse(popup.isShowing());
        assertFalse(exported.exists());

        popup = openPopup(profile, R.id.export_profile_btn);
        popup.getContentView().findViewById(R.id.button_yes).performClick();
        assertFalse(popup.isShowing());
        File stored = new File(app.getFilesDir(), "pwg/pwg_user_" + NAME);
        // Yes writes a copy whose content equals the credential file stored under the app's files
        // directory.
        assertEquals(new String(Files.readAllBytes(stored.toPath())), new String(Files.readAllBytes(exported.toPath())));
        // The snackbar confirming the export is shown through the main looper, so it is idled
        // before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        View snackbarText = profile.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(string(R.string.export_success), ((TextView) snackbarText).getText().toString());
    }

    @Test
    public void deleteNeedsTheRightPasswordThenLogsOutAndForgetsTheLogin() throws Exception {
        createLoggedInUser(string(R.string.algorithm_next_char), "", "");
        // Remember me and a stored name are put in place first, so the test can show that a
        // successful delete removes them.
        app.getSharedPreferences(MyApp.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(MyApp.PREF_REMEMBER_ME, true).putString(MyApp.PREF_UNAME, NAME).commit();
        ProfileActivity profile = open(ProfileActivity.class);
        CredentialFileManager manager = new CredentialFileManager();

        PopupWindow popup = openPopup(profile, R.id.delete_user_button);
        EditText password = popup.getContentView().findViewById(R.id.delete_user_password);
        // An empty password and a wrong one each leave their own error on the popup field. The
        // credential file is kept and nothing is started.
        for (String[] attempt : new String[][]{{"", string(R.string.error_missing_password)},
                {"wrong1", string(R.string.error_passwords_not_equal)}}) {
            password.setText(attempt[0]);
            popup.getContentView().findViewById(R.id.button_yes).performClick();
            assertEquals(attempt[1], password.getError());
            assertTrue(manager.doesCredentialFileExist(NAME));
            assertNull(nextStarted(profile));
        }

        password.setText(PASSWORD);
        popup.getContentView().findViewById(R.id.button_yes).performClick();
        // The right password deletes the file, opens the main screen and logs the user out.
        // Remember me is then false and the stored name is gone.
        assertFalse(manager.doesCredentialFileExist(NAME));
        assertOpened(profile, MainActivity.class);
        assertNull(MainActivity.getCurrentUser());
        SharedPreferences preferences = app.getSharedPreferences(MyApp.PREFS_NAME, Context.MODE_PRIVATE);
        assertFalse(preferences.getBoolean(MyApp.PREF_REMEMBER_ME, true));
        assertFalse(preferences.contains(MyApp.PREF_UNAME));
    }

    @Test
    public void logoutFromTheDrawerClearsUserSeedAndClipboard() throws Exception {
        createLoggedInUser(string(R.string.algorithm_next_char), "", "");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // A password is placed on the clipboard first, so the test can show that logout overwrites
        // it.
        clipboard.setPrimaryClip(ClipData.newPlainText("github", "Abcdef1!hjuivc"));
        ProfileActivity profile = open(ProfileActivity.class);

        ((NavigationView) profile.findViewById(R.id.nav_view_profile)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        assertOpened(profile, MainActivity.class);
        assertNull(MainActivity.getCurrentUser());
        // After logout the seed is cleared, and the password read back from the file is empty.
        assertEquals("", new CredentialFileManager().getPasswordFromFile(NAME));
        // Logout replaces the clipboard with a single space rather than leaving the earlier
        // password there.
        assertEquals(" ", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void infoButtonsToggleTheirToolTips() throws Exception {
        createLoggedInUser(string(R.string.algorithm_next_char), "", "");
        ProfileActivity profile = open(ProfileActivity.class);
        // Tooltips are checked on every screen that has them: profile, register, algorithm change,
        // create algorithm and save-service-names change.
        assertToggles(profile, R.id.InfoButtonExportProfile, R.id.InfoButtonExportProfileToolTip);

        RegisterActivity register = open(RegisterActivity.class);
        assertToggles(register, R.id.InfoButtonMasterKey, R.id.InfoButtonMasterKeyToolTip);
        assertToggles(register, R.id.InfoButtonFillCharacter, R.id.InfoButtonFillCharacterToolTip);
        // the algorithm tooltips exclude each other: while one shows, another does not open
        click(register, R.id.InfoButtonNTC);
        // While the NTC tooltip is open, clicking NC leaves the NC layout empty.
        click(register, R.id.InfoButtonNC);
        assertEquals(0, ((ViewGroup) register.findViewById(R.id.InfoButtonNCToolTip)).getChildCount());
        // A second click on NTC closes its tooltip, so MRSAMK can be checked with no other
        // algorithm tooltip open.
        click(register, R.id.InfoButtonNTC);
        assertToggles(register, R.id.InfoButtonMRSAMK, R.id.InfoButtonMRSAMKToolTip);

        assertToggles(open(AlgorithmChangeActivity.class), R.id.InfoButtonMSAMKChange, R.id.InfoButtonMSAMKToolTipChange);
        assertToggles(open(CreateAlgorithmActivity.class), R.id.InfoButtonBetweenAllChar, R.id.InfoButtonBetweenAllCharToolTip);
        assertToggles(open(SaveServiceNamesChangeActivity.class), R.id.InfoSaveServiceNames, R.id.InfoButtonSaveServiceNameToolTip);
    }

    /** The button shows the tooltip and marks itself clicked, the next click takes both back. */
    private static void assertToggles(Activity activity, int button, int toolTipLayout) {
        ViewGroup layout = activity.findViewById(toolTipLayout);
        ImageButton infoButton = activity.findViewById(button);
        click(activity, button);
        assertEquals(1, layout.getChildCount());
        // The check compares the resource the button's drawable was created from. Either clicked
        // icon is accepted, since some buttons use the toolbar variant.
        int shown = shadowOf(infoButton.getDrawable()).getCreatedFromResId();
        assertTrue(shown == R.drawable.ic_info_clicked || shown == R.drawable.ic_info_toolbar_clicked);
        click(activity, button);
        // The second click must switch the button to a different drawable from the clicked one.
        assertNotEquals(shown, shadowOf(infoButton.getDrawable()).getCreatedFromResId());
    }
}
