/*
 * Wraps a JSON-over-HTTPS REST service for user lookup and sign-up, password reset, upload keys,
 * groups, invitations, notification preferences and account activation. Each operation has a
 * synchronous method that builds a fresh DefaultHttpClient request, often adds Basic auth through
 * addCredentials, executes it and maps the status code: 200 gives a parsed result, 403 often
 * becomes HubServerAuthenticationException, and other codes become an exception carrying the
 * response body. Most synchronous methods also have an AsyncTask wrapper that runs them on a
 * worker thread and hands the result and any caught exception together to a HubServerCallback on
 * the main thread. Credentials come either from the AccountManager or from the username and
 * password given to the constructor.
 */
package com.belvomex.hubapp.dataaccess;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.belvomex.hubapp.dataaccess.dao.Group;
import com.belvomex.hubapp.dataaccess.dao.Invitation;
import com.belvomex.hubapp.dataaccess.dao.UserPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HubServer {
    
    /**
     * Receives the outcome of an asynchronous call in onPostExecute on the main thread. In every
     * wrapper here, result is null whenever ex is non-null. A null result with a null ex is also
     * possible: Void operations, a 404 on user lookup, or a response missing its expected key.
     */
    public static interface HubServerCallback<T> {
        
        public void onResult(T result, Exception ex);
        
    }
    
    /**
     * Endpoint paths such as "users" or "groups/" are appended directly to this value, so it must
     * end with a slash.
     */
    private static final String BASE_URL = "https://api.service.example/";

    private static final String TAG = "HubServer";

    /**
     * Checked exception whose message is usually the raw response body, so callers can show or log
     * what the service returned.
     */
    public static class HubServerException extends Exception {

        private static final long serialVersionUID = -6521046058191996988L;

        public HubServerException(String message) {
            super(message);
        }

        /**
         * Uses the response body as the message. If reading the body throws IOException, the
         * message names the status code instead; a 502 with an unreadable body gives "unreadable
         * response with status code 502".
         */
        public static HubServerException forResponse(final HttpResponse response) {
            HubServerException ex;
            try {
                ex = new HubServerException(readResponseBody(response.getEntity()));
            } catch (IOException e) {
                ex = new HubServerException("unreadable response with status code "
                        + response.getStatusLine().getStatusCode());
            }
            
            return ex;
        }

    }
    
    /**
     * Thrown where a method maps status 403. Because it extends HubServerException, callers can
     * catch it separately, for example to ask for credentials again, before handling other server
     * errors.
     */
    public static class HubServerAuthenticationException extends HubServerException {

        private static final long serialVersionUID = 2742611484553009427L;

        public HubServerAuthenticationException() {
            super("Couldn't authenticate user.");
        }

    }

    /**
     * Thrown only by synchronousAcceptInvitations, when a 400 response body is exactly
     * "group_deleted".
     */
    public static class HubAcceptInviteGroupDeletedException extends HubServerException {

        public HubAcceptInviteGroupDeletedException() {

            super("The group associated with that invite was deleted.");
        }

    }

    /**
     * A non-null mAccountManager switches credential lookup to account mode. mUsername and
     * mPassword are read only when it is null, which is the case only after the username/password
     * constructor.
     */
    private AccountManager mAccountManager;
    private String mUsername;
    private String mPassword;

    /**
     * Authenticated requests use the first "com.belvomex.hub" account held by this manager.
     */
    public HubServer(Context context, AccountManager accountManager) {
        mAccountManager = accountManager;
    }

    /**
     * Resolves the system AccountManager from the context and delegates, so credentials come from
     * the stored account.
     */
    public HubServer(Context context) {
        this(context, AccountManager.get(context));
    }

    /**
     * Leaves mAccountManager null, so addCredentials sends exactly these two values on every
     * authenticated request.
     */
    public HubServer(String username, String password) {
        mUsername = username;
        mPassword = password;
    }
    
    /**
     * The email travels to the worker thread as params[0]. Any exception from the lookup is stored
     * in the task's field instead of propagating, and both result and exception reach the callback
     * on the main thread. The other asynchronous wrappers follow this same pattern.
     */
    public void getUserId(final String email, final HubServerCallback<String> callback) {
        new AsyncTask<String, Void, String>() {
            
            // Written on the worker thread in doInBackground and read in onPostExecute, which
            // AsyncTask runs on the main thread after doInBackground finishes.
            Exception ex;
            
            @Override
            protected String doInBackground(String... params) {
                String result = null;
                try {
                    result = synchronousGetUserId(params[0]);
                } catch (Exception ex) {
                    this.ex = ex;
                }
                
                return result;
            }
            
            @Override
            protected void onPostExecute(String result) {
                callback.onResult(result, ex);
            }
            
        }.execute(new String[] { email });
    }

    /**
     * Performs network I/O on the calling thread and sends no credentials. A 200 yields the user's
     * "_id", a 404 yields null to mean no such user, and any other status throws
     * HubServerException.
     */
    public String synchronousGetUserId(final String email) throws Exception {
        final HttpClient client = new DefaultHttpClient();
        final String url = String.format("%susers?email=%s&brand=%s", BASE_URL,
                URLEncoder.encode(email, "utf-8"), "Hub");
        final HttpGet request = new HttpGet(url);
        final HttpResponse response = client.execute(request);

        switch (response.getStatusLine().getStatusCode()) {
        case 200:
            Log.v(TAG, "username exists");
            final JSONObject responseJson = new JSONObject(readResponseBody(response.getEntity()));
            // getString throws JSONException if "_id" is absent, so a 200 response without an id
            // surfaces as an exception rather than as a null.
            return responseJson.getString("_id");
        case 404:
            Log.v(TAG, "username doesn't exist");
            return null;
        default:
            throw HubServerException.forResponse(response);
        }
    }

    /**
     * Synchronous, unauthenticated request. On 200 it copies three temporary credential fields
     * into a Hashtable under the keys "key", "secret" and "sessionToken". Any other status, 403
     * included, throws HubServerException with the body as its message.
     */
    public Hashtable<String, String> getUploadKeys() throws Exception {
        final HttpClient client = new DefaultHttpClient();
        final String url = String.format("%suploadKeys", BASE_URL);
        final HttpGet request = new HttpGet(url);
        final HttpResponse response = client.execute(request);

        switch (response.getStatusLine().getStatusCode()) {
        case 200:
            Log.v(TAG, "found upload keys");

            final JSONObject json = new JSONObject(readResponseBody(response.getEntity()));
            final Hashtable<String, String> keys = new Hashtable<String, String>();

            // getString throws JSONException when a field is absent, so a response missing any of
            // the three fails here instead of producing a partly filled table.
            final String key = json.getString("AccessKeyId");
            final String secret = json.getString("SecretAccessKey");
            final String token = json.getString("SessionToken");

            if (key != null && secret != null && token != null) {
                keys.put("key", key);
                keys.put("secret", secret);
                keys.put("sessionToken", token);
            } else {
                throw new HubServerException("Error getting upload keys");
            }

            return keys;
        default:
            throw HubServerException.forResponse(response);
        }
    }

    /**
     * The four strings are passed to the task in the order email, password, fullName, testVariant,
     * and doInBackground reads them back by index, so the two orders must match. The callback
     * receives the new user's "_id".
     */
    public void createUser(final String email, final String password, final String fullName,
            final String testVariant, final HubServerCallback<String> callback) {
        new AsyncTask<String, Void, String>() {
            
            Exception ex;
            
            @Override
            protected String doInBackground(String... params) {
                String result = null;
                try {
                    result = synchronousCreateUser(params[0], params[1], params[2], params[3]);
                } catch (Exception ex) {
                    this.ex = ex;
                }
                
                return result;
            }
            
            @Override
            protected void onPostExecute(String result) {
                callback.onResult(result, ex);
            }
            
        }.execute(new String[] { email, password, fullName, testVariant });
    }

    /**
     * Posts the sign-up body to "users". On 200 it returns the "_id" field. Any other status
     * throws a plain Exception whose message is the body, not a HubServerException, so callers
     * cannot tell auth failures apart by type.
     */
    private String synchronousCreateUser(final String email, final String password,
            final String fullName, final String testVariant) throws Exception {
        final HttpClient client = new DefaultHttpClient();
        final String url = String.format("%susers", BASE_URL);
        final HttpPost request = new HttpPost(url);
        request.setHeader("Content-Type", "application/json");
        request.setEntity(getCreateUserBody(email, password, fullName, testVariant));
        final HttpResponse response = client.execute(request);

        switch (response.getStatusLine().getStatusCode()) {
        case 200:
            final JSONObject responseJson = new JSONObject(readResponseBody(response.getEntity()));
            return responseJson.getString("_id");
        default:
        	throw new Exception(readResponseBody(response.getEntity()));
        }
    }
    
    /**
     * The callback's result is always null; only the exception argument tells success from
     * failure.
     */
    public void resetPassword(final String email, final HubServerCallback<Void> callback) {
        new AsyncTask<String, Void, Void>() {
            
            Exception ex;

            @Override
            protected Void doInBackground(String... params) {
                try {
                    synchronousResetPassword(params[0]);
                } catch (Exception ex) {
                    this.ex = ex;
                }
                
                return null;
            }
            
            @Override
            protected void onPostExecute(Void result) {
                callback.onResult(null, ex);
            }
            
        }.execute(new String[] { email });
    }
    
    /**
     * Sends an unauthenticated JSON body with the email and the fixed brand "Hub". Only status 200
     * counts as success; otherwise a plain Exception carries the response body.
     */
    private void synchronousResetPassword(final String email) throws Exception {
    	final HttpClient client = new DefaultHttpClient();
        final String url = String.format("%spassword/reset", BASE_URL);
        final HttpPost request = new HttpPost(url);
        request.setHeader("Content-Type", "application/json");

        final JSONObject json = new JSONObject();
        json.put("email", email);
        json.put("brand", "Hub");
        request.setEntity(new StringEntity(json.toString()));
        final HttpResponse response = client.execute(request);

        switch (response.getStatusLine().getStatusCode()) {
	        case 200:
	        	return;
	        default:
	        	throw new Exception(readResponseBody(response.getEntity()));
        }
    }

    /**
     * testVariant is left out when TextUtils.isEmpty is true, so both null and "" send no
     * "testVariant" key. The entity is encoded as UTF-8, so non-ASCII names reach the server as
     * multi-byte sequences.
     */
    private HttpEntity getCreateUserBody(final String email, final String password,
            final String fullName, final String testVariant) throws UnsupportedEncodingException,
            JSONException {
        final JSONObject json = new JSONObject();
        json.put("email", email);
        json.put("password", password);
        json.put("fullName", fullName);
        json.put("brand", "Hub");
        if (!TextUtils.isEmpty(testVariant)) {
            json.put("testVariant", testVariant);
        }

        return new StringEntity(json.toString(), "UTF-8");
    }

    /**
     * Synchronous, so it must run off the main thread. Only non-empty fields are sent: a null name
     * with a cover URL updates just "coverImage". Success returns normally, 403 throws the
     * authentication exception, and other codes throw HubServerException.
     */
    public void updateGroup(final String groupId, final String name, final String coverImageUrl)
            throws IOException, HubServerException {
        if (TextUtils.isEmpty(name) && TextUtils.isEmpty(coverImageUrl)) {
            // there are no properties to update, skip the network request
            Log.w(TAG, "Skipping group update (no properties to set");
            return;
        }
        
        final HttpClient client = new DefaultHttpClient();

        final String username;
        if (mAccountManager != null) {
            final Account account = mAccountManager.getAccountsByType("com.belvomex.hub")[0];
            username = account.name;
        } else {
            username = mUsername;
        }

        // groupId is concatenated without URL encoding, so it must already be path-safe.
        final String url = BASE_URL + "groups/" + groupId;
        final HttpPost request = new HttpPost(url);
        addCredentials(request);
        request.addHeader("Content-Type", "application/json");

        final JSONObject json = new JSONObject();
        try {
            if (!TextUtils.isEmpty(name)) {
                json.put("name", name);
            }
            if (!TextUtils.isEmpty(coverImageUrl)) {
                json.put("coverImage", coverImageUrl);
            }
        } catch (JSONException ex) {
            // If the body cannot be built, the method logs and returns without sending and without
            // throwing, which callers see the same way as success.
            Log.e(TAG, "Couldn't build update group request body", ex);
            return;
        }
        
        // The body is encoded as UTF-8 explicitly; some other requests here use StringEntity's
        // default charset.
        final StringEntity entity = new StringEntity(json.toString(), "UTF-8");
        request.setEntity(entity);

        final HttpResponse response = client.execute(request);

        switch (response.getStatusLine().getStatusCode()) {
        case 200:
            return;
        case 403:
            throw new HubServerAuthenticationException();
        default:
            throw HubServerException.forResponse(response);
        }
    }
    
    /**
     * Same call with includeIgnored false, so the callback gets only invitations not yet ignored.
     */
    public void getInvitations(final String username, final String password, final HubServerCallback<List<Invitation>> callback) {
        getInvitations(username, password, false, callback);
    }

    /**
     * With includeIgnored, the invitations the user has ignored come too (InvitationsFragment's
     * show-ignored row).
     */
    public void getInvitations(final String username, final String password, final boolean includeIgnored, final HubServerCallback<List<Invitation>> callback) {
        // The username and password come from the caller rather than from this instance's
        // credentials, and they are sent straight to synchronousGetInvitations.
        new AsyncTask<String, Void, List<Invitation>>() {
            
            Exception ex;

            @Override
            protected List<Invitation> doInBackground(String... params) {
                List<Invitation> result = null;
                try {
                    // Unless includeIgnored, invitations the user has already ignored are dropped,
                    // so the callback only receives pending ones.
                    result = new ArrayList<Invitation>();
                    for (final Invitation invite : synchronousGetInvitations(params[0], params[1])) {
                        if (includeIgnored || !invite.getIgnored()) {
                            result.add(invite);
                        }
                    }
                } catch (Exception ex) {
                    this.ex = ex;
                    // Reset so that when filtering throws after some invitations were added, the
                    // callback gets null with the exception instead of a partial list.
                    result = null;
                }
                
                return result;
            }
            
            @Override
            protected void onPostExecute(List<Invitation> result) {
                callback.onResult(result, ex);
            }
            
        }.execute(new String[] { username, password });
    }

    /**
     * Builds its own Basic header from the arguments instead of calling addCredentials. On 200,
     * Jackson maps the JSON array body to Invitation objects. The anonymous TypeReference keeps
     * the element type at runtime, so the list holds Invitation instances rather than maps.
     */
    public List<Invitation> synchronousGetInvitations(final String username, final String password)
            throws Exception {
        final HttpClient client = new DefaultHttpClient();
        final String url = BASE_URL + "pendingInvitations";
        final HttpGet request = new HttpGet(url);
        final String toEncode = String.format("%s:%s", username, password);
        request.setHeader("Authorization", "Basic " + Base64.encodeToString(toEncode.getBytes(), Base64.NO_WRAP));

        final HttpResponse response = client.execute(request);
        Log.v(TAG, "get invitations response: " + response.getStatusLine().getStatusCode());

        switch (response.getStatusLine().getStatusCode()) {
        case 200:
            final String responseString = EntityUtils.toString(response.getEntity());
            return new ObjectMapper().readValue(responseString,
                    new TypeReference<List<Invitation>>() {
                    });
        case 403:
            throw new HubServerAuthenticationException();
        default:
            throw HubServerException.forResponse(response);
        }
    }

    /**
     * The list is copied to an array so it can travel as the task's varargs parameters. All
     * invitations go to the service in one POST.
     */
    public void createInvitations(final List<Invitation> invitations, final HubServerCallback<Void> callback) {
        new AsyncTask<Invitation, Void, Void>() {
            
            Exception ex;

            @Override
            protected Void doInBackground(Invitation... params) {
                try {
                    synchronousCreateInvitations(params);
                } catch (Exception ex) {
                    this.ex = ex;
                }
                
                return null;
            }
            
            @Override
            protected void onPostExecute(Void result) {
                callback.onResult(result, ex);
            }
            
        }.execute(invitations.toArray(new Invitation[invitations.size()]));
    }

    /**
     * Each invitation becomes one object with brand "Hub" plus inviter and group fields. The email
     * addresses are iterated unconditionally, so getEmailAddresses must not return null. Phone
     * numbers are optional, and the key is omitted when they are null. An empty array sends
     * {"invitations":[]}. Any status other than 200, 403 included, throws HubServerException.
     */
    private void synchronousCreateInvitations(final Invitation[] invitations) throws Exception {
        final HttpClient client = new DefaultHttpClient();
        final String url = BASE_URL + "invitations";
        final HttpPost request = new HttpPost(url);
        addCredentials(request);
        request.addHeader("Content-Type", "application/json");

        final JSONArray bodyInvites = new JSONArray();
        for (final Invitation invite : invitations) {
            final JSONObject inviteJson = new JSONObject();
            inviteJson.put("brand", "Hub");
            inviteJson.put("inviterName", invite.getInviterName());
            inviteJson.put("inviterEmail", invite.getInviterEmail());
            inviteJson.put("groupId", invite.getGroupId());
            inviteJson.put("groupName", invite.getGroupName());
            final JSONArray emailAddresses = new JSONArray();
            for (final String emailAddress : invite.getEmailAddresses()) {
                emailAddresses.put(emailAddress);
            }
            inviteJson.put("emailAddresses", emailAddresses);
            if (invite.getPhoneNumbers() != null) {
                final JSONArray phoneNumbers = new JSONArray();
                for (final String phoneNumber : invite.getPhoneNumbers()) {
                    phoneNumbers.put(phoneNumber);
                }
                inviteJson.put("phoneNumbers", phoneNumbers);
            }

            bodyInvites.put(inviteJson);
        }

        final JSONObject json = new JSONObject();
        json.put("invitations", bodyInvites);
        final StringEntity entity = new StringEntity(json.toString(), "UTF-8");
        request.setEntity(entity);

        final HttpResponse response = client.execute(request);

        switch (response.getStatusLine().getStatusCode()) {
        case 200:
            return;
        default:
            throw HubServerException.forResponse(response);
        }
    }

    /**
     * The ids are copied to an array to travel as task parameters. The callback receives the
     * groups the service reports as accepted.
     */
    public void acceptInvitations(final List<String> invitationIds, final HubServerCallback<List<Group>> callback) {
        new AsyncTask<String, Void, List<Group>>() {
            
            Exception ex;

            @Override
            protected List<Group> doInBackground(String... params) {
                List<Group> result = null;
                try {
                    result = synchronousAcceptInvitations(params);
                } catch (Exception ex) {
                    this.ex = ex;
                }
                
                return result;
            }
            
            @Override
            protected void onPostExecute(List<Group> result) {
                callback.onResult(result, ex);
            }
            
        }.execute(invitationIds.toArray(new String[invitationIds.size()]));
    }

    /**
     * Posts {"ids":[...]} to "acceptInvitations". On 200, a missing "acceptedGroups" key gives
     * null without an exception. Otherwise the array is turned back into a string and handed to
     * Jackson, which builds Group objects.
     */
    private List<Group> synchronousAcceptInvitations(final String[] invitationIds) throws Exception {
        final HttpClient client = new DefaultHttpClient();
        final String url = BASE_URL + "acceptInvitations";
        final HttpPost request = new HttpPost(url);
        addCredentials(request);
        request.addHeader("Content-Type", "application/json");

        final JSONArray ids = new JSONArray();
        for (final String invitationId : invitationIds) {
            ids.put(invitationId);
        }
        final JSONObject json = new JSONObject();
        json.put("ids", ids);
        final StringEntity entity = new StringEntity(json.toString());
        request.setEntity(entity);

        final HttpResponse response = client.execute(request);

        switch (response.getStatusLine().getStatusCode()) {
        case 200:
            final String responseString = readResponseBody(response.getEntity());
            final JSONObject responseJson = new JSONObject(responseString);
            return !responseJson.has("acceptedGroups") ? null : (List<Group>) new ObjectMapper()
                    .readValue(responseJson.getJSONArray("acceptedGroups").toString(),
                            new TypeReference<List<Group>>() {
                            });
        case 400:
            final String errorString = readResponseBody(response.getEntity());
            // Exact string comparison: the body must be "group_deleted" with nothing around it to
            // raise the specific exception.
            if ("group_deleted".equals(errorString)) {
                throw new HubAcceptInviteGroupDeletedException();
            }
            // any other 400 is reported as a generic server error
            throw new HubServerException(errorString);
        default:
            throw HubServerException.forResponse(response);
        }
    }

    /**
     * Same pattern as acceptInvitations. The callback receives the ids the service reports as
     * ignored.
     */
    public void ignoreInvitations(final List<String> invitationIds, final HubServerCallback<List<String>> callback) {
        new AsyncTask<String, Void, List<String>>() {
            
            Exception ex;

            @Override
            protected List<String> doInBackground(String... params) {
                List<String> result = null;
                try {
                    result = synchronousIgnoreInvitations(params);
                } catch (Exception ex) {
                    this.ex = ex;
                }
                
                return result;
            }
            
            @Override
            protected void onPostExecute(List<String> result) {
                callback.onResult(result, ex);
            }
            
        }.execute(invitationIds.toArray(new String[invitationIds.size()]));
    }

    // returns the list of ignored invitation ids
    private List<String> synchronousIgnoreInvitations(final String[] invitationIds)
            throws Exception {
        // Posts {"ids":[...]} with credentials. On 200, the "invitationIds" array is parsed with
        // Jackson; when the key is missing the result is null with no exception. Any other status
        // throws HubServerException.
        final HttpClient client = new DefaultHttpClient();
        final String url = BASE_URL + "ignoreInvitations";
        final HttpPost request = new HttpPost(url);
        addCredentials(request);
        request.addHeader("Content-Type", "application/json");

        final JSONArray ids = new JSONArray();
        for (final String invitationId : invitationIds) {
            ids.put(invitationId);
        }
        final JSONObject requestBodyJson = new JSONObject();
        requestBodyJson.put("ids", ids);
        final StringEntity entity = new StringEntity(requestBodyJson.toString());
        request.setEntity(entity);

        final HttpResponse response = client.execute(request);

        switch (response.getStatusLine().getStatusCode()) {
        case 200:
            final String responseString = readResponseBody(response.getEntity());
            final JSONObject responseJson = new JSONObject(responseString);
            return !responseJson.has("invitationIds") ? null : (List<String>) new ObjectMapper()
                    .readValue(responseJson.getJSONArray("invitationIds").toString(),
                            new TypeReference<List<String>>() {
                            });
        default:
            throw HubServerException.forResponse(response);
        }
    }

    /**
     * The callback receives the created Group as the service returns it, including any
     * server-assigned fields that Group maps.
     */
    public void createGroup(final String groupName, final HubServerCallback<Group> callback) {
        new AsyncTask<String, Void, Group>() {
            
            Exception ex;
            
            @Override
            protected Group doInBackground(String... params) {
                Group result = null;
                try {
                    result = synchronousCreateGroup(params[0]);
                } catch (Exception ex) {
                    this.ex = ex;
                }
                
                return result;
            }
            
            @Override
            protected void onPostExecute(Group result) {
                callback.onResult(result, ex);
            }
            
        }.execute(new String[] { groupName });
    }

    /**
     * Posts the name with brand "Hub" as UTF-8 JSON. On 200, Jackson maps the entire response body
     * onto a single Group. A 403 throws the authentication exception.
     */
    private Group synchronousCreateGroup(final String groupName) throws Exception {
        final HttpClient client = new DefaultHttpClient();
        final String url = BASE_URL + "groups";
        final HttpPost request = new HttpPost(url);
        addCredentials(request);
        request.addHeader("Content-Type", "application/json");

        final JSONObject requestBodyJson = new JSONObject();
        requestBodyJson.put("name", groupName);
        requestBodyJson.put("brand", "Hub");
        final StringEntity entity = new StringEntity(requestBodyJson.toString(), "UTF-8");
        request.setEntity(entity);

        final HttpResponse response = client.execute(request);

        switch (response.getStatusLine().getStatusCode()) {
        case 200:
            final String responseString = EntityUtils.toString(response.getEntity());
            return new ObjectMapper().readValue(responseString, Group.class);
        case 403:
            throw new HubServerAuthenticationException();
        default:
            throw HubServerException.forResponse(response);
        }
    }

    /**
     * groupId is captured from the enclosing method's final parameter instead of being passed as a
     * task parameter, which is why the task takes Void.
     */
    public void deleteGroup(final String groupId, final HubServerCallback<Void> callback) {
        new AsyncTask<Void, Void, Void>() {
            
            Exception ex;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    synchronousDeleteGroup(groupId);
                } catch (Exception ex) {
                    this.ex = ex;
                }
                
                return null;
            }
            
            @Override
            protected void onPostExecute(Void result) {
                callback.onResult(null, ex);
            }
            
        }.execute();
    }
    
    /**
     * Sends an authenticated DELETE to "groups/" plus the id. There is no response body to read on
     * success; a 403 throws the authentication exception.
     */
    private void synchronousDeleteGroup(final String groupId) throws Exception {
        final HttpClient client = new DefaultHttpClient();
        final String url = BASE_URL + "groups/" + groupId;
        final HttpDelete request = new HttpDelete(url);
        addCredentials(request);
        request.addHeader("Content-Type", "application/json");

        final HttpResponse response = client.execute(request);

        switch (response.getStatusLine().getStatusCode()) {
        case 200:
            return;
        case 403:
            throw new HubServerAuthenticationException();
        default:
            throw HubServerException.forResponse(response);
        }
    }
    
    /**
     * Both ids are captured from the enclosing method. The callback result is always null.
     */
    public void removeUserFromGroup(final String userId, final String groupId, final HubServerCallback<Void> callback) {
        new AsyncTask<Void, Void, Void>() {
            
            Exception ex;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    synchronousRemoveUserFromGroup(userId, groupId);
                } catch (Exception ex) {
                    this.ex = ex;
                }
                
                return null;
            }
            
            @Override
            protected void onPostExecute(Void result) {
                callback.onResult(null, ex);
            }
            
        }.execute();
    }

    /**
     * The member path nests the user inside the group, so groupId "g1" and userId "u7" give
     * BASE_URL + "groups/g1/members/u7". Neither id is URL-encoded.
     */
    private void synchronousRemoveUserFromGroup(final String userId, final String groupId) throws Exception {
        final HttpClient client = new DefaultHttpClient();
        final String url = BASE_URL + "groups/" + groupId + "/members/" + userId;
        final HttpDelete request = new HttpDelete(url);
        addCredentials(request);
        request.addHeader("Content-Type", "application/json");

        final HttpResponse response = client.execute(request);

        switch (response.getStatusLine().getStatusCode()) {
        case 200:
            return;
        case 403:
            throw new HubServerAuthenticationException();
        default:
            throw HubServerException.forResponse(response);
        }
    }
    
    /**
     * Runs getPreferences on a worker thread and passes the parsed preferences, or the exception,
     * to the callback.
     */
    public void getPreferencesAsync(final String groupId, final HubServerCallback<UserPreferences> callback) {
        new AsyncTask<Void, Void, UserPreferences>() {
            
            Exception ex;
            
            @Override
            protected UserPreferences doInBackground(Void... params) {
                UserPreferences result = null;
                try {
                    result = getPreferences(groupId);
                } catch (Exception ex) {
                    this.ex = ex;
                }
                
                return result;
            }
            
            @Override
            protected void onPostExecute(UserPreferences prefs) {
                callback.onResult(prefs, ex);
            }
            
        }.execute();
    }

    /**
     * Authenticated GET of "preferences/" plus groupId. On 200, Jackson maps the body onto
     * UserPreferences; a 403 throws the authentication exception.
     */
    private UserPreferences getPreferences(final String groupId) throws Exception {
        final HttpClient client = new DefaultHttpClient();
        final String url = BASE_URL + "preferences/" + groupId;
        final HttpGet request = new HttpGet(url);
        addCredentials(request);
        request.addHeader("Content-Type", "application/json");

        final HttpResponse response = client.execute(request);

        switch (response.getStatusLine().getStatusCode()) {
        case 200:
            final UserPreferences prefs = new ObjectMapper().readValue(EntityUtils.toString(response
                    .getEntity()), UserPreferences.class);
            return prefs;
        case 403:
            throw new HubServerAuthenticationException();
        default:
            throw HubServerException.forResponse(response);
        }
    }

    /**
     * Synchronous, so it must run off the main thread. The group id from prefs picks the URL path
     * and is not repeated in the body, which carries only the five notification flags read from
     * prefs.
     */
    public void updatePreferences(final UserPreferences prefs) throws Exception {
        final HttpClient client = new DefaultHttpClient();
        final String url = BASE_URL + "preferences/" + prefs.getGroupId();
        final HttpPost request = new HttpPost(url);
        addCredentials(request);
        request.addHeader("Content-Type", "application/json");

        final JSONObject json = new JSONObject();
        json.put("receivePostNotifications", prefs.getReceivePostNotifications());
        json.put("receiveEventNotifications", prefs.getReceiveEventNotifications());
        json.put("receiveNewTaskNotifications", prefs.getReceiveNewTaskNotifications());
        json.put("receiveCompletedTaskNotifications", prefs.getReceiveCompletedTaskNotifications());
        json.put("receiveAllTaskNotifications", prefs.getReceiveAllTaskNotifications());
        final StringEntity entity = new StringEntity(json.toString());
        request.setEntity(entity);

        final HttpResponse response = client.execute(request);

        switch (response.getStatusLine().getStatusCode()) {
        case 200:
            return;
        case 403:
            throw new HubServerAuthenticationException();
        default:
            throw HubServerException.forResponse(response);
        }
    }
    
    /**
     * Runs activateUser on a worker thread. The callback's result is always null, so only the
     * exception argument reports failure.
     */
    public void activateUserAsync(final HubServerCallback<Void> callback) {
        new AsyncTask<Void, Void, Void>() {

            Exception ex;
            
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    activateUser();
                } catch (Exception ex) {
                    this.ex = ex;
                }
                
                return null;
            }
            
            @Override
            protected void onPostExecute(Void result) {
                callback.onResult(null, ex);
            }
            
        }.execute();
    }
    
    /**
     * Authenticated POST to "users/activate" with no body. Any 200 counts as success.
     */
    private void activateUser() throws Exception {
        final HttpClient client = new DefaultHttpClient();
        final String url = BASE_URL + "users/activate";
        final HttpPost request = new HttpPost(url);
        addCredentials(request);

        final HttpResponse response = client.execute(request);

        switch (response.getStatusLine().getStatusCode()) {
        case 200:
            return;
        case 403:
            throw new HubServerAuthenticationException();
        default:
            throw HubServerException.forResponse(response);
        }
    }

    /**
     * Sets the Authorization header on any request type. The encoded string is
     * "username:password", so "user" and "pw" give "Basic dXNlcjpwdw==". NO_WRAP keeps Base64 from
     * adding a trailing newline, which would corrupt the header value.
     */
    private void addCredentials(final HttpUriRequest request) {
        final String username;
        final String password;
        // When an AccountManager was supplied, credentials always come from the first account of
        // type "com.belvomex.hub", and mUsername/mPassword are ignored. With no such account,
        // indexing the empty array throws ArrayIndexOutOfBoundsException.
        if (mAccountManager != null) {
            final Account account = mAccountManager.getAccountsByType("com.belvomex.hub")[0];
            username = account.name;
            // In account mode the password is whatever the AccountManager has stored for that
            // account.
            password = mAccountManager.getPassword(account);
        } else {
            username = mUsername;
            password = mPassword;
        }
        final String toEncode = String.format("%s:%s", username, password);
        request.setHeader("Authorization", "Basic " + Base64.encodeToString(toEncode.getBytes(), Base64.NO_WRAP));
    }

    /**
     * Reads the whole entity as UTF-8 text. A null content stream yields "", so error messages
     * built from it are empty rather than null.
     */
    private static String readResponseBody(final HttpEntity entity) throws IllegalStateException,
            IOException {
        final InputStream in = entity.getContent();
        if (in == null) {
            return "";
        }
        // Decoding as UTF-8 substitutes replacement characters for malformed input, so reading
        // never fails on it.
        final Reader reader = new InputStreamReader(in, "UTF-8");
        final StringBuilder buffer = new StringBuilder();
        // Up to 1024 characters per read. A 2500-character body takes at least three reads (for
        // example 1024, 1024 and 452) before read returns -1 and the text is returned.
        final char[] data = new char[1024];
        int nread;
        try {
            while (true) {
                nread = reader.read(data);
                if (nread == -1) {
                    return buffer.toString();
                }
                buffer.append(data, 0, nread);
            }
        } finally {
            // Runs on both the normal return and an IOException from read, so the reader, and with
            // it the response stream, is always closed.
            reader.close();
        }
    }
}
