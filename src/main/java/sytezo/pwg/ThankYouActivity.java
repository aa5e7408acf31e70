package sytezo.pwg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import sytezo.pwg.main.MainActivity;
import sytezo.pwg.main.MyApp;

/**
 *  This class represents the activity named 'ThankYouActivity'.
 */
public class ThankYouActivity extends Activity {

    private boolean wasPaused = false;
    private boolean wasStopped = false;

    /**
     *
     * @param savedInstanceState current saved instance state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_thanks_for_feedback);

        Toolbar toolbar = findViewById(R.id.toolbarThanksForFeedback);
        toolbar.setTitle(getString(R.string.feedback_header));

        toolbar.setNavigationIcon(R.drawable.ic_back_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeToCodeGenerator();
            }
        });

    }

    /**
     * goes to CodeGeneratorActivity instead of going back.
     */
    @Override
    public void onBackPressed () {
        changeToCodeGenerator();
    }

    /**
     * change to CodeGeneratorActivity.
     */
    private void changeToCodeGenerator() {
        Intent i = new Intent(this, CodeGeneratorActivity.class);
        startActivity(i);
    }

    /**
     * logs out the current user if an automatic logout is due and stops the logout timer.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MyApp myApp = (MyApp) getApplication();
        if (MainActivity.isAutomaticLogout()) {
            myApp.logout();
        }
        wasPaused = false;
        wasStopped = false;
        myApp.stopLogoutTimer();
    }

    /**
     * starts the logout timer unless the activity was already stopped.
     */
    @Override
    protected void onPause() {
        super.onPause();
        wasPaused = true;
        if (!wasStopped) {
            automaticLogout();
        }
    }

    /**
     * starts the logout timer unless the activity was already paused.
     */
    @Override
    protected void onStop() {
        super.onStop();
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
