/*
 * Turns a maintenance reply into a GetMaintenanceResponse by copying up to four optional keys, and
 * logs failures. onSuccess is left to subclasses.
 */
package com.caldelia.wisenewsapp.async.callback;

import android.util.Log;

import com.caldelia.wisenewsapp.async.response.GetMaintenanceResponse;

import org.json.JSONObject;

public abstract class GetMaintenanceCallback extends BaseApiCallback<GetMaintenanceResponse> {

    @Override
    public void onFailure(int code, Exception e) {
        // The message is logged under the tag GetMaintenanceCallback, and String.valueOf turns a
        // null message into "null".
        Log.e("GetMaintenanceCallback",String.valueOf(e.getMessage()));
    }

    @Override
    public GetMaintenanceResponse parseJson(String json) throws Exception {
        GetMaintenanceResponse response = new GetMaintenanceResponse();
        // Each key is read only when present, so a reply with just {"returnCode":…} yields a
        // response whose action, url and message stay unset.
        JSONObject jsonObject = new JSONObject(json);

        if(jsonObject.has("returnCode")) {
            response.setReturnCode(jsonObject.getString("returnCode"));
        }

        if(jsonObject.has("action")) {
            response.setAction(jsonObject.getString("action"));
        }

        if(jsonObject.has("url")) {
            response.setUrl(jsonObject.getString("url"));
        }

        if(jsonObject.has("message")) {
            response.setMsg(jsonObject.getString("message"));
        }

        return response;
    }
}
