/*
 * Keeps, in static state shared by all callers, how many ads have been watched and when the last
 * one was. From these it derives how many remain and how long until the count resets.
 */
package unnamed;

/**
 * Up to maxAdHourly ads can be watched for credits; after the last of them, none until
 * recoverSpeedInMinutes have passed.
 */
public final class AdManager {
    public static int maxAdHourly = 5;
    public static int recoverSpeedInMinutes = 60;

    private static int watched;
    private static long lastWatchedMillis;

    /**
     * Calls getRemainingAds first so that a full count whose wait has ended resets to 0 before
     * this watch is added.
     */
    public static void adWatched() {
        getRemainingAds();
        watched++;
        lastWatchedMillis = System.currentTimeMillis();
    }

    public static int getRemainingAds() {
        if (watched >= maxAdHourly && getMillisUntilRefresh() == 0) {
            watched = 0;
        }
        return maxAdHourly - watched;
    }

    public static long getMillisUntilRefresh() {
        if (watched < maxAdHourly) {
            return 0;
        }
        // E.g. after the fifth watch at time T with 60 minutes, this is T plus 3,600,000 minus
        // now, and 0 once that has passed.
        return Math.max(0, lastWatchedMillis + recoverSpeedInMinutes * 60000L - System.currentTimeMillis());
    }

    /**
     * The time left until ads are back, e.g. 59:30.
     */
    public static String getCountdownText() {
        // Integer division truncates, e.g. 3,599,400 ms gives 3599 s, shown as 59:59.
        final long seconds = getMillisUntilRefresh() / 1000;
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }
}
