/*
 * Tests for the code generator screen, each creating a logged-in user with a chosen algorithm,
 * fill character and service-names file, then opening the screen. Passwords are produced by typing
 * a service and a length and clicking the button, and the result field is read back. Other checks
 * read the clipboard, the service-names file, the started intents, popups and the shared
 * preferences counters that the screen updates each time it is opened or generates a password.
 */
package sytezo.pwg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import sytezo.pwg.main.MainActivity;
import sytezo.pwg.main.MyApp;
import sytezo.pwg.manager.Algorithm;
import sytezo.pwg.manager.Algorithm.ChangeCharacters;
import sytezo.pwg.manager.Algorithm.CharactersFromService;
import sytezo.pwg.manager.Algorithm.GetCharacters;
import sytezo.pwg.manager.Algorithm.PlaceCharacters;

public class CodeGeneratorActivityTest extends AppTestBase {

    /**
     * Writes the credential file and sets the current user before opening, because the screen
     * reads both while it is set up.
     */
    private CodeGeneratorActivity openFor(String algorithm, String fillCharacter, String saveServiceNameFile) throws Exception {
        createLoggedInUser(algorithm, fillCharacter, saveServiceNameFile);
        return open(CodeGeneratorActivity.class);
    }

    /**
     * The same screen can be used for several calls: typing replaces the text in both fields. An
     * empty length is passed when the password should keep its natural length.
     */
    private String generate(CodeGeneratorActivity generator, String service, String length) {
        type(generator, R.id.code_generator_service, service);
        type(generator, R.id.code_generator_length, length);
        click(generator, R.id.code_generator_button);
        // Returns whatever the result view holds after the click, so a rejected input shows up as
        // an empty string.
        return ((TextView) generator.findViewById(R.id.code_generator_result)).getText().toString();
    }

    /**
     * Builds an algorithm named "mine" and turns it into the stored string form, which is what the
     * credential file and openFor expect.
     */
    private static String own(CharactersFromService characters, GetCharacters getCharacters, ChangeCharacters change,
                              PlaceCharacters place, boolean reverse) {
        return Algorithm.createStringFromAlgorithm(new Algorithm("mine", characters, change, place, getCharacters, reverse));
    }

    @Test
    public void thePresetsGiveTheirPasswordsWhichAreCopiedToTheClipboard() throws Exception {
        int[] presets = {R.string.algorithm_next_two_char, R.string.algorithm_next_char,
                R.string.algorithm_mix_service_and_master_key, R.string.algorithm_mix_reverse_service_and_master_key};
        // Each expected password begins with the master key "Abcdef1!". The first two presets
        // append six characters worked out from "github". The two mix presets instead interleave
        // the master key with the service, in forward or reversed order.
        String[] expected = {"Abcdef1!ikvjwd", "Abcdef1!hjuivc", "Agbictdheufb1!", "Abbuchdteifg1!"};
        for (int i = 0; i < presets.length; i++) {
            CodeGeneratorActivity generator = openFor(string(presets[i]), "", "");
            assertEquals(expected[i], generate(generator, "github", ""));
            // The clipboard is read after every generation, so each preset's password has to
            // replace the one copied before it.
            ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals(expected[i], clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        }
    }

    @Test
    public void ownAlgorithmsPickChangeAndPlaceTheServiceCharacters() throws Exception {
        // Each row holds the algorithm string, the service and the expected password. Worked
        // example for the third row: LAST_TWO takes "a0" from "x-a0", and SUB_THREE wraps a to x
        // and 0 to 7. The result "x7" is then placed both in front of the master key and in its
        // middle, giving "x7Abcdx7ef1!".
        String[][] cases = {
                {own(CharactersFromService.FIRST_TWO_LAST_THREE, GetCharacters.ALL_CAPS, ChangeCharacters.SUB_ONE,
                        PlaceCharacters.IN_FRONT_AT_BACK_IN_MIDDLE, true), "github", "ATGHFAbcdATGHFef1!ATGHF"},
                // a service shorter than the picked part gives what it has; shifts wrap in their range
                {own(CharactersFromService.FIRST_THREE_LAST_TWO, GetCharacters.ALL_LOW, ChangeCharacters.ADD_THREE,
                        PlaceCharacters.IN_MIDDLE, false), "Zy9", "Abcdcb2b2ef1!"},
                {own(CharactersFromService.LAST_TWO, GetCharacters.AS_ENTERED, ChangeCharacters.SUB_THREE,
                        PlaceCharacters.IN_FRONT_IN_MIDDLE, false), "x-a0", "x7Abcdx7ef1!"},
                {own(CharactersFromService.FIRST_TWO_LAST_TWO, GetCharacters.AS_ENTERED, ChangeCharacters.NOTHING,
                        PlaceCharacters.AT_BACK_IN_MIDDLE, false), "Web.DE", "AbcdWeDEef1!WeDE"},
                {own(CharactersFromService.FIRST_THREE_LAST_THREE, GetCharacters.AS_ENTERED, ChangeCharacters.ADD_ONE,
                        PlaceCharacters.IN_FRONT_AT_BACK, false), "amazon", "bnbapoAbcdef1!bnbapo"},
                {own(CharactersFromService.FIRST_THREE, GetCharacters.AS_ENTERED, ChangeCharacters.SUB_TWO,
                        PlaceCharacters.IN_FRONT, false), "mail", "kygAbcdef1!"},
                {own(CharactersFromService.LAST_THREE, GetCharacters.AS_ENTERED, ChangeCharacters.ADD_TWO,
                        PlaceCharacters.BETWEEN_EVERY_CHAR, false), "mail", "Acbkcndef1!"},
        };
        for (String[] c : cases) {
            // The algorithm string serves as the failure message, so a failing row can be
            // identified.
            assertEquals(c[0], c[2], generate(openFor(c[0], "", ""), c[1], ""));
        }
    }

    @Test
    public void aLengthCutsOrFillsThePassword() throws Exception {
        // With "_" as the fill character, the 14-character password is padded to 16, and a length
        // of 10 cuts it to its first 10 characters.
        CodeGeneratorActivity generator = openFor(string(R.string.algorithm_next_two_char), "_", "");
        assertEquals("Abcdef1!ikvjwd__", generate(generator, "github", "16"));
        assertEquals("Abcdef1!ik", generate(generator, "github", "10"));

        // Without a fill character, a requested length longer than the password leaves it at its
        // 14 characters.
        generator = openFor(string(R.string.algorithm_next_two_char), "", "");
        assertEquals("Abcdef1!ikvjwd", generate(generator, "github", "16"));
    }

    @Test
    public void anEmptyServiceOrABadLengthShowsItsErrorAndGeneratesNothing() throws Exception {
        CodeGeneratorActivity generator = openFor(string(R.string.algorithm_next_char), "", "");
        // An empty service is rejected before anything is generated, so the result stays empty and
        // the service field carries the error.
        assertEquals("", generate(generator, "", "8"));
        assertEquals(string(R.string.error_service_required), errorOf(generator, R.id.code_generator_service));
        // A length of "0" is refused with its own error on the length field, even though the
        // service is valid.
        assertEquals("", generate(generator, "github", "0"));
        assertEquals(string(R.string.error_invalid_length), errorOf(generator, R.id.code_generator_length));
        // Neither rejected attempt copies anything to the clipboard.
        assertFalse(((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
    }

    @Test
    public void theServiceIsWrittenToTheSaveServiceNamesFile() throws Exception {
        // A non-empty save-service-names value makes the screen write each service to a file of
        // that name plus ".txt" in the external documents directory.
        CodeGeneratorActivity generator = openFor(string(R.string.algorithm_next_char), "", "services");
        generate(generator, "github", "");
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "services.txt");
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("github"));
    }

    @Test
    public void everyThirdPasswordOpensTheProPage() throws Exception {
        // A preferences counter is kept across generations on the same screen: the first two start
        // nothing, and the third starts the pro page.
        CodeGeneratorActivity generator = openFor(string(R.string.algorithm_next_char), "", "");
        for (int i = 0; i < 2; i++) {
            generate(generator, "github", "");
            assertNull(nextStarted(generator));
        }
        generate(generator, "github", "");
        Intent interstitial = nextStarted(generator);
        assertEquals(GetProActivity.class.getName(), interstitial.getComponent().getClassName());
        // The extra is read with a default of true, so the assertion only passes if the screen
        // really puts false, marking this as the interstitial rather than a drawer opening.
        assertFalse(interstitial.getBooleanExtra("CameFromDrawerMenu", true));
        // After the interstitial, the stored counter equals MyApp.SHOW_CODE_INTER_AD.
        assertEquals(MyApp.SHOW_CODE_INTER_AD, MyApp.getPrefShowCodeInterAd());
    }

    @Test
    public void theTutorialShowsOnce() throws Exception {
        CodeGeneratorActivity generator = openFor(string(R.string.algorithm_next_char), "", "");
        // On the first opening, one tooltip view is added to the tutorial layout and a preference
        // records that it was shown. A second opening of the screen therefore adds none.
        assertEquals(1, ((ViewGroup) generator.findViewById(R.id.code_generator_tutorial_tooltip)).getChildCount());
        assertTrue(MyApp.checkIfTutorialWasShownPref());
        generator = open(CodeGeneratorActivity.class);
        assertEquals(0, ((ViewGroup) generator.findViewById(R.id.code_generator_tutorial_tooltip)).getChildCount());
    }

    @Test
    public void everyFourthOpeningAsksForTheProVersion() throws Exception {
        // Counts openings of the screen. The popup only appears after a delay, so the main looper
        // is idled for one second before each check.
        createLoggedInUser(string(R.string.algorithm_next_char), "", "");
        for (int i = 0; i < 3; i++) {
            open(CodeGeneratorActivity.class);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertNull(shadowOf(app).getLatestPopupWindow());
        }
        CodeGeneratorActivity generator = open(CodeGeneratorActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The fourth opening shows the ask-for-pro popup, and the stored counter then equals
        // MyApp.ASK_FOR_PRO_VERSION.
        assertEquals(MyApp.ASK_FOR_PRO_VERSION, MyApp.getPrefAskForProVersion());

        // Yes starts an ACTION_VIEW intent and dismisses the popup.
        popup.getContentView().findViewById(R.id.button_yes).performClick();
        assertEquals(Intent.ACTION_VIEW, nextStarted(generator).getAction());
        assertFalse(popup.isShowing());
    }

    @Test
    public void theDrawerItemsOpenTheOtherScreensOrLogOut() throws Exception {
        CodeGeneratorActivity generator = openFor(string(R.string.algorithm_next_char), "", "");
        NavigationView navigation = generator.findViewById(R.id.nav_view_code_generator);
        // The drawer header shows the logged-in name, and the generator's own item is marked
        // checked.
        assertEquals(NAME, ((TextView) navigation.getHeaderView(0).findViewById(R.id.nav_header_user)).getText().toString());
        assertTrue(navigation.getMenu().findItem(R.id.nav_code_generator).isChecked());

        int[] items = {R.id.nav_profile, R.id.nav_pwg_connect, R.id.nav_feedback, R.id.nav_about};
        Class<?>[] screens = {ProfileActivity.class, GetProActivity.class, FeedbackActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            // Each item is triggered on the same screen without reopening it. Each start is read
            // right away, so it is not mixed up with the next one.
            navigation.getMenu().performIdentifierAction(items[i], 0);
            Intent next = nextStarted(generator);
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
        // Logout is triggered last, because it clears the current user that the other items rely
        // on.
        navigation.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        assertEquals(MainActivity.class.getName(), nextStarted(generator).getComponent().getClassName());
        assertNull(MainActivity.getCurrentUser());
    }
}
