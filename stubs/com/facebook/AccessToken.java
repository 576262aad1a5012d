package com.facebook;

/**
 * Stand-in for the Facebook SDK's AccessToken (sign-in is not rebuilt): the signed-in account's
 * numeric id and token, set by whoever plays the user signing in.
 */
public final class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String userId;

    public AccessToken(final String token, final String userId) {
        this.token = token;
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * Only stores it; the SDK also persists the token and broadcasts the change.
     */
    public static void setCurrentAccessToken(final AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
