/*
 * Shows the pro version page, whose button opens the store entry, and chooses where back leads.
 * The CameFromDrawerMenu extra is read once in onCreate. It decides whether back minimizes the app
 * or starts CodeGeneratorActivity, while the toolbar arrow always starts CodeGeneratorActivity.
 * Like the other screens, it starts MyApp's logout timer when it leaves, and stops the timer, or
 * logs out, when it returns.
 */
package sytezo.pwg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import sytezo.pwg.main.MainActivity;
import sytezo.pwg.main.MyApp;

/**
 * The page about the pro version. It is opened from the drawer menu (extra "CameFromDrawerMenu"
 * true) or by the CodeGeneratorActivity as its interstitial (extra false).
 */
public class GetProActivity extends Activity {

    private boolean cameFromDrawerMenu;
    private boolean wasPaused = false;
    private boolean wasStopped = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_pro);

        // A missing extra reads as false, so the page then behaves as the interstitial.
        cameFromDrawerMenu = getIntent().getBooleanExtra("CameFromDrawerMenu", false);

        Toolbar toolbar = findViewById(R.id.toolbarGetPro);
        toolbar.setTitle(getString(R.string.get_pro_header));
        toolbar.setNavigationIcon(R.drawable.ic_back_arrow);
        // The arrow goes to the generator whatever the flag says.
        toolbar.setNavigationOnClickListener(v -> changeToCodeGenerator());

        Button getProButton = findViewById(R.id.get_pro_button);
        getProButton.setOnClickListener(v -> MyApp.goToProVersionInAppStore(this));
    }

    /**
     * Opened from the drawer menu, back minimizes the app as the drawer screens do; opened as the
     * interstitial, it returns to the CodeGeneratorActivity.
     */
    @Override
    public void onBackPressed() {
        if (cameFromDrawerMenu) {
            minimizeApp();
        } else {
            changeToCodeGenerator();
        }
    }

    private void minimizeApp() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    private void changeToCodeGenerator() {
        // Starts CodeGeneratorActivity without finishing this activity.
        startActivity(new Intent(this, CodeGeneratorActivity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApp myApp = (MyApp) getApplication();
        // If MainActivity reports that automatic logout is due, the user is logged out first; the
        // flags and the timer are then reset while the page is visible.
        if (MainActivity.isAutomaticLogout()) {
            myApp.logout();
        }
        wasPaused = false;
        wasStopped = false;
        myApp.stopLogoutTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        wasPaused = true;
        if (!wasStopped) {
            automaticLogout();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStop starts the timer only when onPause has not, so one leave starts it once.
        if (!wasPaused) {
            automaticLogout();
        }
    }

    private void automaticLogout() {
        ((MyApp) getApplication()).startLogoutTimer();
    }
}
