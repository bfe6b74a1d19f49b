/*
 * Converts GetSNSLiteChartDateResponse to and from JSON. chartData maps to an object whose keys
 * each hold an array of SNSChartData, and chartTypeId maps to a string. parse walks the top-level
 * object and sends each field to parseField, which passes fields it does not know to the
 * BaseResponse mapper. serialize writes this class's fields first and then lets that mapper add
 * action and returnCode inside the same object.
 */
package com.caldelia.wisenewsapp.async.response;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.caldelia.wisenewsapp.classes.SNSChartData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class GetSNSLiteChartDateResponse$$JsonObjectMapper extends JsonMapper<GetSNSLiteChartDateResponse> {
  /**
   * Both mappers are looked up once, when the class loads, and reused for every call.
   */
  private static final JsonMapper<BaseResponse> parentObjectMapper = LoganSquare.mapperFor(BaseResponse.class);

  private static final JsonMapper<SNSChartData> COM_CALDELIA_WISENEWSAPP_CLASSES_SNSCHARTDATA__JSONOBJECTMAPPER = LoganSquare.mapperFor(SNSChartData.class);

  @Override
  public GetSNSLiteChartDateResponse parse(JsonParser jsonParser) throws IOException {
    GetSNSLiteChartDateResponse instance = new GetSNSLiteChartDateResponse();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      // Input that is not a JSON object yields null.
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips a nested value that was left unread, such as a chartData that arrived as an array;
      // after a chartData object the parser already sits on its closing brace.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(GetSNSLiteChartDateResponse instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("chartData".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
        // LinkedHashMap keeps keys in their JSON order, and serialize later writes them back in
        // that order. Example: {"a":[{..},{..}],"b":null} becomes key a with a two-item list and
        // key b with null.
        java.util.LinkedHashMap<String, ArrayList<SNSChartData>> mapValue = new java.util.LinkedHashMap<String, ArrayList<SNSChartData>>();
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
          // Inside the map each key arrives as a FIELD_NAME token, so its text is the key.
          String key_lhm1 = jsonParser.getText();
          jsonParser.nextToken();
          if (jsonParser.getCurrentToken() == JsonToken.VALUE_NULL) {
            mapValue.put(key_lhm1, null);
          } else if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
            ArrayList<SNSChartData> collection_mapValue = new ArrayList<SNSChartData>();
            while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
              SNSChartData item_mapValue;
              item_mapValue = COM_CALDELIA_WISENEWSAPP_CLASSES_SNSCHARTDATA__JSONOBJECTMAPPER.parse(jsonParser);
              collection_mapValue.add(item_mapValue);
            }
            mapValue.put(key_lhm1, collection_mapValue);
          } else {
            // Any other scalar value, such as a number, is also stored as null.
            mapValue.put(key_lhm1, null);
          }
        }
        instance.setChartData(mapValue);
      } else {
        // A chartData that is JSON null or not an object sets the field to null.
        instance.setChartData(null);
      }
    } else if ("chartTypeId".equals(fieldName)) {
      instance.setChartTypeId(jsonParser.getValueAsString(null));
    } else {
      parentObjectMapper.parseField(instance, fieldName, jsonParser);
    }
  }

  @Override
  public void serialize(GetSNSLiteChartDateResponse object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // A null map leaves chartData out entirely, while an empty map writes an empty object.
    java.util.LinkedHashMap<java.lang.String, ArrayList<SNSChartData>> lhmap_chartData = object.getChartData();
    if (lhmap_chartData != null) {
      jsonGenerator.writeFieldName("chartData");
      jsonGenerator.writeStartObject();
      for (java.util.Map.Entry<java.lang.String, ArrayList<SNSChartData>> entry_chartData : lhmap_chartData.entrySet()) {
        jsonGenerator.writeFieldName(entry_chartData.getKey().toString());
        // A null list writes a JSON null after the field name.
        if (entry_chartData.getValue() != null) {

          java.util.List<SNSChartData> list_entry_chartData = (List<SNSChartData>) entry_chartData.getValue();
          if (list_entry_chartData != null) {
            jsonGenerator.writeStartArray();
            for (SNSChartData listItem_entry_chartData : list_entry_chartData) {
              // Null list items are dropped, so a list holding nulls comes out shorter.
              if (listItem_entry_chartData != null) {
                COM_CALDELIA_WISENEWSAPP_CLASSES_SNSCHARTDATA__JSONOBJECTMAPPER.serialize(listItem_entry_chartData, jsonGenerator, true);
              }
            }
            jsonGenerator.writeEndArray();
          }
        } else {
          jsonGenerator.writeNull();
        }
      }
      jsonGenerator.writeEndObject();
    }

    if (object.getChartTypeId() != null) {
      jsonGenerator.writeStringField("chartTypeId", object.getChartTypeId());
    }
    // false keeps the parent mapper from opening a second object, so action and returnCode follow
    // this class's fields.
    parentObjectMapper.serialize(object, jsonGenerator, false);
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
