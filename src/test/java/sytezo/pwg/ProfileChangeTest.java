/*
 * Tests drive each profile-change screen for a logged-in user through its error cases and a
 * successful save, then read the credential file back to check which fields changed. Each test
 * first calls createLoggedInUser from the base class, then opens a change screen, types into
 * fields and clicks save. The shared assertSavedOnlyWithTheRightPassword checks the password step
 * that every screen uses. profileOf and profile build six-element arrays in the same order, so
 * assertArrayEquals can show that only the intended field changed.
 */
package sytezo.pwg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Switch;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;

import sytezo.pwg.main.MainActivity;
import sytezo.pwg.main.MyApp;
import sytezo.pwg.manager.Algorithm;
import sytezo.pwg.manager.CredentialFileManager;
import sytezo.pwg.profile.AlgorithmChangeActivity;
import sytezo.pwg.profile.FillCharacterChangeActivity;
import sytezo.pwg.profile.LoginNameChangeActivity;
import sytezo.pwg.profile.MasterKeyChangeActivity;
import sytezo.pwg.profile.PasswordChangeActivity;
import sytezo.pwg.profile.SaveServiceNamesChangeActivity;

public class ProfileChangeTest extends AppTestBase {

    /**
     * Semicolon-separated algorithm string that every test but one stores for the user. Its first
     * field, "mine", is the label the own radio button shows. Its other fields match the four
     * check boxes CreateAlgorithmActivity shows ticked when it opens.
     */
    private static final String OWN = "mine;FIRST_TWO;SUB_ONE;ALL_CAPS;IN_MIDDLE;false";

    /** Login name, password, master key, algorithm, fill character and save file of the user's credential file. */
    private static String[] profileOf(String user) {
        // Entries are read in the same order as profile(...) builds them, so a position mismatch
        // shows which field differs.
        CredentialFileManager manager = new CredentialFileManager();
        return new String[]{manager.getUserNameFromFile(user), manager.getPasswordFromFile(user), manager.getMasterKeyFromFile(user),
                manager.getAlgorithmFromFile(user), manager.getFillCharacterFromFile(user), manager.getSaveServiceNameTextFileFromFile(user)};
    }

    private static String[] profile(String name, String password, String masterKey, String algorithm, String fill, String saveFile) {
        return new String[]{name, password, masterKey, algorithm, fill, saveFile};
    }

    /** A wrong, then an empty password shows its error and leaves the file as it is; the right one saves. */
    private void assertSavedOnlyWithTheRightPassword(Activity screen, int passwordField, int saveButton, String emptyError) {
        // Snapshot taken before any attempt, so a failed attempt that wrote anything would make
        // the later array comparison fail.
        String[] before = profileOf(NAME);
        // Each pair is the password to type and the error expected on the password field
        // afterwards.
        String[][] attempts = {{"wrong1", string(R.string.error_incorrect_password)}, {"", emptyError}};
        for (String[] attempt : attempts) {
            type(screen, passwordField, attempt[0]);
            click(screen, saveButton);
            assertEquals(attempt[1], errorOf(screen, passwordField));
            // The file is read under the current user, not NAME, so a login-name change done
            // before the password check would also be caught.
            assertArrayEquals(before, profileOf(MainActivity.getCurrentUser()));
            assertNull(nextStarted(screen));
        }
        // The right password is tried last; only this attempt may leave the screen, and it must
        // open ProfileActivity.
        type(screen, passwordField, PASSWORD);
        click(screen, saveButton);
        assertOpened(screen, ProfileActivity.class);
    }

    @Test
    public void changeLoginNameMovesTheFileAndTheRememberedLogin() throws Exception {
        // The arguments are the algorithm, the fill character and the save-file name, which
        // reappear as the last three profile entries.
        createLoggedInUser(OWN, "_", "services");
        // Remember-me is stored under the old name so the test can check that the rename rewrites
        // it; commit() writes at once, before the screen opens.
        app.getSharedPreferences(MyApp.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(MyApp.PREF_REMEMBER_ME, true).putString(MyApp.PREF_UNAME, NAME).commit();
        LoginNameChangeActivity screen = open(LoginNameChangeActivity.class);
        // The right password is typed but the name is left empty, so the empty-name error must win
        // over the password step.
        type(screen, R.id.change_login_password, PASSWORD);
        click(screen, R.id.button_change_login_save);
        assertEquals(string(R.string.error_empty_login), errorOf(screen, R.id.change_login_name));
        type(screen, R.id.change_login_name, "bobby");
        assertSavedOnlyWithTheRightPassword(screen, R.id.change_login_password, R.id.button_change_login_save,
                string(R.string.error_empty_change_password));

        CredentialFileManager manager = new CredentialFileManager();
        // The rename moves the file: nothing is left under the old name.
        assertFalse(manager.doesCredentialFileExist(NAME));
        assertEquals("bobby", MainActivity.getCurrentUser());
        // Every field except the name is carried over to the file under the new name.
        assertArrayEquals(profile("bobby", PASSWORD, MASTER_KEY, OWN, "_", "services"), profileOf("bobby"));
        assertEquals("bobby", app.getSharedPreferences(MyApp.PREFS_NAME, Context.MODE_PRIVATE).getString(MyApp.PREF_UNAME, ""));
    }

    @Test
    public void changePasswordLetsOnlyTheNewPasswordLogIn() throws Exception {
        createLoggedInUser(OWN, "_", "");
        PasswordChangeActivity screen = open(PasswordChangeActivity.class);
        // Confirmation filled but new password empty: the error lands on the new-password field.
        type(screen, R.id.change_password_confirm_new_password, "newpass2");
        type(screen, R.id.change_password_old_password, PASSWORD);
        click(screen, R.id.button_change_password_save);
        assertEquals(string(R.string.error_empty_new_password), errorOf(screen, R.id.change_password_new_password));
        type(screen, R.id.change_password_new_password, "newpass2");
        // Non-matching confirmation: the error lands on the confirmation field.
        type(screen, R.id.change_password_confirm_new_password, "newpass3");
        type(screen, R.id.change_password_old_password, PASSWORD);
        click(screen, R.id.button_change_password_save);
        assertEquals(string(R.string.error_passwords_not_equal), errorOf(screen, R.id.change_password_confirm_new_password));

        type(screen, R.id.change_password_confirm_new_password, "newpass2");
        // Both new fields match but the old password is wrong: the error lands on the old-password
        // field and no screen opens.
        type(screen, R.id.change_password_old_password, "wrong1");
        click(screen, R.id.button_change_password_save);
        assertEquals(string(R.string.error_incorrect_password), errorOf(screen, R.id.change_password_old_password));
        assertNull(nextStarted(screen));

        // No AES key can be made from this one (17 bytes), so saving fails and the old file stays.
        type(screen, R.id.change_password_new_password, "gehäim12");
        type(screen, R.id.change_password_confirm_new_password, "gehäim12");
        type(screen, R.id.change_password_old_password, PASSWORD);
        click(screen, R.id.button_change_password_save);
        assertNull(nextStarted(screen));
        // The file still holds the original password after the failed save.
        assertArrayEquals(profile(NAME, PASSWORD, MASTER_KEY, OWN, "_", ""), profileOf(NAME));

        type(screen, R.id.change_password_new_password, "newpass2");
        type(screen, R.id.change_password_confirm_new_password, "newpass2");
        type(screen, R.id.change_password_old_password, PASSWORD);
        click(screen, R.id.button_change_password_save);
        assertOpened(screen, ProfileActivity.class);
        assertArrayEquals(profile(NAME, "newpass2", MASTER_KEY, OWN, "_", ""), profileOf(NAME));

        // Each pair is a login password and the activity expected to start, or null for none. The
        // old password must no longer log in, and the new one must open CodeGeneratorActivity.
        for (String[] attempt : new String[][]{{PASSWORD, null}, {"newpass2", CodeGeneratorActivity.class.getName()}}) {
            LoginActivity login = open(LoginActivity.class);
            type(login, R.id.login_user, NAME);
            type(login, R.id.login_password, attempt[0]);
            click(login, R.id.login_sign_in_button);
            Intent next = nextStarted(login);
            assertEquals(attempt[1], next == null ? null : next.getComponent().getClassName());
        }
    }

    @Test
    public void changeMasterKeyRewritesOnlyTheMasterKey() throws Exception {
        createLoggedInUser(OWN, "_", "services");
        MasterKeyChangeActivity screen = open(MasterKeyChangeActivity.class);
        type(screen, R.id.change_master_key_password, PASSWORD);
        click(screen, R.id.button_change_master_key_save);
        // With the password typed but no key, only the missing-key error is expected.
        assertEquals(string(R.string.error_missing_master_key), errorOf(screen, R.id.change_master_key));
        type(screen, R.id.change_master_key, "Zyxwvu9?");
        // On this screen an empty password shows error_missing_confirm_password, not the
        // empty-password error the other screens use.
        assertSavedOnlyWithTheRightPassword(screen, R.id.change_master_key_password, R.id.button_change_master_key_save,
                string(R.string.error_missing_confirm_password));
        assertArrayEquals(profile(NAME, PASSWORD, "Zyxwvu9?", OWN, "_", "services"), profileOf(NAME));
    }

    @Test
    public void changeAlgorithmToAPreset() throws Exception {
        createLoggedInUser(OWN, "_", "services");
        AlgorithmChangeActivity screen = open(AlgorithmChangeActivity.class);
        // The stored own algorithm is preselected and labelled with its name.
        RadioButton own = screen.findViewById(R.id.radio_change_algorithm_own);
        assertTrue(own.isChecked());
        assertEquals("mine", own.getText().toString());
        // The fourth preset is saved as the algorithm_mix_reverse_service_and_master_key string.
        click(screen, R.id.radio_change_algorithm_four);
        assertSavedOnlyWithTheRightPassword(screen, R.id.change_algorithm_password, R.id.button_change_algorithm_save,
                string(R.string.error_empty_change_password));
        assertArrayEquals(profile(NAME, PASSWORD, MASTER_KEY, string(R.string.algorithm_mix_reverse_service_and_master_key), "_", "services"),
                profileOf(NAME));
        // After the save the pending algorithm held statically by AlgorithmChangeActivity is null
        // again.
        assertNull(AlgorithmChangeActivity.getChangeAlgorithm());
    }

    @Test
    public void changeAlgorithmByEditingTheOwnOne() throws Exception {
        createLoggedInUser(OWN, "_", "services");
        AlgorithmChangeActivity screen = open(AlgorithmChangeActivity.class);
        // The edit button opens the algorithm editor for the current algorithm.
        click(screen, R.id.change_algo_button);
        assertOpened(screen, CreateAlgorithmActivity.class);

        CreateAlgorithmActivity create = open(CreateAlgorithmActivity.class);
        // The ticked boxes mirror the fields of OWN: FIRST_TWO, ALL_CAPS, SUB_ONE and IN_MIDDLE.
        for (int box : new int[]{R.id.checkBoxFirstTwoChar, R.id.checkBoxUpperCases, R.id.checkBoxPrevChar, R.id.checkBoxInMiddle}) {
            assertTrue(((CheckBox) create.findViewById(box)).isChecked());
        }
        // As the final assertion shows, these clicks turn FIRST_TWO into FIRST_TWO_LAST_TWO and
        // SUB_ONE into ADD_THREE.
        click(create, R.id.checkBoxLastTwoChar);
        click(create, R.id.checkBoxNextThreeChar);
        // A name containing ';', the field separator of the stored string, is rejected and no
        // screen opens.
        type(create, R.id.create_algorithm_name, "edited;2");
        click(create, R.id.create_algorithm_button);
        assertEquals(string(R.string.error_invalid_algorithm_name), errorOf(create, R.id.create_algorithm_name));
        assertNull(nextStarted(create));
        type(create, R.id.create_algorithm_name, "edited");
        click(create, R.id.create_algorithm_button);
        // When editing from the profile, saving returns to AlgorithmChangeActivity, not to
        // registration.
        assertOpened(create, AlgorithmChangeActivity.class);

        // After reopening, the own radio shows the edited name, but the file keeps OWN until the
        // password step succeeds.
        screen = open(AlgorithmChangeActivity.class);
        RadioButton own = screen.findViewById(R.id.radio_change_algorithm_own);
        assertTrue(own.isChecked());
        assertEquals("edited", own.getText().toString());
        assertSavedOnlyWithTheRightPassword(screen, R.id.change_algorithm_password, R.id.button_change_algorithm_save,
                string(R.string.error_empty_change_password));
        // Index 3 is the algorithm entry of the profile array.
        assertEquals("edited;FIRST_TWO_LAST_TWO;ADD_THREE;ALL_CAPS;IN_MIDDLE;false", profileOf(NAME)[3]);
    }

    @Test
    public void editingAPresetIgnoresAnAlgorithmLeftOverFromRegister() throws Exception {
        // The user starts with a preset, not an own algorithm.
        createLoggedInUser(string(R.string.algorithm_next_char), "_", "");
        // An own algorithm left over in RegisterActivity's static field must not be loaded into
        // the editor.
        RegisterActivity.setOwnAlgorithm(Algorithm.getAlgorithmForString(OWN));
        click(open(AlgorithmChangeActivity.class), R.id.change_algo_button);
        CreateAlgorithmActivity create = open(CreateAlgorithmActivity.class);
        // The plain create title and an unticked FirstTwoChar box show that the leftover FIRST_TWO
        // algorithm was ignored.
        assertEquals(string(R.string.create_algorithm), ((Toolbar) create.findViewById(R.id.toolbarCreateAlgorithm)).getTitle());
        assertFalse(((CheckBox) create.findViewById(R.id.checkBoxFirstTwoChar)).isChecked());
    }

    @Test
    public void changeFillCharacterRewritesOnlyTheFillCharacter() throws Exception {
        createLoggedInUser(OWN, "_", "services");
        FillCharacterChangeActivity screen = open(FillCharacterChangeActivity.class);
        type(screen, R.id.change_fill_character, "*");
        assertSavedOnlyWithTheRightPassword(screen, R.id.change_fill_character_password, R.id.button_change_fill_character_save,
                string(R.string.error_empty_change_password));
        assertArrayEquals(profile(NAME, PASSWORD, MASTER_KEY, OWN, "*", "services"), profileOf(NAME));
    }

    @Test
    public void saveServiceNamesIsSwitchedOnWithAFileNameAndOff() throws Exception {
        createLoggedInUser(OWN, "_", "");
        SaveServiceNamesChangeActivity screen = open(SaveServiceNamesChangeActivity.class);
        ((Switch) screen.findViewById(R.id.activate_service_name_switch)).setChecked(true);
        type(screen, R.id.change_save_service_names_password, PASSWORD);
        click(screen, R.id.button_change_save_service_names_save);
        assertEquals(string(R.string.error_empty_txt_file_name), errorOf(screen, R.id.txt_file_name));

        type(screen, R.id.txt_file_name, "services");
        assertSavedOnlyWithTheRightPassword(screen, R.id.change_save_service_names_password, R.id.button_change_save_service_names_save,
                string(R.string.error_empty_change_password));
        // The chosen file name is stored as the sixth entry.
        assertArrayEquals(profile(NAME, PASSWORD, MASTER_KEY, OWN, "_", "services"), profileOf(NAME));

        screen = open(SaveServiceNamesChangeActivity.class);
        // When reopened, the switch is on because a file name is stored.
        assertTrue(((Switch) screen.findViewById(R.id.activate_service_name_switch)).isChecked());
        ((Switch) screen.findViewById(R.id.activate_service_name_switch)).setChecked(false);
        type(screen, R.id.change_save_service_names_password, PASSWORD);
        click(screen, R.id.button_change_save_service_names_save);
        // Switching off and saving with the right password clears the stored file name to "".
        assertArrayEquals(profile(NAME, PASSWORD, MASTER_KEY, OWN, "_", ""), profileOf(NAME));
    }
}
