/*
 * Carries one feed page: the posts appended in order to postList, and nextUrl, which callers test
 * to decide whether another page follows.
 */
package unnamed;

import java.util.LinkedList;
import java.util.List;

/**
 * One page of posts from Graph; nextUrl is the next page's address, empty or null on the last.
 */
public class FacebookPostResponse {
    public final List<FacebookPost> postList = new LinkedList<FacebookPost>();
    public String nextUrl;
}
