/*
 * Converts SNSLitePostComment to and from JSON using a Jackson streaming parser and generator.
 * parse checks that the input is an object, then walks its fields one by one and hands each value
 * to parseField. parseField matches six known keys and stores each value as a string; any other
 * key is ignored. serialize writes only non-null fields, so a round trip leaves unset fields
 * absent rather than writing them as JSON null.
 */
package com.caldelia.wisenewsapp.classes;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class SNSLitePostComment$$JsonObjectMapper extends JsonMapper<SNSLitePostComment> {
  @Override
  public SNSLitePostComment parse(JsonParser jsonParser) throws IOException {
    SNSLitePostComment object = new SNSLitePostComment();
    // A fresh parser has no current token yet, so it is advanced once to reach the first token.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      // Consumes a whole non-object value, such as an array, so the stream is left past it before
      // returning null.
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      // Moves from the FIELD_NAME token onto its value, which parseField reads.
      jsonParser.nextToken();
      parseField(object, fieldName, jsonParser);
      // Skips an object or array value that parseField did not consume, so the next nextToken
      // lands on the next field name; for scalars this does nothing.
      jsonParser.skipChildren();
    }
    return object;
  }

  @Override
  public void parseField(SNSLitePostComment object, String fieldName, JsonParser jsonParser) throws IOException {
    if ("authorImageUrl".equals(fieldName)) {
      // getValueAsString turns numbers and booleans into text, so "time": 123 becomes "123"; JSON
      // null, objects and arrays give the null default.
      object.setAuthorImageUrl(jsonParser.getValueAsString(null));
    } else if ("authorName".equals(fieldName)) {
      object.setAuthorName(jsonParser.getValueAsString(null));
    } else if ("content".equals(fieldName)) {
      object.setContent(jsonParser.getValueAsString(null));
    } else if ("docId".equals(fieldName)) {
      object.setDocId(jsonParser.getValueAsString(null));
    } else if ("sinceId".equals(fieldName)) {
      object.setSinceId(jsonParser.getValueAsString(null));
    } else if ("time".equals(fieldName)) {
      object.setTime(jsonParser.getValueAsString(null));
    }
  }

  @Override
  public void serialize(SNSLitePostComment object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    // Passing false lets a caller write these fields into an object it has already opened.
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.getAuthorImageUrl() != null) {
      jsonGenerator.writeStringField("authorImageUrl", object.getAuthorImageUrl());
    }
    if (object.getAuthorName() != null) {
      jsonGenerator.writeStringField("authorName", object.getAuthorName());
    }
    if (object.getContent() != null) {
      jsonGenerator.writeStringField("content", object.getContent());
    }
    if (object.getDocId() != null) {
      jsonGenerator.writeStringField("docId", object.getDocId());
    }
    if (object.getSinceId() != null) {
      jsonGenerator.writeStringField("sinceId", object.getSinceId());
    }
    if (object.getTime() != null) {
      jsonGenerator.writeStringField("time", object.getTime());
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
