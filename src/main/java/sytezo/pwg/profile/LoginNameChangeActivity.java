/*
 * Lets the signed-in user rename their login: the name is checked when its field loses focus and
 * again on save, where the password typed must equal the one CredentialFileManager returns for the
 * current user. A successful save passes the new name and the old account's stored settings to
 * createCredentialFile. It removes the old user's file if the name changed, makes the new name
 * MainActivity's current user and rewrites a remembered login in shared preferences. The toolbar
 * arrow, cancel, back and a successful save all start ProfileActivity. Leaving the screen starts
 * the application's logout timer and returning stops it.
 */
package sytezo.pwg.profile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class LoginNameChangeActivity extends Activity {

    private EditText mNewLoginText;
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
        setContentView(R.layout.activity_login_name_change);

        // Set login name field
        mNewLoginText = findViewById(R.id.change_login_name);
        mNewLoginText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Validation runs only when focus leaves the field; an empty field has its error
                // cleared, so an untouched field shows none.
                if (hasFocus) return;
                // Test if the login name is valid
                if (!mNewLoginText.getText().toString().isEmpty()) {
                    // Checks the raw text, so " abc" passes here with four characters while the
                    // trimmed "abc" is rejected on save.
                    if (!isValidRegisterName(mNewLoginText.getText().toString())) {
                        mNewLoginText.setError(getString(R.string.error_invalid_register_name));
                    } else {
                        mNewLoginText.setError(null);
                    }
                } else {
                    mNewLoginText.setError(null);
                }
            }
        });

        // Set confirm password field
        mConfirmPasswordText = findViewById(R.id.change_login_password);

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbarChangeLogin);
        toolbar.setTitle(getString(R.string.profile_header));
        toolbar.setNavigationIcon(R.drawable.ic_back_arrow);
        // The arrow, cancel and back key all go to ProfileActivity without writing anything.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginNameChangeActivity.this, ProfileActivity.class));
            }
        });

        // Cancel button
        Button mCancelButton = findViewById(R.id.button_change_login_cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginNameChangeActivity.this, ProfileActivity.class));
            }
        });

        // Save button
        Button mSaveButton = findViewById(R.id.button_change_login_save);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Only a true result moves on to ProfileActivity; false leaves this screen
                    // open with the field errors shown.
                    if (attemptSaveNewLoginName()) {
                        startActivity(new Intent(LoginNameChangeActivity.this, ProfileActivity.class));
                    }
                } catch (IOException | NoSuchAlgorithmException e) {
                    Toast.makeText(LoginNameChangeActivity.this, getString(R.string.toast_error_while_changing_user) + e.getMessage(), Toast.LENGTH_LONG).show();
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
     * Every check runs, so several fields can show errors at once and focusView ends on the last
     * failing one: with a wrong password and the name "abc", focus goes to the name field because
     * its check comes last. Returns true only after the file is written.
     */
    private boolean attemptSaveNewLoginName() throws IOException, NoSuchAlgorithmException {
        // Clears errors left by the focus listener or an earlier attempt before rechecking.
        mConfirmPasswordText.setError(null);
        mNewLoginText.setError(null);

        CredentialFileManager credentialFileManager = new CredentialFileManager();

        // Gets input from fields
        String loginnametext = mNewLoginText.getText().toString().trim();
        String confirmpasswordtext = mConfirmPasswordText.getText().toString().trim();

        View focusView = null;
        boolean error = false;

        // Check if a field is missing
        if (TextUtils.isEmpty(loginnametext)) {
            mNewLoginText.setError(getString(R.string.error_empty_login));
            focusView = mNewLoginText;
            error = true;
        }

        if (TextUtils.isEmpty(confirmpasswordtext)) {
            mConfirmPasswordText.setError(getString(R.string.error_empty_change_password));
            focusView = mConfirmPasswordText;
            error = true;
        }

        // Test if password match
        if (!TextUtils.isEmpty(confirmpasswordtext) && !confirmpasswordtext.equals(credentialFileManager.getPasswordFromFile(MainActivity.getCurrentUser()))) {
            mConfirmPasswordText.setError(getString(R.string.error_incorrect_password));
            focusView = mConfirmPasswordText;
            error = true;
        }

        // Check if the user name is completed correctly
        if (!TextUtils.isEmpty(loginnametext) && !isValidRegisterName(loginnametext)) {
            mNewLoginText.setError(getString(R.string.error_invalid_register_name));
            focusView = mNewLoginText;
            error = true;
        }

        // If error was found request user to edit field
        if (error) {
            focusView.requestFocus();
            return false;
        }

        // These reads use the old current user, so they must come before the new file is written,
        // the old one deleted and the current user changed.
        String algorithm = credentialFileManager.getAlgorithmFromFile(MainActivity.getCurrentUser());
        String masterkey = credentialFileManager.getMasterKeyFromFile(MainActivity.getCurrentUser());
        String fillCharacters = credentialFileManager.getFillCharacterFromFile(MainActivity.getCurrentUser());
        String saveServiceNameFile = credentialFileManager.getSaveServiceNameTextFileFromFile(MainActivity.getCurrentUser());

        // The confirm password is passed as the password; the checks above proved it equals the
        // stored one, so only the name changes.
        credentialFileManager.createCredentialFile(loginnametext, confirmpasswordtext, masterkey, algorithm, fillCharacters, saveServiceNameFile);

        // Deletes old user file, unless the new one has just replaced it
        if (!loginnametext.equals(MainActivity.getCurrentUser())) {
            // Runs before setCurrentUser, so getCurrentUser still returns the old name; renaming
            // "abcd" to "abcd" deletes nothing.
            CredentialFileManager.deleteUserFile(MainActivity.getCurrentUser());
        }

        MainActivity.setCurrentUser(loginnametext);

        // A remembered login is replaced only when remember-me was on; otherwise preferences stay
        // as they were.
        if (checkIfLoginWasSaved()) {
            // Removal must come first: storeLoginDataInPreferences writes only when PREF_UNAME is
            // absent, so the new name would not be stored otherwise.
            deleteLoginDataInPreferences();
            storeLoginDataInPreferences(loginnametext);
        }

        return true;
    }

    private boolean checkIfLoginWasSaved() {
        SharedPreferences preferences = getSharedPreferences(MyApp.PREFS_NAME, MODE_PRIVATE);

        return preferences.getBoolean(MyApp.PREF_REMEMBER_ME, false);
    }

    private void storeLoginDataInPreferences(String username) {
        SharedPreferences preferences = getSharedPreferences(MyApp.PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // apply updates the in-memory preferences at once, so the removal just applied is already
        // seen by contains.
        if (!preferences.contains(MyApp.PREF_UNAME)) {
            editor.putString(MyApp.PREF_UNAME, username);
            editor.putBoolean(MyApp.PREF_REMEMBER_ME, true);

            editor.apply();
        }
    }

    private void deleteLoginDataInPreferences() {
        SharedPreferences preferences = getSharedPreferences(MyApp.PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.remove(MyApp.PREF_UNAME);
        editor.putBoolean(MyApp.PREF_REMEMBER_ME, false);

        editor.apply();
    }

    private boolean isValidRegisterName(String loginname) {
        // Length is the only rule: "abc" fails, "abcd" passes.
        return loginname.length() >= 4;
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
