/*
 * Reads the current Facebook access token on every call. getId and getKey return null while none
 * is signed in, and getSecret always returns null.
 */
package unnamed;

import com.facebook.AccessToken;

/**
 * Supplies the signed-in Facebook account: its numeric id and its access token.
 */
public class TokenProvider {

    public String getId() {
        return null == AccessToken.getCurrentAccessToken() ? null : AccessToken.getCurrentAccessToken().getUserId();
    }

    public String getKey() {
        return null == AccessToken.getCurrentAccessToken() ? null : AccessToken.getCurrentAccessToken().getToken();
    }

    /**
     * Facebook's tokens have no secret.
     */
    public String getSecret() {
        return null;
    }
}
