/*
 * Lets the signed-in user change their password by entering the old one, a new one and a
 * confirmation. The new password is checked when its field loses focus, the confirmation is
 * compared with it when focus leaves the confirm field, and all three are checked again on save.
 * The old password must equal the one CredentialFileManager returns for MainActivity's current
 * user. On success the user's stored name, master key, algorithm, fill characters and service-name
 * file setting are passed with the new password to createCredentialFile. Navigation and the logout
 * timer follow the pattern of the other profile screens.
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

public class PasswordChangeActivity extends Activity {

    private EditText mOldPassword;
    private EditText mNewPassword;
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
        setContentView(R.layout.activity_password_change);

        mOldPassword = findViewById(R.id.change_password_old_password);

        // Set new password
        mNewPassword = findViewById(R.id.change_password_new_password);
        mNewPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Runs only when focus leaves the field and checks the raw text, so " abcd1"
                // passes here with six characters while its trimmed form fails on save.
                if (hasFocus) return;
                // Tests if the new password is valid
                if (!mNewPassword.getText().toString().isEmpty()) {
                    if (!isValidPassword(mNewPassword.getText().toString())) {
                        mNewPassword.setError(getString(R.string.error_invalid_register_password));
                    } else {
                        mNewPassword.setError(null);
                    }
                } else {
                    mNewPassword.setError(null);
                }
            }
        });

        // Set confirm password
        mConfirmPasswordText = findViewById(R.id.change_password_confirm_new_password);
        mConfirmPasswordText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Compares only when both fields hold text; if either is empty the error is
                // cleared, so a mismatch is reported once both have been filled.
                if (hasFocus) return;
                // Test if the passwords match
                if (!mConfirmPasswordText.getText().toString().isEmpty() && !mNewPassword.getText().toString().isEmpty()) {
                    if (!mConfirmPasswordText.getText().toString().equals(mNewPassword.getText().toString())) {
                        mConfirmPasswordText.setError(getString(R.string.error_passwords_not_equal));
                    } else {
                        mConfirmPasswordText.setError(null);
                    }
                } else {
                    mConfirmPasswordText.setError(null);
                }
            }
        });

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbarChangePassword);
        toolbar.setTitle(getString(R.string.profile_header));
        toolbar.setNavigationIcon(R.drawable.ic_back_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(PasswordChangeActivity.this, ProfileActivity.class));
            }
        });

        // Cancel button
        Button mCancelButton = findViewById(R.id.button_change_password_cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(PasswordChangeActivity.this, ProfileActivity.class));
            }
        });

        // Save button
        Button mSaveButton = findViewById(R.id.button_change_password_save);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Only a true result moves on to ProfileActivity; false leaves this screen
                    // open with field errors shown.
                    if (attemptSaveNewPassword()) {
                        startActivity(new Intent(PasswordChangeActivity.this, ProfileActivity.class));
                    }
                } catch (IOException | NoSuchAlgorithmException e) {
                    Toast.makeText(PasswordChangeActivity.this, getString(R.string.toast_error_while_changing_password) + e.getMessage(), Toast.LENGTH_LONG).show();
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
     * Every check runs, so several fields can be marked at once, and focusView ends on the last
     * failing one: a wrong old password plus the new password "abc" focuses the new-password
     * field, because the strength check comes last.
     */
    private boolean attemptSaveNewPassword() throws IOException, NoSuchAlgorithmException {
        // Clears errors left by the focus listeners or an earlier attempt before rechecking.
        mConfirmPasswordText.setError(null);
        mNewPassword.setError(null);
        mOldPassword.setError(null);

        CredentialFileManager credentialFileManager = new CredentialFileManager();

        // Gets input from fields
        String oldpasswordtext = mOldPassword.getText().toString().trim();
        String newpasswordtext = mNewPassword.getText().toString().trim();
        String confirmpasswordtext = mConfirmPasswordText.getText().toString().trim();

        View focusView = null;
        boolean error = false;

        // Check if any field is missing
        if (TextUtils.isEmpty(oldpasswordtext)) {
            mOldPassword.setError(getString(R.string.error_empty_old_password));
            focusView = mOldPassword;
            error = true;
        }

        if (TextUtils.isEmpty(newpasswordtext)) {
            mNewPassword.setError(getString(R.string.error_empty_new_password));
            focusView = mNewPassword;
            error = true;
        }

        if (TextUtils.isEmpty(confirmpasswordtext)) {
            mConfirmPasswordText.setError(getString(R.string.error_empty_confirm_password));
            focusView = mConfirmPasswordText;
            error = true;
        }

        // Test if the old password matches
        if (!TextUtils.isEmpty(oldpasswordtext) && !oldpasswordtext.equals(credentialFileManager.getPasswordFromFile(MainActivity.getCurrentUser()))) {
            mOldPassword.setError(getString(R.string.error_incorrect_password));
            focusView = mOldPassword;
            error = true;
        }

        // Test if the new and confirm password match
        if (!TextUtils.isEmpty(confirmpasswordtext) && !TextUtils.isEmpty(newpasswordtext) && !isSamePassword(newpasswordtext, confirmpasswordtext)) {
            mConfirmPasswordText.setError(getString(R.string.error_passwords_not_equal));
            focusView = mConfirmPasswordText;
            error = true;
        }

        // Check if the password is valid
        if (!TextUtils.isEmpty(newpasswordtext) && !isValidPassword(newpasswordtext)) {
            mNewPassword.setError(getString(R.string.error_invalid_register_password));
            focusView = mNewPassword;
            error = true;
        }

        // If error was found request user to edit field
        if (error) {
            // focusView is non-null here because every branch that sets error also sets it.
            focusView.requestFocus();
            return false;
        }

        // All stored settings except the password are read back so the rewritten file keeps them;
        // the name comes from the file, not from getCurrentUser.
        String algorithm = credentialFileManager.getAlgorithmFromFile(MainActivity.getCurrentUser());
        String masterkey = credentialFileManager.getMasterKeyFromFile(MainActivity.getCurrentUser());
        String userName = credentialFileManager.getUserNameFromFile(MainActivity.getCurrentUser());
        String fillCharacters = credentialFileManager.getFillCharacterFromFile(MainActivity.getCurrentUser());
        String saveServiceNameFile = credentialFileManager.getSaveServiceNameTextFileFromFile(MainActivity.getCurrentUser());

        // The new password is the only value that differs from what was read; the confirm text was
        // proved equal to it above.
        credentialFileManager.createCredentialFile(userName, newpasswordtext, masterkey, algorithm, fillCharacters, saveServiceNameFile);

        return true;
    }

    private boolean isValidPassword(String password) {
        // Needs at least six characters and one digit: "abcde1" passes, "abc12" fails on length
        // and "abcdef" fails for lack of a digit.
        return password.length() >= 6 && password.matches(".*\\d+.*");
    }

    private boolean isSamePassword(String password, String confirmpassword) {
        // Exact, case-sensitive comparison of the two already trimmed strings.
        return password.equals(confirmpassword);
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

        // Starts the timer only when no pause has been recorded since the last resume.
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
