/*
 * Shows the signed-in user's stored profile values as buttons, each opening a screen that changes
 * that value, and offers profile export and user deletion behind confirmation popups. onCreate
 * wires the navigation drawer, toolbar and buttons. fillProfileButtons then reads each value for
 * MainActivity.getCurrentUser() from a new CredentialFileManager and renders it as a two-colour
 * label, hiding the password and master key. Both popups store their inflated layout in the shared
 * popupView field, and attemptDeleteUser reads the typed password from it. The lifecycle methods
 * drive MyApp's logout timer: onPause or onStop starts it, and onResume stops it after logging out
 * if MainActivity reports that an automatic logout is due.
 */
package sytezo.pwg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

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

/**
 *  This class represents the activity named 'ProfileActivity'.
 */
public class ProfileActivity extends Activity {

    /**
     * Kept as a field so the navigation listener can close the drawer and the toolbar icon can
     * open it after onCreate returns.
     */
    private DrawerLayout mDrawerLayoutProfile;
    /**
     * Layout of whichever popup was inflated last; showExportDialog and showDeleteUser both
     * overwrite it, so attemptDeleteUser finds the password field only while the delete popup is
     * the latest one.
     */
    private View popupView;

    /**
     * Kept so the tooltip toggle can swap this button's icon between its opened and closed images.
     */
    private ImageButton mExportProfileInfoButton;
    /**
     * Null means the export tooltip is hidden; showExportProfileInfo uses this to decide whether
     * to show or remove it.
     */
    private ToolTipView mExportProfileToolTipView;

    /**
     * Lifecycle flags that keep onPause and onStop from both starting the logout timer in one
     * pass; onResume resets them to false.
     */
    private boolean wasPaused = false;
    private boolean wasStopped = false;

    /**
     *
     * @param savedInstanceState current saved instance state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call below, or every lookup returns null.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);

        // Setup drawer view
        mDrawerLayoutProfile = findViewById(R.id.drawer_layout_profile);
        NavigationView mNavigationView;
        mNavigationView = findViewById(R.id.nav_view_profile);

        // display header text in drawer
        View headerView = mNavigationView.getHeaderView(0);
        // The drawer header shows the current user's name as held by MainActivity.
        TextView navUsername = headerView.findViewById(R.id.nav_header_user);
        navUsername.setText(MainActivity.getCurrentUser());

        // display "Go Pro"-Button
        Button buttonGoProAtNavDrawer = headerView.findViewById(R.id.nav_go_pro);
        // Prompt and subtitle are joined by a newline so the two spans below can colour each part
        // separately.
        String buttonText = getString(R.string.prompt_go_pro) + "\n" + getString(R.string.pwg_pro_button_text);
        SpannableString ss = new SpannableString(buttonText);
        // The first span runs from 0 up to the newline, in the primary colour; the second starts
        // at the newline and runs to the end, in the dark primary colour. For "Go\nPro", indexOf
        // gives 2, so the spans are [0,2) and [2,6).
        ss.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(this.getResources(), R.color.colorPrimary, null)),0, buttonText.indexOf("\n"),0);
        ss.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(this.getResources(), R.color.colorPrimaryDark, null)),buttonText.indexOf("\n"), buttonText.length(), 0);
        buttonGoProAtNavDrawer.setText(ss, TextView.BufferType.SPANNABLE);
        buttonGoProAtNavDrawer.setOnClickListener(view -> {
            MyApp.goToProVersionInAppStore(ProfileActivity.this);
        });

        // Show the pro image on the third nav drawer item
        Menu menu = mNavigationView.getMenu();
        // Index 2 is the third entry in menu order; it gets an extra view showing the pro image
        // next to its title.
        MenuItem item = menu.getItem(2);
        item.setActionView(R.layout.menu_pwg_pro_image);

        // Set check on nav_profile
        mNavigationView.setCheckedItem(R.id.nav_profile);

        // Define OnNavigationItemSelectedListener
        mNavigationView.setNavigationItemSelectedListener(menuItem -> {
            // The item is checked and the drawer closed before switching, so the drawer is already
            // shut when the next screen starts.
            menuItem.setChecked(true);
            mDrawerLayoutProfile.closeDrawers();
            switch (menuItem.getItemId()) {
                case R.id.nav_code_generator:
                    changeToCodeGenerator();
                    break;
                case R.id.nav_pwg_connect:
                    changeToGetPro();
                    break;
                case R.id.nav_feedback:
                    changeToFeedback();
                    break;
                case R.id.nav_about:
                    changeToAbout();
                    break;
                case R.id.nav_logout:
                    // Logout is delegated to the application object, which owns the session state
                    // shared across activities.
                    MyApp myApp = (MyApp) getApplication();
                    myApp.logout();
                    break;
                default:
                    break;
            }
            // Returning true tells NavigationView to show the item as selected.
            return true;
        });

        Toolbar toolbar = findViewById(R.id.toolbarProfile);
        // The title is set from a string resource before the navigation icon and its click handler
        // are added.
        toolbar.setTitle(getString(R.string.profile_header));

        toolbar.setNavigationIcon(R.drawable.ic_menu);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the drawer from the start edge, which is left in left-to-right layouts.
                mDrawerLayoutProfile.openDrawer(GravityCompat.START);
            }
        });

        // Labels are filled once here; the method is public and rebuilds every label and listener
        // from the stored values on each call.
        fillProfileButtons();

        // Delete-User Button
        Button mDeleteUserButton = findViewById(R.id.delete_user_button);
        mDeleteUserButton.setOnClickListener(view -> {
            // Deletion only asks for confirmation here; the actual work happens in the popup's yes
            // handler.
            showDeleteUser();
        });

        mExportProfileInfoButton = findViewById(R.id.InfoButtonExportProfile);
        // Each tap toggles the export tooltip.
        mExportProfileInfoButton.setOnClickListener(view -> showExportProfileInfo());

        // Export Profile Button
        ImageButton mExportProfileButton = findViewById(R.id.export_profile_btn);
        mExportProfileButton.setOnClickListener(view -> {
            // Export also needs confirmation in a popup before anything is written.
            showExportDialog();
        });
    }

    /**
     * shows a popup window where the user can decide to export his profile or not.
     */
    private void showExportDialog() {
        // The popup layout is inflated without a parent, so its size comes from the wrap-content
        // values given to the PopupWindow below.
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // Inflate popup window layout
        popupView = inflater.inflate(R.layout.popup_window_export_profile, null);

        // Create the popup window
        int width = LinearLayout.LayoutParams.WRAP_CONTENT;
        int height = LinearLayout.LayoutParams.WRAP_CONTENT;
        boolean focusable = true;
        // Focusable lets the popup take key and touch focus away from the activity while it is
        // shown.
        final PopupWindow popupWindow = new PopupWindow(popupView, width, height, focusable);

        // A background drawable is set so the popup draws on an opaque white surface.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // Set an elevation value for popup window
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setElevation exists only from Lollipop (API 21) on, so older devices get a popup
            // without a shadow.
            popupWindow.setElevation(30f);
        }

        // Show the popup window
        // which view you pass in doesn't matter, it is only used for the window token
        View root = this.findViewById(R.id.profile_scrollview);
        // Centred in the window with zero offsets.
        popupWindow.showAtLocation(root, Gravity.CENTER, 0, 0);

        // Get the widgets reference from custom view
        Button buttonYes = popupView.findViewById(R.id.button_yes);
        // Both buttons are looked up in the popup's own layout, not the activity's.
        Button buttonNo = popupView.findViewById(R.id.button_no);

        // Set click listeners for the popup window buttons
        buttonYes.setOnClickListener(view -> {
            // Export the profile, then dismiss the popup window
            try {
                // On success exportProfile shows its own success snackbar, so this handler only
                // needs to handle failure.
                exportProfile();
            } catch (IOException | NoSuchAlgorithmException e) {
                e.printStackTrace();
                // Only IOException and NoSuchAlgorithmException are caught here; the user sees a
                // failure snackbar and the popup still closes.
                Snackbar.make(findViewById(R.id.profile_scrollview), getString(R.string.export_failure), Snackbar.LENGTH_LONG).show();
            }
            // The popup is dismissed whether or not the export worked.
            popupWindow.dismiss();
        });
        buttonNo.setOnClickListener(view -> {
            // Dismiss the popup window
            popupWindow.dismiss();
        });
    }

    /**
     * exports the profile information into a file.
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    private void exportProfile() throws IOException, NoSuchAlgorithmException {
        // A new manager is created per call, so values are read at the time of export and not
        // cached from when the screen opened.
        CredentialFileManager credentialFileManager = new CredentialFileManager();

        // All six values are read for the same current user, then passed in the order user,
        // password, master key, algorithm, fill character, save-service-names, which differs from
        // the order they are read in.
        String exportUser = credentialFileManager.getUserNameFromFile(MainActivity.getCurrentUser());
        String exportedAlgorithm = credentialFileManager.getAlgorithmFromFile(MainActivity.getCurrentUser());
        String exportedMasterKey = credentialFileManager.getMasterKeyFromFile(MainActivity.getCurrentUser());
        String exportedFillCharacter = credentialFileManager.getFillCharacterFromFile(MainActivity.getCurrentUser());
        String exportedSaveServiceNames = credentialFileManager.getSaveServiceNameTextFileFromFile(MainActivity.getCurrentUser());
        String exportedPassword = credentialFileManager.getPasswordFromFile(MainActivity.getCurrentUser());
        credentialFileManager.exportCredentialFile(exportUser, exportedPassword, exportedMasterKey, exportedAlgorithm, exportedFillCharacter, exportedSaveServiceNames);

        View root = this.findViewById(R.id.profile_scrollview);
        // Reached only if neither the reads nor the export threw, so a success message never
        // follows a failure.
        Snackbar.make(root, getString(R.string.export_success), Snackbar.LENGTH_LONG).show();
    }

    /**
     * shows or hides an export information text view.
     */
    private void showExportProfileInfo() {
        // The tooltip is attached to this layout and points at the export button, not at the info
        // button that was tapped.
        ToolTipRelativeLayout toolTipRelativeLayout = findViewById(R.id.InfoButtonExportProfileToolTip);
        // A null field means no tooltip is visible, so this tap shows one; otherwise the else
        // branch removes it.
        if (mExportProfileToolTipView == null) {
            ToolTip toolTip = new ToolTip()
                    .withText(getString(R.string.info_export_profile))
                    .withAnimationType(ToolTip.AnimationType.FROM_MASTER_VIEW)
                    .withTextColor(Color.BLACK)
                    .withColor(Color.rgb(0,176, 240))
                    .withShadow();
            // While the tooltip is open, the info button shows its toolbar-clicked icon; every
            // path that closes the tooltip restores ic_info_clicked.
            mExportProfileInfoButton.setImageResource(R.drawable.ic_info_toolbar_clicked);
            mExportProfileToolTipView = toolTipRelativeLayout.showToolTipForView(toolTip, findViewById(R.id.export_profile_btn));
            // Tapping the tooltip itself closes it in the same way as tapping the info button
            // again, clearing the field so the next tap shows it anew.
            mExportProfileToolTipView.setOnToolTipViewClickedListener(view -> {
                mExportProfileToolTipView.remove();
                mExportProfileToolTipView = null;
                mExportProfileInfoButton.setImageResource(R.drawable.ic_info_clicked);
            });
        } else {
            // Removal and setting the field back to null must happen together, or the next tap
            // would try to remove a tooltip that is gone.
            mExportProfileToolTipView.remove();
            mExportProfileToolTipView = null;
            mExportProfileInfoButton.setImageResource(R.drawable.ic_info_clicked);
        }
    }

    /**
     * fills the profile buttons with login name, password, master key, algorithm, fill character,
     * and saveServiceName setting which is stored in the CredentialFileManager.
     */
    public void fillProfileButtons() {
        // One manager serves all six reads in this call, each keyed by the current user's name.
        CredentialFileManager credentialFileManager = new CredentialFileManager();

        final Button profileChangeLoginName = findViewById(R.id.profile_login_name);

        // Each label is "prompt\nvalue", and the two spans that follow split it at the first
        // newline. For "Login\nabc", indexOf gives 5, so the prompt span is [0,5) and the value
        // span is [5,9). A newline inside the prompt resource would move that split.
        String loginNameText = getString(R.string.prompt_login_name) + "\n" + credentialFileManager.getUserNameFromFile(MainActivity.getCurrentUser());
        SpannableString ss_textViewLoginName = new SpannableString(loginNameText);
        ss_textViewLoginName.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(this.getResources(), R.color.colorPrimary, null)),0, loginNameText.indexOf("\n"),0);
        ss_textViewLoginName.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(this.getResources(), R.color.colorPrimaryDark, null)),loginNameText.indexOf("\n"), loginNameText.length(), 0);

        profileChangeLoginName.setText(ss_textViewLoginName, TextView.BufferType.SPANNABLE);
        profileChangeLoginName.setOnClickListener(view -> {
            // Tapping the label opens the change screen for that value; the label is refreshed
            // only when this method runs again.
            changeToChangeLoginName();
        });

        final Button profileChangePassword = findViewById(R.id.profile_password);
        String credentialFilePassword = credentialFileManager.getPasswordFromFile(MainActivity.getCurrentUser());
        // The regex "." matches any character except line terminators, so "abc1" is shown as
        // "****" and only the length of the stored password can be seen.
        String password = credentialFilePassword.replaceAll(".","*");
        String passwordStar = getString(R.string.prompt_password) + "\n" + password;
        SpannableString ss_textViewPassword = new SpannableString(passwordStar);
        ss_textViewPassword.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(this.getResources(), R.color.colorPrimary, null)),0, passwordStar.indexOf("\n"),0);
        ss_textViewPassword.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(this.getResources(), R.color.colorPrimaryDark, null)),passwordStar.indexOf("\n"), passwordStar.length(), 0);

        profileChangePassword.setText(ss_textViewPassword, TextView.BufferType.SPANNABLE);
        profileChangePassword.setOnClickListener(view -> {
            changeToChangePassword();
        });

        final Button profileChangeMasterKey = findViewById(R.id.profile_master_key);
        String credentialFileMasterkey = credentialFileManager.getMasterKeyFromFile(MainActivity.getCurrentUser());
        // Hidden in the same way as the password: one asterisk for each character.
        String masterKey = credentialFileMasterkey.replaceAll(".","*");
        String masterKeyStar = getString(R.string.prompt_master_key) + "\n" + masterKey;

        SpannableString ss_textViewMasterKey = new SpannableString(masterKeyStar);
        ss_textViewMasterKey.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(this.getResources(), R.color.colorPrimary, null)),0, masterKeyStar.indexOf("\n"),0);
        ss_textViewMasterKey.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(this.getResources(), R.color.colorPrimaryDark, null)),masterKeyStar.indexOf("\n"), masterKeyStar.length(), 0);

        profileChangeMasterKey.setText(ss_textViewMasterKey, TextView.BufferType.SPANNABLE);
        profileChangeMasterKey.setOnClickListener(view -> {
            changeToChangeMasterKey();
        });

        final Button profileChangeAlgorithm = findViewById(R.id.profile_algorithm);

        String fileAlgorithm = credentialFileManager.getAlgorithmFromFile(MainActivity.getCurrentUser());
        String algorithmString;
        // Stored values longer than the algorithm_next_two_char resource are turned into a display
        // name by Algorithm; shorter or equal ones are shown as stored. If that resource held 4
        // characters, a 10-character value would be converted and a 3-character one shown
        // unchanged.
        if (fileAlgorithm.length() > getString(R.string.algorithm_next_two_char).length()) {
            algorithmString = Algorithm.getNameFromAlgorithmString(fileAlgorithm);
        } else {
            algorithmString = fileAlgorithm;
        }

        String algorithmText = getString(R.string.prompt_algorithm) + "\n" + algorithmString;

        SpannableString ss_textViewAlgorithm = new SpannableString(algorithmText);
        ss_textViewAlgorithm.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(this.getResources(), R.color.colorPrimary, null)),0, algorithmText.indexOf("\n"),0);
        ss_textViewAlgorithm.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(this.getResources(), R.color.colorPrimaryDark, null)),algorithmText.indexOf("\n"), algorithmText.length(), 0);

        profileChangeAlgorithm.setText(ss_textViewAlgorithm, TextView.BufferType.SPANNABLE);
        profileChangeAlgorithm.setOnClickListener(view -> {
            changeToChangeAlgorithm();
        });

        final Button profileChangeFillCharacter = findViewById(R.id.profile_fill_character);

        // The fill character is shown unmasked, exactly as stored.
        String credentialFileFillCharacter = credentialFileManager.getFillCharacterFromFile(MainActivity.getCurrentUser());
        String fillCharacterText = getString(R.string.prompt_fill_character) + "\n" + credentialFileFillCharacter;
        SpannableString ss_textViewFillCharacter = new SpannableString(fillCharacterText);
        ss_textViewFillCharacter.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(this.getResources(), R.color.colorPrimary, null)),0, fillCharacterText.indexOf("\n"),0);
        ss_textViewFillCharacter.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(this.getResources(), R.color.colorPrimaryDark, null)),fillCharacterText.indexOf("\n"), fillCharacterText.length(), 0);

        profileChangeFillCharacter.setText(ss_textViewFillCharacter, TextView.BufferType.SPANNABLE);
        profileChangeFillCharacter.setOnClickListener(view -> {
            changeToChangeFillCharacter();
        });

        final Button profileChangeSaveServiceNames = findViewById(R.id.profile_save_service_names);

        String credentialFileSaveServiceNames = credentialFileManager.getSaveServiceNameTextFileFromFile(MainActivity.getCurrentUser());
        String activated;
        // Only an empty stored string counts as deactivated; any other content, even whitespace,
        // shows the activated text.
        if (credentialFileSaveServiceNames.isEmpty()) {
            activated = getString(R.string.txt_save_service_names_deactivated);
        } else {
            activated = getString(R.string.txt_save_service_names_activated);
        }
        String saveServiceNames = getString(R.string.prompt_save_service_names) + "\n" + activated;

        SpannableString ss_textViewSaveServiceNames = new SpannableString(saveServiceNames);
        ss_textViewSaveServiceNames.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(this.getResources(), R.color.colorPrimary, null)),0, saveServiceNames.indexOf("\n"),0);
        ss_textViewSaveServiceNames.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(this.getResources(), R.color.colorPrimaryDark, null)),saveServiceNames.indexOf("\n"), saveServiceNames.length(), 0);

        profileChangeSaveServiceNames.setText(ss_textViewSaveServiceNames, TextView.BufferType.SPANNABLE);
        profileChangeSaveServiceNames.setOnClickListener(view -> {
            changeToChangeSaveServiceNames();
        });
    }
    /**
     * shows a popup window where the user can decide to delete his profile or not -
     * in this case, a password is needed.
     */
    private void showDeleteUser() {
        // Built the same way as the export popup, but this layout also holds a password field that
        // attemptDeleteUser reads.
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // Inflate popup window layout
        popupView = inflater.inflate(R.layout.popup_window_profile_delete_user, null);

        // Create the popup window
        int width = LinearLayout.LayoutParams.WRAP_CONTENT;
        int height = LinearLayout.LayoutParams.WRAP_CONTENT;
        boolean focusable = true;
        // Focusable matters here because the popup contains an EditText that needs keyboard input.
        final PopupWindow popupWindow = new PopupWindow(popupView, width, height, focusable);

        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        // Set an elevation value for popup window
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.setElevation(30f);
        }

        // Show the popup window
        // which view you pass in doesn't matter, it is only used for the window token
        View root = this.findViewById(R.id.profile_scrollview);
        // The scroll view only supplies the window token; the popup is centred on screen.
        popupWindow.showAtLocation(root, Gravity.CENTER, 0, 0);

        // Get the widgets reference from custom view
        Button buttonYes = popupView.findViewById(R.id.button_yes);
        Button buttonNo = popupView.findViewById(R.id.button_no);

        // Set click listeners for the popup window buttons
        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delete the user and dismiss the popup window if the password matches
                if (attemptDeleteUser()) {
                    // The user file is deleted while MainActivity still reports the current user,
                    // before logout runs.
                    CredentialFileManager.deleteUserFile(MainActivity.getCurrentUser());

                    MyApp myApp = (MyApp) getApplication();
                    myApp.logout();

                    // The saved username and remember-me flag are cleared after logout.
                    deleteLoginDataInPreferences();

                    // The popup closes only on success; on a wrong or empty password it stays open
                    // with the error shown on the field.
                    popupWindow.dismiss();
                }
            }
        });
        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismiss the popup window
                popupWindow.dismiss();
            }
        });
    }

    /**
     * attempts to delete a user file of a current user.
     * @return true if a user file will be deleted, false if not.
     */
    private boolean attemptDeleteUser() {
        // Both failure checks set an error on the password field and move focus to it so the user
        // can retype.
        View focusView;

        EditText passwordText = popupView.findViewById(R.id.delete_user_password);

        // Store values at the time of the delete attempt.
        String deleteUserPassword = passwordText.getText().toString();

        CredentialFileManager credentialFileManager = new CredentialFileManager();

        focusView = passwordText;
        // An empty entry is rejected before the stored password is read at all.
        if (TextUtils.isEmpty(deleteUserPassword)) {
            passwordText.setError(getString(R.string.error_missing_password));
            focusView.requestFocus();
            return false;
        }
        // The stored password for the current user is the reference value for the comparison.
        String loginPassword = credentialFileManager.getPasswordFromFile(MainActivity.getCurrentUser());

        // A wrong password returns false, so showDeleteUser leaves the file, the session and the
        // preferences untouched.
        if (!TextUtils.isEmpty(deleteUserPassword) && !isSamePassword(loginPassword, deleteUserPassword)) {
            passwordText.setError(getString(R.string.error_passwords_not_equal));
            focusView.requestFocus();
            return false;
        }
        // Returning true lets showDeleteUser delete the file, log out and clear the preferences.
        return true;
    }

    /**
     * checks the passwords for equality.
     * @param credentialFilePassword the password stored in the CredentialFileManager.
     * @param inputPassword the password entered by a current user.
     * @return true if both password are the same, false if not.
     */
    private boolean isSamePassword(String credentialFilePassword, String inputPassword) {
        // String.equals is exact and case-sensitive, so "Abc" does not match "abc"; the stored
        // value is the receiver.
        return credentialFilePassword.equals(inputPassword);
    }

    /**
     * change to GetProActivity.
     */
    private void changeToGetPro() {
        Intent i = new Intent(this, GetProActivity.class);
        // This extra tells GetProActivity that it was opened from the drawer menu.
        i.putExtra("CameFromDrawerMenu", true);
        startActivity(i);
    }

    /**
     * change to CodeGeneratorActivity.
     */
    private void changeToCodeGenerator() {
        // Each navigation helper starts a new activity instance and leaves this one in the back
        // stack.
        Intent i = new Intent(this, CodeGeneratorActivity.class);
        startActivity(i);
    }
    /**
     * change to AboutActivity.
     */
    private void changeToAbout() {
        Intent i = new Intent(this, AboutActivity.class);
        startActivity(i);
    }

    /**
     * change to FeedbackActivity.
     */
    private void changeToFeedback() {
        Intent i = new Intent(this, FeedbackActivity.class);
        startActivity(i);
    }

    /**
     * change to LoginNameChangeActivity.
     */
    private void changeToChangeLoginName() {
        Intent i = new Intent(this, LoginNameChangeActivity.class);
        startActivity(i);
    }

    /**
     * change to PasswordChangeActivity.
     */
    private void changeToChangePassword() {
        Intent i = new Intent(this, PasswordChangeActivity.class);
        startActivity(i);
    }

    /**
     * change to MasterKeyChangeActivity.
     */
    private void changeToChangeMasterKey() {
        Intent i = new Intent(this, MasterKeyChangeActivity.class);
        startActivity(i);
    }

    /**
     * change to FillCharacterChangeActivity.
     */
    private void changeToChangeFillCharacter() {
        Intent i = new Intent(this, FillCharacterChangeActivity.class);
        startActivity(i);
    }

    /**
     * change to AlgorithmChangeActivity.
     */
    private void changeToChangeAlgorithm() {
        Intent i = new Intent(this, AlgorithmChangeActivity.class);
        startActivity(i);
    }

    /**
     * change to SaveServiceNamesChangeActivity.
     */
    private void changeToChangeSaveServiceNames() {
        Intent i = new Intent(this, SaveServiceNamesChangeActivity.class);
        startActivity(i);
    }

    /**
     * delete information of shared preferences, where the current user is saved.
     */
    private void deleteLoginDataInPreferences() {
        // MODE_PRIVATE opens the app's own preferences file under MyApp.PREFS_NAME.
        SharedPreferences sharedPref = getSharedPreferences(MyApp.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Removes the saved login name and turns remember-me off, so the deleted user is not
        // offered on the next login.
        editor.remove(MyApp.PREF_UNAME);
        editor.putBoolean(MyApp.PREF_REMEMBER_ME, false);
        // apply writes asynchronously and does not report failure, unlike commit.
        editor.apply();
    }

    /**
     * minimizes the app instead of going back.
     */
    @Override
    public void onBackPressed () {
        // Back never finishes this activity; it sends the app to the home screen, so the profile
        // stays at the top of the task.
        minimizeApp();
    }

    /**
     * minimizes the app by showing the home screen.
     */
    private void minimizeApp() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        // A MAIN intent in the HOME category resolves to the device launcher.
        startMain.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK starts the launcher in its own task, not on top of this app's task.
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    /**
     * logs out the current user if an automatic logout is due and stops the logout timer.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MyApp myApp = (MyApp) getApplication();
        // Logout is checked before the timer is stopped, so a timeout that passed while the app
        // was in the background still ends the session on return.
        if (MainActivity.isAutomaticLogout()) {
            myApp.logout();
        }
        // Both flags are cleared so the next onPause or onStop can start the timer again.
        wasPaused = false;
        wasStopped = false;
        // The timer runs only while this screen is not in the foreground.
        myApp.stopLogoutTimer();
    }

    /**
     * starts the logout timer unless the activity was already stopped.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Set before the check so the onStop that usually follows knows the timer has already been
        // started.
        wasPaused = true;
        if (!wasStopped) {
            // Starts the timer at the first sign of leaving the screen.
            automaticLogout();
        }
    }

    /**
     * starts the logout timer unless the activity was already paused.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // If onPause already ran and started the timer, onStop leaves it alone, so a normal
        // pause-then-stop starts it once.
        if (!wasPaused) {
            automaticLogout();
        }
    }

    /**
     * starts the logout timer.
     */
    private void automaticLogout() {
        MyApp myApp = (MyApp) getApplication();

        // to run auto-logout on onPause() / onStop()
        myApp.startLogoutTimer();
    }
}
