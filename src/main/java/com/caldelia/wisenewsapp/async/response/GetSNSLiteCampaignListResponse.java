/*
 * Adds one campaignItems value, held as a plain string, to the base response fields.
 */
package com.caldelia.wisenewsapp.async.response;

public class GetSNSLiteCampaignListResponse extends BaseResponse{
    private String campaignItems;

    public String getCampaignItems() {
        return campaignItems;
    }

    public GetSNSLiteCampaignListResponse setCampaignItems(String campaignItems) {
        this.campaignItems = campaignItems;
        return this;
    }
}
