/*
 * Robolectric tests of the start-up path: Splash routing, log-in, registration with its
 * data-collection opt-in, and registration from a Facebook profile, all against StubServer. The
 * flows are followed screen by screen: when a screen starts another, next takes the queued intent,
 * checks its target class and builds that screen from the intent, so a test can walk Splash to
 * Login to Home or Register to DataCollectOptIn and back to Register. Results between screens are
 * not delivered by Robolectric, so optIn hands the opt-in's result back to the registering screen
 * by hand. The remaining helpers type, click and launch keep the tests short.
 */
package net.welnebex.android.ui;

import static net.welnebex.android.TestSupport.drainTasks;
import static net.welnebex.android.TestSupport.waitUntil;
import static net.welnebex.android.TestSupport.withString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import backend.StubServer;
import com.facebook.android.Facebook;
import java.time.Duration;
import net.welnebex.android.WelneBex;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.embee_pay.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Splash's routing, log-in and registration, driven through the screens against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void server() throws Exception {
        // JUnit runs this before each test, so the server is up before any screen talks to it.
        StubServer.start();
    }

    @After
    public void finishTasks() {
        // JUnit runs this after every test, including one that failed.
        drainTasks();
    }

    /** The screen the app started last, created as Android would create it. */
    static <T extends Activity> T next(Class<T> screen) {
        // The intent is removed from the queue, so a second call looks at the next start; with no
        // start queued this throws instead of returning a screen.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building from the intent keeps its extras, as Android would pass them to the new screen.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static <T extends Splash> T launch(Class<T> splash) {
        T s = Robolectric.buildActivity(splash).setup().get();
        // Advances the main looper's clock by 200 ms, running every task posted to fire within
        // that time, so routing that Splash schedules happens before the caller looks at it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return s;
    }

    /** Logs in from the Login screen and returns the Home it leads to. */
    static Home logIn(Login login, String email, String password) {
        type(login, R.id.login_email, email);
        type(login, R.id.login_password, password);
        click(login, R.id.button_login);
        // The server's answer arrives asynchronously; Login finishing marks a successful log-in
        // before Home is taken from the queue.
        waitUntil(login::isFinishing);
        return next(Home.class);
    }

    /** Completes the data-collection opt-in that registration opens and hands its answer back. */
    static void optIn(Activity register, boolean accept) {
        DataCollectOptIn optin = next(DataCollectOptIn.class);
        ((CheckBox) optin.findViewById(R.id.chkAccept)).setChecked(accept);
        // Back closes the opt-in with whatever result it has set from the checkbox.
        optin.onBackPressed();
        // receiveResult matches optin.getIntent() against the start the registering screen made,
        // so its onActivityResult gets the opt-in's result code and data.
        shadowOf(register).receiveResult(optin.getIntent(), shadowOf(optin).getResultCode(), shadowOf(optin).getResultIntent());
    }

    @Test
    public void splashSendsNewcomersToLoginAndMembersHome() throws Exception {
        // With no saved user Splash finishes and queues Login.
        assertTrue(launch(Splash.class).isFinishing());
        Home home = logIn(next(Login.class), "jane.doe@mail.example", "welcome1");
        assertEquals("Jane", WelneBex.UM.getCurrentUser().getFirstName());
        home.finish();

        // Jane has logged in, so the second launch routes straight to Home.
        launch(Splash.class);
        assertEquals(Home.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /** A build whose "autologin" string is "true". */
    public static class AutoLoginSplash extends Splash {
        private Resources resources;

        @Override
        public Resources getResources() {
            // The wrapped resources are made once and cached, so every lookup of
            // R.string.autologin reads "true" for this screen.
            if (resources == null) resources = withString(super.getResources(), R.string.autologin, "true");
            return resources;
        }
    }

    @Test
    public void autoLoginRegistersTheDeviceAndGoesHome() throws Exception {
        Splash splash = launch(AutoLoginSplash.class);
        waitUntil(splash::isFinishing);
        next(Home.class);
        User user = WelneBex.UM.getCurrentUser();
        // The auto-login user is registered with the device uuid as its e-mail, and the backend
        // replacement stores it with the first name "AutoLogin".
        assertEquals(WelneBex.UM.getUuid(), user.getEmail());
        assertEquals("AutoLogin", StubServer.member(user.getEmail()).getString("firstname"));
    }

    @Test
    public void loginChecksTheFormAndShowsTheServersAnswer() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        click(login, R.id.button_login);
        // An empty form is turned down on the device, before any request.
        assertEquals("Please enter a valid email.", ShadowToast.getTextOfLatestToast());
        // "jane.doe@" has no domain, so it fails the same check even with a password filled in.
        type(login, R.id.login_email, "jane.doe@");
        type(login, R.id.login_password, "welcome1");
        click(login, R.id.button_login);
        assertEquals("Please enter a valid email.", ShadowToast.getTextOfLatestToast());

        type(login, R.id.login_email, "jane.doe@mail.example");
        type(login, R.id.login_password, "wrong");
        click(login, R.id.button_login);
        // The wrong password is only known after the server answers, so the toast is polled for;
        // the screen stays open and nobody is logged in.
        waitUntil(() -> "The e-mail address or the password is not right.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(WelneBex.UM.isLoggedIn());

        // Join now leaves Login for Register.
        click(login, R.id.button_joinnow);
        assertTrue(login.isFinishing());
        next(Register.class);
    }

    @Test
    public void registerChecksTheFormThenOptsInAndGoesHome() throws Exception {
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        click(register, R.id.button_Register);
        // The first-name check comes before the e-mail check, so the empty form names the first
        // name.
        assertEquals(register.getString(R.string.register_validFirstName), ShadowToast.getTextOfLatestToast());
        type(register, R.id.edit_firstName, "Nora");
        type(register, R.id.edit_lastName, "Field");
        type(register, R.id.edit_email, "nora.field");
        click(register, R.id.button_Register);
        assertEquals(register.getString(R.string.register_validEmail), ShadowToast.getTextOfLatestToast());
        type(register, R.id.edit_email, "jane.doe@mail.example");
        type(register, R.id.edit_password, "pass1");
        type(register, R.id.edit_confirm, "pass2");
        click(register, R.id.button_Register);
        assertEquals(register.getString(R.string.register_passwordMustMatch), ShadowToast.getTextOfLatestToast());

        type(register, R.id.edit_confirm, "pass1");
        click(register, R.id.button_Register);
        // The opt-in answer goes back before the server is asked; Jane's e-mail is already
        // registered, so registration fails and no user is logged in.
        optIn(register, false);
        waitUntil(() -> "This e-mail address is already registered.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(WelneBex.UM.isLoggedIn());

        type(register, R.id.edit_email, "nora.field@mail.example");
        click(register, R.id.button_Register);
        // Only the e-mail changes; accepting the opt-in shows up as app metering on the new user
        // and termsOfService 1 on the server.
        optIn(register, true);
        waitUntil(register::isFinishing);
        next(Home.class);
        assertTrue(WelneBex.UM.getCurrentUser().isAllowAppMetering());
        assertEquals("Field", StubServer.member("nora.field@mail.example").getString("lastname"));
        assertEquals(1, StubServer.member("nora.field@mail.example").getInt("termsOfService"));
    }

    @Test
    public void facebookProfileFillsTheRegistration() throws Exception {
        // Register reads first name, last name and e-mail from this local Facebook account, as the
        // assertions on Finn below show.
        Facebook.setLocalAccount("{\"id\":\"4711\",\"first_name\":\"Finn\",\"last_name\":\"Book\",\"email\":\"finn.book@mail.example\"}", null);
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        click(register, R.id.btnLoginWithFacebook);
        // The Facebook data is read asynchronously; a queued start means Register has gone on to
        // the opt-in.
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        optIn(register, true);
        waitUntil(register::isFinishing);
        next(Home.class);
        assertEquals("finn.book@mail.example", WelneBex.UM.getCurrentUser().getEmail());
        assertEquals("Finn", StubServer.member("finn.book@mail.example").getString("firstname"));
    }
}
