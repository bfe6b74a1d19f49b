/*
 * Adds a list of SNSLitePost to the base response fields.
 */
package com.caldelia.wisenewsapp.async.response;

import com.caldelia.wisenewsapp.classes.SNSLitePost;

import java.util.ArrayList;

public class GetSNSLitePostListResponse extends BaseResponse {

    /**
     * Starts empty, so getPosts returns null only after setPosts(null).
     */
    private ArrayList<SNSLitePost> posts = new ArrayList<>();

    public ArrayList<SNSLitePost> getPosts() {
        return posts;
    }

    public GetSNSLitePostListResponse setPosts(ArrayList<SNSLitePost> posts) {
        this.posts = posts;
        return this;
    }
}
