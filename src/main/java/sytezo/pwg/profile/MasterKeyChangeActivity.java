/*
 * Lets the signed-in user replace their master key after confirming the current password, which is
 * compared with the one CredentialFileManager returns for MainActivity's current user. The key is
 * checked when its field loses focus and again on save against length and character-class rules. A
 * successful save reads the user's stored name, algorithm, fill characters and service-name file
 * setting and passes them with the new key to createCredentialFile. Navigation and the logout
 * timer follow the same pattern as the other profile screens: every exit starts ProfileActivity,
 * and leaving starts the application's logout timer while returning stops it.
 */
package sytezo.pwg.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import sytezo.pwg.ProfileActivity;
import sytezo.pwg.R;
import sytezo.pwg.main.MainActivity;
import sytezo.pwg.main.MyApp;
import sytezo.pwg.manager.CredentialFileManager;

public class MasterKeyChangeActivity extends Activity {

    private EditText mNewMasterKeyText;
    private EditText mConfirmPasswordText;

    /**
     * Lifecycle flags that keep a pause followed by a stop from starting the logout timer twice;
     * onResume clears both.
     */
    private boolean wasPaused = false;
    private boolean wasStopped = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_master_key_change);

        // Set new master key
        mNewMasterKeyText = findViewById(R.id.change_master_key);
        mNewMasterKeyText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Runs only when focus leaves the field and uses the raw text, so " Abcde1!"
                // passes here with eight characters while its trimmed form fails on save.
                if (hasFocus) return;
                // Test if the master key is valid
                if (!mNewMasterKeyText.getText().toString().isEmpty()) {
                    if (!isValidMasterKey(mNewMasterKeyText.getText().toString())) {
                        mNewMasterKeyText.setError(getString(R.string.error_invalid_master_key));
                    } else {
                        mNewMasterKeyText.setError(null);
                    }
                } else {
                    mNewMasterKeyText.setError(null);
                }
            }
        });

        // Set confirm password
        mConfirmPasswordText = findViewById(R.id.change_master_key_password);

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbarChangeMasterKey);
        toolbar.setTitle(getString(R.string.profile_header));
        toolbar.setNavigationIcon(R.drawable.ic_back_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MasterKeyChangeActivity.this, ProfileActivity.class));
            }
        });

        Button mCancelButton = findViewById(R.id.button_change_master_key_cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MasterKeyChangeActivity.this, ProfileActivity.class));
            }
        });

        Button mSaveButton = findViewById(R.id.button_change_master_key_save);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Only a true result moves on to ProfileActivity; false leaves this screen
                    // open with field errors shown.
                    if (attemptSaveNewMasterKey()) {
                        startActivity(new Intent(MasterKeyChangeActivity.this, ProfileActivity.class));
                    }
                } catch (IOException | NoSuchAlgorithmException e) {
                    Toast.makeText(MasterKeyChangeActivity.this, getString(R.string.toast_error_while_changing_masterkey) + e.getMessage(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent(this, ProfileActivity.class));
    }

    /**
     * Every check runs and focusView ends on the last failing field; a wrong password together
     * with a weak key focuses the key field, whose check comes last.
     */
    private boolean attemptSaveNewMasterKey() throws IOException, NoSuchAlgorithmException {
        mConfirmPasswordText.setError(null);
        mNewMasterKeyText.setError(null);

        CredentialFileManager credentialFileManager = new CredentialFileManager();

        // Gets input from fields
        String masterkeytext = mNewMasterKeyText.getText().toString().trim();
        String confirmpasswordtext = mConfirmPasswordText.getText().toString().trim();

        View focusView = null;
        boolean error = false;

        // Check if any field is missing
        if (TextUtils.isEmpty(masterkeytext)) {
            mNewMasterKeyText.setError(getString(R.string.error_missing_master_key));
            focusView = mNewMasterKeyText;
            error = true;
        }

        if (TextUtils.isEmpty(confirmpasswordtext)) {
            mConfirmPasswordText.setError(getString(R.string.error_missing_confirm_password));
            focusView = mConfirmPasswordText;
            error = true;
        }

        // Test if the password is correct
        if (!TextUtils.isEmpty(confirmpasswordtext) && !confirmpasswordtext.equals(credentialFileManager.getPasswordFromFile(MainActivity.getCurrentUser()))) {
            mConfirmPasswordText.setError(getString(R.string.error_incorrect_password));
            focusView = mConfirmPasswordText;
            error = true;
        }

        if (!TextUtils.isEmpty(masterkeytext) && !isValidMasterKey(masterkeytext)) {
            mNewMasterKeyText.setError(getString(R.string.error_invalid_master_key));
            focusView = mNewMasterKeyText;
            error = true;
        }

        // If error was found return user to the field that needs to be corrected
        if (error) {
            // focusView is non-null here because every branch that sets error also sets it.
            focusView.requestFocus();
            return false;
        }

        String algorithm = credentialFileManager.getAlgorithmFromFile(MainActivity.getCurrentUser());
        // The user name comes from the stored file, not from getCurrentUser.
        String userName = credentialFileManager.getUserNameFromFile(MainActivity.getCurrentUser());
        String fillCharacters = credentialFileManager.getFillCharacterFromFile(MainActivity.getCurrentUser());
        String saveServiceNameFile = credentialFileManager.getSaveServiceNameTextFileFromFile(MainActivity.getCurrentUser());

        // The confirm password was proved equal to the stored one, so rewriting it leaves the
        // password unchanged and only the key is new.
        credentialFileManager.createCredentialFile(userName, confirmpasswordtext, masterkeytext, algorithm, fillCharacters, saveServiceNameFile);

        return true;
    }

    private boolean isValidMasterKey(String masterkey) {
        // All five rules must hold: "Abcdef1!" passes with eight characters, an uppercase,
        // lowercase, digit and listed symbol, while "abcdef1!" fails for lack of an uppercase
        // letter.
        return masterkey.length() >= 8 && masterkey.matches(".*\\d+.*")
                && masterkey.matches(".*[!@#$%^&*(),.?\":{}|<>].*")
                && masterkey.matches(".*[A-Z].*")
                && masterkey.matches(".*[a-z].*");
    }

    @Override
    protected void onResume() {
        super.onResume();

        MyApp app = ((MyApp) getApplication());
        // The automatic-logout check runs before the flags are reset and the timer is stopped.
        if (MainActivity.isAutomaticLogout()) {
            app.logout();
        }

        wasPaused = false;
        wasStopped = false;

        app.stopLogoutTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Recorded so the onStop that follows a pause does not start the timer a second time.
        wasPaused = true;

        if (!wasStopped) {
            automaticLogout();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (!wasPaused) {
            automaticLogout();
        }
    }

    /**
     * Starts the application-wide logout timer; onResume stops it again.
     */
    private void automaticLogout() {
        MyApp app = ((MyApp) getApplication());
        app.startLogoutTimer();
    }
}
