/*
 * Builds an Algorithm from a form of twenty checkboxes and a name field, and hands it to whichever
 * screen opened the form. The boxes fall into four sections: which characters to take from the
 * service, how to shift them (plus a separate reverse flag), which letter case to use, and where
 * to place them. Two static flags, set through the static setters, pick the flow: they decide
 * which static algorithm onCreate loads for editing, where createAlgorithm stores the result, and
 * which screen the save button opens next. Click listeners keep each section consistent,
 * attemptCreateAlgorithm validates, createAlgorithm maps boxes to enum values, and
 * setCheckboxesAndNameFromAlgorithm maps them back. In the change flow, leaving the screen starts
 * a logout timer and onResume stops it.
 */
package sytezo.pwg;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

import sytezo.pwg.main.MainActivity;
import sytezo.pwg.main.MyApp;
import sytezo.pwg.manager.Algorithm;
import sytezo.pwg.manager.Algorithm.ChangeCharacters;
import sytezo.pwg.manager.Algorithm.CharactersFromService;
import sytezo.pwg.manager.Algorithm.GetCharacters;
import sytezo.pwg.manager.Algorithm.PlaceCharacters;
import sytezo.pwg.profile.AlgorithmChangeActivity;

/**
 * Creates a new {@link Algorithm} or changes an existing one.
 * The result is handed back to the RegisterActivity or the AlgorithmChangeActivity,
 * depending on where this activity was opened from.
 */
public class CreateAlgorithmActivity extends Activity {
    /**
     * Set by onPause and onStop and cleared by onResume. Whichever of the two callbacks runs first
     * after the screen is left starts the timer; the other sees the flag and does nothing.
     */
    private boolean wasPaused = false;
    private boolean wasStopped = false;

    /**
     * Class-wide flags naming the flow that opened this screen. Every reader tests fromChangeAlgo
     * before fromRegister, so fromChangeAlgo wins if both are true. Saving or going back resets
     * only the flag that was acted on.
     */
    private static boolean fromRegister = false;
    private static boolean fromChangeAlgo = false;

    /**
     * Its label is switched to the change wording when an existing algorithm is loaded into the
     * form.
     */
    private Button mButtonCreateAlgorithm;

    /**
     * Non-null exactly while the tooltip for the between-every-character option is on screen.
     * showBetweenAllCharInfo uses this as its toggle state.
     */
    private ToolTipView betweenAllCharToolTipView;

    /**
     * Its icon shows the clicked variant while the tooltip is open.
     */
    private ImageButton betweenAllCharInfoButton;

    /**
     * Five source boxes come first, then seven change boxes, then reverse, three case boxes and
     * four placement boxes. initAllCheckBoxes binds all of them. attemptCreateAlgorithm requires
     * at least one box in each section.
     */
    private CheckBox checkBoxAllChars;
    private CheckBox checkBoxFirstTwoChar;
    private CheckBox checkBoxFirstThreeChar;
    private CheckBox checkBoxLastTwoChar;
    private CheckBox checkBoxLastThreeChar;
    private CheckBox checkBoxNoChanges;
    private CheckBox checkBoxNextChar;
    private CheckBox checkBoxNextTwoChar;
    private CheckBox checkBoxNextThreeChar;
    private CheckBox checkBoxPrevChar;
    private CheckBox checkBoxPrevTwoChar;
    private CheckBox checkBoxPrevThreeChar;
    private CheckBox checkBoxReverseChars;
    private CheckBox checkBoxAsEntered;
    private CheckBox checkBoxLowerCases;
    private CheckBox checkBoxUpperCases;
    private CheckBox checkBoxAtStart;
    private CheckBox checkBoxAtEnd;
    private CheckBox checkBoxInMiddle;
    private CheckBox checkBoxBetweenChar;

    /**
     * Section headers that show the missing-choice error set by attemptCreateAlgorithm. A click on
     * any box of the matching section clears that section's error.
     */
    private TextView selectCharsFromServiceInfo;
    private TextView getCharsFromServiceInfo;
    private TextView changeCharsFromServiceInfo;
    private TextView placeCharsFromServiceInfo;

    /**
     * Name field. It must be non-empty and free of ';' before saving.
     */
    private EditText mAlgorithmName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_algorithm);

        Toolbar toolbar = findViewById(R.id.toolbarCreateAlgorithm);
        // The algorithm of the flow this screen was opened from, with fromChangeAlgo tested first as
        // in createAlgorithm. A leftover algorithm from the other flow is not used.
        Algorithm flowAlgorithm = fromChangeAlgo ? AlgorithmChangeActivity.getChangeAlgorithm() : RegisterActivity.getOwnAlgorithm();
        // A null algorithm means a new one is being created. Otherwise the screen edits the
        // existing one, and the button label is changed later in the prefill.
        if (flowAlgorithm == null) {
            toolbar.setTitle(getString(R.string.create_algorithm));
        }
        else {
            toolbar.setTitle(getString(R.string.change_algorithm));
        }
        toolbar.setNavigationIcon(R.drawable.ic_back_arrow);

        selectCharsFromServiceInfo = findViewById(R.id.selectCharsFromServiceInfo);
        getCharsFromServiceInfo = findViewById(R.id.getCharsFromServiceInfo);
        changeCharsFromServiceInfo = findViewById(R.id.changeCharsFromServiceInfo);
        placeCharsFromServiceInfo = findViewById(R.id.placeCharsFromServiceInfo);

        mAlgorithmName = findViewById(R.id.create_algorithm_name);

        // Routed through onBackPressed so the toolbar arrow also resets the flow flag.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mButtonCreateAlgorithm = findViewById(R.id.create_algorithm_button);
        mButtonCreateAlgorithm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs first, and nothing is stored when it fails. createAlgorithm must
                // run before a flag is reset, because it picks the storage slot from the same
                // flags. If neither flag is set, the algorithm is built but neither stored nor
                // followed by navigation.
                if (attemptCreateAlgorithm()) {
                    createAlgorithm();
                    if (fromChangeAlgo) {
                        fromChangeAlgo = false;
                        // Starts a new instance of the screen that owns the algorithm just stored.
                        changeToChangeAlgo();
                    }
                    else if (fromRegister) {
                        fromRegister = false;
                        changeToRegister();
                    }
                }
            }
        });

        betweenAllCharInfoButton = findViewById(R.id.InfoButtonBetweenAllChar);
        // Toggles the tooltip that explains the between-every-character placement.
        betweenAllCharInfoButton.setOnClickListener(view -> {
            showBetweenAllCharInfo();
        });

        // Must come before the prefill, since that writes into the checkbox fields, which are
        // still null before this call.
        initAllCheckBoxes();

        // setChecked does not fire the click listeners, so prefilling neither clears errors nor
        // unchecks other boxes.
        if (flowAlgorithm != null){
            setCheckboxesAndNameFromAlgorithm(flowAlgorithm);
        }
    }

    /**
     * Creates the {@link Algorithm} from the checked checkboxes and EditText.
     * Checks all checkboxes for checked and the EditText for the name of the algorithm and set
     * the associated enum from every.
     * @see CharactersFromService
     * @see ChangeCharacters
     * @see GetCharacters
     * @see PlaceCharacters
     */
    private void createAlgorithm() {
        // Starts from a fresh Algorithm each time, so an edited algorithm is replaced as a whole
        // rather than changed in place.
        Algorithm algorithm = new Algorithm();

        // Pairs are tested before singles. FirstTwo with LastThree checked yields
        // FIRST_TWO_LAST_THREE, not FIRST_TWO. The listeners keep FirstTwo and FirstThree apart,
        // keep LastTwo and LastThree apart, and make All exclusive, so at most one first box and
        // one last box are checked. For example, FirstThree and LastTwo fail the first three tests
        // and match the fourth, giving FIRST_THREE_LAST_TWO.
        if (checkBoxLastThreeChar.isChecked() && checkBoxFirstTwoChar.isChecked()) {
            algorithm.setCharactersFromService(CharactersFromService.FIRST_TWO_LAST_THREE);
        }
        else if (checkBoxLastTwoChar.isChecked() && checkBoxFirstTwoChar.isChecked()) {
            algorithm.setCharactersFromService(CharactersFromService.FIRST_TWO_LAST_TWO);
        }
        else if (checkBoxLastThreeChar.isChecked() && checkBoxFirstThreeChar.isChecked()) {
            algorithm.setCharactersFromService(CharactersFromService.FIRST_THREE_LAST_THREE);
        }
        else if (checkBoxLastTwoChar.isChecked() && checkBoxFirstThreeChar.isChecked()) {
            algorithm.setCharactersFromService(CharactersFromService.FIRST_THREE_LAST_TWO);
        }
        else if (checkBoxAllChars.isChecked()) {
            algorithm.setCharactersFromService(CharactersFromService.ALL);
        }
        else if (checkBoxFirstTwoChar.isChecked()) {
            algorithm.setCharactersFromService(CharactersFromService.FIRST_TWO);
        }
        else if (checkBoxFirstThreeChar.isChecked()) {
            algorithm.setCharactersFromService(CharactersFromService.FIRST_THREE);
        }
        else if (checkBoxLastTwoChar.isChecked()) {
            algorithm.setCharactersFromService(CharactersFromService.LAST_TWO);
        }
        else if (checkBoxLastThreeChar.isChecked()) {
            algorithm.setCharactersFromService(CharactersFromService.LAST_THREE);
        }

        // The listeners let only one of these seven boxes be checked at a time. Reverse is kept as
        // a separate flag. If only reverse is checked, the characters are not changed.
        if (checkBoxNoChanges.isChecked()) {
            algorithm.setChangeCharacters(ChangeCharacters.NOTHING);
        }
        else if (checkBoxNextChar.isChecked()) {
            algorithm.setChangeCharacters(ChangeCharacters.ADD_ONE);
        }
        else if (checkBoxNextTwoChar.isChecked()) {
            algorithm.setChangeCharacters(ChangeCharacters.ADD_TWO);
        }
        else if (checkBoxNextThreeChar.isChecked()) {
            algorithm.setChangeCharacters(ChangeCharacters.ADD_THREE);
        }
        else if (checkBoxPrevChar.isChecked()) {
            algorithm.setChangeCharacters(ChangeCharacters.SUB_ONE);
        }
        else if (checkBoxPrevTwoChar.isChecked()) {
            algorithm.setChangeCharacters(ChangeCharacters.SUB_TWO);
        }
        else if (checkBoxPrevThreeChar.isChecked()) {
            algorithm.setChangeCharacters(ChangeCharacters.SUB_THREE);
        }
        else {
            // Reached when only the reverse box is checked in this section, since validation
            // accepts reverse as a change choice.
            algorithm.setChangeCharacters(ChangeCharacters.NOTHING);
        }

        // The listeners keep these three boxes mutually exclusive. With none checked no value is
        // set, a case attemptCreateAlgorithm rules out.
        if (checkBoxAsEntered.isChecked()) {
            algorithm.setGetCharacters(GetCharacters.AS_ENTERED);
        }
        else if (checkBoxLowerCases.isChecked()) {
            algorithm.setGetCharacters(GetCharacters.ALL_LOW);
        }
        else if (checkBoxUpperCases.isChecked()) {
            algorithm.setGetCharacters(GetCharacters.ALL_CAPS);
        }

        // Start, End and Middle may be combined, so the widest combination is tested first. Start
        // with Middle fails the first two tests and matches IN_FRONT_IN_MIDDLE, while all three
        // give IN_FRONT_AT_BACK_IN_MIDDLE. Between clears the other three, so it is tested last
        // and only ever reached alone.
        if (checkBoxInMiddle.isChecked() && checkBoxAtStart.isChecked() && checkBoxAtEnd.isChecked()) {
            algorithm.setPlaceCharacters(PlaceCharacters.IN_FRONT_AT_BACK_IN_MIDDLE);
        }
        else if (checkBoxInMiddle.isChecked() && checkBoxAtEnd.isChecked()) {
            algorithm.setPlaceCharacters(PlaceCharacters.AT_BACK_IN_MIDDLE);
        }
        else if (checkBoxInMiddle.isChecked() && checkBoxAtStart.isChecked()) {
            algorithm.setPlaceCharacters(PlaceCharacters.IN_FRONT_IN_MIDDLE);
        }
        else if (checkBoxAtEnd.isChecked() && checkBoxAtStart.isChecked()) {
            algorithm.setPlaceCharacters(PlaceCharacters.IN_FRONT_AT_BACK);
        }
        else if (checkBoxAtStart.isChecked()) {
            algorithm.setPlaceCharacters(PlaceCharacters.IN_FRONT);
        }
        else if (checkBoxAtEnd.isChecked()) {
            algorithm.setPlaceCharacters(PlaceCharacters.AT_BACK);
        }
        else if (checkBoxInMiddle.isChecked()) {
            algorithm.setPlaceCharacters(PlaceCharacters.IN_MIDDLE);
        }
        else if (checkBoxBetweenChar.isChecked()) {
            algorithm.setPlaceCharacters(PlaceCharacters.BETWEEN_EVERY_CHAR);
        }

        // Only ever set to true here. An unchecked box leaves the value the freshly built
        // Algorithm already holds.
        if (checkBoxReverseChars.isChecked()) {
            algorithm.setReverseChars(true);
        }

        // Taken exactly as typed. attemptCreateAlgorithm has already rejected empty names and
        // names with ';'.
        algorithm.setName(mAlgorithmName.getText().toString());

        // Stored through the setter paired with the getter onCreate reads, so reopening this
        // screen in the same flow shows the saved choices again.
        if (fromChangeAlgo) {
            AlgorithmChangeActivity.setChangeAlgorithm(algorithm);
        }
        else if (fromRegister) {
            RegisterActivity.setOwnAlgorithm(algorithm);
        }
    }

    /**
     * Sets checked checkboxes and EditText with the given algorithm.
     * Checks all checkboxes by the enum of the given algorithm. And sets the algorithm
     * name {@link EditText}.
     * @see CharactersFromService
     * @see ChangeCharacters
     * @see GetCharacters
     * @see PlaceCharacters
     */
    private void setCheckboxesAndNameFromAlgorithm(Algorithm algorithm){
        // equals is called on each of the four parts, so all four must be non-null here. The
        // method only ever checks boxes and never unchecks them, so any box already checked stays
        // checked.
        CharactersFromService charactersFromService = algorithm.getCharactersFromService();
        GetCharacters getCharacters = algorithm.getGetCharacters();
        ChangeCharacters changeCharacters = algorithm.getChangeCharacters();
        PlaceCharacters placeCharacters = algorithm.getPlaceCharacters();
        boolean reverseChars = algorithm.isReverseChars();

        // Inverse of the mapping in createAlgorithm. A combined value checks both of its boxes,
        // for example FIRST_TWO_LAST_THREE checks FirstTwo and LastThree.
        if (charactersFromService.equals(CharactersFromService.ALL)){
            checkBoxAllChars.setChecked(true);
        }
        else if (charactersFromService.equals(CharactersFromService.FIRST_TWO_LAST_TWO)){
            checkBoxFirstTwoChar.setChecked(true);
            checkBoxLastTwoChar.setChecked(true);
        }
        else if (charactersFromService.equals(CharactersFromService.FIRST_TWO_LAST_THREE)){
            checkBoxFirstTwoChar.setChecked(true);
            checkBoxLastThreeChar.setChecked(true);
        }
        else if (charactersFromService.equals(CharactersFromService.FIRST_THREE_LAST_TWO)){
            checkBoxFirstThreeChar.setChecked(true);
            checkBoxLastTwoChar.setChecked(true);
        }
        else if (charactersFromService.equals(CharactersFromService.FIRST_THREE_LAST_THREE)){
            checkBoxFirstThreeChar.setChecked(true);
            checkBoxLastThreeChar.setChecked(true);
        }
        else if (charactersFromService.equals(CharactersFromService.FIRST_TWO)){
            checkBoxFirstTwoChar.setChecked(true);
        }
        else if (charactersFromService.equals(CharactersFromService.FIRST_THREE)){
            checkBoxFirstThreeChar.setChecked(true);
        }
        else if (charactersFromService.equals(CharactersFromService.LAST_TWO)){
            checkBoxLastTwoChar.setChecked(true);
        }
        else if (charactersFromService.equals(CharactersFromService.LAST_THREE)){
            checkBoxLastThreeChar.setChecked(true);
        }

        // NOTHING checks the no-change box even if the reverse flag is also set, so a reverse-only
        // algorithm loads with both boxes checked.
        if (changeCharacters.equals(ChangeCharacters.NOTHING)){
            checkBoxNoChanges.setChecked(true);
        }
        else if (changeCharacters.equals(ChangeCharacters.ADD_ONE)){
            checkBoxNextChar.setChecked(true);
        }
        else if (changeCharacters.equals(ChangeCharacters.ADD_TWO)){
            checkBoxNextTwoChar.setChecked(true);
        }
        else if (changeCharacters.equals(ChangeCharacters.ADD_THREE)){
            checkBoxNextThreeChar.setChecked(true);
        }
        else if (changeCharacters.equals(ChangeCharacters.SUB_ONE)){
            checkBoxPrevChar.setChecked(true);
        }
        else if (changeCharacters.equals(ChangeCharacters.SUB_TWO)){
            checkBoxPrevTwoChar.setChecked(true);
        }
        else if (changeCharacters.equals(ChangeCharacters.SUB_THREE)){
            checkBoxPrevThreeChar.setChecked(true);
        }

        if (getCharacters.equals(GetCharacters.AS_ENTERED)){
            checkBoxAsEntered.setChecked(true);
        }
        else if (getCharacters.equals(GetCharacters.ALL_LOW)){
            checkBoxLowerCases.setChecked(true);
        }
        else if (getCharacters.equals(GetCharacters.ALL_CAPS)){
            checkBoxUpperCases.setChecked(true);
        }

        // Combined placements check each matching box. IN_FRONT_AT_BACK_IN_MIDDLE, for instance,
        // checks all three of Start, End and Middle.
        if (placeCharacters.equals(PlaceCharacters.IN_FRONT)){
            checkBoxAtStart.setChecked(true);
        }
        else if (placeCharacters.equals(PlaceCharacters.AT_BACK)){
            checkBoxAtEnd.setChecked(true);
        }
        else if (placeCharacters.equals(PlaceCharacters.IN_MIDDLE)){
            checkBoxInMiddle.setChecked(true);
        }
        else if (placeCharacters.equals(PlaceCharacters.BETWEEN_EVERY_CHAR)) {
            checkBoxBetweenChar.setChecked(true);
        }
        else if (placeCharacters.equals(PlaceCharacters.IN_FRONT_AT_BACK_IN_MIDDLE)) {
            checkBoxAtEnd.setChecked(true);
            checkBoxAtStart.setChecked(true);
            checkBoxInMiddle.setChecked(true);
        }
        else if (placeCharacters.equals(PlaceCharacters.IN_FRONT_AT_BACK)) {
            checkBoxAtEnd.setChecked(true);
            checkBoxAtStart.setChecked(true);
        }
        else if (placeCharacters.equals(PlaceCharacters.AT_BACK_IN_MIDDLE)) {
            checkBoxAtEnd.setChecked(true);
            checkBoxInMiddle.setChecked(true);
        }
        else if (placeCharacters.equals(PlaceCharacters.IN_FRONT_IN_MIDDLE)) {
            checkBoxInMiddle.setChecked(true);
            checkBoxAtStart.setChecked(true);
        }

        if (reverseChars) {
            checkBoxReverseChars.setChecked(true);
        }

        // The button switches to the change wording because an existing algorithm is being edited.
        // The name is filled in last.
        mButtonCreateAlgorithm.setText(getString(R.string.change_algorithm));
        mAlgorithmName.setText(algorithm.getName());
    }

    /**
     * Binds every checkbox field and attaches a click listener that clears its section's error and
     * unchecks the boxes it conflicts with. Listeners may refer to boxes bound later in this
     * method, because they run only on a click, after the method has finished. setChecked does not
     * fire click listeners, so one listener's unchecking never cascades into another.
     */
    private void initAllCheckBoxes() {
        checkBoxAllChars = findViewById(R.id.checkBoxAllChars);
        // All excludes all four first and last boxes.
        checkBoxAllChars.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCharsFromServiceInfo.setError(null);
                if (checkBoxFirstTwoChar.isChecked()) {
                    checkBoxFirstTwoChar.setChecked(false);
                }
                if (checkBoxFirstThreeChar.isChecked()) {
                    checkBoxFirstThreeChar.setChecked(false);
                }
                if (checkBoxLastTwoChar.isChecked()) {
                    checkBoxLastTwoChar.setChecked(false);
                }
                if (checkBoxLastThreeChar.isChecked()) {
                    checkBoxLastThreeChar.setChecked(false);
                }
            }
        });

        checkBoxFirstTwoChar = findViewById(R.id.checkBoxFirstTwoChar);
        // Clears All and the other first box but leaves the last boxes alone, so a first-plus-last
        // pair can be built.
        checkBoxFirstTwoChar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCharsFromServiceInfo.setError(null);
                if (checkBoxAllChars.isChecked()) {
                    checkBoxAllChars.setChecked(false);
                }
                if (checkBoxFirstThreeChar.isChecked()) {
                    checkBoxFirstThreeChar.setChecked(false);
                }
            }
        });

        checkBoxFirstThreeChar = findViewById(R.id.checkBoxFirstThreeChar);
        checkBoxFirstThreeChar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCharsFromServiceInfo.setError(null);
                if (checkBoxAllChars.isChecked()) {
                    checkBoxAllChars.setChecked(false);
                }
                if (checkBoxFirstTwoChar.isChecked()) {
                    checkBoxFirstTwoChar.setChecked(false);
                }
            }
        });

        checkBoxLastTwoChar = findViewById(R.id.checkBoxLastTwoChar);
        // Mirrors the first-box rule on the end side: clears All and the other last box only.
        checkBoxLastTwoChar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCharsFromServiceInfo.setError(null);
                if (checkBoxAllChars.isChecked()) {
                    checkBoxAllChars.setChecked(false);
                }
                if (checkBoxLastThreeChar.isChecked()) {
                    checkBoxLastThreeChar.setChecked(false);
                }
            }
        });

        checkBoxLastThreeChar = findViewById(R.id.checkBoxLastThreeChar);
        checkBoxLastThreeChar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCharsFromServiceInfo.setError(null);
                if (checkBoxAllChars.isChecked()) {
                    checkBoxAllChars.setChecked(false);
                }
                if (checkBoxLastTwoChar.isChecked()) {
                    checkBoxLastTwoChar.setChecked(false);
                }
            }
        });

        checkBoxNoChanges = findViewById(R.id.checkBoxNoChanges);
        // No change clears all six shift boxes and also the reverse box.
        checkBoxNoChanges.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeCharsFromServiceInfo.setError(null);
                if (checkBoxNextChar.isChecked()) {
                    checkBoxNextChar.setChecked(false);
                }
                if (checkBoxNextTwoChar.isChecked()) {
                    checkBoxNextTwoChar.setChecked(false);
                }
                if (checkBoxNextThreeChar.isChecked()) {
                    checkBoxNextThreeChar.setChecked(false);
                }
                if (checkBoxPrevChar.isChecked()) {
                    checkBoxPrevChar.setChecked(false);
                }
                if (checkBoxPrevTwoChar.isChecked()) {
                    checkBoxPrevTwoChar.setChecked(false);
                }
                if (checkBoxPrevThreeChar.isChecked()) {
                    checkBoxPrevThreeChar.setChecked(false);
                }
                if (checkBoxReverseChars.isChecked()) {
                    checkBoxReverseChars.setChecked(false);
                }
            }
        });

        checkBoxNextChar = findViewById(R.id.checkBoxNextChar);
        // Each shift box clears no change and the other five shifts but keeps reverse. At most one
        // shift is therefore active, and it may be combined with reversing.
        checkBoxNextChar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeCharsFromServiceInfo.setError(null);
                if (checkBoxNoChanges.isChecked()) {
                    checkBoxNoChanges.setChecked(false);
                }
                if (checkBoxNextTwoChar.isChecked()) {
                    checkBoxNextTwoChar.setChecked(false);
                }
                if (checkBoxNextThreeChar.isChecked()) {
                    checkBoxNextThreeChar.setChecked(false);
                }
                if (checkBoxPrevChar.isChecked()) {
                    checkBoxPrevChar.setChecked(false);
                }
                if (checkBoxPrevTwoChar.isChecked()) {
                    checkBoxPrevTwoChar.setChecked(false);
                }
                if (checkBoxPrevThreeChar.isChecked()) {
                    checkBoxPrevThreeChar.setChecked(false);
                }
            }
        });

        checkBoxNextTwoChar = findViewById(R.id.checkBoxNextTwoChar);
        checkBoxNextTwoChar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeCharsFromServiceInfo.setError(null);
                if (checkBoxNoChanges.isChecked()) {
                    checkBoxNoChanges.setChecked(false);
                }
                if (checkBoxNextChar.isChecked()) {
                    checkBoxNextChar.setChecked(false);
                }
                if (checkBoxNextThreeChar.isChecked()) {
                    checkBoxNextThreeChar.setChecked(false);
                }
                if (checkBoxPrevChar.isChecked()) {
                    checkBoxPrevChar.setChecked(false);
                }
                if (checkBoxPrevTwoChar.isChecked()) {
                    checkBoxPrevTwoChar.setChecked(false);
                }
                if (checkBoxPrevThreeChar.isChecked()) {
                    checkBoxPrevThreeChar.setChecked(false);
                }
            }
        });

        checkBoxNextThreeChar = findViewById(R.id.checkBoxNextThreeChar);
        checkBoxNextThreeChar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeCharsFromServiceInfo.setError(null);
                if (checkBoxNoChanges.isChecked()) {
                    checkBoxNoChanges.setChecked(false);
                }
                if (checkBoxNextChar.isChecked()) {
                    checkBoxNextChar.setChecked(false);
                }
                if (checkBoxNextTwoChar.isChecked()) {
                    checkBoxNextTwoChar.setChecked(false);
                }
                if (checkBoxPrevChar.isChecked()) {
                    checkBoxPrevChar.setChecked(false);
                }
                if (checkBoxPrevTwoChar.isChecked()) {
                    checkBoxPrevTwoChar.setChecked(false);
                }
                if (checkBoxPrevThreeChar.isChecked()) {
                    checkBoxPrevThreeChar.setChecked(false);
                }
            }
        });

        checkBoxPrevChar = findViewById(R.id.checkBoxPrevChar);
        checkBoxPrevChar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeCharsFromServiceInfo.setError(null);
                if (checkBoxNoChanges.isChecked()) {
                    checkBoxNoChanges.setChecked(false);
                }
                if (checkBoxPrevTwoChar.isChecked()) {
                    checkBoxPrevTwoChar.setChecked(false);
                }
                if (checkBoxPrevThreeChar.isChecked()) {
                    checkBoxPrevThreeChar.setChecked(false);
                }
                if (checkBoxNextChar.isChecked()) {
                    checkBoxNextChar.setChecked(false);
                }
                if (checkBoxNextTwoChar.isChecked()) {
                    checkBoxNextTwoChar.setChecked(false);
                }
                if (checkBoxNextThreeChar.isChecked()) {
                    checkBoxNextThreeChar.setChecked(false);
                }
            }
        });

        checkBoxPrevTwoChar = findViewById(R.id.checkBoxPrevTwoChar);
        checkBoxPrevTwoChar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeCharsFromServiceInfo.setError(null);
                if (checkBoxNoChanges.isChecked()) {
                    checkBoxNoChanges.setChecked(false);
                }
                if (checkBoxPrevChar.isChecked()) {
                    checkBoxPrevChar.setChecked(false);
                }
                if (checkBoxPrevThreeChar.isChecked()) {
                    checkBoxPrevThreeChar.setChecked(false);
                }
                if (checkBoxNextChar.isChecked()) {
                    checkBoxNextChar.setChecked(false);
                }
                if (checkBoxNextTwoChar.isChecked()) {
                    checkBoxNextTwoChar.setChecked(false);
                }
                if (checkBoxNextThreeChar.isChecked()) {
                    checkBoxNextThreeChar.setChecked(false);
                }
            }
        });

        checkBoxPrevThreeChar = findViewById(R.id.checkBoxPrevThreeChar);
        checkBoxPrevThreeChar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeCharsFromServiceInfo.setError(null);
                if (checkBoxNoChanges.isChecked()) {
                    checkBoxNoChanges.setChecked(false);
                }
                if (checkBoxPrevTwoChar.isChecked()) {
                    checkBoxPrevTwoChar.setChecked(false);
                }
                if (checkBoxPrevChar.isChecked()) {
                    checkBoxPrevChar.setChecked(false);
                }
                if (checkBoxNextChar.isChecked()) {
                    checkBoxNextChar.setChecked(false);
                }
                if (checkBoxNextTwoChar.isChecked()) {
                    checkBoxNextTwoChar.setChecked(false);
                }
                if (checkBoxNextThreeChar.isChecked()) {
                    checkBoxNextThreeChar.setChecked(false);
                }
            }
        });

        checkBoxAsEntered = findViewById(R.id.checkBoxAsEntered);
        // Case choices are mutually exclusive. Each of the three boxes clears the other two.
        checkBoxAsEntered.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCharsFromServiceInfo.setError(null);
                if (checkBoxLowerCases.isChecked()) {
                    checkBoxLowerCases.setChecked(false);
                }
                if (checkBoxUpperCases.isChecked()) {
                    checkBoxUpperCases.setChecked(false);
                }
            }
        });

        checkBoxReverseChars = findViewById(R.id.checkBoxReverse);
        // Reverse clears only no change, so it can sit beside any single shift.
        checkBoxReverseChars.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeCharsFromServiceInfo.setError(null);
                if (checkBoxNoChanges.isChecked()) {
                    checkBoxNoChanges.setChecked(false);
                }
            }
        });

        checkBoxLowerCases = findViewById(R.id.checkBoxLowerCases);
        checkBoxLowerCases.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCharsFromServiceInfo.setError(null);
                if (checkBoxAsEntered.isChecked()) {
                    checkBoxAsEntered.setChecked(false);
                }
                if (checkBoxUpperCases.isChecked()) {
                    checkBoxUpperCases.setChecked(false);
                }
            }
        });

        checkBoxUpperCases = findViewById(R.id.checkBoxUpperCases);
        checkBoxUpperCases.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCharsFromServiceInfo.setError(null);
                if (checkBoxAsEntered.isChecked()) {
                    checkBoxAsEntered.setChecked(false);
                }
                if (checkBoxLowerCases.isChecked()) {
                    checkBoxLowerCases.setChecked(false);
                }
            }
        });

        checkBoxAtStart = findViewById(R.id.checkBoxAtStart);
        // Start, End and Middle each clear only Between, which leaves any combination of the three
        // allowed.
        checkBoxAtStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                placeCharsFromServiceInfo.setError(null);
                if (checkBoxBetweenChar.isChecked()) {
                    checkBoxBetweenChar.setChecked(false);
                }
            }
        });

        checkBoxAtEnd = findViewById(R.id.checkBoxAtEnd);
        checkBoxAtEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                placeCharsFromServiceInfo.setError(null);
                if (checkBoxBetweenChar.isChecked()) {
                    checkBoxBetweenChar.setChecked(false);
                }
            }
        });

        checkBoxInMiddle = findViewById(R.id.checkBoxInMiddle);
        checkBoxInMiddle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                placeCharsFromServiceInfo.setError(null);
                if (checkBoxBetweenChar.isChecked()) {
                    checkBoxBetweenChar.setChecked(false);
                }
            }
        });

        checkBoxBetweenChar = findViewById(R.id.checkBoxBetweenChar);
        // Between clears all three position boxes, so it is always the sole placement choice.
        checkBoxBetweenChar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                placeCharsFromServiceInfo.setError(null);
                if (checkBoxAtStart.isChecked()) {
                    checkBoxAtStart.setChecked(false);
                }
                if (checkBoxAtEnd.isChecked()) {
                    checkBoxAtEnd.setChecked(false);
                }
                if (checkBoxInMiddle.isChecked()) {
                    checkBoxInMiddle.setChecked(false);
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Resets the flow flag when leaving without saving, so a later opening from the other flow
        // does not see a stale flag. When both flags are true, only fromChangeAlgo is reset.
        if (fromChangeAlgo) {
            fromChangeAlgo = false;
        }
        else if (fromRegister){
            fromRegister = false;
        }
        super.onBackPressed();
    }

    /**
     * Try to create the algorithm.
     * If an error occur, focus view request.
     * @return true if no error occur.
     */
    private boolean attemptCreateAlgorithm() {
        // Every section is checked even after an earlier error, so each missing choice gets its
        // own marker at once. focusView keeps the first failing view in order: name, source,
        // change, case, placement.
        boolean error = false;
        View focusView = null;

        if (TextUtils.isEmpty(mAlgorithmName.getText().toString())) {
            mAlgorithmName.setError(getString(R.string.error_empty_algorithm_name));
            focusView = mAlgorithmName;
            error = true;
        }
        // The name is stored in front of the ';' that separates the algorithm's parts.
        else if (mAlgorithmName.getText().toString().contains(";")) {
            mAlgorithmName.setError(getString(R.string.error_invalid_algorithm_name));
            focusView = mAlgorithmName;
            error = true;
        }
        // No source box checked: the source header is marked.
        if (!checkBoxAllChars.isChecked() && !checkBoxFirstTwoChar.isChecked()
        && !checkBoxFirstThreeChar.isChecked() && !checkBoxLastTwoChar.isChecked()
                && !checkBoxLastThreeChar.isChecked()) {
            if (focusView == null) {
                focusView = selectCharsFromServiceInfo;
            }
            selectCharsFromServiceInfo.setError(getString(R.string.error_empty_get_chars_from_service));
            error = true;
        }
        // Reverse alone counts as a change choice. createAlgorithm then stores NOTHING along with
        // the reverse flag.
        if (!checkBoxNoChanges.isChecked() && !checkBoxNextChar.isChecked()
        && !checkBoxNextTwoChar.isChecked() && !checkBoxNextThreeChar.isChecked()
        && !checkBoxPrevChar.isChecked() && !checkBoxPrevTwoChar.isChecked()
        && !checkBoxPrevThreeChar.isChecked() && !checkBoxReverseChars.isChecked()) {
            if (focusView == null) {
                focusView = changeCharsFromServiceInfo;
            }
            changeCharsFromServiceInfo.setError(getString(R.string.error_empty_change_chars));
            error = true;
        }
        // No case box checked: the header stored in getCharsFromServiceInfo is marked for this
        // section.
        if (!checkBoxAsEntered.isChecked() && !checkBoxLowerCases.isChecked()
        && !checkBoxUpperCases.isChecked()) {
            if (focusView == null) {
                focusView = getCharsFromServiceInfo;
            }
            getCharsFromServiceInfo.setError(getString(R.string.error_empty_get_chars));
            error = true;
        }
        // No placement box checked: the placement header is marked.
        if (!checkBoxAtStart.isChecked() && !checkBoxAtEnd.isChecked() &&
                !checkBoxInMiddle.isChecked() && !checkBoxBetweenChar.isChecked()) {
            if (focusView == null) {
                focusView = placeCharsFromServiceInfo;
            }
            placeCharsFromServiceInfo.setError(getString(R.string.error_empty_place_chars));
            error = true;
        }
        // Each failing branch sets focusView whenever it is still null, so it is non-null here
        // whenever error is true.
        if (error) {
            focusView.requestFocus();
            return false;
        }
        else {
            return true;
        }

    }

    private void changeToRegister() {
        // Opens a new RegisterActivity. It gets the stored algorithm from RegisterActivity's
        // static slot rather than from this intent.
        Intent changeIntent = new Intent(this, RegisterActivity.class);
        startActivity(changeIntent);
    }

    private void changeToChangeAlgo() {
        // Opens a new AlgorithmChangeActivity, with no extras on the intent.
        Intent i = new Intent(this, AlgorithmChangeActivity.class);
        startActivity(i);
    }

    /**
     * Sets which flow owns this screen. It takes effect when onCreate, createAlgorithm and the
     * lifecycle methods next read the flag.
     */
    public static void setFromRegister(boolean fromRegister) {
        CreateAlgorithmActivity.fromRegister = fromRegister;
    }

    /**
     * When true, the change flow takes precedence over the register flow and enables the logout
     * timer on leaving.
     */
    public static void setFromChangeAlgo(boolean fromChangeAlgo) {
        CreateAlgorithmActivity.fromChangeAlgo = fromChangeAlgo;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Logs out at once if MainActivity reports automatic logout. Otherwise the flags are
        // cleared and any timer started on leaving is stopped, so returning in time keeps the
        // session.
        MyApp application = (MyApp)getApplication();
        if (MainActivity.isAutomaticLogout()) {
            application.logout();
        }
        wasPaused = false;
        wasStopped = false;
        application.stopLogoutTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();

        wasPaused = true;
        // Example in the change flow: leaving sets wasPaused, and wasStopped is still false, so
        // the timer starts here. The following onStop sees wasPaused and does not start it again.
        if (!wasStopped) {
            if (fromChangeAlgo) {
                automaticLogout();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        wasStopped = true;
        // Covers the case where onStop arrives without a preceding onPause since the last resume.
        // In the register flow no timer is started at all.
        if (!wasPaused) {
            if (fromChangeAlgo) {
                automaticLogout();
            }
        }
    }

    /**
     * Delegates to the application object, which owns the logout timer shared across screens.
     */
    private void automaticLogout() {
        ((MyApp)getApplication()).startLogoutTimer();
    }

    private void showBetweenAllCharInfo() {
        // Toggles the tooltip. The first click builds it, anchors it to the
        // between-every-character box and switches the info icon. A second click, or a tap on the
        // tooltip itself, removes it and restores the icon.
        ToolTipRelativeLayout toolTipRelativeLayout = findViewById(R.id.InfoButtonBetweenAllCharToolTip);
        if (betweenAllCharToolTipView == null) {
            ToolTip toolTip = new ToolTip()
                    .withText(getString(R.string.info_bettwen_all_char))
                    .withTextColor(Color.BLACK)
                    .withColor(Color.rgb(0, 176, 240))
                    .withAnimationType(ToolTip.AnimationType.FROM_MASTER_VIEW)
                    .withShadow();

            // The icon swap is guarded by the API level check, while the tooltip is shown on every
            // level.
            if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.JELLY_BEAN) {
                betweenAllCharInfoButton.setImageResource(R.drawable.ic_info_clicked);
            }
            betweenAllCharToolTipView = toolTipRelativeLayout
                    .showToolTipForView(toolTip, findViewById(R.id.checkBoxBetweenChar));

            betweenAllCharToolTipView.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
                @Override
                public void onToolTipViewClicked(ToolTipView toolTipView) {
                    // Clearing the field lets the next info-button click build a new tooltip
                    // instead of removing a dead one.
                    betweenAllCharToolTipView.remove();
                    betweenAllCharToolTipView = null;

                    if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.JELLY_BEAN) {
                        betweenAllCharInfoButton.setImageResource(R.drawable.ic_info);
                    }
                }
            });
        } else {
            betweenAllCharToolTipView.remove();
            betweenAllCharToolTipView = null;

            if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.JELLY_BEAN) {
                betweenAllCharInfoButton.setImageResource(R.drawable.ic_info);
            }
        }
    }
}
