/*
 * Builds a GetSNSLiteCampaignResponse from a campaign reply. It copies the return code and action,
 * wraps the nested campaign object in an SNSLiteCampaign, and flattens the mediaTabList array into
 * a list of strings. Failures are not reported by default, and onSuccess is left to subclasses.
 */
package com.caldelia.wisenewsapp.async.callback;

import com.caldelia.wisenewsapp.async.response.GetSNSLiteCampaignResponse;
import com.caldelia.wisenewsapp.classes.SNSLiteCampaign;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class GetSNSLiteCampaignCallback extends BaseApiCallback<GetSNSLiteCampaignResponse> {

    @Override
    public void onFailure(int code, Exception e) {

    }

    @Override
    public GetSNSLiteCampaignResponse parseJson(String json) throws Exception {
        GetSNSLiteCampaignResponse response = new GetSNSLiteCampaignResponse();
        JSONObject jsonObject = new JSONObject(json);

        if(jsonObject.has("returnCode")) {
            response.setReturnCode(jsonObject.getString("returnCode"));
        }

        if(jsonObject.has("action")) {
            response.setAction(jsonObject.getString("action"));
        }

        if(jsonObject.has("campaign")) {
            // getJSONObject throws if "campaign" is not an object, and that aborts the whole parse
            // rather than skipping the field.
            SNSLiteCampaign campaign = new SNSLiteCampaign(jsonObject.getJSONObject("campaign"));
            response.setCampaign(campaign);
        }

        // A JSON null value is treated as absent, so it is skipped rather than read with
        // getJSONArray.
        if(jsonObject.has("mediaTabList") && !jsonObject.isNull("mediaTabList")) {
            JSONArray mediaTabList = jsonObject.getJSONArray("mediaTabList");
            ArrayList<String> mediaTabStringList = new ArrayList<>();
            // Elements are copied in array order, so ["all","blog"] becomes a two-item list with
            // "all" first. An empty array still sets an empty list.
            for(int i=0; i<mediaTabList.length(); i++) {
                mediaTabStringList.add(mediaTabList.getString(i));
            }
            response.setMediaTabList(mediaTabStringList);
        }

        return response;
    }
}
