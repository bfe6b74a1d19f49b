/*
 * Reads a per-media post-count reply into a GetSNSLiteMediaPostCountResponse and logs failures.
 * Each count key is optional and is stored as a string, one setter per key. onSuccess is left to
 * subclasses.
 */
package com.caldelia.wisenewsapp.async.callback;

import android.util.Log;

import com.caldelia.wisenewsapp.async.response.GetSNSLiteMediaPostCountResponse;

import org.json.JSONObject;

public abstract class GetSNSLiteMediaPostCountCallback extends BaseApiCallback<GetSNSLiteMediaPostCountResponse> {

    @Override
    public void onFailure(int code, Exception e) {
        // Entries are logged under the tag GetSNSMediaPostCount, and a null message is logged as
        // "null".
        Log.e("GetSNSMediaPostCount",String.valueOf(e.getMessage()));
    }

    @Override
    public GetSNSLiteMediaPostCountResponse parseJson(String json) throws Exception {
        GetSNSLiteMediaPostCountResponse response = new GetSNSLiteMediaPostCountResponse();
        // A malformed body throws from this constructor, so none of the setters below run.
        JSONObject jsonObject = new JSONObject(json);


        if(jsonObject.has("returnCode")) {
            response.setReturnCode(jsonObject.getString("returnCode"));
        }

        if(jsonObject.has("action")) {
            response.setAction(jsonObject.getString("action"));
        }

        // Keys map one-to-one: "all" goes to setAll and "facebook" goes to setFacebook. A reply of
        // {"all":"7","facebook":"3"} therefore sets only those two counts and leaves sinaweibo,
        // forum, blog and wechat unset.
        if(jsonObject.has("all")) {
            response.setAll(jsonObject.getString("all"));
        }

        if(jsonObject.has("sinaweibo")) {
            response.setSinaweibo(jsonObject.getString("sinaweibo"));
        }

        if(jsonObject.has("facebook")) {
            response.setFacebook(jsonObject.getString("facebook"));
        }

        if(jsonObject.has("forum")) {
            response.setForum(jsonObject.getString("forum"));
        }

        if(jsonObject.has("blog")) {
            response.setBlog(jsonObject.getString("blog"));
        }

        if(jsonObject.has("wechat")) {
            response.setWechat(jsonObject.getString("wechat"));
        }

        return response;
    }
}
