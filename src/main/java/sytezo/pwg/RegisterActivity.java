package sytezo.pwg;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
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

import sytezo.pwg.main.MainActivity;
import sytezo.pwg.main.MyApp;
import sytezo.pwg.manager.Algorithm;
import sytezo.pwg.manager.CredentialFileManager;

/**
 * In this activity the user is able to register using the {@link CredentialFileManager}
 * and also create a custom algorithm in order to generate other passwords.
 */
public class RegisterActivity extends Activity {

    private ImageButton mMasterKeyInfoButton;
    private ImageButton mFillCharacterInfoButton;
    private ImageButton mNTCInfoButton;
    private ImageButton mNCInfoButton;
    private ImageButton mMSAMKInfoButton;
    private ImageButton mMRSAMKInfoButton;

    /**
     * Each field is null while its tooltip is hidden and holds the shown view otherwise. The show
     * methods use this as their toggle state, so every removal must also reset the field to null.
     */
    private ToolTipView masterKeyToolTipView;
    private ToolTipView fillCharacterToolTipView;
    private ToolTipView ntcToolTipView;
    private ToolTipView ncToolTipView;
    private ToolTipView msamkToolTipView;
    private ToolTipView mrsamkToolTipView;

    private EditText mRegisterUser;
    private EditText mPassword;
    private EditText mConfirmPassword;
    private EditText mMasterKey;
    private EditText mFillCharacter;
    private RadioGroup mAlgorithmRadioGroup;

    /**
     * Own {@link Algorithm} which will only be saved when the user actually registers or logs in and creates
     * the algorithm.
     */
    private static Algorithm ownAlgorithm = null;

    /**
     * When the user wants to create a custom algorithm, the text in the fields will be stored here.
     * After a succesful login or register process these static fields will be cleaned/reseted.
     */
    private static String loginName = "";
    private static String password = "";
    private static String confirmPassword = "";
    private static String masterkey = "";
    private static String fillCharacter = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // Initializing all the EditText fields and the RadioGroup
        mRegisterUser = findViewById(R.id.register_user);
        mPassword = findViewById(R.id.register_password);
        mConfirmPassword = findViewById(R.id.register_password_confirm);
        mMasterKey = findViewById(R.id.master_key);
        mFillCharacter = findViewById(R.id.fill_character);
        mAlgorithmRadioGroup = findViewById(R.id.radio_group_algorithm);

        // Setting the title of the toolbar
        Toolbar toolbar = findViewById(R.id.toolbarRegister);
        toolbar.setTitle(this.getString(R.string.prompt_register));

        // Initializing the Register buttons and all listeners
        Button registerButton = findViewById(R.id.register_button);
        registerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptRegister();
            }
        });

        mMasterKeyInfoButton = findViewById(R.id.InfoButtonMasterKey);
        mMasterKeyInfoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMasterKeyInfo();
            }
        });

        mFillCharacterInfoButton = findViewById(R.id.InfoButtonFillCharacter);
        mFillCharacterInfoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showFillCharacterInfo();
            }
        });

        // Setting the Info Text above the Algorithm creation
        TextView textView = findViewById(R.id.ownAlgorithmTextView);
        initOwnAlgorithmInfoText(textView);

        mNTCInfoButton = findViewById(R.id.InfoButtonNTC);
        mNTCInfoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showNTCInfo();
            }
        });

        mNCInfoButton = findViewById(R.id.InfoButtonNC);
        mNCInfoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showNCInfo();
            }
        });

        mMSAMKInfoButton = findViewById(R.id.InfoButtonMSAMK);
        mMSAMKInfoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMSAMKInfo();
            }
        });

        mMRSAMKInfoButton = findViewById(R.id.InfoButtonMRSAMK);
        mMRSAMKInfoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMRSAMKInfo();
            }
        });

        // If back arrow is pressed (on action bar), change to MainActivitiy
        toolbar.setNavigationIcon(R.drawable.ic_back_arrow);
        // Setting the flag after startActivity and finish still takes effect in time, because both
        // only act once this handler returns. This must stay in step with onBackPressed.
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(RegisterActivity.this, MainActivity.class));
                finish();
                MainActivity.setCameBackFromRegisterOrLoginOrLogout(true);
            }
        });

        // Button in order to create an algorithm
        Button createAlgoButton = findViewById(R.id.register_create_algo_button);
        createAlgoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateAlgorithmActivity.setFromRegister(true);
                CreateAlgorithmActivity.setFromChangeAlgo(false);
                changeToCreateAlgorithm();
                // This activity is not finished here. startActivity only queues the launch, so the
                // fields still hold the typed text when they are copied into the static fields.
                // The two flags are set before the launch so CreateAlgorithmActivity sees them
                // when it starts.
                saveRegisterData();
            }
        });

        // Changing the name of the own radio button after the algorithm creation is completed
        if (ownAlgorithm != null) {
            RadioButton ownRadioButton = findViewById(R.id.radio_change_algorithm_own);
            ownRadioButton.setVisibility(View.VISIBLE);
            ownRadioButton.setChecked(true);
            ownRadioButton.setText(ownAlgorithm.getName());
        }

        // Runs last so the restored texts from the static fields are in place. setText does not
        // fire the focus listeners, so restored values are not revalidated until a field gains or
        // loses focus.
        initFields();
    }

    /**
     * Sets the info text for the algorithm creation according to the {@link #ownAlgorithm} state
     * @param textView The view which shows the info text
     */
    private void initOwnAlgorithmInfoText(TextView textView) {
        // The edit text is shown whenever an own algorithm already exists, so it must be read
        // after ownAlgorithm has been restored.
        if (ownAlgorithm != null) {
            textView.setText(this.getString(R.string.own_algorithm_info_text_edit));
        } else {
            textView.setText(this.getString(R.string.own_algorithm_info_text_create));
        }
    }

    /**
     * Initialize the Fields. Will be used when the activity was recreated or the user changed to
     * the {@link CreateAlgorithmActivity}. Also adds the focus listener in order to check valid user input.
     */
    private void initFields() {
        mRegisterUser.setText(loginName);
        // Validation runs when a field loses focus, so focusing a field keeps the error that a
        // register attempt has set on it. An empty field always clears the error instead of
        // flagging it.
        mRegisterUser.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) return;
                if (!mRegisterUser.getText().toString().isEmpty()) {
                    if (!isValidRegisterName(mRegisterUser.getText().toString())) {
                        mRegisterUser.setError(getString(R.string.error_invalid_register_name));
                    } else {
                        mRegisterUser.setError(null);
                    }
                } else {
                    mRegisterUser.setError(null);
                }
            }
        });

        mPassword.setText(password);
        mPassword.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) return;
                if (!mPassword.getText().toString().isEmpty()) {
                    if (!isValidPassword(mPassword.getText().toString())) {
                        mPassword.setError(getString(R.string.error_invalid_register_password));
                    } else {
                        mPassword.setError(null);
                    }
                } else {
                    mPassword.setError(null);
                }
            }
        });

        mConfirmPassword.setText(confirmPassword);
        mConfirmPassword.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) return;
                // The mismatch error only appears once both fields hold text. Clearing either one
                // removes it.
                if (!mConfirmPassword.getText().toString().isEmpty() && !mPassword.getText().toString().isEmpty()) {
                    if (!mConfirmPassword.getText().toString().equals(mPassword.getText().toString())) {
                        mConfirmPassword.setError(getString(R.string.error_passwords_not_equal));
                    } else {
                        mConfirmPassword.setError(null);
                    }
                } else {
                    mConfirmPassword.setError(null);
                }
            }
        });

        mMasterKey.setText(masterkey);
        mMasterKey.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) return;
                if (!mMasterKey.getText().toString().isEmpty()) {
                    if (!isValidMasterKey(mMasterKey.getText().toString())) {
                        mMasterKey.setError(getString(R.string.error_invalid_master_key));
                    } else {
                        mMasterKey.setError(null);
                    }
                } else {
                    mMasterKey.setError(null);

                }
            }
        });

        mFillCharacter.setText(fillCharacter);
        mFillCharacter.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) return;
                if (!mFillCharacter.getText().toString().isEmpty()) {
                    if (!isValidFillCharacter(mFillCharacter.getText().toString())) {
                        mFillCharacter.setError(getString(R.string.error_invalid_fill_character));
                    } else {
                        mFillCharacter.setError(null);
                    }
                } else {
                    mFillCharacter.setError(null);

                }
            }
        });
    }

    /**
     * Stores all the register information in the static fields in order to reinitialize them after
     * the user switches to {@link CreateAlgorithmActivity}.
     */
    private void saveRegisterData() {
        // Only the raw, untrimmed text is saved, so leading or trailing spaces come back as typed.
        loginName = mRegisterUser.getText().toString();
        password = mPassword.getText().toString();
        confirmPassword = mConfirmPassword.getText().toString();
        masterkey = mMasterKey.getText().toString();
        fillCharacter = mFillCharacter.getText().toString();
    }

    /**
     * Cleans all the register data which was stored in the static fields. Will be called whenever
     * the register or login process was successful, so that no registration data stays inside the
     * static fields.
     */
    static void cleanRegisterData() {
        // Static fields outlive this activity, so without this call the name and passwords would
        // stay in memory after registration. Reset to empty strings rather than null because
        // initFields passes them straight to setText.
        loginName = "";
        password = "";
        confirmPassword = "";
        masterkey = "";
        fillCharacter = "";
    }

    /**
     * Displays a tooltip text when the {@link #mFillCharacterInfoButton} was pressed. Will be hidden
     * when pressed again or when the {@link #fillCharacterToolTipView} gets clicked.
     */
    private void showFillCharacterInfo() {
        ToolTipRelativeLayout toolTipLayout = findViewById(R.id.InfoButtonFillCharacterToolTip);

        // The first press creates and shows the tooltip. The next press, or a click on the
        // tooltip, removes it and nulls the field, so the following press builds a fresh one.
        if (fillCharacterToolTipView == null) {
            ToolTip toolTip = new ToolTip()
                    .withText(getString(R.string.info_fill_character))
                    .withAnimationType(ToolTip.AnimationType.FROM_MASTER_VIEW)
                    .withTextColor(Color.BLACK)
                    .withColor(Color.rgb(0, 176, 240))
                    .withShadow();
            // On API levels below Jelly Bean the info icon is never swapped, so it gives no visual
            // hint that the tooltip is open.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mFillCharacterInfoButton.setImageResource(R.drawable.ic_info_clicked);
            }
            fillCharacterToolTipView = toolTipLayout.showToolTipForView(toolTip, findViewById(R.id.fill_character));

            fillCharacterToolTipView.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
                @Override
                public void onToolTipViewClicked(ToolTipView toolTipView) {
                    fillCharacterToolTipView.remove();
                    fillCharacterToolTipView = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mFillCharacterInfoButton.setImageResource(R.drawable.ic_info);

                    }
                }
            });
        } else {
            fillCharacterToolTipView.remove();
            fillCharacterToolTipView = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mFillCharacterInfoButton.setImageResource(R.drawable.ic_info);
            }
        }
    }

    /**
     * Displays a tooltip text when the {@link #mMasterKeyInfoButton} was pressed. Will be hidden
     * when pressed again or when the {@link #masterKeyToolTipView} gets clicked.
     */
    private void showMasterKeyInfo() {
        ToolTipRelativeLayout toolTipLayout = findViewById(R.id.InfoButtonMasterKeyToolTip);

        if (masterKeyToolTipView == null) {
            ToolTip toolTip = new ToolTip()
                    .withText(getString(R.string.info_master_key))
                    .withAnimationType(ToolTip.AnimationType.FROM_MASTER_VIEW)
                    .withTextColor(Color.BLACK)
                    .withColor(Color.rgb(0, 176, 240))
                    .withShadow();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mMasterKeyInfoButton.setImageResource(R.drawable.ic_info_clicked);
            }

            masterKeyToolTipView = toolTipLayout.showToolTipForView(toolTip, findViewById(R.id.master_key));

            masterKeyToolTipView.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
                @Override
                public void onToolTipViewClicked(ToolTipView toolTipView) {
                    masterKeyToolTipView.remove();
                    masterKeyToolTipView = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mMasterKeyInfoButton.setImageResource(R.drawable.ic_info);

                    }
                }
            });
        } else {
            masterKeyToolTipView.remove();
            masterKeyToolTipView = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mMasterKeyInfoButton.setImageResource(R.drawable.ic_info);
            }
        }
    }

    /**
     * Displays a tooltip text when the {@link #mNTCInfoButton} was pressed. Will be hidden
     * when pressed again or when the {@link #ntcToolTipView} gets clicked.
     */
    private void showNTCInfo() {
        ToolTipRelativeLayout toolTipLayout = findViewById(R.id.InfoButtonNTCToolTip);

        if (ntcToolTipView == null) {
            // The four algorithm tooltips are mutually exclusive: one opens only while the other
            // three are closed. Otherwise the press does nothing and the icon stays unchanged. The
            // master key and fill character tooltips have no such check.
            if (ncToolTipView == null && msamkToolTipView == null && mrsamkToolTipView == null) {
                ToolTip toolTip = new ToolTip()
                        .withText(getString(R.string.info_ntc))
                        .withTextColor(Color.BLACK)
                        .withColor(Color.rgb(0, 176, 240))
                        .withAnimationType(ToolTip.AnimationType.FROM_MASTER_VIEW)
                        .withShadow();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mNTCInfoButton.setImageResource(R.drawable.ic_info_clicked);
                }
                // Unlike the master key and fill character tooltips, this one is anchored to the
                // info button itself rather than to an input field.
                ntcToolTipView = toolTipLayout.showToolTipForView(toolTip, findViewById(R.id.InfoButtonNTC));

                ntcToolTipView.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
                    @Override
                    public void onToolTipViewClicked(ToolTipView toolTipView) {
                        ntcToolTipView.remove();
                        ntcToolTipView = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            mNTCInfoButton.setImageResource(R.drawable.ic_info);

                        }
                    }
                });
            }
        } else {
            ntcToolTipView.remove();
            ntcToolTipView = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mNTCInfoButton.setImageResource(R.drawable.ic_info);

            }
        }
    }

    /**
     * Displays a tooltip text when the {@link #mNCInfoButton} was pressed. Will be hidden
     * when pressed again or when the {@link #ncToolTipView} gets clicked.
     */
    private void showNCInfo() {
        ToolTipRelativeLayout toolTipLayout = findViewById(R.id.InfoButtonNCToolTip);

        if (ncToolTipView == null) {
            if (ntcToolTipView == null && msamkToolTipView == null && mrsamkToolTipView == null) {
                ToolTip toolTip = new ToolTip()
                        .withText(getString(R.string.info_nc))
                        .withTextColor(Color.BLACK)
                        .withColor(Color.rgb(0, 176, 240))
                        .withAnimationType(ToolTip.AnimationType.FROM_MASTER_VIEW)
                        .withShadow();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mNCInfoButton.setImageResource(R.drawable.ic_info_clicked);

                }
                ncToolTipView = toolTipLayout.showToolTipForView(toolTip, findViewById(R.id.InfoButtonNC));

                ncToolTipView.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
                    @Override
                    public void onToolTipViewClicked(ToolTipView toolTipView) {
                        ncToolTipView.remove();
                        ncToolTipView = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            mNCInfoButton.setImageResource(R.drawable.ic_info);
                        }
                    }
                });
            }
        } else {
            ncToolTipView.remove();
            ncToolTipView = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mNCInfoButton.setImageResource(R.drawable.ic_info);
            }
        }
    }

    /**
     * Displays a tooltip text when the {@link #mMSAMKInfoButton} was pressed. Will be hidden
     * when pressed again or when the {@link #msamkToolTipView} gets clicked.
     */
    private void showMSAMKInfo() {
        ToolTipRelativeLayout toolTipLayout = findViewById(R.id.InfoButtonMSAMKToolTip);

        if (msamkToolTipView == null) {
            if (ntcToolTipView == null && ncToolTipView == null && mrsamkToolTipView == null) {
                ToolTip toolTip = new ToolTip()
                        .withText(getString(R.string.info_msamk))
                        .withTextColor(Color.BLACK)
                        .withColor(Color.rgb(0, 176, 240))
                        .withAnimationType(ToolTip.AnimationType.FROM_MASTER_VIEW)
                        .withShadow();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mMSAMKInfoButton.setImageResource(R.drawable.ic_info_clicked);

                }
                msamkToolTipView = toolTipLayout.showToolTipForView(toolTip, findViewById(R.id.InfoButtonMSAMK));

                msamkToolTipView.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
                    @Override
                    public void onToolTipViewClicked(ToolTipView toolTipView) {
                        msamkToolTipView.remove();
                        msamkToolTipView = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            mMSAMKInfoButton.setImageResource(R.drawable.ic_info);

                        }
                    }
                });
            }
        } else {
            msamkToolTipView.remove();
            msamkToolTipView = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mMSAMKInfoButton.setImageResource(R.drawable.ic_info);
            }
        }
    }

    /**
     * Displays a tooltip text when the {@link #mMRSAMKInfoButton} was pressed. Will be hidden
     * when pressed again or when the {@link #mrsamkToolTipView} gets clicked.
     */
    private void showMRSAMKInfo() {
        ToolTipRelativeLayout toolTipLayout = findViewById(R.id.InfoButtonMRSAMKToolTip);

        if (mrsamkToolTipView == null) {
            if (ntcToolTipView == null && ncToolTipView == null && msamkToolTipView == null) {
                ToolTip toolTip = new ToolTip()
                        .withText(getString(R.string.info_mrsamk))
                        .withTextColor(Color.BLACK)
                        .withColor(Color.rgb(0, 176, 240))
                        .withAnimationType(ToolTip.AnimationType.FROM_MASTER_VIEW)
                        .withShadow();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mMRSAMKInfoButton.setImageResource(R.drawable.ic_info_clicked);

                }
                mrsamkToolTipView = toolTipLayout.showToolTipForView(toolTip, findViewById(R.id.InfoButtonMRSAMK));

                mrsamkToolTipView.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
                    @Override
                    public void onToolTipViewClicked(ToolTipView toolTipView) {
                        mrsamkToolTipView.remove();
                        mrsamkToolTipView = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            mMRSAMKInfoButton.setImageResource(R.drawable.ic_info);

                        }
                    }
                });
            }
        } else {
            mrsamkToolTipView.remove();
            mrsamkToolTipView = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mMRSAMKInfoButton.setImageResource(R.drawable.ic_info);
            }
        }
    }

    /**
     * Triggers when the register button is pressed in order to register. Checks if all inputs are
     * valid and present.
     */
    private void attemptRegister() {
        // Reset errors.
        mRegisterUser.setError(null);
        mPassword.setError(null);
        mConfirmPassword.setError(null);
        mMasterKey.setError(null);
        mFillCharacter.setError(null);

        // Store values at the time of the register attempt.
        String regUser = mRegisterUser.getText().toString().trim();
        String pwd = mPassword.getText().toString().trim();
        String confPwd = mConfirmPassword.getText().toString().trim();
        String key = mMasterKey.getText().toString().trim();
        String fill = mFillCharacter.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // Used here only for the name-in-use check. createUser builds its own instance.
        CredentialFileManager credentialFileManager= new CredentialFileManager();
        // Check for a present register name.
        if (TextUtils.isEmpty(regUser)) {
            mRegisterUser.setError(getString(R.string.error_name_required));
            focusView = mRegisterUser;
            cancel = true;
        }
        // Check for a present password.
        if (TextUtils.isEmpty(pwd)) {
            mPassword.setError(getString(R.string.error_missing_password));
            if (focusView == null) {
                focusView = mPassword;
            }
            cancel = true;
        }
        // Check for a present confirm password.
        if (TextUtils.isEmpty(confPwd)) {
            mConfirmPassword.setError(getString(R.string.error_missing_confirm_password));
            if (focusView == null) {
                focusView = mConfirmPassword;
            }
            cancel = true;
        }
        // Check for a present master key.
        if (TextUtils.isEmpty(key)) {
            mMasterKey.setError(getString(R.string.error_missing_master_key));
            if (focusView == null) {
                focusView = mMasterKey;
            }
            cancel = true;
        }
        // Check for a valid register name, if the user entered one.
        if (!TextUtils.isEmpty(regUser) && !isValidRegisterName(regUser)) {
            mRegisterUser.setError(getString(R.string.error_invalid_register_name));
            if (focusView == null) {
                focusView = mRegisterUser;
            }
            cancel = true;
        }
        // Check if a given name was already taken.
        if (!TextUtils.isEmpty(regUser) && credentialFileManager.doesCredentialFileExist(regUser)) {
            mRegisterUser.setError(getString(R.string.error_name_in_use));
            if (focusView == null) {
                focusView = mRegisterUser;
            }
            cancel = true;
        }
        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(pwd) && !isValidPassword(pwd)) {
            mPassword.setError(getString(R.string.error_invalid_register_password));
            if (focusView == null) {
                focusView = mPassword;
            }
            cancel = true;
        }
        // Check for a valid confirmpassword, if the user entered one.
        if (!TextUtils.isEmpty(confPwd) && !isSamePassword(pwd, confPwd)) {
            mConfirmPassword.setError(getString(R.string.error_passwords_not_equal));
            if (focusView == null) {
                focusView = mConfirmPassword;
            }
            cancel = true;
        }
        // Check for a valid masterkey, if the user entered one.
        if (!TextUtils.isEmpty(key) && !isValidMasterKey(key)) {
            mMasterKey.setError(getString(R.string.error_invalid_master_key));
            if (focusView == null) {
                focusView = mMasterKey;
            }
            cancel = true;
        }
        // Check for a valid fill character, if the user entered one.
        if (!TextUtils.isEmpty(fill) && !isValidFillCharacter(fill)) {
            mFillCharacter.setError(getString(R.string.error_invalid_fill_character));
            if (focusView == null) {
                focusView = mFillCharacter;
            }
            cancel = true;
        }

        // There was an error, don't create user and focus the first
        // form field with an error.
        if (cancel) {
            focusView.requestFocus();
        } else {
            // No error, create the user and change the activity.
            attemptToCreateUser(regUser, pwd, key, fill);
        }
    }

    /**
     * Creates the user with the checked algorithm, which gets started when register was pressed
     * and all inputs are correct.
     * @param loginName The name of the user
     * @param password The password of the user
     * @param masterKey The masterKey of the user
     * @param fillCharacter The fillCharacter of the user
     */
    private void attemptToCreateUser(String loginName, String password, String masterKey, String fillCharacter) {
        /*
            At first get the checked radio button by its id. A standard algorithm is passed by the
            text of the radio button, the own algorithm as the algorithm itself.
         */
        int selectedId = mAlgorithmRadioGroup.getCheckedRadioButtonId();
        // The id may belong to either a standard button or the own button; the own button is told
        // apart by its id, not by its label.
        RadioButton radioButton = findViewById(selectedId);
        try {
            if (selectedId != R.id.radio_change_algorithm_own) {
                // For a standard algorithm the radio button's label text itself is passed on as
                // the algorithm name, so changing a label changes what gets stored.
                createUser(loginName, password, masterKey, (String) radioButton.getText(), fillCharacter);
            } else {
                createUser(loginName, password, masterKey, ownAlgorithm, fillCharacter);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from creating the file ends up here. The exception message is appended
            // to the toast text.
            Toast.makeText(RegisterActivity.this, this.getString(R.string.toast_error_while_registration) + e.getMessage(), Toast.LENGTH_LONG).show();
            // Returning here skips resetting ownAlgorithm and cleanRegisterData, so after a failed
            // attempt the typed data and the custom algorithm stay in place for another try.
            return;
        }

        // The custom algorithm is dropped only after createUser returned without throwing. The
        // next registration starts without the own radio button.
        ownAlgorithm = null;

        // If creating is done the login activity changes
        Toast.makeText(RegisterActivity.this, this.getString(R.string.toast_registration_successful), Toast.LENGTH_LONG).show();
        changeToLogin();

        /*
            Clean all register data when finished
         */
        cleanRegisterData();
    }

    /**
     * Checks if the input for the password is valid. Minimum length is 6 characters and it has
     * to contain at least one digit.
     * @param password The password to check
     * @return If the password is valid or not
     */
    private boolean isValidPassword(String password) {
        // matches must cover the whole string, hence the leading and trailing ".*". For example,
        // "abcde1" passes, while "abcdef" (no digit) and "abc12" (5 chars) fail.
        return password.length() >= 6 && password.matches(".*\\d+.*"); //Atleast one digit
    }

    /**
     * Checks if the input for the register name is valid. Minimum length is 4 characters.
     * @param registerName The register name to check
     * @return If the register name is valid or not.
     */
    private boolean isValidRegisterName(String registerName) {
        // Applied to the trimmed name on submit, so surrounding spaces do not count towards the 4
        // characters.
        return registerName.length() >= 4;
    }

    /**
     * Checks if the two passwords are the same
     * @param password The password
     * @param confirmPassword The confirm password which should be the same
     * @return If the two passwords are the same or not
     */
    private boolean isSamePassword(String password, String confirmPassword) {
        return password.equals(confirmPassword);
    }

    /**
     * Checks if the masterkey is correct. Needs to be at least 8 characters long, contain a digit,
     * special character, capital letter and a small letter.
     * @param key The masterkey to check.
     * @return If the masterkey is valid or not.
     */
    private boolean isValidMasterKey(String key) {
        // Only ASCII letters count as capital or small letters, and only the listed symbols count
        // as special. Space, brackets, backslash and apostrophe do not. For example, "Abcdef1!"
        // passes, while "Abcdefg1'" fails for lack of a listed symbol.
        return key.length() >= 8 && key.matches(".*\\d+.*")             // one digit
                && key.matches(".*[-~;€=+!@#$%^&*(),.?\":{}|<>/_].*")   // one special char
                && key.matches(".*[A-Z].*")                             // One capital letter
                && key.matches(".*[a-z].*");                            // One small letter
    }

    /**
     * Checks if the fill character is correct. Can only be one character (no numbers).
     * @param fillCharacter The fillCharacter to check.
     * @return If the fillCharacter is valid or not.
     */
    private boolean isValidFillCharacter(String fillCharacter) {
        // The length limit also lets the empty string through, since attemptRegister treats an
        // empty fill as absent. Length counts UTF-16 units, so a character outside the Basic
        // Multilingual Plane has length 2 and is rejected. For example, "x" passes, while "5" and
        // "ab" fail.
        return fillCharacter.length() < 2 && !fillCharacter.matches(".*\\d+.*");
    }

    /**
     * Creates a user CredentialFile using a given name, password, masterkey and an algorithm.
     * @param name The name of the user
     * @param password The password of the user
     * @param masterKey The masterKey of the user
     * @param algorithmName The algorithmName for the newly file (same algorithm as the checked radio button)
     * @param fillCharacter The fillCharacter of the user
     */
    private void createUser(String name, String password, String masterKey, String algorithmName, String fillCharacter) throws Exception {
        final CredentialFileManager credentialFileManager = new CredentialFileManager();
        // The final empty string argument is passed unchanged on every registration.
        credentialFileManager.createCredentialFile(name, password, masterKey, algorithmName, fillCharacter, "");
    }

    /**
     * Creates a user CredentialFile using a given name, password, masterkey and an algorithm.
     * @param name The name of the user
     * @param password The password of the user
     * @param masterKey The masterKey of the user
     * @param algorithm The custom algorithm to convert it to a string for creating an algorithm
     * @param fillCharacter The fillCharacter of the user
     */
    private void createUser(String name, String password, String masterKey, Algorithm algorithm, String fillCharacter) throws Exception {
        final CredentialFileManager credentialFileManager = new CredentialFileManager();
        // The custom algorithm is turned into a string first, so both overloads pass
        // createCredentialFile the same argument types.
        credentialFileManager.createCredentialFile(name, password, masterKey, Algorithm.createStringFromAlgorithm(algorithm), fillCharacter, "");
    }

    /**
     * Changes the current activity to the LoginActivity
     */
    private void changeToLogin() {
        //change to login activity
        Intent myIntent = new Intent(RegisterActivity.this, LoginActivity.class);
        // This activity is not finished, so it stays on the back stack below LoginActivity.
        RegisterActivity.this.startActivity(myIntent);
    }

    /**
     * Changes the current activity to the CreateAlgorithmActivity
     */
    private void changeToCreateAlgorithm() {
        //change to create algorithm activity
        Intent myIntent = new Intent(RegisterActivity.this, CreateAlgorithmActivity.class);
        RegisterActivity.this.startActivity(myIntent);
    }

    @Override
    public void onBackPressed() {
        // Same sequence as the toolbar back arrow: open MainActivity, finish this one, set the
        // flag. The static register fields are not cleared, so the typed data is still there on
        // the next visit.
        Intent myIntent = new Intent(RegisterActivity.this, MainActivity.class);
        RegisterActivity.this.startActivity(myIntent);
        finish();
        MainActivity.setCameBackFromRegisterOrLoginOrLogout(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApp myApp = (MyApp) this.getApplication();
        // The logout check runs before the timer is stopped. The timer is stopped on every resume,
        // whether or not a logout happened.
        if(MainActivity.isAutomaticLogout()){
            myApp.logout();
        }
        // Stop the logout Timer
        myApp.stopLogoutTimer();
    }

    /**
     * Getter for the {@link #ownAlgorithm} field.
     * @return The ownAlgorithm field.
     */
    public static Algorithm getOwnAlgorithm() {
        // Static and shared by all instances. onCreate reads this value to decide whether the own
        // radio button is shown.
        return ownAlgorithm;
    }

    /**
     * Setter for the {@link #ownAlgorithm} field.
     * @param ownAlgorithm The algorithm to set for the ownAlgorithm field.
     */
    public static void setOwnAlgorithm(Algorithm ownAlgorithm) {
        // Setting a non-null value makes the next onCreate show and preselect the own radio
        // button. Setting null hides it again.
        RegisterActivity.ownAlgorithm = ownAlgorithm;
    }
}
