/*
 * Converts BaseResponse to and from JSON with a streaming Jackson parser and generator, and
 * handles only the action and returnCode string fields. parse walks one JSON object and hands each
 * field value to parseField. Subclass mappers reuse parseField and serialize for these two
 * inherited fields.
 */
package com.caldelia.wisenewsapp.async.response;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class BaseResponse$$JsonObjectMapper extends JsonMapper<BaseResponse> {

  @Override
  public BaseResponse parse(JsonParser jsonParser) throws IOException {
    BaseResponse instance = new BaseResponse();
    // A fresh parser has no current token yet, so it is advanced once to reach the opening brace.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // An unknown field holding an object or array is skipped whole, so the loop resumes at the
      // next field name.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(BaseResponse instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("action".equals(fieldName)) {
      instance.setAction(jsonParser.getValueAsString(null));
    } else if ("returnCode".equals(fieldName)) {
      instance.setReturnCode(jsonParser.getValueAsString(null));
    }
  }

  @Override
  public void serialize(BaseResponse object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    // With writeStartAndEnd false, the fields go into an object that a subclass mapper has already
    // opened.
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.getAction() != null) {
      jsonGenerator.writeStringField("action", object.getAction());
    }
    if (object.getReturnCode() != null) {
      jsonGenerator.writeStringField("returnCode", object.getReturnCode());
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
