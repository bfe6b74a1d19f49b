/*
 * Converts GetSNSLitePostListResponse to and from JSON, storing the posts list under the JSON key
 * rpostList rather than under the field name. parse and parseField read rpostList as an array of
 * SNSLitePost and pass every other field to the BaseResponse mapper. serialize writes rpostList
 * and then lets that mapper add action and returnCode inside the same object.
 */
package com.caldelia.wisenewsapp.async.response;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.caldelia.wisenewsapp.classes.SNSLitePost;

import java.io.IOException;
import java.util.ArrayList;

public final class GetSNSLitePostListResponse$$JsonObjectMapper extends JsonMapper<GetSNSLitePostListResponse> {
  private static final JsonMapper<BaseResponse> parentObjectMapper = LoganSquare.mapperFor(BaseResponse.class);

  private static final JsonMapper<SNSLitePost> COM_CALDELIA_WISENEWSAPP_CLASSES_SNSLITEPOST__JSONOBJECTMAPPER = LoganSquare.mapperFor(SNSLitePost.class);

  @Override
  public GetSNSLitePostListResponse parse(JsonParser jsonParser) throws IOException {
    GetSNSLitePostListResponse instance = new GetSNSLitePostListResponse();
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
      // Skips any object or array a field left unread, so the loop resumes at the next field name.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(GetSNSLitePostListResponse instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("rpostList".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<SNSLitePost> collection = new ArrayList<SNSLitePost>();
        // Example: "rpostList":[{..},{..}] yields a two-item list, and [] yields an empty list.
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          SNSLitePost item;
          item = COM_CALDELIA_WISENEWSAPP_CLASSES_SNSLITEPOST__JSONOBJECTMAPPER.parse(jsonParser);
          collection.add(item);
        }
        instance.setPosts(collection);
      } else {
        // A null or non-array rpostList replaces the empty default list with null, while an absent
        // rpostList leaves that default in place.
        instance.setPosts((ArrayList<SNSLitePost>) null);
      }
    } else {
      parentObjectMapper.parseField(instance, fieldName, jsonParser);
    }
  }

  @Override
  public void serialize(GetSNSLitePostListResponse object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    java.util.List<SNSLitePost> lposts = object.getPosts();
    // A null list leaves rpostList out, and null items inside the list are dropped rather than
    // written.
    if (lposts != null) {
      jsonGenerator.writeFieldName("rpostList");
      jsonGenerator.writeStartArray();
      for (SNSLitePost lpostsItem : lposts) {
        if (lpostsItem != null) {
          COM_CALDELIA_WISENEWSAPP_CLASSES_SNSLITEPOST__JSONOBJECTMAPPER.serialize(lpostsItem, jsonGenerator, true);
        }
      }
      jsonGenerator.writeEndArray();
    }

    // false keeps the parent mapper from opening or closing its own object.
    parentObjectMapper.serialize(object, jsonGenerator, false);
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
