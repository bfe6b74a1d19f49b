/*
 * Turns an announcement reply into a GetAnnouncementResponse and logs failures, leaving onSuccess
 * to subclasses.
 */
package com.caldelia.wisenewsapp.async.callback;

import android.util.Log;

import com.caldelia.wisenewsapp.async.response.GetAnnouncementResponse;

import org.json.JSONObject;

public abstract class GetAnnouncementCallback extends BaseApiCallback<GetAnnouncementResponse> {

    @Override
    public void onFailure(int code, Exception e) {
        // String.valueOf turns a null exception message into the text "null" before it is logged.
        Log.e("GetAnnouncementCallback",String.valueOf(e.getMessage()));
    }

    @Override
    public GetAnnouncementResponse parseJson(String json) throws Exception {
        GetAnnouncementResponse response = new GetAnnouncementResponse();
        // Malformed text makes the JSONObject constructor throw, and parseJson passes that on.
        // Every key is optional, so an absent key leaves its field unset.
        JSONObject jsonObject = new JSONObject(json);

        if(jsonObject.has("returnCode")) {
            response.setReturnCode(jsonObject.getString("returnCode"));
        }

        if(jsonObject.has("action")) {
            response.setAction(jsonObject.getString("action"));
        }

        if(jsonObject.has("message")) {
            response.setMsg(jsonObject.getString("message"));
        }

        return response;
    }
}
