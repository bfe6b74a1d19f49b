/*
 * Carries only the inherited action and return code and adds nothing.
 */
package com.caldelia.wisenewsapp.async.response;

public class SendSNSLiteEmailResponse extends BaseResponse {
}
