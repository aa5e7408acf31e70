package sytezo.pwg;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import sytezo.pwg.BiometricAuthentication.BiometricAuthenticator;
import sytezo.pwg.BiometricAuthentication.BiometricCallback;
import sytezo.pwg.main.MainActivity;
import sytezo.pwg.main.MyApp;
import sytezo.pwg.manager.CredentialFileManager;

/**
 * In this activity the user logs in with login name and password, which must open the user's
 * credential file of the {@link CredentialFileManager}, or by fingerprint with the stored ones.
 */
public class LoginActivity extends Activity implements BiometricCallback {

    private EditText mLoginUser;
    private EditText mPassword;
    private CheckBox mRememberMe;
    private CheckBox mUseFingerprint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mLoginUser = findViewById(R.id.login_user);
        mPassword = findViewById(R.id.login_password);
        mRememberMe = findViewById(R.id.login_remember_me);
        mUseFingerprint = findViewById(R.id.login_use_fingerprint);

        Toolbar toolbar = findViewById(R.id.toolbarLogin);
        toolbar.setTitle(getString(R.string.prompt_login));
        toolbar.setNavigationIcon(R.drawable.ic_back_arrow);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        Button mSignInButton = findViewById(R.id.login_sign_in_button);
        mSignInButton.setOnClickListener(v -> attemptLogin());

        SharedPreferences preferences = getSharedPreferences(MyApp.PREFS_NAME, MODE_PRIVATE);
        if (preferences.getBoolean(MyApp.PREF_REMEMBER_ME, false)) {
            mLoginUser.setText(preferences.getString(MyApp.PREF_UNAME, MyApp.PREF_DEFAULT_UNAME));
            mRememberMe.setChecked(true);
        }
        mUseFingerprint.setChecked(preferences.getBoolean(MyApp.PREF_USE_FINGERPRINT, false));

        // The fingerprint check only starts when a name and a password were stored for it.
        if (mUseFingerprint.isChecked() && !TextUtils.isEmpty(mLoginUser.getText())
                && preferences.contains(MyApp.PREF_PASSWORD)) {
            new BiometricAuthenticator(this).authenticate(this);
        }
    }

    /**
     * Triggers when the login button is pressed. Checks that name and password are present, then
     * logs in when they open the credential file.
     */
    private void attemptLogin() {
        // Reset errors.
        mLoginUser.setError(null);
        mPassword.setError(null);

        String name = mLoginUser.getText().toString().trim();
        String pwd = mPassword.getText().toString().trim();

        View focusView = null;
        if (TextUtils.isEmpty(name)) {
            mLoginUser.setError(getString(R.string.error_name_required));
            focusView = mLoginUser;
        }
        if (TextUtils.isEmpty(pwd)) {
            mPassword.setError(getString(R.string.error_missing_password));
            if (focusView == null) {
                focusView = mPassword;
            }
        }
        if (focusView != null) {
            focusView.requestFocus();
        } else if (isValidLogin(name, pwd)) {
            login(name, pwd);
        } else {
            // A wrong password decrypts to nothing, so an unknown name and a wrong password look
            // the same.
            mPassword.setError(getString(R.string.error_incorrect_password));
            mPassword.requestFocus();
        }
    }

    /**
     * The login is valid when the user's credential file exists and, decrypted with the seed of
     * name and password, holds that password. The seed stays set for the logged in user.
     */
    private boolean isValidLogin(String name, String password) {
        CredentialFileManager credentialFileManager = new CredentialFileManager();
        if (!credentialFileManager.doesCredentialFileExist(name)) {
            return false;
        }
        try {
            CredentialFileManager.setSeed(CredentialFileManager.createSeedFromUserNameAndPassword(name, password));
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        }
        return password.equals(credentialFileManager.getPasswordFromFile(name));
    }

    /**
     * Sets the current user, stores or removes the remembered login and the fingerprint login,
     * cleans the register data and changes to the CodeGeneratorActivity.
     */
    private void login(String name, String password) {
        MainActivity.setCurrentUser(name);

        SharedPreferences.Editor editor = getSharedPreferences(MyApp.PREFS_NAME, MODE_PRIVATE).edit();
        if (mRememberMe.isChecked()) {
            editor.putBoolean(MyApp.PREF_REMEMBER_ME, true);
            editor.putString(MyApp.PREF_UNAME, name);
        } else {
            editor.remove(MyApp.PREF_REMEMBER_ME);
            editor.remove(MyApp.PREF_UNAME);
        }
        editor.putBoolean(MyApp.PREF_USE_FINGERPRINT, mUseFingerprint.isChecked());
        if (mUseFingerprint.isChecked()) {
            editor.putString(MyApp.PREF_PASSWORD, password);
        } else {
            editor.remove(MyApp.PREF_PASSWORD);
        }
        editor.apply();

        RegisterActivity.cleanRegisterData();

        startActivity(new Intent(this, CodeGeneratorActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Same sequence as in the RegisterActivity, so the MainActivity does not jump back here.
        startActivity(new Intent(this, MainActivity.class));
        finish();
        MainActivity.setCameBackFromRegisterOrLoginOrLogout(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApp myApp = (MyApp) this.getApplication();
        if (MainActivity.isAutomaticLogout()) {
            myApp.logout();
        }
        myApp.stopLogoutTimer();
    }

    /**
     * Logs in exactly as the login button does, with the stored name and password.
     */
    @Override
    public void onAuthenticationSuccessful() {
        SharedPreferences preferences = getSharedPreferences(MyApp.PREFS_NAME, MODE_PRIVATE);
        mLoginUser.setText(preferences.getString(MyApp.PREF_UNAME, MyApp.PREF_DEFAULT_UNAME));
        mPassword.setText(preferences.getString(MyApp.PREF_PASSWORD, ""));
        attemptLogin();
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSdkVersionNotSupported() {
        showToast(getString(R.string.toast_fingerprint_sdk_not_supported));
    }

    @Override
    public void onBiometricAuthenticationNotSupported() {
        showToast(getString(R.string.toast_fingerprint_not_supported));
    }

    @Override
    public void onBiometricAuthenticationNotAvailable() {
        showToast(getString(R.string.toast_fingerprint_not_available));
    }

    @Override
    public void onBiometricAuthenticationPermissionNotGranted() {
        showToast(getString(R.string.toast_fingerprint_permission_not_granted));
    }

    @Override
    public void onBiometricAuthenticationInternalError(String error) {
        showToast(getString(R.string.toast_fingerprint_internal_error) + error);
    }

    @Override
    public void onAuthenticationCancelled() {
        showToast(getString(R.string.toast_fingerprint_cancelled));
    }

    @Override
    public void onAuthenticationFailed() {
        showToast(getString(R.string.toast_fingerprint_failed));
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        showToast(getString(R.string.toast_fingerprint_error) + errString);
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        showToast(getString(R.string.toast_fingerprint_help) + helpString);
    }
}
