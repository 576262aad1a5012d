package com.facebook;

import android.net.Uri;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.GraphResult;
import unnamed.HttpVerb;
import unnamed.JsonCallback;
import unnamed.TextRequest;

/**
 * Stand-in for the Facebook SDK's GraphRequest: a GET of the Graph path with the parameters and
 * the access token, whose JSON answer goes to the callback on the main thread.
 */
public final class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResult response);
    }

    public Bundle parameters;
    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;

    public GraphRequest(final AccessToken accessToken, final String graphPath, final Bundle parameters,
                        final HttpVerb httpMethod, final Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = null == parameters ? new Bundle() : parameters;
        this.callback = callback;
    }

    public void executeAsync() {
        // Always a GET: httpMethod is ignored, unlike the SDK, which sends the verb it is given.
        final Uri.Builder url = Uri.parse("https://graph.facebook.com" + graphPath).buildUpon();
        for (final String key : parameters.keySet()) {
            url.appendQueryParameter(key, parameters.getString(key));
        }
        if (null != accessToken) {
            url.appendQueryParameter("access_token", accessToken.getToken());
        }
        new TextRequest<String>(new JsonCallback<String>() {
            @Override
            public void onResult(final String body) {
                JSONObject json = null;
                try {
                    json = null == body ? null : new JSONObject(body);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onCompleted(new GraphResult(json));
            }
        }).execute(url.toString());
    }
}
