/*
 * Lets the current user switch the saving of service names on or off and set the text file name
 * for it, after re-entering their password. On creation it reads the stored file name through
 * CredentialFileManager: a non-empty value checks the switch and prefills the field. Save runs
 * attemptSaveNewSaveServices, which validates the input and, if it passes, rewrites the credential
 * file with the user's other stored values and the new name, then opens ProfileActivity. The
 * lifecycle callbacks share the wasPaused and wasStopped flags so that the app's logout timer
 * starts once when the screen leaves the foreground and stops on resume.
 */
package sytezo.pwg.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import sytezo.pwg.ProfileActivity;
import sytezo.pwg.R;
import sytezo.pwg.main.MainActivity;
import sytezo.pwg.main.MyApp;
import sytezo.pwg.manager.CredentialFileManager;

public class SaveServiceNamesChangeActivity extends Activity {

    private EditText mNewTextFileNameText;
    private EditText mConfirmPasswordText;
    private Switch mActivateSaveServiceNames;
    private ImageButton mSaveServiceNamesInfoButton;
    /**
     * The tooltip currently shown, or null when none is; showSaveServiceNamesInfo uses this to
     * decide whether a click shows or hides it.
     */
    private ToolTipView saveServiceNamesToolTipView;
    /**
     * Cleared in onResume; onPause sets wasPaused, so the onStop that follows a pause does not
     * start the logout timer a second time.
     */
    private boolean wasPaused = false;      //variable needed to determine if the activity was paused
    private boolean wasStopped = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_service_name_change);

        //Views
        mNewTextFileNameText = findViewById(R.id.txt_file_name);
        mConfirmPasswordText = findViewById(R.id.change_save_service_names_password);
        mActivateSaveServiceNames = findViewById(R.id.activate_service_name_switch);

        //load save service names settings
        CredentialFileManager credentialFileManager = new CredentialFileManager();
        // An empty result means saving is off; any other value is the file name and is shown in
        // the field.
        String saveServiceNamesActive = credentialFileManager.getSaveServiceNameTextFileFromFile(MainActivity.getCurrentUser());
        if(!saveServiceNamesActive.isEmpty()){
        mActivateSaveServiceNames.setChecked(true);
        mNewTextFileNameText.setText(credentialFileManager.getSaveServiceNameTextFileFromFile(MainActivity.getCurrentUser()));
        }

        //Toolbar
        Toolbar myToolbarChangeSaveServiceNames = findViewById(R.id.toolbarChangeSaveServiceNames);
        myToolbarChangeSaveServiceNames.setTitle(getString(R.string.profile_header));
        myToolbarChangeSaveServiceNames.setNavigationIcon(R.drawable.ic_back_arrow);
        myToolbarChangeSaveServiceNames.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Going back starts ProfileActivity as a new screen instead of finishing this one.
                startActivity(new Intent(SaveServiceNamesChangeActivity.this, ProfileActivity.class));
            }
        });

        //Buttons
        Button buttonCancel = findViewById(R.id.button_change_save_service_names_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startActivity(new Intent(SaveServiceNamesChangeActivity.this, ProfileActivity.class));
            }
        });

        Button buttonSave = findViewById(R.id.button_change_save_service_names_save);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    // ProfileActivity opens only when validation passed and the file was
                    // rewritten; on false the field errors stay visible on this screen.
                    if (attemptSaveNewSaveServices())
                        startActivity(new Intent(SaveServiceNamesChangeActivity.this, ProfileActivity.class));
                } catch (IOException | NoSuchAlgorithmException e) {
                    // Errors from reading or rewriting the credential file appear as a toast with
                    // the exception message, and the user stays on this screen.
                    Toast.makeText(SaveServiceNamesChangeActivity.this, getString(R.string.toast_error_while_changing_fill_character) + e.getMessage(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });

        mSaveServiceNamesInfoButton = findViewById(R.id.InfoSaveServiceNames);
        mSaveServiceNamesInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSaveServiceNamesInfo();
            }
        });
    }

    //method to show tool tip for the save service names info button
    private void showSaveServiceNamesInfo() {
        /* Toggle true/false */
        ToolTipRelativeLayout toolTipRelativeLayout = findViewById(R.id.InfoButtonSaveServiceNameToolTip);
        // When no tooltip exists, this branch builds and shows one; otherwise the else branch
        // removes it, so each click toggles the tooltip.
        if (saveServiceNamesToolTipView == null) {
            ToolTip saveServiceNamesToolTip = new ToolTip()
                    .withText(getString(R.string.info_save_service_names))
                    .withAnimationType(ToolTip.AnimationType.FROM_MASTER_VIEW)
                    .withTextColor(Color.BLACK)
                    .withColor(Color.rgb(0, 176, 240))
                    .withShadow();

            // The icon is swapped only on API 16 and higher, both here and where the tooltip is
            // removed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                mSaveServiceNamesInfoButton.setImageResource(R.drawable.ic_info_clicked);

            // The tooltip is anchored to the file name field, not to the info button.
            saveServiceNamesToolTipView = toolTipRelativeLayout.showToolTipForView(saveServiceNamesToolTip, findViewById(R.id.txt_file_name));
            saveServiceNamesToolTipView.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
                @Override
                public void onToolTipViewClicked(ToolTipView toolTipView) {
                    // Tapping the tooltip closes it with the same reset as the else branch, so the
                    // next click on the info button shows it again.
                    saveServiceNamesToolTipView.remove();
                    saveServiceNamesToolTipView = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        mSaveServiceNamesInfoButton.setImageResource(R.drawable.ic_info);
                }
            });

        } else {
            saveServiceNamesToolTipView.remove();
            saveServiceNamesToolTipView = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                mSaveServiceNamesInfoButton.setImageResource(R.drawable.ic_info);


        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, ProfileActivity is started.
        startActivity(new Intent(SaveServiceNamesChangeActivity.this, ProfileActivity.class));
    }

    /**
     * Returns true only when every check passes and the credential file has been rewritten. All
     * checks run and each failing field gets its error, but focus goes to the last field that
     * failed: an empty password together with an empty name and the switch on marks both fields
     * and focuses the file name.
     */
    private boolean attemptSaveNewSaveServices() throws IOException, NoSuchAlgorithmException {

        mConfirmPasswordText.setError(null);
        mNewTextFileNameText.setError(null);

        CredentialFileManager credentialFileManager = new CredentialFileManager();
        boolean cancel = false;
        View focusView = null;

        // Store values at the time of the save attempt.
        String newTextFileName = mNewTextFileNameText.getText().toString().trim();
        String password = mConfirmPasswordText.getText().toString().trim();

        // Check for empty field
        if (TextUtils.isEmpty(password)) {
            mConfirmPasswordText.setError(getString(R.string.error_empty_change_password));
            focusView = mConfirmPasswordText;
            cancel = true;
        }

        // Check if password is correct
        if (!TextUtils.isEmpty(password) && !password.equals(credentialFileManager.getPasswordFromFile(MainActivity.getCurrentUser()))) {
            mConfirmPasswordText.setError(getString(R.string.error_incorrect_password));
            focusView = mConfirmPasswordText;
            cancel = true;
        }

        //Check if file name is empty and activate switch was activated
        if (TextUtils.isEmpty(newTextFileName) && mActivateSaveServiceNames.isChecked()) {
            mNewTextFileNameText.setError(getString(R.string.error_empty_txt_file_name));
            focusView = mNewTextFileNameText;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {

            //Code when save service names were deactivated
            if (!mActivateSaveServiceNames.isChecked()) {
                // Storing an empty name is how "off" is saved, matching the isEmpty check in
                // onCreate; for example, "notes.txt" typed with the switch off is saved as "".
                newTextFileName = "";
            }

            //Get user data
            String username = credentialFileManager.getUserNameFromFile(MainActivity.getCurrentUser());
            // The other stored values are read back so that the rewrite keeps them; the password
            // passed in is the entered one, which has just been checked against the stored one.
            String masterKey = credentialFileManager.getMasterKeyFromFile(MainActivity.getCurrentUser());
            String algorithm = credentialFileManager.getAlgorithmFromFile(MainActivity.getCurrentUser());
            String fillCharacter = credentialFileManager.getFillCharacterFromFile(MainActivity.getCurrentUser());

            //Recreate credentials file with updated text file name
            credentialFileManager.createCredentialFile(username, password, masterKey, algorithm, fillCharacter, newTextFileName);

            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApp app = (MyApp) getApplication();

        /* If automatic logout is enabled the user is logged out if he returns to the app */
        if (MainActivity.isAutomaticLogout()) {
            app.logout();
        }

        wasPaused = false;
        wasStopped = false;

        /* The timer is stopped in case the app was already in the background */
        app.stopLogoutTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        wasPaused = true;
        // Pause normally comes before stop, so the timer usually starts here and onStop then skips
        // it.
        if (!wasStopped) {
            automaticLogout();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Starts the timer only when no pause was recorded since the last resume.
        if (!wasPaused) {
            automaticLogout();
        }
    }

    /**
     * This method starts the automatic logout
     */
    private void automaticLogout() {
        MyApp app = (MyApp) getApplication();
        app.startLogoutTimer();
    }
}
