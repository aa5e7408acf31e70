/*
 * Tests for the pro page. They show that the CameFromDrawerMenu extra decides where back leads,
 * and that the page's button opens the store listing.
 */
package sytezo.pwg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;

public class GetProActivityTest extends AppTestBase {

    /**
     * This boolean extra is the only input the page's back handling depends on in these tests.
     */
    private GetProActivity openWith(boolean cameFromDrawerMenu) {
        return open(GetProActivity.class, new Intent(app, GetProActivity.class).putExtra("CameFromDrawerMenu", cameFromDrawerMenu));
    }

    @Test
    public void theProfileDrawerOpensTheProPageWhoseButtonOpensTheStore() throws Exception {
        createLoggedInUser(string(R.string.algorithm_next_char), "", "");
        ProfileActivity profile = open(ProfileActivity.class);
        ((NavigationView) profile.findViewById(R.id.nav_view_profile)).getMenu().performIdentifierAction(R.id.nav_pwg_connect, 0);
        Intent next = nextStarted(profile);
        assertEquals(GetProActivity.class.getName(), next.getComponent().getClassName());
        // The default is false, so this passes only if the profile drawer really sets the extra to
        // true.
        assertTrue(next.getBooleanExtra("CameFromDrawerMenu", false));

        GetProActivity getPro = openWith(true);
        click(getPro, R.id.get_pro_button);
        Intent store = nextStarted(getPro);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.pwg.pro", store.getDataString());
    }

    @Test
    public void backReturnsToTheGeneratorFromTheInterstitialAndGoesHomeFromTheDrawer() {
        GetProActivity interstitial = openWith(false);
        // Opened as an interstitial, back returns to the code generator.
        interstitial.onBackPressed();
        assertOpened(interstitial, CodeGeneratorActivity.class);

        GetProActivity fromDrawer = openWith(true);
        // Opened from the drawer, back starts the home screen instead.
        fromDrawer.onBackPressed();
        Intent home = nextStarted(fromDrawer);
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }
}
