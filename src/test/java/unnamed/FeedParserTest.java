/*
 * Feeds FeedParser.parseFeed hand-written Graph feed JSON and checks the FacebookPostResponse it
 * returns: which posts land in postList, what defaults missing fields get, and how nextUrl follows
 * the paging object. The JSON uses unquoted keys and single quotes, which org.json's lenient
 * parser accepts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;

public class FeedParserTest {

    @Test
    public void skipsVideosDefaultsMissingPartsAndStopsAtAPostWithoutId() throws Exception {
        // Post a is a VIDEO and is skipped, b and c are kept, and the entry with no id ends the
        // parse, so d is never reached and postList holds two posts.
        final FacebookPostResponse feed = FeedParser.parseFeed(new JSONObject("{data: ["
                + "{id: 'a', type: 'VIDEO', created_time: '2026-12-01T10:00:00+0000'},"
                + "{id: 'b', message: 'hi', full_picture: 'big', picture: 'small',"
                + " likes: {data: [{id: '1', name: 'Ana', pic_large: 'p1'}], paging: {}},"
                + " comments: {data: [{from: {id: '2', name: 'Ben', picture: {data: {url: 'p2'}}}}]}},"
                + "{id: 'c', picture: 'small'},"
                + "{message: 'no id'},"
                + "{id: 'd'}],"
                + " paging: {next: 'http://next'}}"));

        assertEquals(2, feed.postList.size());
        final FacebookPost withAll = feed.postList.get(0);
        assertEquals("b", withAll.id);
        // full_picture wins when both pictures are present; c has only picture, so its pictureUrl
        // falls back to "small".
        assertEquals("big", withAll.pictureUrl);
        assertEquals("Ana p1", withAll.likes.get(0).getName() + " " + withAll.likes.get(0).getPictureUrl());
        // A comment's id, name and picture come from its from object, with the picture taken from
        // picture.data.url; a like carries them itself, with the picture in pic_large.
        assertEquals("2 Ben p2", withAll.comments.get(0).getId() + " " + withAll.comments.get(0).getName() + " "
                + withAll.comments.get(0).getPictureUrl());
        final FacebookPost bare = feed.postList.get(1);
        assertEquals("small", bare.pictureUrl);
        assertEquals(0, bare.likes.size() + bare.comments.size());
        bare.dateFormat.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        // A post without created_time gets 1950-01-01 00:00:00; the zone is set to UTC first so
        // the formatted default does not depend on the machine's zone.
        assertEquals("1950-01-01 00:00:00", bare.dateFormat.format(bare.createdTime.getTime()));
        // The error ends the parse before the page's paging is read.
        assertNull(feed.nextUrl);
    }

    @Test
    public void pagingGivesTheNextPageOrNone() throws Exception {
        // A next link gives its URL, and paging without next gives an empty string; no paging
        // object, or no data array even with paging, gives null.
        assertEquals("http://next", FeedParser.parseFeed(new JSONObject("{data: [], paging: {next: 'http://next'}}")).nextUrl);
        assertEquals("", FeedParser.parseFeed(new JSONObject("{data: [], paging: {previous: 'http://prev'}}")).nextUrl);
        assertNull(FeedParser.parseFeed(new JSONObject("{data: []}")).nextUrl);
        assertNull(FeedParser.parseFeed(new JSONObject("{paging: {next: 'http://next'}}")).nextUrl);
        // likes without a paging object of their own
        assertEquals(1, FeedParser.parseFeed(new JSONObject("{data: [{id: 'a', likes: {data: [{id: '1'}]}}]}"))
                .postList.get(0).likes.size());
    }
}
