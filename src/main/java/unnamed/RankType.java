/*
 * Int constants that RankedSummaryAdapter receives to tell whether a ranking counts likes or
 * comments.
 */
package unnamed;

/**
 * What a ranking counts.
 */
public final class RankType {
    public static final int LIKES = 0;
    public static final int COMMENTS = 1;
}
