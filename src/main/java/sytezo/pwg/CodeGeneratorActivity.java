/*
 * Lets the logged in user turn a service name into a password. The user's algorithm, master key
 * and fill character are read through CredentialFileManager. Characters of the service are picked,
 * cased, shifted, optionally reversed and placed into the master key. The result is then cut or
 * filled to the entered length, shown and copied to the clipboard. onCreate also sets up the
 * drawer, the toolbar, the first-run tooltip and a countdown kept in MyApp preferences that opens
 * the pro popup. The lifecycle methods start MyApp's logout timer when the screen leaves, and stop
 * it, or log out, when it returns.
 */
package sytezo.pwg;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

import java.io.IOException;
import java.util.Locale;

import sytezo.pwg.main.MainActivity;
import sytezo.pwg.main.MyApp;
import sytezo.pwg.manager.Algorithm;
import sytezo.pwg.manager.Algorithm.ChangeCharacters;
import sytezo.pwg.manager.Algorithm.CharactersFromService;
import sytezo.pwg.manager.Algorithm.GetCharacters;
import sytezo.pwg.manager.Algorithm.PlaceCharacters;
import sytezo.pwg.manager.CredentialFileManager;

/**
 * The activity that generates the password of a service from the user's master key with the
 * user's {@link Algorithm}.
 */
public class CodeGeneratorActivity extends Activity {

    private DrawerLayout mDrawerLayoutCodeGenerator;
    private EditText mServiceText;
    private EditText mLengthText;
    private TextView mResultText;
    /**
     * These flags let onPause and onStop start the logout timer once per leave; onResume clears
     * both.
     */
    private boolean wasPaused = false;
    private boolean wasStopped = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_generator);
        mDrawerLayoutCodeGenerator = findViewById(R.id.drawer_layout_code_generator);
        mServiceText = findViewById(R.id.code_generator_service);
        mLengthText = findViewById(R.id.code_generator_length);
        mResultText = findViewById(R.id.code_generator_result);

        NavigationView navigationView = findViewById(R.id.nav_view_code_generator);
        ((TextView) navigationView.getHeaderView(0).findViewById(R.id.nav_header_user)).setText(MainActivity.getCurrentUser());

        Button goProButton = navigationView.getHeaderView(0).findViewById(R.id.nav_go_pro);
        String prompt = getString(R.string.prompt_go_pro) + "\n" + getString(R.string.pwg_pro_button_text);
        SpannableString spannableString = new SpannableString(prompt);
        // Everything before the first newline gets colorPrimary and the rest, newline included,
        // colorPrimaryDark. The split relies on the newline joined into the prompt above; without
        // it indexOf returns -1 and setSpan would throw.
        spannableString.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(this.getResources(), R.color.colorPrimary, null)),
                0, prompt.indexOf("\n"), 0);
        spannableString.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(this.getResources(), R.color.colorPrimaryDark, null)),
                prompt.indexOf("\n"), prompt.length(), 0);
        goProButton.setText(spannableString, TextView.BufferType.SPANNABLE);
        goProButton.setOnClickListener(v -> MyApp.goToProVersionInAppStore(this));

        // The drawer item at index 2 gets the pro image as its action view.
        navigationView.getMenu().getItem(2).setActionView(R.layout.menu_pwg_pro_image);
        navigationView.setCheckedItem(R.id.nav_code_generator);
        // Every choice is marked checked and closes the drawer before it acts. The connect item
        // opens GetProActivity with the drawer flag true, so back there minimizes the app.
        navigationView.setNavigationItemSelectedListener(menuItem -> {
            menuItem.setChecked(true);
            mDrawerLayoutCodeGenerator.closeDrawers();
            switch (menuItem.getItemId()) {
                case R.id.nav_profile:
                    startActivity(new Intent(this, ProfileActivity.class));
                    break;
                case R.id.nav_pwg_connect:
                    changeToGetPro(true);
                    break;
                case R.id.nav_feedback:
                    startActivity(new Intent(this, FeedbackActivity.class));
                    break;
                case R.id.nav_about:
                    startActivity(new Intent(this, AboutActivity.class));
                    break;
                case R.id.nav_logout:
                    ((MyApp) getApplication()).logout();
                    break;
                default:
                    break;
            }
            return true;
        });

        Toolbar toolbar = findViewById(R.id.toolbarCodeGenerator);
        toolbar.setTitle(getString(R.string.code_generator_header));
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        toolbar.setNavigationOnClickListener(v -> {
            MyApp.hideKeyboard(this);
            mDrawerLayoutCodeGenerator.openDrawer(GravityCompat.START);
        });

        Button generateButton = findViewById(R.id.code_generator_button);
        generateButton.setOnClickListener(v -> attemptGenerate());

        // showTutorial stores the shown flag itself, so the tooltip appears only on the first
        // opening of this screen.
        if (!MyApp.checkIfTutorialWasShownPref()) {
            showTutorial(generateButton);
        }

        // Every ASK_FOR_PRO_VERSION-th opening of this screen asks for the pro version. The popup
        // is posted because showAtLocation needs the window token of the content view.
        int askForProVersion = MyApp.getPrefAskForProVersion() - 1;
        // With a stored count of 1 the decrement gives 0: the count is reset to
        // ASK_FOR_PRO_VERSION and the popup is shown. A stored 3 is simply saved back as 2. A
        // count already at 0 or below also triggers the popup.
        if (askForProVersion <= 0) {
            MyApp.setPrefAskForProVersion(MyApp.ASK_FOR_PRO_VERSION);
            new Handler().postDelayed(this::showAskForProVersion, 100);
        } else {
            MyApp.setPrefAskForProVersion(askForProVersion);
        }
    }

    private void showTutorial(View generateButton) {
        ToolTipRelativeLayout toolTipLayout = findViewById(R.id.code_generator_tutorial_tooltip);
        ToolTip toolTip = new ToolTip()
                .withText(getString(R.string.tutorial_generate))
                .withAnimationType(ToolTip.AnimationType.FROM_MASTER_VIEW)
                .withTextColor(Color.BLACK)
                .withColor(Color.rgb(0, 176, 240))
                .withShadow();
        // The tooltip is anchored to the generate button and removes itself when tapped. The flag
        // below is set as soon as it shows, not when it is tapped.
        ToolTipView tutorialToolTipView = toolTipLayout.showToolTipForView(toolTip, generateButton);
        tutorialToolTipView.setOnToolTipViewClickedListener(ToolTipView::remove);
        MyApp.setPrefTutorialWasShown(true);
    }

    private void showAskForProVersion() {
        View popupView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.popup_window_get_pro, null);
        // The popup is focusable and has a background, so besides the two buttons a touch outside
        // it or back also closes it.
        final PopupWindow popupWindow = new PopupWindow(popupView,
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupWindow.setElevation(30f);
        popupWindow.showAtLocation((View) findViewById(R.id.code_generator_layout), Gravity.CENTER, 0, 0);

        popupView.findViewById(R.id.button_yes).setOnClickListener(v -> {
            MyApp.goToProVersionInAppStore(this);
            popupWindow.dismiss();
        });
        popupView.findViewById(R.id.button_no).setOnClickListener(v -> popupWindow.dismiss());
    }

    /**
     * Checks the service name and the length, then generates the password, shows it and copies it
     * to the clipboard.
     */
    private void attemptGenerate() {
        // Errors from an earlier attempt are cleared so that only the current problems show.
        mServiceText.setError(null);
        mLengthText.setError(null);

        String service = mServiceText.getText().toString().trim();
        String lengthText = mLengthText.getText().toString().trim();

        if (TextUtils.isEmpty(service)) {
            mServiceText.setError(getString(R.string.error_service_required));
            mServiceText.requestFocus();
            return;
        }
        // A length of 0 means none was entered, and fitToLength then keeps the password as it is.
        // A text that is not an int, such as "abc", "12a" or one too large for int, becomes -1.
        // That value, like an entered 0 or negative number, is rejected with the error.
        int length = 0;
        if (!TextUtils.isEmpty(lengthText)) {
            try {
                length = Integer.parseInt(lengthText);
            } catch (NumberFormatException e) {
                length = -1;
            }
            if (length <= 0) {
                mLengthText.setError(getString(R.string.error_invalid_length));
                mLengthText.requestFocus();
                return;
            }
        }

        // The master key, algorithm and fill character are read from the current user's credential
        // file through CredentialFileManager.
        CredentialFileManager manager = new CredentialFileManager();
        String user = MainActivity.getCurrentUser();
        String password = generatePassword(service, manager.getMasterKeyFromFile(user),
                getAlgorithm(manager.getAlgorithmFromFile(user)));
        password = fitToLength(password, length, manager.getFillCharacterFromFile(user));

        mResultText.setText(password);
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The clipboard entry is labelled with the service name.
        clipboard.setPrimaryClip(ClipData.newPlainText(service, password));
        Toast.makeText(this, getString(R.string.toast_password_copied), Toast.LENGTH_SHORT).show();
        MyApp.hideKeyboard(this);

        // The service name is saved only when the user's save-service-name setting from the file
        // is non-empty. A failed write only shows a toast, because the password is already shown
        // and copied by then.
        if (!manager.getSaveServiceNameTextFileFromFile(user).isEmpty()) {
            try {
                manager.saveNewServiceNameAndCreateFileIfNotExist(service);
            } catch (IOException e) {
                Toast.makeText(this, getString(R.string.toast_error_while_saving_service_name) + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        // Every SHOW_CODE_INTER_AD-th generated password opens the pro version page.
        int showCodeInterAd = MyApp.getPrefShowCodeInterAd() - 1;
        // A stored 1 becomes 0, so the count is reset to SHOW_CODE_INTER_AD and GetProActivity
        // opens with the drawer flag false; back there then returns to this screen.
        if (showCodeInterAd <= 0) {
            MyApp.setPrefShowCodeInterAd(MyApp.SHOW_CODE_INTER_AD);
            changeToGetPro(false);
        } else {
            MyApp.setPrefShowCodeInterAd(showCodeInterAd);
        }
    }

    /**
     * A preset is stored as its label, an own algorithm as the string of
     * {@link Algorithm#createStringFromAlgorithm(Algorithm)}.
     */
    private Algorithm getAlgorithm(String algorithmString) {
        // All four presets take every service character as entered. The two next-char presets
        // shift by 2 or 1 and place the characters at the back. The two mix presets interleave
        // them with the master key, and the reverse one flips the characters first. Any other
        // string is parsed by Algorithm.
        if (algorithmString.equals(getString(R.string.algorithm_next_two_char))) {
            return new Algorithm(algorithmString, CharactersFromService.ALL, ChangeCharacters.ADD_TWO, PlaceCharacters.AT_BACK, GetCharacters.AS_ENTERED, false);
        } else if (algorithmString.equals(getString(R.string.algorithm_next_char))) {
            return new Algorithm(algorithmString, CharactersFromService.ALL, ChangeCharacters.ADD_ONE, PlaceCharacters.AT_BACK, GetCharacters.AS_ENTERED, false);
        } else if (algorithmString.equals(getString(R.string.algorithm_mix_service_and_master_key))) {
            return new Algorithm(algorithmString, CharactersFromService.ALL, ChangeCharacters.NOTHING, PlaceCharacters.BETWEEN_EVERY_CHAR, GetCharacters.AS_ENTERED, false);
        } else if (algorithmString.equals(getString(R.string.algorithm_mix_reverse_service_and_master_key))) {
            return new Algorithm(algorithmString, CharactersFromService.ALL, ChangeCharacters.NOTHING, PlaceCharacters.BETWEEN_EVERY_CHAR, GetCharacters.AS_ENTERED, true);
        }
        return Algorithm.getAlgorithmForString(algorithmString);
    }

    /**
     * Picks the characters of the service, writes them in the chosen case, moves them, reverses
     * them if asked and places them into the master key.
     */
    private String generatePassword(String service, String masterKey, Algorithm algorithm) {
        // Worked example: service "Mail", master key "key12", with FIRST_TWO, ALL_CAPS, ADD_ONE,
        // no reverse and IN_FRONT. "Ma" becomes "MA", then "NB", then "NBkey12". The case is set
        // before the shift, and reversing comes after the shift and before placing.
        String chars = pickCharacters(service, algorithm.getCharactersFromService());
        if (algorithm.getGetCharacters() == GetCharacters.ALL_CAPS) {
            chars = chars.toUpperCase(Locale.ROOT);
        } else if (algorithm.getGetCharacters() == GetCharacters.ALL_LOW) {
            chars = chars.toLowerCase(Locale.ROOT);
        }
        StringBuilder changed = new StringBuilder(changeCharacters(chars, algorithm.getChangeCharacters()));
        if (algorithm.isReverseChars()) {
            changed.reverse();
        }
        return placeCharacters(changed.toString(), masterKey, algorithm.getPlaceCharacters());
    }

    /**
     * Parts can overlap on short names. "mail" with FIRST_THREE_LAST_THREE gives "mai" + "ail" =
     * "maiail", and "ab" with FIRST_TWO_LAST_THREE gives "abab". ALL and any other value return
     * the whole service.
     */
    private String pickCharacters(String service, CharactersFromService charactersFromService) {
        switch (charactersFromService) {
            case FIRST_TWO:
                return first(service, 2);
            case FIRST_THREE:
                return first(service, 3);
            case LAST_TWO:
                return last(service, 2);
            case LAST_THREE:
                return last(service, 3);
            case FIRST_TWO_LAST_TWO:
                return first(service, 2) + last(service, 2);
            case FIRST_TWO_LAST_THREE:
                return first(service, 2) + last(service, 3);
            case FIRST_THREE_LAST_TWO:
                return first(service, 3) + last(service, 2);
            case FIRST_THREE_LAST_THREE:
                return first(service, 3) + last(service, 3);
            default:
                return service;
        }
    }

    private String first(String text, int count) {
        // A count larger than the text returns the whole text instead of throwing.
        return text.substring(0, Math.min(count, text.length()));
    }

    private String last(String text, int count) {
        // For a count larger than the text the start index is clamped at 0, so the whole text is
        // returned.
        return text.substring(Math.max(0, text.length() - count));
    }

    /**
     * Moves each letter and digit on (ADD) or back (SUB) within its own range a-z, A-Z or 0-9,
     * wrapping around; other characters stay.
     */
    private String changeCharacters(String chars, ChangeCharacters changeCharacters) {
        // NOTHING and any other value return the characters unchanged.
        int shift;
        switch (changeCharacters) {
            case ADD_ONE: shift = 1; break;
            case ADD_TWO: shift = 2; break;
            case ADD_THREE: shift = 3; break;
            case SUB_ONE: shift = -1; break;
            case SUB_TWO: shift = -2; break;
            case SUB_THREE: shift = -3; break;
            default: return chars;
        }
        StringBuilder result = new StringBuilder();
        for (char c : chars.toCharArray()) {
            if (c >= 'a' && c <= 'z') {
                // floorMod keeps negative shifts inside the range: 'a' with SUB_TWO gives
                // floorMod(-2, 26) = 24, which is 'y'. Likewise '9' with ADD_THREE gives 12 mod 10
                // = 2, which is '2'. Letters outside ASCII, such as 'ä', match no range and stay
                // as they are.
                c = (char) ('a' + Math.floorMod(c - 'a' + shift, 26));
            } else if (c >= 'A' && c <= 'Z') {
                c = (char) ('A' + Math.floorMod(c - 'A' + shift, 26));
            } else if (c >= '0' && c <= '9') {
                c = (char) ('0' + Math.floorMod(c - '0' + shift, 10));
            }
            result.append(c);
        }
        return result.toString();
    }

    private String placeCharacters(String chars, String masterKey, PlaceCharacters placeCharacters) {
        // For an odd length the extra character goes to the back half: "key12" splits into "ke"
        // and "y12", so IN_MIDDLE with "NB" gives "keNBy12".
        String front = masterKey.substring(0, masterKey.length() / 2);
        String back = masterKey.substring(masterKey.length() / 2);
        switch (placeCharacters) {
            case IN_FRONT:
                return chars + masterKey;
            case IN_MIDDLE:
                return front + chars + back;
            case IN_FRONT_AT_BACK:
                return chars + masterKey + chars;
            case IN_FRONT_IN_MIDDLE:
                return chars + front + chars + back;
            case AT_BACK_IN_MIDDLE:
                return front + chars + back + chars;
            case IN_FRONT_AT_BACK_IN_MIDDLE:
                return chars + front + chars + back + chars;
            case BETWEEN_EVERY_CHAR:
                StringBuilder mixed = new StringBuilder();
                // Takes a master key character, then a service character, from index 0 onward;
                // once the shorter string runs out, the rest of the longer follows in order. For
                // example, key "abcd" with "XY" gives "aXbYcd".
                for (int i = 0; i < Math.max(masterKey.length(), chars.length()); i++) {
                    if (i < masterKey.length()) {
                        mixed.append(masterKey.charAt(i));
                    }
                    if (i < chars.length()) {
                        mixed.append(chars.charAt(i));
                    }
                }
                return mixed.toString();
            // AT_BACK and any other value put the characters after the master key.
            default:
                return masterKey + chars;
        }
    }

    /**
     * Cuts the password to the length, or fills it up with the fill character. Without a length
     * (0) or a fill character the password stays as it is.
     */
    private String fitToLength(String password, int length, String fillCharacter) {
        if (length <= 0) {
            return password;
        }
        // For example, "abcdef" with length 4 gives "abcd", and "abc" with length 5 and fill "*"
        // gives "abc**".
        if (password.length() >= length) {
            return password.substring(0, length);
        }
        StringBuilder filled = new StringBuilder(password);
        while (!TextUtils.isEmpty(fillCharacter) && filled.length() < length) {
            filled.append(fillCharacter);
        }
        return filled.toString();
    }

    private void changeToGetPro(boolean cameFromDrawerMenu) {
        Intent toGetProIntent = new Intent(this, GetProActivity.class);
        // GetProActivity reads this extra to decide what back does there.
        toGetProIntent.putExtra("CameFromDrawerMenu", cameFromDrawerMenu);
        startActivity(toGetProIntent);
    }

    @Override
    public void onBackPressed() {
        // Back does not finish this screen; it goes to the home screen, and onPause and onStop
        // then start the logout timer.
        minimizeApp();
    }

    private void minimizeApp() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK is set because the home screen runs outside this app's task.
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApp myApp = (MyApp) getApplication();
        // If MainActivity reports that automatic logout is due, the user is logged out first. The
        // flags and the timer are then reset so the timer does not run while the screen is
        // visible.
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
        // onPause starts the logout timer unless wasStopped is set.
        if (!wasStopped) {
            automaticLogout();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStop starts the timer only when onPause has not, so a normal pause followed by stop
        // starts it once.
        if (!wasPaused) {
            automaticLogout();
        }
    }

    private void automaticLogout() {
        ((MyApp) getApplication()).startLogoutTimer();
    }
}
