/*
 * Feeds a two-post reply to the post-list callback's parseJson and checks the parsed posts:
 * titles, the like count, and media and sentiment strings turned into their enum constants.
 */
package com.caldelia.wisenewsapp.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.async.callback.GetSNSLitePostListCallback;
import com.caldelia.wisenewsapp.async.response.GetSNSLitePostListResponse;
import com.caldelia.wisenewsapp.classes.SNSLitePost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SNSLitePostListParseTest {

    @Test
    public void postListReplyParsesWithTheApplicationsConverters() throws Exception {
        // Robolectric must have created the app's own Caldelia application, so parsing runs with
        // it in place.
        assertTrue(RuntimeEnvironment.getApplication() instanceof Caldelia);
        // The second post carries no likeCount, so only the first post's count is checked.
        String json = "{\"returnCode\":\"50000\",\"rpostList\":["
                + "{\"id\":\"p1\",\"title\":\"First\",\"media\":\"FACEBOOK\",\"sentiment\":\"POSITIVE\",\"likeCount\":3},"
                + "{\"id\":\"p2\",\"title\":\"Second\",\"media\":\"SINA_WEIBO\",\"sentiment\":\"NEGATIVE\"}]}";
        // onSuccess stays empty because the test calls parseJson directly and needs no delivery of
        // the reply.
        GetSNSLitePostListCallback callback = new GetSNSLitePostListCallback() {
            @Override
            public void onSuccess(int code, GetSNSLitePostListResponse response) {
            }
        };
        GetSNSLitePostListResponse response = callback.parseJson(json);

        // Posts keep their order from rpostList: index 0 is p1 and index 1 is p2.
        assertEquals(2, response.getPosts().size());
        SNSLitePost first = response.getPosts().get(0);
        assertEquals("First", first.getTitle());
        assertEquals(3, first.getLikeCount());
        assertEquals(SNSLitePost.VMedia.FACEBOOK, first.getMedia());
        assertEquals(SNSLitePost.VSentiment.POSITIVE, first.getSentiment());
        assertEquals(SNSLitePost.VMedia.SINA_WEIBO, response.getPosts().get(1).getMedia());
        assertEquals(SNSLitePost.VSentiment.NEGATIVE, response.getPosts().get(1).getSentiment());
    }
}
