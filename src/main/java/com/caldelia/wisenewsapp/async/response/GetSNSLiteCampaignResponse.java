/*
 * Adds a campaign object and a list of media tab strings to the base response fields.
 */
package com.caldelia.wisenewsapp.async.response;

import com.caldelia.wisenewsapp.classes.SNSLiteCampaign;

import java.util.ArrayList;

public class GetSNSLiteCampaignResponse extends BaseResponse {
    private SNSLiteCampaign campaign;
    /**
     * Starts empty, so the getter returns a list rather than null unless setMediaTabList is given
     * null.
     */
    private ArrayList<String> mediaTabList = new ArrayList<>();

    public SNSLiteCampaign getCampaign() {
        return campaign;
    }

    public ArrayList<String> getMediaTabList() {
        return mediaTabList;
    }

    public GetSNSLiteCampaignResponse setCampaign(SNSLiteCampaign campaign) {
        this.campaign = campaign;
        return this;
    }

    public GetSNSLiteCampaignResponse setMediaTabList(ArrayList<String> mediaTabList) {
        this.mediaTabList = mediaTabList;
        return this;
    }
}
