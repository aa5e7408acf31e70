/*
 * Start screen that routes the user to login or registration. On creation it cancels the app-wide
 * logout countdown, wires the two buttons, and compares the stored changelog version with the
 * current version string. On a mismatch it schedules a changelog popup and stores the new version.
 * Otherwise it may forward straight to login when remember-me is on, a credential file exists for
 * the stored user name, and the come-back flag is false. Static fields hold the current user and
 * two flags that MyApp sets (logout, timer finish); onCreate reads them, clearing automaticLogout
 * after showing its toast.
 */
package sytezo.pwg.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import sytezo.pwg.LoginActivity;
import sytezo.pwg.R;
import sytezo.pwg.RegisterActivity;
import sytezo.pwg.manager.CredentialFileManager;

public class MainActivity extends Activity {

    /**
     * Static, so it outlives this activity instance; while true, onCreate never auto-forwards to
     * login. MyApp.logout sets it to true.
     */
    private static boolean cameBackFromRegisterOrLoginOrLogout = false;
    private static String currentUser;
    /**
     * Set by the logout timer's onFinish; onCreate shows the toast once and resets it to false.
     */
    private static boolean automaticLogout = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        ((MyApp) this.getApplication()).stopLogoutTimer();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Button login = findViewById(R.id.login_button);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { changeToLogin(); }
        });

        Button register = findViewById(R.id.reg_button);
        register.setOnClickListener(v -> changeToRegister());

        SharedPreferences preferences = this.getSharedPreferences(MyApp.PREFS_NAME, MODE_PRIVATE);

        // A missing key means first run and takes the else branch. Example: stored "1.2", current
        // "1.3" shows the popup, saves "1.3", and skips the auto-login check on this launch.
        if (preferences.contains(MyApp.PREF_LAST_CHANGELOG_VERSION)
                && !getString(R.string.about_version).equals(preferences.getString(MyApp.PREF_LAST_CHANGELOG_VERSION, ""))) {
            Handler handler = new Handler();
            // Posted rather than called directly, because showAtLocation needs the root view
            // attached to a window.
            handler.postDelayed(this::showChangelog, 100);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(MyApp.PREF_LAST_CHANGELOG_VERSION, getString(R.string.about_version));
            editor.apply();
        } else {
            // First run records the current version, so the changelog appears only after a later
            // version change.
            if (!preferences.contains(MyApp.PREF_LAST_CHANGELOG_VERSION)) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(MyApp.PREF_LAST_CHANGELOG_VERSION, getString(R.string.about_version));
                editor.apply();
            }

            CredentialFileManager credentialFileManager = new CredentialFileManager();
            // All three must hold; with no stored name, getUserNameFromPreferences passes "" to
            // the file check.
            if (checkIfLoginWasSaved()
                    && credentialFileManager.doesCredentialFileExist(getUserNameFromPreferences())
                    && !cameBackFromRegisterOrLoginOrLogout) {
                changeToLogin();
            }
        }
        // Checked after both branches, so the toast can appear alongside a changelog popup or
        // before auto-forwarding.
        if(automaticLogout){
            automaticLogout = false;
            Toast toast = Toast.makeText(this, this.getString(R.string.toast_automatic_logout), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    private void showChangelog() {
        LayoutInflater layoutInflater
                = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup_window_changelog, null);
        // The final true makes the popup focusable, so it takes key input until dismissed.
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                true);

        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // setElevation exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.setElevation(30f);
        }
        popupWindow.showAtLocation((View) findViewById(R.id.main_activity_layout), Gravity.CENTER, 0, 0);

        Button bOk = popupView.findViewById(R.id.button_changelog_ok);
        bOk.setOnClickListener(v -> popupWindow.dismiss());

    }

    @Override
    public void onBackPressed() {
        // Back goes to the home screen and finishes this activity instead of returning to earlier
        // screens.
        minimizeApp();
    }

    private void minimizeApp() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
        this.finish();
    }

    private void changeToLogin(){
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    private void changeToRegister(){
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);
    }

    public static void setCameBackFromRegisterOrLoginOrLogout(boolean cameBackFromRegisterOrLoginOrLogout) {
        MainActivity.cameBackFromRegisterOrLoginOrLogout = cameBackFromRegisterOrLoginOrLogout;
    }

    public static String getCurrentUser() {
        return currentUser;
    }

    public static void setCurrentUser(String currentUser) {
        MainActivity.currentUser = currentUser;
    }

    private boolean checkIfLoginWasSaved() {
        SharedPreferences preferences = this.getSharedPreferences(MyApp.PREFS_NAME, MODE_PRIVATE);
        return preferences.getBoolean(MyApp.PREF_REMEMBER_ME, false);
    }

    private String getUserNameFromPreferences() {
        SharedPreferences preferences = this.getSharedPreferences(MyApp.PREFS_NAME, MODE_PRIVATE);
        // Falls back to "" when no user name was saved.
        return preferences.getString(MyApp.PREF_UNAME, "");
    }

    public static void setAutomaticLogout(boolean logout) { automaticLogout = logout; }

    public static boolean isAutomaticLogout() { return automaticLogout; }
}
