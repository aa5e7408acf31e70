/*
 * Application subclass that holds shared state and helpers. onCreate stores the instance
 * statically and opens the preferences file once with a single shared editor. The static getters
 * and setters use that file and editor, so they work only after onCreate has run. It also owns a
 * ten-minute inactivity countdown whose finish only flags MainActivity. Its logout reopens
 * MainActivity and drops the seed, the current user and the clipboard text. Helpers hide the soft
 * keyboard and open the store listing, with a web fallback.
 */
package sytezo.pwg.main;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import sytezo.pwg.manager.CredentialFileManager;

public class MyApp extends Application {

    //Constants
    public static final int ASK_FOR_PRO_VERSION = 4;
    /**
     * Each constant is the default its matching getter returns when its preference key was never
     * written.
     */
    public static final int SHOW_CODE_INTER_AD = 3;

    //Constants for preferences
    public static final String PREFS_NAME = "pwg_preferences";
    public static final String PREF_LAST_CHANGELOG_VERSION = "LastChangeLogVersion";
    public static final String PREF_USE_FINGERPRINT = "UseFingerprint";
    public static final String PREF_REMEMBER_ME = "RememberMe";
    public static final String PREF_UNAME = "Username";
    public static final String PREF_PASSWORD = "Password";
    public static final String PREF_DEFAULT_UNAME = "";
    public static final String PREF_ASK_FOR_PRO_VERSION ="AskForProVersion";
    public static final String PREF_SHOW_CODE_INTER_AD ="ShowCodeInterAd";
    public static final String PREF_TUTORIAL_GENERATE_PW = "PrefTutorialGeneratePw";



    /**
     * Null while no countdown runs; startLogoutTimer creates one only when null, so at most one is
     * active.
     */
    public CountDownTimer timer;

    /**
     * Set in onCreate; getContext and every static preference helper throw NullPointerException if
     * used earlier.
     */
    private static MyApp instance;

    private static SharedPreferences pref;
    /**
     * One editor shared by all static setters; each setter commits right after its put.
     */
    private static SharedPreferences.Editor editor;

    public static Context getContext(){
        return instance.getApplicationContext();
    }

    public void onCreate() {
        super.onCreate();
        instance = this;

        pref = getContext().getSharedPreferences(MyApp.PREFS_NAME, MODE_PRIVATE);
        editor = pref.edit();


    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void startLogoutTimer() {
        if (timer == null) {
            // 600000 ms ticking every 1000 ms, so about 600 ticks, each only logging.
            timer = new CountDownTimer(1000 * 60 * 10, 1000) { // 1000 * 60 * 10 = 10 minutes countdown
                public void onTick(long millisUntilFinished) {
                    Log.v("LogoutService", "LogoutService Started in MyApp");
                }

                public void onFinish() {
                    Log.v("LogoutService", "Call Logout by LogoutService");
                    // Sets only the flag: no navigation happens here, and the toast appears when
                    // MainActivity is next created.
                    MainActivity.setAutomaticLogout(true);


                }
            };
            timer.start();
        }
    }

    public void stopLogoutTimer() {
        if (timer != null) {
            timer.cancel();
            // Nulling lets a later startLogoutTimer start a fresh ten-minute countdown instead of
            // skipping.
            timer = null;

        }
    }

    //overwrite the clipboard content
    private void clearClipboard() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Puts a single space with an empty label in place of whatever was copied.
        ClipData clip = ClipData.newPlainText("", " ");
        clipboard.setPrimaryClip(clip);
    }

    public void logout(){
        Intent intent = new Intent(getContext(), MainActivity.class);
        // Needed because the activity is started from the application context, not from an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // Keeps the returning MainActivity from forwarding straight back to login even when
        // remember-me is on.
        MainActivity.setCameBackFromRegisterOrLoginOrLogout(true);
        // Drops the in-memory session state before clearing the clipboard.
        CredentialFileManager.setSeed(null);
        MainActivity.setCurrentUser(null);
        clearClipboard();
    }

    public static void setPrefAskForProVersion(int askForProVersion){
        editor.putInt(PREF_ASK_FOR_PRO_VERSION,askForProVersion);
        // commit writes synchronously and returns a success flag, which is ignored here.
        editor.commit();
    }

    public static int getPrefAskForProVersion(){
        return  pref.getInt(PREF_ASK_FOR_PRO_VERSION,ASK_FOR_PRO_VERSION);
    }

    public static void setPrefShowCodeInterAd(int showCodeInterAd){
        editor.putInt(PREF_SHOW_CODE_INTER_AD,showCodeInterAd);
        editor.commit();
    }

    /**
     * False until setPrefTutorialWasShown(true) stores the flag.
     */
    public static boolean checkIfTutorialWasShownPref(){
        return pref.getBoolean(PREF_TUTORIAL_GENERATE_PW,false);
    }
    public static void setPrefTutorialWasShown(boolean showTutorial){
        editor.putBoolean(PREF_TUTORIAL_GENERATE_PW, showTutorial);
        editor.commit();
    }

    public static int getPrefShowCodeInterAd(){
        return  pref.getInt(PREF_SHOW_CODE_INTER_AD,SHOW_CODE_INTER_AD);
    }

    public static void goToProVersionInAppStore(Activity activity) {
        Uri pro = Uri.parse("market://details?id=com.example.pwg.pro");
        Intent proIntent = new Intent(Intent.ACTION_VIEW,pro);
        // NO_HISTORY keeps the store screen off the back stack; below API 21 the older
        // CLEAR_WHEN_TASK_RESET constant stands in for NEW_DOCUMENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            proIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        } else {
            proIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }
        try {
            activity.startActivity(proIntent);
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=com.example.pwg.pro")));
        }
    }

}
