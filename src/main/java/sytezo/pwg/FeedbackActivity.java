/*
 * Lets the signed-in user write a feedback message and hands it to an email app picked from the
 * system chooser, then shows a thank-you screen once the user comes back. onCreate fills the
 * sender line with the user name read through CredentialFileManager, sets up the text box, the
 * navigation drawer, the toolbar and the send button. The send button runs attemptSendFeedback,
 * which rejects empty text and otherwise calls sendEmail; success sets emailWasSend, and onResume
 * reads that flag. The pause, stop and resume callbacks start and stop the application's logout
 * timer the same way as on the other drawer screens, and back minimises the app.
 */
package sytezo.pwg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import sytezo.pwg.main.MainActivity;
import sytezo.pwg.main.MyApp;
import sytezo.pwg.manager.CredentialFileManager;

/**
 * The activity for the sending of feedback.
 */
public class FeedbackActivity extends Activity {

    /**
     * Used as the only recipient of the outgoing message.
     */
    private static final String EMAIL = "feedback@pwg.example";
    /**
     * Kept as a field because the menu and toolbar listeners use it after onCreate.
     */
    private DrawerLayout mDrawerLayoutFeedback;
    /**
     * Shows the fixed prefix followed by the current user's name; attemptSendFeedback clears its
     * error before each check.
     */
    private TextView mFeedBackFromTextView;
    private TextView mFeedBackTextView;
    /**
     * Set once the chooser has been launched; onResume reads it and clears it so the thank-you
     * screen appears only once per send.
     */
    private boolean emailWasSend = false;
    /**
     * Together with wasStopped, lets onPause and onStop start the logout timer at most once per
     * trip away from the screen.
     */
    private boolean wasPaused = false;
    private boolean wasStopped = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        mDrawerLayoutFeedback = findViewById(R.id.drawer_layout_feedback);
        // Used only to look up the display name for the current user; sendEmail creates its own
        // instance for the subject.
        CredentialFileManager manager = new CredentialFileManager();

        String from = getString(R.string.feedback_from) + manager.getUserNameFromFile(MainActivity.getCurrentUser());
        mFeedBackFromTextView = findViewById(R.id.feedback_from_text_view);
        mFeedBackFromTextView.setText(from);
        mFeedBackTextView = findViewById(R.id.feedback_text);
        // A scroller, vertical scroll bar and a minimum of three lines let long messages scroll
        // inside the box.
        mFeedBackTextView.setScroller(new Scroller(getApplicationContext()));
        mFeedBackTextView.setVerticalScrollBarEnabled(true);
        mFeedBackTextView.setMinLines(3);

        NavigationView navigationView;
        Button goProButton;

        navigationView = findViewById(R.id.nav_view_feedback);
        ((TextView) navigationView.getHeaderView(0).findViewById(R.id.nav_header_user)).setText(MainActivity.getCurrentUser());

        // The button sits in the first header view of the drawer, below the user name.
        goProButton = navigationView.getHeaderView(0).findViewById(R.id.nav_go_pro);
        // Two resource strings joined by a newline; the newline is where the colour changes.
        String prompt = getString(R.string.prompt_go_pro) + "\n" + getString(R.string.pwg_pro_button_text);
        SpannableString spannableString = new SpannableString(prompt);
        ForegroundColorSpan foregroundColorSpanLight =
                new ForegroundColorSpan(ResourcesCompat.getColor(this.getResources(), R.color.colorPrimary, null));
        ForegroundColorSpan foregroundColorSpanDark =
                new ForegroundColorSpan(ResourcesCompat.getColor(this.getResources(), R.color.colorPrimaryDark, null));
        // For a first string of 8 characters, indexOf returns 8, so the light span covers
        // characters 0 to 7 and the dark span runs from 8, the newline, to the end.
        spannableString.setSpan(foregroundColorSpanLight, 0, prompt.indexOf("\n"), 0);
        spannableString.setSpan(foregroundColorSpanDark, prompt.indexOf("\n"), prompt.length(), 0);
        goProButton.setText(spannableString, TextView.BufferType.SPANNABLE);
        goProButton.setOnClickListener(v -> MyApp.goToProVersionInAppStore(this));

        // Adds the image layout beside the third menu item, chosen by position rather than by id.
        navigationView.getMenu().getItem(2).setActionView(R.layout.menu_pwg_pro_image);
        // Highlights the feedback entry, since this is the current screen.
        navigationView.setCheckedItem(R.id.nav_feedback);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {

                // The tapped item is checked and the drawer closed before any screen change or
                // logout.
                menuItem.setChecked(true);
                mDrawerLayoutFeedback.closeDrawers();

                // There is no case for nav_feedback because this is already the feedback screen;
                // unknown ids change nothing.
                switch (menuItem.getItemId()) {
                    case R.id.nav_code_generator:
                        changeToCodeGenerator();
                        break;
                    case R.id.nav_profile:
                        changeToProfile();
                        break;
                    case R.id.nav_about:
                        changeToAbout();
                        break;
                    case R.id.nav_logout:
                        ((MyApp) getApplication()).logout();
                        break;
                    case R.id.nav_pwg_connect:
                        changeToGetPro();
                        break;
                    default:
                        break;
                }

                // Returning true keeps the tapped item shown as selected.
                return true;
            }
        });

        Toolbar toolbar;
        toolbar = findViewById(R.id.toolbarFeedback);
        toolbar.setTitle(getString(R.string.feedback_header));

        toolbar.setNavigationIcon(R.drawable.ic_menu);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears any error popup and hides the keyboard first, so neither sits over the
                // drawer as it opens.
                mFeedBackTextView.setError(null);
                closeKeyboard();
                mDrawerLayoutFeedback.openDrawer(GravityCompat.START);
            }
        });

        Button sendFeedbackButton;

        sendFeedbackButton = findViewById(R.id.feedback_send_button);
        sendFeedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is set only when the text passed the check and the chooser was started;
                // an empty message leaves it false.
                if (attemptSendFeedback()) {
                    emailWasSend = true;
                }
            }
        });
    }

    /**
     * Close the keyboard.
     */
    private void closeKeyboard() {
        // Delegates to MyApp with this activity as the context.
        MyApp.hideKeyboard(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApp myApp = (MyApp) getApplication();
        if (MainActivity.isAutomaticLogout()) {
            myApp.logout();
        }

        // After a send, the chooser or mail app takes the foreground; when the user returns,
        // onResume runs and moves on to the thank-you screen.
        if (emailWasSend) {
            emailWasSend = false;
            changeToThankYou();
        }

        // Resetting both flags lets the next pause or stop start the timer again.
        wasPaused = false;
        wasStopped = false;
        // Stops any countdown started when the user left.
        myApp.stopLogoutTimer();
    }

    /**
     * Start the method sendEmail, when the input is valid only.
     *
     * @return Returns true, if there were no errors.
     */
    private boolean attemptSendFeedback() {
        // Clears the sender line's error so an error from an earlier attempt does not stay shown.
        mFeedBackFromTextView.setError(null);

        String feedBackText = mFeedBackTextView.getText().toString();

        View focusView = null;
        boolean error = false;

        // TextUtils.isEmpty is true only for null or zero length, so text made only of spaces
        // passes and is sent.
        if (TextUtils.isEmpty(feedBackText)) {
            mFeedBackTextView.setError(getString(R.string.error_feedback_missing_email_text));
            focusView = mFeedBackTextView;
            error = true;
        }

        // On error the focus moves to the text box so the error message is visible, and nothing is
        // sent.
        if (error) {
            focusView.requestFocus();
            return false;
        }

        sendEmail(feedBackText);

        return true;
    }

    /**
     * Sends the user input to the designated email address.
     *
     * @param feedBackText The message which the user wants to send.
     */
    private void sendEmail(String feedBackText) {
        CredentialFileManager manager = new CredentialFileManager();

        Intent email = new Intent(Intent.ACTION_SEND);
        // The MIME type limits the chooser to apps that handle this type.
        email.setType("text/email");

        // EXTRA_EMAIL takes an array of addresses, here with a single entry.
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{EMAIL});
        // The subject is a fixed prefix plus the user name looked up for the current user,
        // matching the sender line shown on screen.
        email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_from_subject) + manager.getUserNameFromFile(MainActivity.getCurrentUser()));
        email.putExtra(Intent.EXTRA_TEXT, feedBackText);
        // A chooser is shown on every send instead of going straight to a default app.
        startActivity(Intent.createChooser(email, getString(R.string.send_feedback_with)));
    }

    /**
     * Changes to the activity "CodeGeneratorActivity".
     */
    private void changeToCodeGenerator() {
        Intent changeToCodeGeneratorIntent = new Intent(this, CodeGeneratorActivity.class);
        startActivity(changeToCodeGeneratorIntent);
    }

    /**
     * Changes to the activity "ProfileActivity".
     */
    private void changeToProfile() {
        Intent toProfileIntent = new Intent(FeedbackActivity.this, ProfileActivity.class);
        startActivity(toProfileIntent);
    }

    /**
     * Changes to the activity "AboutActivity".
     */
    private void changeToAbout() {
        Intent toAboutIntent = new Intent(FeedbackActivity.this, AboutActivity.class);
        startActivity(toAboutIntent);
    }

    /**
     * Changes to the activity "ThankYouActivity".
     */
    private void changeToThankYou() {
        Intent toThankYou = new Intent(this, ThankYouActivity.class);
        startActivity(toThankYou);
    }

    /**
     * Changes to the activity "GetProActivity" and sets the variable "CameFromDrawerMenu" to true.
     */
    private void changeToGetPro() {
        Intent toGetProIntent = new Intent(this, GetProActivity.class);
        // The extra tells GetProActivity that it was opened from the drawer.
        toGetProIntent.putExtra("CameFromDrawerMenu", true);
        startActivity(toGetProIntent);
    }

    @Override
    public void onBackPressed() {
        // Back leaves this activity in place and sends the user to the home screen.
        minimizeApp();
    }

    /**
     * Minimizes the app as soon as the back button is pressed.
     */
    private void minimizeApp() {
        // FLAG_ACTIVITY_NEW_TASK is required because the home screen runs in its own task, not
        // this app's.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Recording the pause stops the following onStop from starting the timer again.
        wasPaused = true;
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
     * Terminates the session after a certain amount of time.
     */
    private void automaticLogout() {

        MyApp myApp = (MyApp) getApplication();
        // MyApp owns the timer, so the countdown goes on after this activity is in the background.
        myApp.startLogoutTimer();
    }

}
