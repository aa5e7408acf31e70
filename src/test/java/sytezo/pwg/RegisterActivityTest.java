/*
 * Tests the registration screen. A complete form must write a credential file that can be read
 * back with the seed made from name and password, then open LoginActivity. Missing or invalid
 * fields, or a name already in use, must show their errors and write nothing. Other tests build an
 * own algorithm in CreateAlgorithmActivity, which hands it back to registration through
 * RegisterActivity's static own algorithm, and check the exact string that gets stored.
 */
package sytezo.pwg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;

import sytezo.pwg.manager.Algorithm;
import sytezo.pwg.manager.CredentialFileManager;

public class RegisterActivityTest extends AppTestBase {

    /**
     * Confirmation is a separate argument so tests can type a mismatching pair.
     */
    private void fillIn(RegisterActivity register, String name, String password, String confirm, String key, String fill) {
        type(register, R.id.register_user, name);
        type(register, R.id.register_password, password);
        type(register, R.id.register_password_confirm, confirm);
        type(register, R.id.master_key, key);
        type(register, R.id.fill_character, fill);
    }

    /**
     * Location where registration is expected to write the file: the app's files directory, then
     * pwg/pwg_user_ plus the name.
     */
    private File credentialFile(String name) {
        return new File(app.getFilesDir(), "pwg/pwg_user_" + name);
    }

    @Test
    public void registerWithPresetWritesTheCredentialFileAndOpensLogin() throws Exception {
        RegisterActivity register = open(RegisterActivity.class);
        fillIn(register, NAME, PASSWORD, PASSWORD, MASTER_KEY, "_");
        // The third preset is stored as the algorithm_mix_service_and_master_key string.
        click(register, R.id.radio_change_algorithm_three);
        click(register, R.id.register_button);

        assertTrue(credentialFile(NAME).exists());
        // The file can only be read back after the seed built from this name and password has been
        // set.
        CredentialFileManager.setSeed(CredentialFileManager.createSeedFromUserNameAndPassword(NAME, PASSWORD));
        CredentialFileManager manager = new CredentialFileManager();
        assertEquals(NAME, manager.getUserNameFromFile(NAME));
        assertEquals(PASSWORD, manager.getPasswordFromFile(NAME));
        assertEquals(MASTER_KEY, manager.getMasterKeyFromFile(NAME));
        assertEquals(string(R.string.algorithm_mix_service_and_master_key), manager.getAlgorithmFromFile(NAME));
        assertEquals("_", manager.getFillCharacterFromFile(NAME));
        // With saving of service names never switched on, the save-file entry is empty.
        assertEquals("", manager.getSaveServiceNameTextFileFromFile(NAME));
        assertOpened(register, LoginActivity.class);
    }

    @Test
    public void missingOrInvalidFieldsShowTheirErrorsAndWriteNothing() {
        RegisterActivity register = open(RegisterActivity.class);
        // Submitting the empty form shows an error on each of the four required fields at once.
        click(register, R.id.register_button);
        assertEquals(string(R.string.error_name_required), errorOf(register, R.id.register_user));
        assertEquals(string(R.string.error_missing_password), errorOf(register, R.id.register_password));
        assertEquals(string(R.string.error_missing_confirm_password), errorOf(register, R.id.register_password_confirm));
        assertEquals(string(R.string.error_missing_master_key), errorOf(register, R.id.master_key));

        // Each value here is rejected by its field's rule, and the confirmation also differs from
        // the password.
        fillIn(register, "abc", "abcdef", "abcdeg", "abcdefg1", "5");
        click(register, R.id.register_button);
        assertEquals(string(R.string.error_invalid_register_name), errorOf(register, R.id.register_user));
        assertEquals(string(R.string.error_invalid_register_password), errorOf(register, R.id.register_password));
        assertEquals(string(R.string.error_passwords_not_equal), errorOf(register, R.id.register_password_confirm));
        assertEquals(string(R.string.error_invalid_master_key), errorOf(register, R.id.master_key));
        assertEquals(string(R.string.error_invalid_fill_character), errorOf(register, R.id.fill_character));

        // Not even the pwg directory is created when validation fails.
        assertFalse(new File(app.getFilesDir(), "pwg").exists());
        assertNull(nextStarted(register));
    }

    @Test
    public void aNameInUseShowsItsError() throws Exception {
        // An existing file for NAME, created with a different password.
        new CredentialFileManager().createCredentialFile(NAME, "other1", MASTER_KEY, string(R.string.algorithm_next_char), "", "");
        // Its timestamp, to prove that the failed registration does not rewrite it.
        long written = credentialFile(NAME).lastModified();
        RegisterActivity register = open(RegisterActivity.class);
        fillIn(register, NAME, PASSWORD, PASSWORD, MASTER_KEY, "");
        click(register, R.id.register_button);
        assertEquals(string(R.string.error_name_in_use), errorOf(register, R.id.register_user));
        assertEquals(written, credentialFile(NAME).lastModified());
    }

    @Test
    public void ownAlgorithmFromRegisterIsCreatedShownAndStored() throws Exception {
        RegisterActivity register = open(RegisterActivity.class);
        fillIn(register, NAME, PASSWORD, PASSWORD, MASTER_KEY, "");
        click(register, R.id.register_create_algo_button);
        assertOpened(register, CreateAlgorithmActivity.class);

        CreateAlgorithmActivity create = open(CreateAlgorithmActivity.class);
        // Submitting without a name or any choices flags the name and all four option groups.
        click(create, R.id.create_algorithm_button);
        assertNotNull(errorOf(create, R.id.create_algorithm_name));
        for (int group : new int[]{R.id.selectCharsFromServiceInfo, R.id.getCharsFromServiceInfo,
                R.id.changeCharsFromServiceInfo, R.id.placeCharsFromServiceInfo}) {
            assertNotNull(((TextView) create.findViewById(group)).getError());
        }
        assertNull(nextStarted(create));

        // Ticking three placement boxes gives IN_FRONT_AT_BACK_IN_MIDDLE, and Reverse sets the
        // last field to true, as the stored string below shows.
        for (int box : new int[]{R.id.checkBoxFirstTwoChar, R.id.checkBoxLastThreeChar, R.id.checkBoxUpperCases,
                R.id.checkBoxPrevChar, R.id.checkBoxReverse, R.id.checkBoxAtStart, R.id.checkBoxAtEnd, R.id.checkBoxInMiddle}) {
            click(create, box);
        }
        type(create, R.id.create_algorithm_name, "mine");
        click(create, R.id.create_algorithm_button);
        assertOpened(create, RegisterActivity.class);

        register = open(RegisterActivity.class);
        RadioButton own = register.findViewById(R.id.radio_change_algorithm_own);
        // The own radio is shown, selected and labelled only once an own algorithm exists.
        assertEquals(View.VISIBLE, own.getVisibility());
        assertTrue(own.isChecked());
        assertEquals("mine", own.getText().toString());
        click(register, R.id.register_button);

        CredentialFileManager.setSeed(CredentialFileManager.createSeedFromUserNameAndPassword(NAME, PASSWORD));
        assertEquals("mine;FIRST_TWO_LAST_THREE;SUB_ONE;ALL_CAPS;IN_FRONT_AT_BACK_IN_MIDDLE;true",
                new CredentialFileManager().getAlgorithmFromFile(NAME));
        assertOpened(register, LoginActivity.class);
    }

    @Test
    public void reverseAloneLeavesTheCharactersUnchangedAndCanBeEditedAgain() {
        // On the second pass the editor is reopened and saved without any clicks. The Reverse box
        // must still be ticked and the same string produced, so the stored algorithm survives a
        // round trip.
        for (int pass = 0; pass < 2; pass++) {
            click(open(RegisterActivity.class), R.id.register_create_algo_button);
            CreateAlgorithmActivity create = open(CreateAlgorithmActivity.class);
            if (pass == 0) {
                for (int box : new int[]{R.id.checkBoxAllChars, R.id.checkBoxAsEntered, R.id.checkBoxReverse, R.id.checkBoxAtEnd}) {
                    click(create, box);
                }
                type(create, R.id.create_algorithm_name, "reversed");
            }
            assertTrue(((CheckBox) create.findViewById(R.id.checkBoxReverse)).isChecked());
            click(create, R.id.create_algorithm_button);
            // With only Reverse set, the change field is NOTHING and the letter case stays
            // AS_ENTERED.
            assertEquals("reversed;ALL;NOTHING;AS_ENTERED;AT_BACK;true", Algorithm.createStringFromAlgorithm(RegisterActivity.getOwnAlgorithm()));
        }
    }
}
