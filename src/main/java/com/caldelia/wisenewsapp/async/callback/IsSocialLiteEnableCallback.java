/*
 * Reads an "is the social feature enabled" reply into an IsSocialLiteEnableResponse and logs
 * failures.
 */
package com.caldelia.wisenewsapp.async.callback;

import android.util.Log;

import com.caldelia.wisenewsapp.async.response.IsSocialLiteEnableResponse;

import org.json.JSONObject;

public abstract class IsSocialLiteEnableCallback extends BaseApiCallback<IsSocialLiteEnableResponse> {

    @Override
    public void onFailure(int code, Exception e) {
        // This shares the log tag GetAnnouncementCallback, so its entries mix with announcement
        // failures in logcat.
        Log.e("GetAnnouncementCallback",String.valueOf(e.getMessage()));
    }

    @Override
    public IsSocialLiteEnableResponse parseJson(String json) throws Exception {
        IsSocialLiteEnableResponse response = new IsSocialLiteEnableResponse();
        JSONObject jsonObject = new JSONObject(json);

        if(jsonObject.has("returnCode")) {
            response.setReturnCode(jsonObject.getString("returnCode"));
        }

        if(jsonObject.has("action")) {
            response.setAction(jsonObject.getString("action"));
        }

        if(jsonObject.has("enabled")) {
            // getBoolean throws when the value cannot be read as a boolean, and that aborts the
            // parse. When "enabled" is absent, the field keeps its default.
            response.setEnabled(jsonObject.getBoolean("enabled"));
        }

        return response;
    }
}
