/*
 * Concrete handler for an email-send reply that keeps only the return code and action. Both
 * outcome methods are empty, so a subclass must override them to react.
 */
package com.caldelia.wisenewsapp.async.callback;

import com.caldelia.wisenewsapp.async.response.SendSNSLiteEmailResponse;

import org.json.JSONObject;

public class SendSNSLiteEmailCallback extends BaseApiCallback<SendSNSLiteEmailResponse> {

    @Override
    public void onSuccess(int code, SendSNSLiteEmailResponse getSNSLiteEmailResponse) {

    }

    @Override
    public void onFailure(int code, Exception e) {

    }

    @Override
    public SendSNSLiteEmailResponse parseJson(String json) throws Exception {
        SendSNSLiteEmailResponse response = new SendSNSLiteEmailResponse();
        // Only returnCode and action are read, and any other keys in the reply are ignored.
        JSONObject jsonObject = new JSONObject(json);

        if(jsonObject.has("returnCode")) {
            response.setReturnCode(jsonObject.getString("returnCode"));
        }

        if(jsonObject.has("action")) {
            response.setAction(jsonObject.getString("action"));
        }

        return response;
    }
}
