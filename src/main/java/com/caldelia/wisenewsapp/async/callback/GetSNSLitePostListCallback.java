/*
 * Maps a post-list reply onto GetSNSLitePostListResponse with LoganSquare and logs failures.
 */
package com.caldelia.wisenewsapp.async.callback;

import android.util.Log;

import com.bluelinelabs.logansquare.LoganSquare;
import com.caldelia.wisenewsapp.async.response.GetSNSLitePostListResponse;

public abstract class GetSNSLitePostListCallback extends BaseApiCallback<GetSNSLitePostListResponse> {

    @Override
    public void onFailure(int code, Exception e) {
        Log.e("GetPostListingCallback",String.valueOf(e.getMessage()));
    }

    @Override
    public GetSNSLitePostListResponse parseJson(String json) throws Exception {
        // The JSON-to-field mapping is defined by the response class, and parse errors propagate
        // to the caller.
        return LoganSquare.parse(json, GetSNSLitePostListResponse.class);
    }
}
