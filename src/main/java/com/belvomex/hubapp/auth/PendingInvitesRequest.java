/*
 * Fetches the user's pending invitations with an uncached GET and parses the JSON array reply into
 * Invitation objects. It authenticates with either a Session or a raw user id and password,
 * depending on which constructor was used. Every array element goes through Invitation.fromJson,
 * so one malformed element fails the whole reply as a ParseError.
 */
package com.belvomex.hubapp.auth;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.belvomex.hubapp.util.ServerUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class PendingInvitesRequest extends Request<List<Invitation>> {

    private Response.Listener<List<Invitation>> mListener;
    private String mUserId;
    private String mPassword;
    private Session mSession;

    public PendingInvitesRequest(Session session,
                                 Response.Listener<List<Invitation>> listener,
                                 Response.ErrorListener errorListener) {
        super(Method.GET,
                "https://api.sample-backend.example/pendingInvitations", errorListener);
        mSession = session;
        mListener = listener;
        // Caching is off, so every request goes to the network.
        setShouldCache(false);
    }

    public PendingInvitesRequest(String userId, String password,
                                 Response.Listener<List<Invitation>> listener,
                                 Response.ErrorListener errorListener) {
        super(Method.GET,
                "https://api.sample-backend.example/pendingInvitations", errorListener);
        mUserId = userId;
        mPassword = password;
        mListener = listener;
        // This constructor leaves mSession null, which makes getHeaders use the id and password.
        setShouldCache(false);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // When a session is set it takes precedence; otherwise the stored id and password build
        // the headers.
        return mSession != null ?
                ServerUtils.getAuthHeaders(mSession) :
                ServerUtils.getAuthHeaders(mUserId, mPassword);
    }

    @Override
    protected Response<List<Invitation>> parseNetworkResponse(NetworkResponse response) {
        try {
            String structure = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            JSONArray jsonArray = new JSONArray(structure);
            // The list is sized to the array. An empty array gives an empty list, not an error.
            List<Invitation> invites = new ArrayList<Invitation>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                invites.add(Invitation.fromJson(jsonArray.getJSONObject(i)));
            }
            return Response.success(invites, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(List<Invitation> response) {
        mListener.onResponse(response);
    }
}
