/*
 * Exercises LoginActivity against the test Parse server. signIn builds it from the package's
 * launch intent, fills both fields and taps the button. The first test checks that a right
 * password opens MainActivity, sets the current user and saves an installation pointing at that
 * user. It also checks that a later launch skips the form. The second test checks that a wrong
 * password shows the server's message, stays, and leaves no current user.
 */
package com.calberio.brobet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LoginActivity signIn(String username, String password) {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.calberio.brobet");
        // The fields below exist only if no user is signed in yet, since onCreate otherwise
        // returns before setting the layout.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        ((EditText) activity.findViewById(R.id.usernameText)).setText(username);
        ((EditText) activity.findViewById(R.id.passwordText)).setText(password);
        activity.findViewById(R.id.signInButton).performClick();
        return activity;
    }

    @Test
    public void signsInAndPointsTheInstallationAtTheUser() throws Exception {
        String[] ann = Backend.newUser("ann");
        LoginActivity activity = signIn(ann[0], Backend.PASSWORD);
        // LoginActivity calls finish only in openMain, so isFinishing turns true exactly when
        // sign-in has succeeded.
        Backend.idleUntil(() -> activity.isFinishing());

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(ann[1], ParseUser.getCurrentUser().getObjectId());
        // assertSame, not just an equal id: the installation holds the signed-in user object
        // itself.
        assertSame(ParseUser.getCurrentUser(), ParseInstallation.getCurrentInstallation().getParseUser("user"));
        // The installation save is not awaited by the activity, so the server is polled until
        // exactly one installation points at ann.
        Backend.idleUntil(() -> Backend.find("_Installation", "{\"user\":" + Backend.pointer(Backend.user(ann[1])) + "}").length() == 1);

        // Once signed in, the launcher goes straight on.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordStaysAndShowsTheError() throws Exception {
        String[] bob = Backend.newUser("bob");
        LoginActivity activity = signIn(bob[0], "wrong");
        Backend.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Invalid username/password.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A failed log-in leaves no current user behind.
        assertNull(ParseUser.getCurrentUser());
    }
}
