/*
 * Holds the backend account's id, its secret, when the secret last changed, and the credit count.
 */
package unnamed;

import java.util.Date;

/**
 * The user's account on the backend; empty until a login succeeds.
 */
public class UserInfo {
    public String id;
    public String secret;
    public Date lastSecretUpdate;
    public int credits;

    /**
     * Leaves id, secret and the date null and credits at 0.
     */
    public UserInfo() {
    }

    public UserInfo(final String id, final String secret, final Date lastSecretUpdate, final int credits) {
        this.id = id;
        this.secret = secret;
        this.lastSecretUpdate = lastSecretUpdate;
        this.credits = credits;
    }
}
