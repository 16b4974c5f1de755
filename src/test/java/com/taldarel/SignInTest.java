/*
 * Checks first launch, sign-in and logout through Robolectric against a local app server started
 * for each test. The outcome is read from the activities started, the toasts, the stored client id
 * and the shared preferences.
 */
package com.taldarel;

import static com.taldarel.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.fakes.RoboMenuItem;

import stubs.appserver.AppServer;

/** H1 first start and sign-in, H4 logout. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private AppServer server;

    @Before
    public void up() throws Exception {
        server = startServer();
    }

    @After
    public void down() {
        server.stop();
    }

    @Test
    public void firstLaunchOpensSignInAndLoginOpensHomeWithClientName() {
        setOnline(true);
        // With nobody signed in, the home screen finishes during setup and starts Authenticate
        // instead.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(first.isFinishing());
        Authenticate auth = next(first, Authenticate.class);
        assertTrue(auth.findViewById(R.id.login_button).isShown());

        MainActivity home = signIn(CLIENT, CLIENT_PASSWORD);
        // The server's login reply builds the name from first name and surname, and that name
        // becomes the home title; uid 1 becomes the client id.
        assertEquals("Cara Client", home.getSupportActionBar().getTitle().toString());
        assertEquals(1, new PTDUser(home).getClientId());
    }

    @Test
    public void wrongPasswordShowsServerErrorAndEmptyFieldSendsNothing() {
        setOnline(true);
        Authenticate auth = typeLogin(CLIENT, "nope");
        // The server's error text appears as a toast and no client id is stored, so it stays 0.
        waitForToast("Incorrect username or password");
        assertEquals(0, new PTDUser(auth).getClientId());

        // Cleared so that the next assertion reads only the empty-field toast.
        ShadowToast.reset();
        Authenticate empty = typeLogin(CLIENT, "");
        assertEquals("Please enter your username and password", ShadowToast.getTextOfLatestToast());
        // rotator_holder staying gone shows that no request was started for the empty password.
        assertEquals(View.GONE, empty.findViewById(R.id.rotator_holder).getVisibility());
    }

    @Test
    public void logoutClearsLoginAndReturnsToSignIn() {
        MainActivity home = signIn(CLIENT, CLIENT_PASSWORD);
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Authenticate.class.getName(), next.getComponent().getClassName());
        // Logout clears the client id and the saved token, so a newly built home screen finishes
        // at once and goes back to sign-in.
        assertEquals(0, new PTDUser(home).getClientId());
        assertFalse(home.getSharedPreferences("com.taldarel", 0).contains("token"));
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
    }
}
