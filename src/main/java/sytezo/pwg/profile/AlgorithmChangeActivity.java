/*
 * Lets the signed-in user choose which password algorithm is stored in their credential file.
 * onCreate reads the stored algorithm string, ticks the matching preset radio button or reveals
 * the own-algorithm button, and wires up the toolbar, cancel, save, edit and four info buttons.
 * The static changeAlgorithm holds the own algorithm across instances. It is read when the screen
 * is built and when saving, and cleared whenever the user leaves for ProfileActivity. Saving
 * checks the typed password against the file, then rewrites the whole file with the other stored
 * values unchanged. The lifecycle callbacks start the app's logout timer when the screen is left
 * and stop it on return.
 */
package sytezo.pwg.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import sytezo.pwg.CreateAlgorithmActivity;
import sytezo.pwg.ProfileActivity;
import sytezo.pwg.R;
import sytezo.pwg.main.MainActivity;
import sytezo.pwg.main.MyApp;
import sytezo.pwg.manager.Algorithm;
import sytezo.pwg.manager.CredentialFileManager;

/**
 * This activity is used to change the algorithm which is used in the app to generate the
 * passwords. The layout consists of a radio button group, where you select the algorithm you want
 * to use instead of the current one. There are some preset algorithms and the user's own algorithm,
 * if one has been created. The preset algorithms can't be edited; the own algorithm can be created
 * or edited via a button which leads to the CreateAlgorithmActivity. Furthermore there is the
 * possibility to show an info text with a tooltip for each preset algorithm. Before saving you have
 * to enter your current password. When you click on the save button, the credential file is
 * recreated with the selected algorithm and you get back to the Profile (Settings) activity.
 */
public class AlgorithmChangeActivity extends Activity {

    /**
     * Info buttons beside the four presets; each button's icon is swapped to a clicked variant
     * while its tooltip is open.
     */
    private ImageButton mNTCInfoButton;
    private ImageButton mNCInfoButton;
    private ImageButton mMSAMKInfoButton;
    private ImageButton mMRSAMKInfoButton;

    /**
     * Each tooltip view is non-null exactly while its tooltip is open, so these fields also serve
     * as open flags. The show methods check all four of them, so at most one tooltip is visible at
     * a time.
     */
    private ToolTipView ntcToolTipView;
    private ToolTipView ncToolTipView;
    private ToolTipView msamkToolTipView;
    private ToolTipView mrsamkToolTipView;

    /**
     * Field where the user retypes their current password; the value is trimmed before comparison,
     * and the trimmed value is written back into the new file.
     */
    private EditText mConfirmPasswordText;

    private RadioGroup mChangeAlgorithmRadioGroup;
    /**
     * Holds the button ticked in onCreate; attemptSaveNewAlgorithm reassigns it to whichever
     * button the group has checked at save time.
     */
    private RadioButton radioButton;

    /**
     * Together these flags keep onPause and onStop from both starting the logout timer for the
     * same departure; onResume clears both.
     */
    private boolean wasPaused = false;
    private boolean wasStopped = false;


    /**
     * Static, so it outlives this activity instance and other classes can reach it through the
     * accessors below. A non-null value means an own algorithm is pending, and it takes precedence
     * over the file when the screen is built.
     */
    private static Algorithm changeAlgorithm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_algorithm_change);
        mConfirmPasswordText = findViewById(R.id.change_algorithm_password);
        Toolbar toolbar = findViewById(R.id.toolbarChangeAlgorithm);
        toolbar.setTitle(getString(R.string.profile_header));
        toolbar.setNavigationIcon(R.drawable.ic_back_arrow);

        mChangeAlgorithmRadioGroup = findViewById(R.id.radio_group_change_algorithm);

        final CredentialFileManager manager = new CredentialFileManager();
        final String nextTwoChar = getString(R.string.algorithm_next_two_char);
        final String nextChar = getString(R.string.algorithm_next_char);
        final String mixServiceAndMasterKey = getString(R.string.algorithm_mix_service_and_master_key);
        final String mixReverseServiceAndMasterKey = getString(R.string.algorithm_mix_reverse_service_and_master_key);
        // The stored algorithm string is compared with equals against the four preset strings from
        // resources, so a preset is recognised only if the file holds exactly that text.
        String algorithmString = manager.getAlgorithmFromFile(MainActivity.getCurrentUser());

        // The file decides which button starts ticked only when no own algorithm is pending.
        if (changeAlgorithm == null){
            if (algorithmString.equals(nextTwoChar)){

                radioButton = findViewById(R.id.radio_change_algorithm_one);

            } else if (algorithmString.equals(nextChar)){

                radioButton = findViewById(R.id.radio_change_algorithm_two);

            } else if (algorithmString.equals(mixServiceAndMasterKey)){

                radioButton = findViewById(R.id.radio_change_algorithm_three);

            } else if (algorithmString.equals(mixReverseServiceAndMasterKey)){

                radioButton = findViewById(R.id.radio_change_algorithm_four);

            } else {

                // Any string that matches none of the presets is treated as an own algorithm. It
                // is parsed and cached in the static field so the save path can serialise it
                // again. The own button is hidden by default, so it is made visible here and
                // labelled with the name taken from the string.
                changeAlgorithm = Algorithm.getAlgorithmForString(algorithmString);
                radioButton = findViewById(R.id.radio_change_algorithm_own);
                radioButton.setVisibility(View.VISIBLE);
                radioButton.setText(Algorithm.getNameFromAlgorithmString(algorithmString));

            }
        } else {

            // A pending own algorithm wins over whatever the file holds, so returning here with
            // one set shows and ticks the own button, labelled with that algorithm's name.
            radioButton = findViewById(R.id.radio_change_algorithm_own);
            radioButton.setVisibility(View.VISIBLE);
            radioButton.setText(changeAlgorithm.getName());
        }
        // Every branch above assigns radioButton, so one button always starts ticked, and the
        // RadioGroup unticks the others.
        radioButton.setChecked(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the static field on leaving makes the next visit rebuild its choice
                // from the file rather than from a pending algorithm.
                setChangeAlgorithm(null);
                startActivity(new Intent(AlgorithmChangeActivity.this, ProfileActivity.class));
            }
        });

        Button cancel = findViewById(R.id.button_change_algorithm_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setChangeAlgorithm(null);
                startActivity(new Intent(AlgorithmChangeActivity.this, ProfileActivity.class));
            }
        });

        Button save = findViewById(R.id.button_change_algorithm_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    // Navigation happens only on true. On false the error is already shown on the
                    // password field and the user stays on this screen.
                    if (attemptSaveNewAlgorithm()){

                        startActivity(new Intent(AlgorithmChangeActivity.this, ProfileActivity.class));
                        setChangeAlgorithm(null);
                    }

                } catch (IOException | NoSuchAlgorithmException e) {
                    // The exception message is appended to the localized text, so the toast shows
                    // both.
                    Toast.makeText(AlgorithmChangeActivity.this, getString(R.string.toast_error_while_changing_algorithm) + e.getMessage(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });

        Button edit = findViewById(R.id.change_algo_button);

        /*
        If the edit button has been clicked, the static variable fromChangeAlgo in the
        CreateAlgorithmActivity will be set on true, so that it knows that you've come from
        here. The static variable fromRegister will be set on false.
         */
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CreateAlgorithmActivity.setFromChangeAlgo(true);
                CreateAlgorithmActivity.setFromRegister(false);
                startActivity(new Intent(AlgorithmChangeActivity.this, CreateAlgorithmActivity.class));

            }
        });

        mNTCInfoButton = findViewById(R.id.InfoButtonNTCChange);
        mNTCInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNTCInfo();
            }
        });

        mNCInfoButton = findViewById(R.id.InfoButtonNCChange);
        mNCInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNCInfo();
            }
        });

        mMSAMKInfoButton = findViewById(R.id.InfoButtonMSAMKChange);
        mMSAMKInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMSAMKInfo();
            }
        });

        mMRSAMKInfoButton = findViewById(R.id.InfoButtonMRSAMKChange);
        mMRSAMKInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMRSAMKInfo();
            }
        });

        // The hint offers editing when an own algorithm is known, whether pending or read from the
        // file, and offers creating one otherwise.
        TextView changeAlgorithmTextView = findViewById(R.id.ownAlgorithmTextView);
        if(changeAlgorithm != null){
            changeAlgorithmTextView.setText(getString(R.string.own_algorithm_info_text_edit));
        } else {
            changeAlgorithmTextView.setText(getString(R.string.own_algorithm_info_text_create));
        }
    }

    /**
     * Toggles the tooltip for the first preset. If it is open, it is closed and the icon restored.
     * If it is closed, it opens only when no other tooltip is open, so a tap while another tooltip
     * is showing does nothing. The other three show methods follow the same pattern with their own
     * text, layout and button.
     */
    private void showNTCInfo(){

        ToolTipRelativeLayout toolTipRelativeLayout = findViewById(R.id.InfoButtonNTCToolTipChange);

        if (ntcToolTipView == null){

            if(ncToolTipView == null && msamkToolTipView == null && mrsamkToolTipView == null){

                ToolTip toolTip = new ToolTip()
                        .withText(getString(R.string.info_ntc))
                        .withTextColor(Color.BLACK)
                        .withColor(Color.rgb(0, 176, 240))
                        .withAnimationType(ToolTip.AnimationType.FROM_MASTER_VIEW)
                        .withShadow();

                // The icon swap is limited to API level JELLY_BEAN and above; below that the
                // tooltip still opens, with the icon unchanged.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){

                    mNTCInfoButton.setImageResource(R.drawable.ic_info_clicked);
                }

                ntcToolTipView = toolTipRelativeLayout.showToolTipForView(toolTip, findViewById(R.id.InfoButtonNTCChange));
                // Tapping the tooltip itself closes it the same way as tapping the info button
                // again. Nulling the field lets the next tap reopen it.
                ntcToolTipView.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
                    @Override
                    public void onToolTipViewClicked(ToolTipView toolTipView) {
                        ntcToolTipView.remove();
                        ntcToolTipView = null;

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){

                            mNTCInfoButton.setImageResource(R.drawable.ic_info);
                        }
                    }
                });
            }

        } else {

            ntcToolTipView.remove();
            ntcToolTipView = null;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){

                mNTCInfoButton.setImageResource(R.drawable.ic_info);
            }
        }
    }

    /**
     * Same toggle as showNTCInfo, for the second preset's tooltip; it will not open while any of
     * the other three is showing.
     */
    private void showNCInfo(){

        ToolTipRelativeLayout toolTipRelativeLayout = findViewById(R.id.InfoButtonNCToolTipChange);

        if (ncToolTipView == null){
            if(ntcToolTipView == null && msamkToolTipView == null && mrsamkToolTipView == null){

                ToolTip toolTip = new ToolTip()
                        .withText(getString(R.string.info_nc))
                        .withTextColor(Color.BLACK)
                        .withColor(Color.rgb(0, 176, 240))
                        .withAnimationType(ToolTip.AnimationType.FROM_MASTER_VIEW)
                        .withShadow();

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){

                    mNCInfoButton.setImageResource(R.drawable.ic_info_clicked);
                }

                ncToolTipView = toolTipRelativeLayout.showToolTipForView(toolTip, findViewById(R.id.InfoButtonNCChange));
                ncToolTipView.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
                    @Override
                    public void onToolTipViewClicked(ToolTipView toolTipView) {
                        ncToolTipView.remove();
                        ncToolTipView = null;

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){

                            mNCInfoButton.setImageResource(R.drawable.ic_info);
                        }
                    }
                });
            }
        } else {

            ncToolTipView.remove();
            ncToolTipView = null;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){

                mNCInfoButton.setImageResource(R.drawable.ic_info);
            }
        }
    }

    /**
     * Same toggle, for the third preset's tooltip; it will not open while any of the other three
     * is showing.
     */
    private void showMSAMKInfo(){

        ToolTipRelativeLayout toolTipRelativeLayout = findViewById(R.id.InfoButtonMSAMKToolTipChange);

        if (msamkToolTipView == null){
            if(ntcToolTipView == null && ncToolTipView == null && mrsamkToolTipView == null){

                ToolTip toolTip = new ToolTip()
                        .withText(getString(R.string.info_msamk))
                        .withTextColor(Color.BLACK)
                        .withColor(Color.rgb(0, 176, 240))
                        .withAnimationType(ToolTip.AnimationType.FROM_MASTER_VIEW)
                        .withShadow();

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){

                    mMSAMKInfoButton.setImageResource(R.drawable.ic_info_clicked);
                }

                msamkToolTipView = toolTipRelativeLayout.showToolTipForView(toolTip, findViewById(R.id.InfoButtonMSAMKChange));
                msamkToolTipView.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
                    @Override
                    public void onToolTipViewClicked(ToolTipView toolTipView) {
                        msamkToolTipView.remove();
                        msamkToolTipView = null;

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){

                            mMSAMKInfoButton.setImageResource(R.drawable.ic_info);
                        }
                    }
                });
            }
        } else {

            msamkToolTipView.remove();
            msamkToolTipView = null;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){

                mMSAMKInfoButton.setImageResource(R.drawable.ic_info);
            }
        }
    }

    /**
     * Same toggle, for the fourth preset's tooltip; it will not open while any of the other three
     * is showing.
     */
    private void showMRSAMKInfo(){

        ToolTipRelativeLayout toolTipRelativeLayout = findViewById(R.id.InfoButtonMRSAMKToolTipChange);

        if (mrsamkToolTipView == null){

            if(ntcToolTipView == null && ncToolTipView == null && msamkToolTipView == null){

                ToolTip toolTip = new ToolTip()
                        .withText(getString(R.string.info_mrsamk))
                        .withTextColor(Color.BLACK)
                        .withColor(Color.rgb(0, 176, 240))
                        .withAnimationType(ToolTip.AnimationType.FROM_MASTER_VIEW)
                        .withShadow();

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){

                    mMRSAMKInfoButton.setImageResource(R.drawable.ic_info_clicked);
                }

                mrsamkToolTipView = toolTipRelativeLayout.showToolTipForView(toolTip, findViewById(R.id.InfoButtonMRSAMKChange));
                mrsamkToolTipView.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
                    @Override
                    public void onToolTipViewClicked(ToolTipView toolTipView) {
                        mrsamkToolTipView.remove();
                        mrsamkToolTipView = null;

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){

                            mMRSAMKInfoButton.setImageResource(R.drawable.ic_info);
                        }
                    }
                });
            }

        } else {

            mrsamkToolTipView.remove();
            mrsamkToolTipView = null;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){

                mMRSAMKInfoButton.setImageResource(R.drawable.ic_info);
            }
        }
    }

    /**
     Back button
     */
    @Override
    public void onBackPressed() {
        // super finishes this activity before ProfileActivity is started. The pending own
        // algorithm is cleared so that a later visit reads the file again.
        super.onBackPressed();
        startActivity(new Intent(this, ProfileActivity.class));
        setChangeAlgorithm(null);
    }


    /**
     * Attempts to create a new credential file with the selected algorithm.
     */
    private boolean attemptSaveNewAlgorithm() throws IOException, NoSuchAlgorithmException {

        // Reset errors.
        mConfirmPasswordText.setError(null);

        // focusView is assigned every time cancel becomes true, so requestFocus below is never
        // reached with null.
        boolean cancel = false;
        View focusView = null;

        CredentialFileManager credentialFileManager = new CredentialFileManager();

        // Surrounding spaces are removed first, so an entry of "  secret " is both checked and
        // stored as "secret".
        String confirmPassword = mConfirmPasswordText.getText().toString().trim();

        // Check for a valid password, if the user entered one.
        if (TextUtils.isEmpty(confirmPassword)){

            mConfirmPasswordText.setError(getString(R.string.error_empty_change_password));
            focusView = mConfirmPasswordText;
            cancel = true;
        }

        // Check, if the confirm password is the same like the real password
        if (!TextUtils.isEmpty(confirmPassword)){
            // The entry is compared with the password held in the current user's credential file.
            // An empty entry skips this check, because the empty-field error already applies.
            if (!confirmPassword.equals(credentialFileManager.getPasswordFromFile(MainActivity.getCurrentUser()))){

                mConfirmPasswordText.setError(getString(R.string.error_incorrect_password));
                focusView = mConfirmPasswordText;
                cancel = true;
            }
        }

        if (cancel){

            // There was an error; don't attempt saving and focus the
            // form field with an error.
            focusView.requestFocus();
            return false;

        } else {

            String algorithmToSave;

            // The checked button is looked up again instead of reusing the one ticked in onCreate,
            // because the user may have changed the selection.
            radioButton = findViewById(mChangeAlgorithmRadioGroup.getCheckedRadioButtonId());
            if (radioButton.getId() == R.id.radio_change_algorithm_own){

                // For the own button, the cached Algorithm object is serialised back into its
                // string form. This relies on changeAlgorithm being set, which holds whenever
                // onCreate made this button visible.
                algorithmToSave = Algorithm.createStringFromAlgorithm(changeAlgorithm);
            } else {

                // For a preset, the button's label text is itself stored as the algorithm string.
                // onCreate can tick this button again on the next visit only if the label equals
                // one of the four strings it compares against.
                algorithmToSave = (String) radioButton.getText();
            }

            // All remaining fields are read from the old file first. The new file is then written
            // with the same values and only the algorithm replaced.
            String userName = credentialFileManager.getUserNameFromFile(MainActivity.getCurrentUser());
            String masterKey = credentialFileManager.getMasterKeyFromFile(MainActivity.getCurrentUser());
            String fillCharacter = credentialFileManager.getFillCharacterFromFile(MainActivity.getCurrentUser());
            String saveServiceNameFile = credentialFileManager.getSaveServiceNameTextFileFromFile(MainActivity.getCurrentUser());

            // The file is recreated from scratch with the password that was just verified, so the
            // password stays the same and only the algorithm differs.
            credentialFileManager.createCredentialFile(userName, confirmPassword, masterKey, algorithmToSave, fillCharacter, saveServiceNameFile);

            return true;
        }
    }

    /**
     * @return the user's own algorithm shown in this activity
     */
    public static Algorithm getChangeAlgorithm() {
        // These static accessors let other screens read or replace the pending own algorithm
        // without holding an instance of this activity.
        return changeAlgorithm;
    }

    /**
     * Passing null clears the pending algorithm. The toolbar, cancel, successful save and back
     * paths all do this when leaving for ProfileActivity.
     */
    public static void setChangeAlgorithm(Algorithm algorithm){
        changeAlgorithm = algorithm;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If the automatic logout flag is set, the app logs out on return. In every case the flags
        // are reset and the timer started on leaving is stopped.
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

        // Marks the activity as paused and starts the timer, unless a stop has already been
        // recorded.
        wasPaused = true;
        if (!wasStopped){

            automaticLogout();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Starts the timer only if no pause has been recorded since the last resume, so a
        // departure that already went through onPause does not start it a second time.
        if (!wasPaused){

            automaticLogout();
        }
    }

    /**
     * Starts the countdown of the timer for the automatic logout via the inactivity shutdown
     */
    private void automaticLogout() {

        // The timer is held by the application object, not by this activity.
        MyApp myApp = (MyApp) this.getApplication();
        myApp.startLogoutTimer();
    }
}
