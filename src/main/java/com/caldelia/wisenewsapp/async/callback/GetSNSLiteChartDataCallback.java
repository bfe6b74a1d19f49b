/*
 * Maps a chart-data reply onto GetSNSLiteChartDateResponse with LoganSquare, leaving onSuccess to
 * subclasses.
 */
package com.caldelia.wisenewsapp.async.callback;

import com.bluelinelabs.logansquare.LoganSquare;
import com.caldelia.wisenewsapp.async.response.GetSNSLiteChartDateResponse;

public abstract class GetSNSLiteChartDataCallback extends BaseApiCallback<GetSNSLiteChartDateResponse> {

    @Override
    public void onFailure(int code, Exception e) {

    }

    @Override
    public GetSNSLiteChartDateResponse parseJson(String json) throws Exception {
        // The field mapping lives in the response class, and any parse error is thrown to the
        // caller.
        return LoganSquare.parse(json, GetSNSLiteChartDateResponse.class);
    }
}
