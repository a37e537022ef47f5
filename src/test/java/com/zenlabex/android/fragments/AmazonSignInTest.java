package com.zenlabex.android.fragments;

import static com.zenlabex.android.fragments.LibraryScreen.LIVING_ROOM;
import static com.zenlabex.android.fragments.LibraryScreen.tab;
import static com.zenlabex.android.Screen.find;
import static com.zenlabex.android.Screen.tap;
import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.zenlabex.android.Host;
import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.ui.LibraryActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.amazon.TokenEndpoint;
import standin.tesla.StandInDevices;

import us.bridanix.android.R;

/**
 * Amazon Music sign-in: the service's sign-in entry authorizes with Login with Amazon, the
 * code is exchanged for tokens at the token endpoint, and the tokens reach the master zone's
 * /stable/oauth; a code the endpoint rejects shows the sign-in error and sends nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonSignInTest {
    @After
    public void leaveTheLibrary() {
        LibraryScreen.close();
    }

    private static String oauth(NuvoApplication app) {
        return StandInDevices.value(app, app.getDefaultZone().getId(), "/stable/oauth");
    }

    @Test
    public void theSignInEntrySendsTheTokensToTheMasterZoneAndARejectedCodeSendsNothing() throws Exception {
        final NuvoApplication app = NuvoApplication.getInstance();
        LibraryActivity library = LibraryScreen.open(LIVING_ROOM);
        tab(library, "amazonMusic");
        tap(library, "Sign in to Amazon Music");
        Host.runUntil("the tokens on the master zone", () -> oauth(app).startsWith("nuvoplayer://oauth/amazonMusic?"));
        JSONObject issued = TokenEndpoint.lastIssued();
        String sent = "nuvoplayer://oauth/amazonMusic?access_token=" + issued.getString("access_token")
                + "&refresh_token=" + issued.getString("refresh_token") + "&token_type=bearer&expires_in=3600&client_id="
                + app.getPackageName();
        assertEquals(sent, oauth(app));

        // a code not issued for this sign-in's verifier, as a sign-in page for another request gives
        LibraryFragment signIn = signingIn(library.getSupportFragmentManager());
        signIn.amazonLogin.onSuccess(new AuthorizeResult("S256.not-issued-for-this-verifier", app.getPackageName(),
                "amzn://" + app.getPackageName()));
        Host.runUntil("the sign-in error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing() && find(ShadowAlertDialog
                        .getLatestAlertDialog().getWindow().getDecorView(), app.getString(R.string.login_error_title)) != null);
        assertEquals(sent, oauth(app));
        assertEquals(issued, TokenEndpoint.lastIssued());
    }

    /** The library fragment whose sign-in entry was tapped. */
    private static LibraryFragment signingIn(FragmentManager fragments) {
        for (Fragment f : fragments.getFragments()) {
            if (f instanceof LibraryFragment && ((LibraryFragment) f).amazonLogin != null) {
                return (LibraryFragment) f;
            }
            LibraryFragment inner = f.getHost() == null ? null : signingIn(f.getChildFragmentManager());
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }
}
