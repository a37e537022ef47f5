/*
 * Runs an authorization-code login through the Amazon authorization SDK with PKCE, swaps the
 * returned code for tokens over HTTP, and sends those tokens to the master zone as a config
 * update. attach must be called first. It creates the request context from a fragment, registers
 * this object as its listener and stores the activity used for error dialogs. authorize then
 * starts the SDK flow, and the SDK reports back through onSuccess, onError or onCancel. The code
 * verifier is made once per instance and shared: authorize sends its hash, and onSuccess sends the
 * verifier itself.
 */
package com.zenlabex.android.service.amazon;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.util.Log;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.ScopeFactory;
import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.property.Property;
import com.zenlabex.android.service.property.StringProperty;
import com.zenlabex.android.ui.widgets.NuvoAlertDialogBuilder.DialogKind;
import com.zenlabex.android.utils.AlertDialogUtils;
import com.zenlabex.android.utils.StringUtils2;
import com.zenlabex.android.zones.Zone;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.util.UUID;

import org.json.JSONObject;

import us.bridanix.android.R;

public class AmazonLoginManager extends AuthorizeListener {

    private static final String TAG = "AmazonLoginManager";
    /**
     * Random PKCE verifier fixed at construction; the same value must reach both the challenge in
     * authorize and the token request in onSuccess, so an instance's verifier only matches
     * challenges that instance sent.
     */
    private String codeVerifier;
    private com.amazon.identity.auth.device.api.workflow.RequestContext authManager;
    /**
     * Used only to show error dialogs; it stays null until attach, and showDialog does nothing
     * while it is null.
     */
    FragmentActivity activity = null;


    /**
     * Posts the alert onto the UI thread so it can be called from the auth callbacks and from
     * onSuccess after its blocking network call; any exception is logged rather than thrown.
     */
    private void showDialog (final DialogKind kind, final int titleId, final int messageId) {
        try {
            if (activity != null) {
                if (activity instanceof Activity) {
                    final Activity activittt = (Activity) activity;
                    activittt.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialogUtils.showAlertDialog(activittt, kind, titleId, messageId);
                        }
                    });
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Amazon Music: Exception caught while showing dialog: " + e.getMessage());
        }
    }
    public AmazonLoginManager() {
        // Two UUID strings of 36 characters each give a 72-character verifier made only of hex
        // digits and hyphens, inside the 43 to 128 characters PKCE allows.
        codeVerifier = UUID.randomUUID().toString() + UUID.randomUUID().toString();
    }

    public void attach(Fragment fragment, FragmentActivity activity) {
        // The context must exist before authorize builds its request from it, and registering this
        // listener is what routes the SDK's result to onSuccess, onError or onCancel.
        authManager = com.amazon.identity.auth.device.api.workflow.RequestContext.create(fragment);
        authManager.registerListener(this);
        this.activity = activity;
    }

    @Override
    public void onError(AuthError authError) {
        Log.e(TAG, "Amazon Music: AuthorizeListener.onError message=" + authError.getMessage());
        // Errors show the generic login dialog, while a cancellation in onCancel is only logged.
        showDialog(DialogKind.ERROR, R.string.login_error_title, R.string.login_error_message);
    }

    @Override
    public void onCancel(AuthCancellation authCancellation) {
        Log.d(TAG, "Amazon Music: AuthorizeListener.onCancel");
    }

    @Override
    public void onSuccess(AuthorizeResult result) {
        // Trades the authorization code at the token endpoint, then sends the tokens to the master
        // zone; success becomes true only once that send is issued without a ValueException, and
        // every other path ends in the error dialog.
        Log.d(TAG, "Amazon Music: AuthorizeListener.onSuccess");
        String client_id = result.getClientId();

        // The endpoint can be overridden through the amazon.tokenUrl system property; otherwise
        // the public token endpoint is used.
        String token_url = System.getProperty("amazon.tokenUrl", "https://api.amazon.com/auth/O2/token");
        String access_token = "";
        String refresh_token = "";
        String token_type = "";
        int expires_in = 0;

        boolean success = false;
        try {

            String uri = result.getRedirectURI();
            String auth_code = result.getAuthorizationCode();

            // Parsing and rebuilding normalizes the URL; an unparseable value makes parse return
            // null, and the resulting exception lands in the catch below.
            token_url = HttpUrl.parse(token_url).newBuilder().build().toString();

            // Construct the body
            String body_str = "client_id=" + client_id;
            // The verifier goes in the form body so the server can hash it and compare it with the
            // challenge that authorize sent.
            body_str += "&redirect_uri=" + uri;
            body_str += "&code_verifier=" + codeVerifier;
            body_str += "&grant_type=authorization_code";
            body_str += "&code=" + auth_code;

            RequestBody body = RequestBody.create(MediaType.get("application/x-www-form-urlencoded"), body_str);

            OkHttpClient client = new OkHttpClient();
            Request.Builder builder = new Request.Builder();
            builder.addHeader("Content-Type", "application/x-www-form-urlencoded");
            builder.post(body);
            builder.url(token_url);
            Request request = builder.build();

            // execute blocks the calling thread until the endpoint answers.
            Response response = client.newCall(request).execute();
            String responseStr = "Amazon Music: token response: " + response.code();
            if (response.isSuccessful()) {
                responseStr += " SUCCESS";
            } else {
                responseStr += " FAILED";
            }
            Log.d(TAG, responseStr);

            // The body is parsed even for a non-success status; an error body without these keys
            // makes getString throw, so all four values keep their defaults.
            ResponseBody body_response = response.body();
            if (body_response != null) {

                JSONObject jsonObject = new JSONObject(body_response.string());
                access_token = jsonObject.getString("access_token");
                refresh_token = jsonObject.getString("refresh_token");
                token_type = jsonObject.getString("token_type");
                expires_in = jsonObject.getInt("expires_in");
            }
        } catch (Exception e) {
            Log.e(TAG, "Amazon Music: Exception caught while getting Amazon Music tokens: " + e.getMessage());
        }

        // All four values must have moved off their defaults; any exception above leaves them
        // unchanged and leads to the invalid-token branch.
        if ((access_token != "") && (refresh_token != "") && (token_type != "") && (expires_in != 0)) {

            Log.d(TAG, "Amazon Music: token data looks good, send data to zone");

            NuvoServiceClient service_client = NuvoApplication.getInstance().getServiceClient();
            // Requires at least one connected zone, but the tokens then go to the master zone
            // rather than to a connected zone of its own choosing.
            if ((service_client != null) && (service_client.getZoneManager() != null) &&
                    (service_client.getZoneManager().getConnectedZones().size() > 0)) {

                final Zone zone = service_client.getZoneManager().getMasterZone();
                if (zone != null) {
                    success = true;
                    try {
                        // The tokens and client id travel as query parameters of one URI string,
                        // written to the zone's /stable/oauth object.
                        String msg = "nuvoplayer://oauth/amazonMusic?access_token=" + access_token;
                        msg += "&refresh_token=" + refresh_token;
                        msg += "&token_type=" + token_type;
                        msg += "&expires_in=" + String.valueOf(expires_in);
                        msg += "&client_id=" + client_id;

                        service_client.sendRequest(service_client.getRequestFactory().updateObjectRequest(zone.getConfig().zoneId,
                                "/stable/oauth",
                                new StringProperty(msg),
                                new StringProperty("")));
                    } catch (Property.ValueException e) {
                        success = false;
                        Log.e(TAG, "Amazon Music: Exception caught while sending Amazon Music tokens: " + e.getMessage());
                    }
                } else {
                    Log.e(TAG, "Amazon Music: Error: getMasterSystemZone returned null");
                }
            } else {
                Log.e(TAG, "Amazon Music: Error: could not find any zones");
            }

        } else {
            Log.e(TAG, "Amazon Music: invalid token data received");
        }

        if (!success) {
            showDialog(DialogKind.ERROR, R.string.login_error_title, R.string.login_error_message);
        }
    }

    /**
     * Only forwards to the request context's onResume, and does nothing before attach.
     */
    public void cancelAuthorization() {
        if (authManager != null) {
            authManager.onResume();
        }
    }

    public void authorize() {
        try {
            // Relies on authManager set by attach; a failure to build or start the request is
            // logged and shown as the error dialog.
            AuthorizeRequest.Builder builder = new AuthorizeRequest.Builder(authManager);
            AuthorizeRequest request = builder.build();
            request.addScope(ScopeFactory.scopeNamed("amazon_music:access"));
            request.addScope(ScopeFactory.scopeNamed("profile"));
            request.setShouldReturnUserData(false);
            // Asking for an authorization code rather than a token is what makes onSuccess perform
            // the token exchange.
            request.setGrantType(AuthorizeRequest.GrantType.AUTHORIZATION_CODE);
            // PKCE code challenge derived from the code verifier
            request.setCodeChallenge((Base64.encodeToString(StringUtils2.hexToBytes(StringUtils2.sha256Hex(codeVerifier)), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)));
            // S256 names the transform above: the 32 raw digest bytes, Base64url-encoded without
            // padding, give a 43-character challenge.
            request.setCodeChallengeMethod("S256");
            Log.d(TAG, "Amazon Music: Calling AuthorizationManager.authorize");
            AuthorizationManager.authorize(request);
        } catch (Exception e) {
            Log.e(TAG, "Amazon Music: Exception caught during AuthorizationManager.authorize: " + e.getMessage());
            showDialog(DialogKind.ERROR, R.string.login_error_title, R.string.login_error_message);
        }
    }
}
