/*
 * Keeps process-wide login data in static fields: the persisted login state, the server-issued
 * user info, the current token provider and a cached account email. init should run first with a
 * context. That lets setState persist the state and getEmail read device accounts; login also
 * stores the context it is given. login chains an external IP lookup into a server request
 * carrying the email, a device-derived serial, the IP, the Facebook id and the previous user
 * secret. On a "200" reply it replaces userInfo, broadcasts update intents and notifies the
 * caller.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Patterns;

import com.oblara.facebookinsights.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {

    /**
     * The ordinal of each constant is what gets stored in preferences and switched on in init, so
     * reordering or inserting constants changes the meaning of stored values.
     */
    public static enum LoginState {
        LOGGED_OUT,
        LOGGED_INTO_FACEBOOK,
        LOGGED_INTO_PROMOTE_ME;
    }

    static final String tag = LoginManager.class.getSimpleName();

    /**
     * Added to the installed versionCode before comparing with the server's version. The server
     * must therefore be more than this many versions ahead before an update broadcast is sent.
     */
    static int versionOffset = 3;

    /**
     * Starts as a default UserInfo, so getUserSecret supplies that default's secret on the first
     * login. A successful login replaces the whole object.
     */
    static UserInfo userInfo = new UserInfo();
    private static TokenProvider tokenProvider = new TokenProvider();
    /**
     * Only setTokenProvider sets this flag and only clearToken resets it; the provider itself is
     * kept when the flag is cleared.
     */
    private static boolean tokenSet = false;
    private static LoginState loginState = LoginState.LOGGED_OUT;

    private static Context context;
    private static SharedPreferences preferences;
    private static String cachedEmail;

    /**
     * The in-memory state always changes. Persisting it as an ordinal needs a context, so before
     * init or login has run only memory is updated. commit writes synchronously on the calling
     * thread.
     */
    public static void setState(final LoginState state) {
        loginState = state;
        if (null != context) {
            if (null == preferences) {
                preferences = context.getSharedPreferences(context.getString(R.string.shared_preferences_key), 0);
            }
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("loginState", state.ordinal());
            editor.commit();
        }
    }

    public static LoginState getState() {
        return loginState;
    }

    /**
     * Restores the stored ordinal and writes it straight back through setState. A missing key
     * reads as 0 (LOGGED_OUT); any ordinal other than 0 to 2 matches no case and leaves the
     * current state unchanged.
     */
    public static void init(final Context context) {
        LoginManager.context = context;

        if (preferences == null) {
            preferences = context.getSharedPreferences(context.getString(R.string.shared_preferences_key), 0);
        }

        switch (preferences.getInt("loginState", 0)) {
            case 0:
                setState(LoginState.LOGGED_OUT);
                break;

            case 1:
                setState(LoginState.LOGGED_INTO_FACEBOOK);
                break;

            case 2:
                setState(LoginState.LOGGED_INTO_PROMOTE_ME);
                break;
        }
    }
    /**
     * The anonymous Runnable is run directly, not on a new thread, so setup happens on the
     * caller's thread. The IP lookup and the server request complete through their callbacks.
     */
    public static void login(final Context context, final String facebookId, final JsonCallback callback) {
        LoginManager.context = context;
        new Runnable() {
            @Override
            public void run() {
                NetworkUtils.fetchExternalIp(new JsonCallback() {
                    @Override
                    public void onResult(final Object object) {
                        final String ip = (String) object;

                        // Device-bound serial built from the android id, device id and SIM serial
                        final String EMPTY_STRING = "";
                        // Prefixing each value with an empty string turns a null result into the
                        // text "null", so hashCode below is never called on null.
                        final TelephonyManager telephonyMgr =
                                (TelephonyManager) context.getSystemService (Context.TELEPHONY_SERVICE);
                        final String deviceId =
                                EMPTY_STRING + telephonyMgr.getDeviceId();
                        final String simSerialNumber =
                                EMPTY_STRING + telephonyMgr.getSimSerialNumber();
                        final String androidId =
                                EMPTY_STRING +
                                        Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                        // The high 64 bits come from the android id's hash. The low 64 bits are
                        // built from the device id's hash shifted into the upper 32 bits, OR'd
                        // with the SIM serial's hash. The same hardware values therefore always
                        // give the same serial string.
                        final UUID deviceUuid = new UUID(androidId.hashCode(), ((long) deviceId.hashCode() << 32) | simSerialNumber.hashCode());
                        final String serial = deviceUuid.toString();

                        final JsonCallback internalCallback = new JsonCallback() {
                            @Override
                            public void onResult(final Object object) {
                                final JSONObject json = (JSONObject) object;
                                // Parses last_secret_update in the device's default time zone with
                                // no zone in the pattern.
                                final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                if (null != json) {
                                    try {
                                        // The caller's callback runs only on a "200" code. Other
                                        // codes, a null reply and every caught exception end
                                        // silently without calling it.
                                        if ("200".equals(json.getString("code"))) {
                                            userInfo = new UserInfo(
                                                    json.getJSONObject("data").getString("id"),
                                                    json.getJSONObject("data").getString("secret"),
                                                    new java.sql.Date(dateFormat.parse(json.getJSONObject("data").getString("last_secret_update")).getTime()),
                                                    Integer.parseInt(json.getJSONObject("data").getString("credits"))
                                            );
                                            // An absent version field defaults to
                                            // Integer.MAX_VALUE, so for any ordinary versionCode
                                            // it triggers the broadcast. Example: versionCode 10
                                            // plus offset 3 gives 13; a server version of 14
                                            // broadcasts UPDATE_SOFTWARE, while 13 does not.
                                            if (context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode + versionOffset < json.getJSONObject("data").optInt("version", Integer.MAX_VALUE)) {
                                                context.sendBroadcast(new Intent("UPDATE_SOFTWARE").setPackage(context.getPackageName()));
                                            }
                                            // Sent on every successful login so listeners can
                                            // refresh the credit display from the new userInfo.
                                            context.sendBroadcast(new Intent("UPDATE_CREDITS").setPackage(context.getPackageName()));
                                            callback.onResult(null);
                                        }
                                    } catch (final JSONException e) {
                                        e.printStackTrace();
                                    } catch (final ParseException e) {
                                        e.printStackTrace();
                                    } catch (final PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        };
                        // Arguments are passed as a URL followed by alternating field names and
                        // values. getEmail may be null here when no matching account exists.
                        new AsyncRequest<>(internalCallback).execute(new String[]{
                            "https://api.app.example/login.php",
                            "email", getEmail(),
                            "serial", serial,
                            "ip", ip,
                            "facebook_id", facebookId,
                            "login_secret", getUserSecret()});
                    }
                });
            }
        }.run();
    }

    public static String getTokenId() {
        return tokenProvider.getId();
    }

    public static String getUserId() {
        return userInfo.id;
    }

    public static String getUserSecret() {
        return userInfo.secret;
    }

    public static int getCredits() {
        return userInfo.credits;
    }
    /**
     * Always true, so every caller's disabled branch is never taken.
     */
    public static boolean isEnabled() {
        return true;
    }

    /**
     * Scans device accounts for the first Google-type account whose name matches the email pattern
     * and caches it. When none is found the cache stays null, so the next call scans again.
     * Without a context it returns the cache unchanged.
     */
    public static String getEmail() {
        if (null == cachedEmail && null != context) {

            if (StringUtils.isEmpty(cachedEmail)) {
                for (final Account account : AccountManager.get(context).getAccounts()) {
                    if (account.type.equals("com.google") && Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                        cachedEmail = account.name;
                        break;
                    }
                }
            }
            if (StringUtils.isEmpty(cachedEmail)) {
                cachedEmail = null;
            }
        }

        return cachedEmail;
    }

    /**
     * -1 is treated as a "no value" marker and leaves the stored credits untouched; every other
     * value, including other negatives, is stored.
     */
    public static void setCredits(final int credits) {
        if (-1 != credits) {
            userInfo.credits = credits;
        }
    }

    public static void setTokenProvider(TokenProvider tokenProvider) {
        LoginManager.tokenProvider = tokenProvider;
        tokenSet = true;
    }

    public static String getTokenKey() {
        return tokenProvider.getKey();
    }

    public static String getTokenSecret() {
        return tokenProvider.getSecret();
    }

    public static boolean hasToken() {
        return tokenSet;
    }

    /**
     * Only the flag is reset: getTokenKey, getTokenId and getTokenSecret keep returning the old
     * provider's values.
     */
    public static void clearToken() {
        tokenSet = false;
    }




}
