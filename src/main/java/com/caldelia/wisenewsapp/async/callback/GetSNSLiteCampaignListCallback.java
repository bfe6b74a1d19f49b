/*
 * Reads a campaign-list reply into a GetSNSLiteCampaignListResponse. The campaign items are kept
 * as unparsed text, and failures are logged.
 */
package com.caldelia.wisenewsapp.async.callback;

import android.util.Log;

import com.caldelia.wisenewsapp.async.response.GetSNSLiteCampaignListResponse;

import org.json.JSONObject;

public abstract class GetSNSLiteCampaignListCallback extends BaseApiCallback<GetSNSLiteCampaignListResponse> {

    @Override
    public void onFailure(int code, Exception e) {
        // The tag here is GetCampaignCallback, not the class name, so filter logcat by that tag to
        // find these entries.
        Log.e("GetCampaignCallback",String.valueOf(e.getMessage()));
    }

    @Override
    public GetSNSLiteCampaignListResponse parseJson(String json) throws Exception {
        GetSNSLiteCampaignListResponse response = new GetSNSLiteCampaignListResponse();
        JSONObject jsonObject = new JSONObject(json);

        if(jsonObject.has("returnCode")) {
            response.setReturnCode(jsonObject.getString("returnCode"));
        }

        if(jsonObject.has("action")) {
            response.setAction(jsonObject.getString("action"));
        }

        if(jsonObject.has("campaignItems")) {
            // campaignItems is stored as text through getString and is not turned into objects
            // here, so whatever reads the response must parse it.
            response.setCampaignItems(jsonObject.getString("campaignItems"));
        }

        return response;
    }
}
