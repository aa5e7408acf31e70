/*
 * Tests for the feedback and about screens. Feedback is checked from an empty send through the
 * mail chooser intent and the return to the app, which opens the thank-you screen; that screen's
 * back button and toolbar arrow both lead to the generator. About is checked for its credit links
 * and its drawer items.
 */
package sytezo.pwg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import sytezo.pwg.main.MainActivity;

public class FeedbackAboutTest extends AppTestBase {

    @Test
    public void feedbackIsSentByMailThenThanked() throws Exception {
        createLoggedInUser(string(R.string.algorithm_next_char), "", "");
        // The activity is built through its own controller rather than open, so the lifecycle can
        // be driven later as if the user came back from the mail app.
        ActivityController<FeedbackActivity> controller = Robolectric.buildActivity(FeedbackActivity.class).setup();
        FeedbackActivity feedback = controller.get();
        assertEquals("From: " + NAME, ((TextView) feedback.findViewById(R.id.feedback_from_text_view)).getText().toString());
        // Sending with an empty text sets the error on the text field and starts nothing.
        click(feedback, R.id.feedback_send_button);
        assertEquals(string(R.string.error_feedback_missing_email_text), errorOf(feedback, R.id.feedback_text));
        assertNull(nextStarted(feedback));

        type(feedback, R.id.feedback_text, "Works well.");
        click(feedback, R.id.feedback_send_button);
        // The mail intent is wrapped in a chooser. The actual ACTION_SEND intent, with recipient,
        // subject and body, is its EXTRA_INTENT.
        Intent chooser = nextStarted(feedback);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"feedback@pwg.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback from " + NAME, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Works well.", mail.getStringExtra(Intent.EXTRA_TEXT));

        // Pausing, stopping and resuming the screen after the mail was sent is what makes it open
        // the thank-you screen.
        controller.pause().stop().restart().start().resume();
        assertOpened(feedback, ThankYouActivity.class);

        // A new thank-you screen is opened, because the back press and the navigation tap must
        // each be checked for the start they trigger.
        ThankYouActivity thanks = open(ThankYouActivity.class);
        thanks.onBackPressed();
        assertOpened(thanks, CodeGeneratorActivity.class);
        clickNavigation(thanks, R.id.toolbarThanksForFeedback);
        assertOpened(thanks, CodeGeneratorActivity.class);
    }

    @Test
    public void aboutShowsItsCreditsAsLinksAndItsDrawerLeadsOn() throws Exception {
        createLoggedInUser(string(R.string.algorithm_next_char), "", "");
        AboutActivity about = open(AboutActivity.class);
        // Each credit text must be a Spanned with exactly one URLSpan, meaning it is shown as a
        // single link.
        for (int credit : new int[]{R.id.credits_icon_chanut, R.id.credits_icon_freepik, R.id.credits_icon_smashicons,
                R.id.credits_icon_srip, R.id.credits_icon_pixel_perfect, R.id.credits_icon_becris}) {
            CharSequence text = ((TextView) about.findViewById(credit)).getText();
            assertTrue(text instanceof Spanned);
            assertEquals(1, ((Spanned) text).getSpans(0, text.length(), URLSpan.class).length);
        }

        NavigationView navigation = about.findViewById(R.id.nav_view_about);
        // Logout comes last in the list because it clears the current user, which is asserted
        // after the loop.
        int[] items = {R.id.nav_code_generator, R.id.nav_profile, R.id.nav_pwg_connect, R.id.nav_feedback, R.id.nav_logout};
        Class<?>[] screens = {CodeGeneratorActivity.class, ProfileActivity.class, GetProActivity.class, FeedbackActivity.class, MainActivity.class};
        for (int i = 0; i < items.length; i++) {
            navigation.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), nextStarted(about).getComponent().getClassName());
        }
        assertNull(MainActivity.getCurrentUser());
    }
}
