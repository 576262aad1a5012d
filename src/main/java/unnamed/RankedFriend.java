/*
 * Holds one ranking row as rank builds it: the 1-based place, the user (null when users lacks
 * them) and the count.
 */
package unnamed;

/**
 * A friend at a place of a ranking, with the number of likes or comments.
 */
public class RankedFriend {
    public final int rank;
    public final FacebookUser friend;
    public final int count;

    public RankedFriend(final int rank, final FacebookUser friend, final int count) {
        this.rank = rank;
        this.friend = friend;
        this.count = count;
    }
}
