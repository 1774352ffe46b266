/*
 * Runs LoginTask and RegisterTask against StubServer and checks the current member, the saved
 * member and the server's error text. run executes a task and pumps the main looper until the
 * listener sets done. failed keeps the error flag the listener received. The last test calls
 * RestRequest directly and reads the raw response body.
 */
package net.welnebex.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import backend.StubServer;

import net.welnebex.android.TestSupport;
import net.welnebex.android.WelneBex;
import net.welnebex.android.model.User;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Log-in and registration through LoginTask and RegisterTask against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class LoginRegisterTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Written by the listener. JUnit makes a new instance for each test, so both start out false.
     */
    private boolean done;
    private boolean failed;

    @Before
    public void setUp() {
        StubServer.start();
    }

    private WelneBexAsyncTask.IWelneBexAsyncTaskListener<User> listener() {
        // Sets failed before any assertion reads it, because run returns only after done is true.
        return (sender, user, error) -> { done = true; failed = error; };
    }

    private static User user(String first, String email, String password) {
        User u = new User();
        u.setFirstName(first);
        u.setLastName("Tester");
        u.setEmail(email);
        u.setPassword(password);
        return u;
    }

    /**
     * Returns the task so a test can read its error message after it ends.
     */
    private WelneBexAsyncTask<User, Integer, User> run(WelneBexAsyncTask<User, Integer, User> task, User u) {
        task.execute(u);
        TestSupport.waitUntil(() -> done);
        return task;
    }

    @Test
    public void loginWithRightPasswordMakesTheMemberCurrentAndSavesIt() {
        run(new LoginTask(context, listener()), user(null, "jane.doe@mail.example", "welcome1"));
        assertFalse(failed);
        assertEquals(1001, WelneBex.UM.getCurrentUser().getPanelMemberID());
        // Loading from the context shows the member was saved, not only kept in memory.
        assertEquals("jane.doe@mail.example", User.loadFromContext(context).getEmail());
    }

    @Test
    public void loginWithWrongPasswordShowsTheServersMessageAndLogsNobodyIn() {
        WelneBexAsyncTask<User, Integer, User> task =
                run(new LoginTask(context, listener()), user(null, "jane.doe@mail.example", "wrong"));
        assertTrue(failed);
        // The text comes from the server's reply, not from the app's resources.
        assertEquals("The e-mail address or the password is not right.", task.getErrorMessage());
        assertFalse(WelneBex.UM.isLoggedIn());
    }

    @Test
    public void registeringANewEmailStoresTheMemberAndLogsItIn() {
        run(new RegisterTask(context, listener()), user("Ann", "ann.new@mail.example", "secret9"));
        assertFalse(failed);
        User current = WelneBex.UM.getCurrentUser();
        assertEquals("ann.new@mail.example", current.getEmail());
        // optLong gives 0 when the member has no id, so a missing record would fail the
        // comparison.
        assertEquals(current.getPanelMemberID(), StubServer.member("ann.new@mail.example").optLong("id"));
    }

    @Test
    public void registeringATakenEmailIsRefused() {
        WelneBexAsyncTask<User, Integer, User> task =
                run(new RegisterTask(context, listener()), user("Other", "jane.doe@mail.example", "another1"));
        assertTrue(failed);
        assertEquals("This e-mail address is already registered.", task.getErrorMessage());
        // A refused registration leaves no current member.
        assertNull(WelneBex.UM.getCurrentUser());
    }

    @Test
    public void aRawResponsesBodyCanBeReadAfterTheRequest() throws Exception {
        RestRequest request = new RestRequest();
        request.setAction(RestAction.POST);
        request.setPayload("{\"panelMemberID\":1001}");
        request.setObjectPath("surveyanalytics.welnebex.surveys");
        // The call is made directly on the test thread and returns the response once the request
        // completes.
        HttpResponse response = request.getHttpData();
        // EntityUtils.toString reads the whole entity into a string; the status code is inside the
        // JSON body, not the HTTP status line.
        JSONObject body = new JSONObject(EntityUtils.toString(response.getEntity()));
        assertEquals(200, body.getJSONObject("status").getInt("code"));
    }
}
