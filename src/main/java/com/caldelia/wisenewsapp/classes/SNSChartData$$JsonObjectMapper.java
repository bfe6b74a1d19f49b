/*
 * Reads and writes SNSChartData with Jackson's streaming parser and generator under LoganSquare's
 * JsonMapper. parse walks one JSON object field by field and hands each name and value to
 * parseField, which matches the known names and calls the matching setter; it ignores unknown
 * names. serialize writes the same names back, leaves out null strings and always writes the two
 * int fields.
 */
package com.caldelia.wisenewsapp.classes;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class SNSChartData$$JsonObjectMapper extends JsonMapper<SNSChartData> {
    @Override
    public SNSChartData parse(JsonParser jsonParser) throws IOException {
        SNSChartData instance = new SNSChartData();
        // A fresh parser has no current token, so one advance puts it on the first token; a parser
        // already positioned inside a larger document is used where it stands.
        if (jsonParser.getCurrentToken() == null) {
            jsonParser.nextToken();
        }
        // Anything other than an object, such as null or an array, is skipped whole and gives null
        // rather than an instance.
        if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
            jsonParser.skipChildren();
            return null;
        }
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jsonParser.getCurrentName();
            jsonParser.nextToken();
            parseField(instance, fieldName, jsonParser);
            // After parseField reads a scalar this does nothing. For an object or array value,
            // known or unknown, it jumps past the nested content, so the next nextToken lands on
            // the following field name.
            jsonParser.skipChildren();
        }
        return instance;
    }

    @Override
    public void parseField(SNSChartData instance, String fieldName, JsonParser jsonParser) throws IOException {
        // String reads are lenient: getValueAsString(null) gives null for JSON null or a nested
        // object or array, and turns numbers and booleans into their text.
        if ("campaignId".equals(fieldName)) {
            instance.setCampaignId(jsonParser.getValueAsString(null));
        } else if ("endTime".equals(fieldName)) {
            instance.setEndTime(jsonParser.getValueAsString(null));
        } else if ("highlightId".equals(fieldName)) {
            // getValueAsInt gives 0 when the value cannot be read as an int; a numeric string such
            // as "42" becomes 42, while "abc" becomes 0.
            instance.setHighlightId(jsonParser.getValueAsInt());
        } else if ("label".equals(fieldName)) {
            instance.setLabel(jsonParser.getValueAsString(null));
        } else if ("pubType".equals(fieldName)) {
            instance.setPubType(jsonParser.getValueAsString(null));
        } else if ("sentiment".equals(fieldName)) {
            instance.setSentiment(jsonParser.getValueAsString(null));
        } else if ("startTime".equals(fieldName)) {
            instance.setStartTime(jsonParser.getValueAsString(null));
        } else if ("tipChangePercentage".equals(fieldName)) {
            instance.setTipChangePercentage(jsonParser.getValueAsString(null));
        } else if ("tipInNoOfStr".equals(fieldName)) {
            instance.setTipInNoOfStr(jsonParser.getValueAsString(null));
        } else if ("tipTimeOrNameStr".equals(fieldName)) {
            instance.setTipTimeOrNameStr(jsonParser.getValueAsString(null));
        } else if ("value".equals(fieldName)) {
            instance.setValue(jsonParser.getValueAsInt());
        }
    }

    @Override
    public void serialize(SNSChartData object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        // Passing false writes only the fields, so the caller can embed them in an object it has
        // already opened and will close itself.
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        if (object.getCampaignId() != null) {
            jsonGenerator.writeStringField("campaignId", object.getCampaignId());
        }
        if (object.getEndTime() != null) {
            jsonGenerator.writeStringField("endTime", object.getEndTime());
        }
        // The int fields are always written, so an unset highlightId or value appears as 0 and
        // parses back as the same 0.
        jsonGenerator.writeNumberField("highlightId", object.getHighlightId());
        if (object.getLabel() != null) {
            jsonGenerator.writeStringField("label", object.getLabel());
        }
        if (object.getPubType() != null) {
            jsonGenerator.writeStringField("pubType", object.getPubType());
        }
        if (object.getSentiment() != null) {
            jsonGenerator.writeStringField("sentiment", object.getSentiment());
        }
        if (object.getStartTime() != null) {
            jsonGenerator.writeStringField("startTime", object.getStartTime());
        }
        if (object.getTipChangePercentage() != null) {
            jsonGenerator.writeStringField("tipChangePercentage", object.getTipChangePercentage());
        }
        if (object.getTipInNoOfStr() != null) {
            jsonGenerator.writeStringField("tipInNoOfStr", object.getTipInNoOfStr());
        }
        if (object.getTipTimeOrNameStr() != null) {
            jsonGenerator.writeStringField("tipTimeOrNameStr", object.getTipTimeOrNameStr());
        }
        jsonGenerator.writeNumberField("value", object.getValue());
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
