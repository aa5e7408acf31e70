package sytezo.pwg;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import org.junit.Test;

import sytezo.pwg.main.MainActivity;

public class MainActivityTest extends AppTestBase {

    @Test
    public void loginAndRegisterButtonsOpenTheirScreens() {
        MainActivity main = open(MainActivity.class);
        assertEquals(string(R.string.prompt_login), ((Button) main.findViewById(R.id.login_button)).getText().toString());
        assertEquals(string(R.string.prompt_register), ((Button) main.findViewById(R.id.reg_button)).getText().toString());

        click(main, R.id.login_button);
        assertOpened(main, LoginActivity.class);
        click(main, R.id.reg_button);
        assertOpened(main, RegisterActivity.class);
    }
}
