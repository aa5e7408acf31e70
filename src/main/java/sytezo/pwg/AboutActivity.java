/*
 * Shows the about page, including a navigation drawer to the other app screens and a header button
 * that opens the store page for the paid version. onCreate wires the drawer header, menu, toolbar
 * and the link-enabled credit lines. The pause, stop and resume callbacks drive the session:
 * leaving the screen starts the application's logout timer, and coming back stops it, after first
 * logging out if MainActivity reports that automatic logout is due. Pressing back sends the user
 * to the home screen instead of closing the activity.
 */
package sytezo.pwg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import sytezo.pwg.main.MainActivity;
import sytezo.pwg.main.MyApp;

/**
 * The activity for the about page.
 */
public class AboutActivity extends Activity {

    /**
     * Kept as a field because the menu listener and the toolbar icon listener both use it after
     * onCreate returns.
     */
    private DrawerLayout mDrawerLayoutAbout;
    /**
     * Together with wasStopped, lets onPause and onStop start the logout timer at most once per
     * trip away from the screen; onResume clears both.
     */
    private boolean wasPaused = false;
    private boolean wasStopped = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        mDrawerLayoutAbout = findViewById(R.id.drawer_layout_about);
        NavigationView navigationView;
        Button goProButton;

        navigationView = findViewById(R.id.nav_view_about);
        ((TextView) navigationView.getHeaderView(0).findViewById(R.id.nav_header_user)).setText(MainActivity.getCurrentUser());

        // The button sits in the first header view of the drawer, next to the current user's name.
        goProButton = navigationView.getHeaderView(0).findViewById(R.id.nav_go_pro);
        // Two resource strings on two lines; the newline is later the boundary between the two
        // colours.
        String prompt = getString(R.string.prompt_go_pro) + "\n" + getString(R.string.pwg_pro_button_text);
        SpannableString spannableString = new SpannableString(prompt);
        ForegroundColorSpan foregroundColorSpanLight =
                new ForegroundColorSpan(ResourcesCompat.getColor(this.getResources(), R.color.colorPrimary, null));
        ForegroundColorSpan foregroundColorSpanDark =
                new ForegroundColorSpan(ResourcesCompat.getColor(this.getResources(), R.color.colorPrimaryDark, null));
        // With a first string of 10 characters the newline is at index 10, so the light colour
        // covers characters 0 to 9 and the dark colour runs from index 10, the newline, to the
        // end. If the first string has a newline of its own, the split falls there instead.
        spannableString.setSpan(foregroundColorSpanLight, 0, prompt.indexOf("\n"), 0);
        spannableString.setSpan(foregroundColorSpanDark, prompt.indexOf("\n"), prompt.length(), 0);
        goProButton.setText(spannableString, TextView.BufferType.SPANNABLE);
        // Delegates to MyApp with this activity as the context.
        goProButton.setOnClickListener(v -> MyApp.goToProVersionInAppStore(this));

        // Adds the image layout beside the third menu item, counted by position rather than by id.
        navigationView.getMenu().getItem(2).setActionView(R.layout.menu_pwg_pro_image);
        // Highlights the about entry, since this is the current screen.
        navigationView.setCheckedItem(R.id.nav_about);
        navigationView.setNavigationItemSelectedListener(menuItem -> {

            // Marks the tapped entry and closes the drawer before switching screens.
            menuItem.setChecked(true);
            mDrawerLayoutAbout.closeDrawers();

            // There is no case for nav_about because the user is already on this page; unknown ids
            // change nothing.
            switch (menuItem.getItemId()) {
                case R.id.nav_code_generator:
                    changeToCodeGenerator();
                    break;
                case R.id.nav_profile:
                    changeToProfile();
                    break;
                case R.id.nav_feedback:
                    changeToFeedback();
                    break;
                // Logout is handled by the application object rather than by this activity.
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
        });

        Toolbar toolbar;
        toolbar = findViewById(R.id.toolbarAbout);
        toolbar.setTitle(getString(R.string.about_header));
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        // The menu icon in the toolbar opens the drawer from the start edge.
        toolbar.setNavigationOnClickListener(v -> mDrawerLayoutAbout.openDrawer(GravityCompat.START));

        //Make each part of the credits link
        ((TextView) findViewById(R.id.credits_icon_chanut)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) findViewById(R.id.credits_icon_freepik)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) findViewById(R.id.credits_icon_smashicons)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) findViewById(R.id.credits_icon_srip)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) findViewById(R.id.credits_icon_pixel_perfect)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) findViewById(R.id.credits_icon_becris)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Changes to the activity "GetProActivity" and sets the variable "CameFromDrawerMenu" to true.
     */
    private void changeToGetPro() {
        Intent toGetProIntent = new Intent(this, GetProActivity.class);
        // The extra tells GetProActivity that it was opened from the drawer rather than from some
        // other path.
        toGetProIntent.putExtra("CameFromDrawerMenu", true);
        startActivity(toGetProIntent);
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
        Intent toProfileIntent = new Intent(AboutActivity.this, ProfileActivity.class);
        startActivity(toProfileIntent);
    }

    /**
     * Changes to the activity "FeedbackActivity".
     */
    private void changeToFeedback() {
        Intent toFeedbackIntent = new Intent(AboutActivity.this, FeedbackActivity.class);
        startActivity(toFeedbackIntent);
    }

    @Override
    public void onBackPressed() {

        // Back does not finish this activity; it is left in place under the home screen.
        minimizeApp();
    }

    /**
     * Minimizes the app as soon as the back button is pressed.
     */
    private void minimizeApp() {
        // The home intent brings the launcher to the front, and FLAG_ACTIVITY_NEW_TASK is needed
        // because the home screen runs in its own task.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApp myApp = (MyApp) getApplication();
        // Checked before the timer is stopped, so a session whose timer expired while the app was
        // away ends on return.
        if (MainActivity.isAutomaticLogout()) {
            myApp.logout();
        }

        // Resetting both flags lets the next pause or stop start the timer again.
        wasPaused = false;
        wasStopped = false;
        // Cancels any countdown started when the user left, because the user is active again.
        myApp.stopLogoutTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Recording the pause here stops the following onStop from starting the timer a second
        // time.
        wasPaused = true;
        if (!wasStopped) {
            automaticLogout();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Starts the timer only if no pause was recorded since the last resume.
        if (!wasPaused) {
            automaticLogout();
        }
    }

    /**
     * Terminates the session after a certain amount of time.
     */
    private void automaticLogout() {

        MyApp myApp = (MyApp) getApplication();
        // The delay and the logout that follows are handled by MyApp.
        myApp.startLogoutTimer();
    }
}
