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

/**
 * This activity is used to change the character which is used to fill up the generated password
 * to the maximum length. The new character must have a length of 1 and mustn't be a number, so you
 * can enter things like underscores or asterisks. Before saving the new character you have to
 * enter your current password. When it is correct, the credential file is recreated with the new
 * character; otherwise an error is shown at the password field.
 */

public class FillCharacterChangeActivity extends Activity{

    private EditText mConfirmPasswordText;
    private EditText mNewFillCharacterText;

    private boolean wasPaused = false;
    private boolean wasStopped = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fill_character_change);

        mNewFillCharacterText = findViewById(R.id.change_fill_character);
        mConfirmPasswordText = findViewById(R.id.change_fill_character_password);

        Toolbar toolbar = findViewById(R.id.toolbarChangeFillCharacter);
        toolbar.setTitle(getString(R.string.profile_header));
        toolbar.setNavigationIcon(R.drawable.ic_back_arrow);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FillCharacterChangeActivity.this, ProfileActivity.class));
            }
        });

        Button cancel = findViewById(R.id.button_change_fill_character_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FillCharacterChangeActivity.this, ProfileActivity.class));
            }
        });

        Button save = findViewById(R.id.button_change_fill_character_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    // Returns false and keeps this screen open when a field is invalid. I/O and
                    // digest failures are shown as a toast with the exception message.
                    if (attemptSaveNewFillCharacter()) {

                        startActivity(new Intent(FillCharacterChangeActivity.this, ProfileActivity.class));
                    }

                } catch (IOException | NoSuchAlgorithmException e) {
                    Toast.makeText(FillCharacterChangeActivity.this, getString(R.string.toast_error_while_changing_fill_character) + e.getMessage(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     Back button
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent(this, ProfileActivity.class));
    }


    /**
     * Attempts to change the filling character for the generated password.
     */
    private boolean attemptSaveNewFillCharacter() throws IOException, NoSuchAlgorithmException {

        // Reset errors.
        mConfirmPasswordText.setError(null);
        mNewFillCharacterText.setError(null);

        boolean cancel = false;
        View focusView = null;

        CredentialFileManager credentialFileManager = new CredentialFileManager();

        // Both entries are trimmed, so a space typed as fill character becomes an empty entry.
        String newFillCharacter = mNewFillCharacterText.getText().toString().trim();
        String confirmPassword = mConfirmPasswordText.getText().toString().trim();

        // Check for a valid password, if the user entered one.
        if (TextUtils.isEmpty(confirmPassword)){

            mConfirmPasswordText.setError(getString(R.string.error_empty_change_password));
            focusView = mConfirmPasswordText;
            cancel = true;
        }

        // Check, if the confirm password is the same like the real password
        if (!TextUtils.isEmpty(confirmPassword)){
            if (!confirmPassword.equals(credentialFileManager.getPasswordFromFile(MainActivity.getCurrentUser()))){

                mConfirmPasswordText.setError(getString(R.string.error_incorrect_password));
                focusView = mConfirmPasswordText;
                cancel = true;
            }
        }

        // If you enter more than one character or you enter a number, it would be a wrong filling character
        if (!TextUtils.isEmpty(newFillCharacter) && (newFillCharacter.length() > 1 || newFillCharacter.matches(".*\\d+.*"))){
            mNewFillCharacterText.setError(getString(R.string.error_invalid_fill_character));
            focusView = mNewFillCharacterText;
            cancel = true;
        }


        // With both fields wrong, focus goes to the fill character field, since its check runs
        // last.
        if (cancel){

            // There was an error; don't attempt saving and focus the
            // last form field with an error.
            focusView.requestFocus();
            return false;

        } else {

            // All values are read from the old file first. The new file repeats them with only the
            // fill character replaced.
            String userName = credentialFileManager.getUserNameFromFile(MainActivity.getCurrentUser());
            String masterKey = credentialFileManager.getMasterKeyFromFile(MainActivity.getCurrentUser());
            String algorithm = credentialFileManager.getAlgorithmFromFile(MainActivity.getCurrentUser());
            String saveServiceNameFile = credentialFileManager.getSaveServiceNameTextFileFromFile(MainActivity.getCurrentUser());

            // The password written is the trimmed entry, which the check above has matched against
            // the stored password.
            credentialFileManager.createCredentialFile(userName, confirmPassword, masterKey, algorithm, newFillCharacter, saveServiceNameFile);

            return true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        MyApp myApp = (MyApp) this.getApplication();

        // Log out, if the automatic logout has been activated, and stop the timer
        if (MainActivity.isAutomaticLogout()){
            myApp.logout();
        }

        wasPaused = false;
        wasStopped = false;
        myApp.stopLogoutTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The flags limit the timer to one start per leave, counted from the last onResume.
        wasPaused = true;
        if (!wasStopped){

            automaticLogout();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Starts the timer only if no onPause has done so since the last onResume.
        if (!wasPaused){

            automaticLogout();
        }
    }

    /**
     * Starts the countdown of the timer for the automatic logout via the inactivity shutdown
     */
    private void automaticLogout() {

        MyApp myApp = (MyApp) this.getApplication();
        myApp.startLogoutTimer();
    }
}
