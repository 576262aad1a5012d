/*
 * Exercises LoginManager and NetworkUtils against the Host's local server. The tests cover login
 * with code 200, a refused login followed by a good one, state kept across a simulated restart,
 * the rules for credits, token and email, and the internet check. listen records the
 * UPDATE_CREDITS and UPDATE_SOFTWARE broadcasts into the same synchronized list that the login
 * callbacks write to, and sorted compares that list without depending on arrival order.
 * host.server.data sets what the server answers, such as the version number.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.oblara.facebookinsights.Host;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {
    /**
     * Written by receivers and callbacks and read by the waiting conditions, so it is
     * synchronized; JUnit builds a new instance per test, so each test starts with an empty list.
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    private void listen(final Context context) {
        final IntentFilter filter = new IntentFilter("UPDATE_CREDITS");
        filter.addAction("UPDATE_SOFTWARE");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                received.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * Sorts a copy, because broadcasts and the callback arrive in no fixed order.
     */
    private String sorted() {
        final List<String> sorted = new ArrayList<>(received);
        Collections.sort(sorted);
        return sorted.toString();
    }

    @Test
    public void loginWithCode200FillsUserInfoAndPromptsOnlyForANewerVersion() throws Exception {
        try (Host host = new Host()) {
            listen(host.context);
            // Version 5 is above versionCode 1 + 3, so this login must also send UPDATE_SOFTWARE.
            host.server.data.put("version", 5);
            LoginManager.login(host.context, "100001", result -> received.add("callback"));
            // Waits for both results, since either may come first.
            host.until(() -> received.contains("callback") && received.contains("UPDATE_CREDITS"), 30);
            // User id 1, the secret and the 25 credits come from the server's answer, not from the
            // Facebook id passed to login.
            assertEquals("1 s3cr3t 25", LoginManager.getUserId() + " " + LoginManager.getUserSecret() + " " + LoginManager.getCredits());
            assertEquals("[UPDATE_CREDITS, UPDATE_SOFTWARE, callback]", sorted());

            // versionCode 1 + 3 is no newer version
            host.server.data.put("version", 4);
            // Cleared so that only the second login's results are compared.
            received.clear();
            LoginManager.login(host.context, "100001", result -> received.add("callback"));
            host.until(() -> received.contains("callback") && received.contains("UPDATE_CREDITS"), 30);
            // No UPDATE_SOFTWARE this time: 4 equals versionCode + 3, and only a larger number
            // prompts.
            assertEquals("[UPDATE_CREDITS, callback]", sorted());
        }
    }

    @Test
    public void loginWithAnotherCodeCallsNothing() throws Exception {
        try (Host host = new Host()) {
            listen(host.context);
            // An empty Facebook id gets a code other than 200, and this callback must never run.
            LoginManager.login(host.context, "", result -> received.add("refused"));
            // requests run one at a time, so this login's answer comes after the refused one's
            LoginManager.login(host.context, "100001", result -> received.add("callback"));
            host.until(() -> received.contains("callback") && received.contains("UPDATE_CREDITS"), 30);
            // Only one credits broadcast and one callback appear, so the refused login sent
            // nothing at all.
            assertEquals("[UPDATE_CREDITS, callback]", sorted());
        }
    }

    @Test
    public void stateSurvivesARestartAndCreditsTokenAndEmailFollowTheirRules() throws Exception {
        final Context context = org.robolectric.RuntimeEnvironment.getApplication();
        LoginManager.init(context);
        LoginManager.setState(LoginManager.LoginState.LOGGED_INTO_PROMOTE_ME);
        // The private static field is reset by reflection to LOGGED_OUT, as a new process would
        // start, so the following init must read the saved state back.
        final Field state = LoginManager.class.getDeclaredField("loginState");
        state.setAccessible(true);
        state.set(null, LoginManager.LoginState.LOGGED_OUT); // a new process
        LoginManager.init(context);
        assertEquals(LoginManager.LoginState.LOGGED_INTO_PROMOTE_ME, LoginManager.getState());

        LoginManager.setCredits(7);
        // A negative amount is ignored, so the credits stay at 7.
        LoginManager.setCredits(-1);
        assertEquals(7, LoginManager.getCredits());

        LoginManager.setTokenProvider(new TokenProvider());
        // hasToken is true once a TokenProvider is set, and false after clearToken.
        assertTrue(LoginManager.hasToken());
        LoginManager.clearToken();
        assertFalse(LoginManager.hasToken());

        // Only an account of type com.google whose name looks like an email is returned: the first
        // account fails the email shape and the second fails the type.
        shadowOf(AccountManager.get(context)).addAccount(new Account("not an email", "com.google"));
        shadowOf(AccountManager.get(context)).addAccount(new Account("me@work.example", "com.example"));
        shadowOf(AccountManager.get(context)).addAccount(new Account("me@mail.example", "com.google"));
        assertEquals("me@mail.example", LoginManager.getEmail());
    }

    @Test
    public void checkInternetSucceedsOn200AndFailsWithoutNetwork() throws Exception {
        try (Host host = new Host()) {
            // The JVM proxy properties route checkInternet's request to the Host server's proxy
            // port; finally clears them so later tests connect directly.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(host.server.proxyPort()));
            final NetworkUtils.NetworkCallback callback = new NetworkUtils.NetworkCallback() {
                @Override
                public void onSuccess() {
                    received.add("success");
                }

                @Override
                public void onFailure() {
                    received.add("failure");
                }
            };
            NetworkUtils.checkInternet(host.context, callback);
            // Waits for each result before the next check, so the list order is fixed as success,
            // then failure.
            host.until(() -> received.size() == 1, 30);
            // With no active network, the second check must call onFailure.
            shadowOf((ConnectivityManager) host.context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            NetworkUtils.checkInternet(host.context, callback);
            host.until(() -> received.size() == 2, 30);
            assertEquals("[success, failure]", received.toString());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
