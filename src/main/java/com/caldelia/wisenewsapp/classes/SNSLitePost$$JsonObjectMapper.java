/*
 * Converts SNSLitePost objects to and from JSON for LoganSquare, using a streaming Jackson parser
 * and generator. parse walks the tokens of one JSON object and hands each key and its value to
 * parseField. parseField matches the key against a fixed set of names and stores the value through
 * the post's setter; keys it does not know are ignored. serialize writes the same key names in the
 * same alphabetical order. It hands the nested comment to the comment mapper and the two enum
 * fields to type converters, which are looked up on first use and cached in static fields shared
 * by all calls.
 */
package com.caldelia.wisenewsapp.classes;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.bluelinelabs.logansquare.typeconverters.TypeConverter;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class SNSLitePost$$JsonObjectMapper extends JsonMapper<SNSLitePost> {
  /**
   * Mapper for the nested comment, resolved once when this class is initialised. Both parseField
   * and serialize delegate to it, so the comment's own keys are handled by that type's mapper
   * rather than here.
   */
  private static final JsonMapper<SNSLitePostComment> commentMapper = LoganSquare.mapperFor(SNSLitePostComment.class);
  /**
   * Cached converter for the media enum. It stays null until getVMediaTypeConverter first runs,
   * and code in this class reads it only through that getter.
   */
  private static TypeConverter<SNSLitePost.VMedia> vMediaTypeConverter;
  /**
   * Cached converter for the sentiment enum, filled on first use by getVSentimentTypeConverter.
   */
  private static TypeConverter<SNSLitePost.VSentiment> vSentimentTypeConverter;

  /**
   * Reads one JSON object and returns a filled post, or null when the current value is not an
   * object. On return the parser sits on the object's closing brace, so a caller reading a list
   * can move on with nextToken.
   */
  @Override
  public SNSLitePost parse(JsonParser jsonParser) throws IOException {
    SNSLitePost instance = new SNSLitePost();
    // A fresh parser has no current token yet, so it is advanced once to the first token. A parser
    // already positioned by an enclosing mapper is left where it is.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Any other value, such as a JSON null or an array, yields null. skipChildren consumes a whole
    // array or object so the parser ends past the value, and does nothing for a scalar.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    // Each pass starts on a field name: the name is captured, the parser steps onto the value, and
    // parseField reads it. For example, with {"viewCount":12,"tags":[1,2]} the first pass sets
    // viewCount to 12. On the second pass "tags" matches no branch and the parser is still on the
    // array start. skipChildren then jumps to the closing bracket, so the next nextToken lands on
    // the object's end.
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Needed for object or array values that parseField leaves unread; on a scalar value this
      // call does nothing.
      jsonParser.skipChildren();
    }
    return instance;
  }

  /**
   * Called with the parser on the value token for fieldName, and sets at most one property; an
   * unmatched key leaves the post at its default. String properties take the value's text, or null
   * when the value is JSON null, an object or an array. Int properties use getValueAsInt, which
   * gives 0 when the value cannot be read as a number, so an unreadable count looks the same as a
   * missing one.
   */
  @Override
  public void parseField(SNSLitePost instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("allSentimentCount".equals(fieldName)) {
      instance.setAllSentimentCount(jsonParser.getValueAsString(null));
    } else if ("angryCount".equals(fieldName)) {
      instance.setAngryCount(jsonParser.getValueAsString(null));
    } else if ("approximateTime".equals(fieldName)) {
      instance.setApproximateTime(jsonParser.getValueAsString(null));
    } else if ("author".equals(fieldName)) {
      instance.setAuthor(jsonParser.getValueAsString(null));
    } else if ("authorId".equals(fieldName)) {
      instance.setAuthorId(jsonParser.getValueAsString(null));
    } else if ("authorImageUrl".equals(fieldName)) {
      instance.setAuthorImageUrl(jsonParser.getValueAsString(null));
    } else if ("authorType".equals(fieldName)) {
      instance.setAuthorType(jsonParser.getValueAsInt());
    } else if ("blogId".equals(fieldName)) {
      instance.setBlogId(jsonParser.getValueAsString(null));
    } else if ("comment".equals(fieldName)) {
      // The whole nested value is handed to the comment type's mapper.
      instance.setComment(commentMapper.parse(jsonParser));
    } else if ("commentCount".equals(fieldName)) {
      instance.setCommentCount(jsonParser.getValueAsInt());
    } else if ("content".equals(fieldName)) {
      instance.setContent(jsonParser.getValueAsString(null));
    } else if ("contentType".equals(fieldName)) {
      instance.setContentType(jsonParser.getValueAsString(null));
    } else if ("docId".equals(fieldName)) {
      instance.setDocId(jsonParser.getValueAsString(null));
    } else if ("fansCount".equals(fieldName)) {
      instance.setFansCount(jsonParser.getValueAsInt());
    } else if ("hahaCount".equals(fieldName)) {
      // The reaction counts hahaCount, loveCount, wowCount, sadCount and angryCount are strings,
      // unlike likeCount and shareCount. A numeric JSON value is kept as its text, so 7 becomes
      // "7".
      instance.setHahaCount(jsonParser.getValueAsString(null));
    } else if ("higKeywords".equals(fieldName)) {
      instance.setHigKeywords(jsonParser.getValueAsString(null));
    } else if ("id".equals(fieldName)) {
      instance.setId(jsonParser.getValueAsString(null));
    } else if ("imageCount".equals(fieldName)) {
      instance.setImageCount(jsonParser.getValueAsInt());
    } else if ("likeCount".equals(fieldName)) {
      instance.setLikeCount(jsonParser.getValueAsInt());
    } else if ("loveCount".equals(fieldName)) {
      instance.setLoveCount(jsonParser.getValueAsString(null));
    } else if ("media".equals(fieldName)) {
      // The value is passed to whatever converter LoganSquare has registered for VMedia, fetched
      // through the lazy getter.
      instance.setMedia(getVMediaTypeConverter().parse(jsonParser));
    } else if ("mediaKey".equals(fieldName)) {
      instance.setMediaKey(jsonParser.getValueAsString(null));
    } else if ("mentionCommentCount".equals(fieldName)) {
      instance.setMentionCommentCount(jsonParser.getValueAsInt());
    } else if ("mentionCommentIds".equals(fieldName)) {
      instance.setMentionCommentIds(jsonParser.getValueAsString(null));
    } else if ("midImgUrl".equals(fieldName)) {
      instance.setMidImgUrl(jsonParser.getValueAsString(null));
    } else if ("orderByDate".equals(fieldName)) {
      instance.setOrderByDate(jsonParser.getValueAsString(null));
    } else if ("orgImageUrl".equals(fieldName)) {
      instance.setOrgImageUrl(jsonParser.getValueAsString(null));
    } else if ("preciseTime".equals(fieldName)) {
      instance.setPreciseTime(jsonParser.getValueAsString(null));
    } else if ("pubDate".equals(fieldName)) {
      instance.setPubDate(jsonParser.getValueAsString(null));
    } else if ("sadCount".equals(fieldName)) {
      instance.setSadCount(jsonParser.getValueAsString(null));
    } else if ("score".equals(fieldName)) {
      instance.setScore(jsonParser.getValueAsString(null));
    } else if ("sentiment".equals(fieldName)) {
      instance.setSentiment(getVSentimentTypeConverter().parse(jsonParser));
    } else if ("shareCount".equals(fieldName)) {
      instance.setShareCount(jsonParser.getValueAsInt());
    } else if ("sourceId".equals(fieldName)) {
      instance.setSourceId(jsonParser.getValueAsString(null));
    } else if ("sourceName".equals(fieldName)) {
      instance.setSourceName(jsonParser.getValueAsString(null));
    } else if ("sourceRegion".equals(fieldName)) {
      instance.setSourceRegion(jsonParser.getValueAsString(null));
    } else if ("subContent".equals(fieldName)) {
      instance.setSubContent(jsonParser.getValueAsString(null));
    } else if ("subTitle".equals(fieldName)) {
      instance.setSubTitle(jsonParser.getValueAsString(null));
    } else if ("thumbImageUrl".equals(fieldName)) {
      instance.setThumbImageUrl(jsonParser.getValueAsString(null));
    } else if ("title".equals(fieldName)) {
      instance.setTitle(jsonParser.getValueAsString(null));
    } else if ("url".equals(fieldName)) {
      instance.setUrl(jsonParser.getValueAsString(null));
    } else if ("viewCount".equals(fieldName)) {
      instance.setViewCount(jsonParser.getValueAsInt());
    } else if ("wowCount".equals(fieldName)) {
      instance.setWowCount(jsonParser.getValueAsString(null));
    }
  }

  /**
   * Writes every reference property that is not null, in alphabetical key order. The int counts
   * have no null state and are always written, so a post parsed from JSON without viewCount is
   * written back with viewCount 0. Passing writeStartAndEnd as false lets a caller add these
   * fields to an object it has already opened.
   */
  @Override
  public void serialize(SNSLitePost object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.getAllSentimentCount() != null) {
      jsonGenerator.writeStringField("allSentimentCount", object.getAllSentimentCount());
    }
    if (object.getAngryCount() != null) {
      jsonGenerator.writeStringField("angryCount", object.getAngryCount());
    }
    if (object.getApproximateTime() != null) {
      jsonGenerator.writeStringField("approximateTime", object.getApproximateTime());
    }
    if (object.getAuthor() != null) {
      jsonGenerator.writeStringField("author", object.getAuthor());
    }
    if (object.getAuthorId() != null) {
      jsonGenerator.writeStringField("authorId", object.getAuthorId());
    }
    if (object.getAuthorImageUrl() != null) {
      jsonGenerator.writeStringField("authorImageUrl", object.getAuthorImageUrl());
    }
    jsonGenerator.writeNumberField("authorType", object.getAuthorType());
    if (object.getBlogId() != null) {
      jsonGenerator.writeStringField("blogId", object.getBlogId());
    }
    // The key is written first, and the comment mapper then opens and closes its own object
    // (true), giving "comment":{...}.
    if (object.getComment() != null) {
      jsonGenerator.writeFieldName("comment");
      commentMapper.serialize(object.getComment(), jsonGenerator, true);
    }
    jsonGenerator.writeNumberField("commentCount", object.getCommentCount());
    if (object.getContent() != null) {
      jsonGenerator.writeStringField("content", object.getContent());
    }
    if (object.getContentType() != null) {
      jsonGenerator.writeStringField("contentType", object.getContentType());
    }
    if (object.getDocId() != null) {
      jsonGenerator.writeStringField("docId", object.getDocId());
    }
    jsonGenerator.writeNumberField("fansCount", object.getFansCount());
    if (object.getHahaCount() != null) {
      jsonGenerator.writeStringField("hahaCount", object.getHahaCount());
    }
    if (object.getHigKeywords() != null) {
      jsonGenerator.writeStringField("higKeywords", object.getHigKeywords());
    }
    if (object.getId() != null) {
      jsonGenerator.writeStringField("id", object.getId());
    }
    jsonGenerator.writeNumberField("imageCount", object.getImageCount());
    jsonGenerator.writeNumberField("likeCount", object.getLikeCount());
    if (object.getLoveCount() != null) {
      jsonGenerator.writeStringField("loveCount", object.getLoveCount());
    }
    if (object.getMedia() != null) {
      // The true flag asks the converter to write the field name itself, so unlike the comment no
      // separate writeFieldName comes before this call.
      getVMediaTypeConverter().serialize(object.getMedia(), "media", true, jsonGenerator);
    }
    if (object.getMediaKey() != null) {
      jsonGenerator.writeStringField("mediaKey", object.getMediaKey());
    }
    jsonGenerator.writeNumberField("mentionCommentCount", object.getMentionCommentCount());
    if (object.getMentionCommentIds() != null) {
      jsonGenerator.writeStringField("mentionCommentIds", object.getMentionCommentIds());
    }
    if (object.getMidImgUrl() != null) {
      jsonGenerator.writeStringField("midImgUrl", object.getMidImgUrl());
    }
    if (object.getOrderByDate() != null) {
      jsonGenerator.writeStringField("orderByDate", object.getOrderByDate());
    }
    if (object.getOrgImageUrl() != null) {
      jsonGenerator.writeStringField("orgImageUrl", object.getOrgImageUrl());
    }
    if (object.getPreciseTime() != null) {
      jsonGenerator.writeStringField("preciseTime", object.getPreciseTime());
    }
    if (object.getPubDate() != null) {
      jsonGenerator.writeStringField("pubDate", object.getPubDate());
    }
    if (object.getSadCount() != null) {
      jsonGenerator.writeStringField("sadCount", object.getSadCount());
    }
    if (object.getScore() != null) {
      jsonGenerator.writeStringField("score", object.getScore());
    }
    if (object.getSentiment() != null) {
      getVSentimentTypeConverter().serialize(object.getSentiment(), "sentiment", true, jsonGenerator);
    }
    jsonGenerator.writeNumberField("shareCount", object.getShareCount());
    if (object.getSourceId() != null) {
      jsonGenerator.writeStringField("sourceId", object.getSourceId());
    }
    if (object.getSourceName() != null) {
      jsonGenerator.writeStringField("sourceName", object.getSourceName());
    }
    if (object.getSourceRegion() != null) {
      jsonGenerator.writeStringField("sourceRegion", object.getSourceRegion());
    }
    if (object.getSubContent() != null) {
      jsonGenerator.writeStringField("subContent", object.getSubContent());
    }
    if (object.getSubTitle() != null) {
      jsonGenerator.writeStringField("subTitle", object.getSubTitle());
    }
    if (object.getThumbImageUrl() != null) {
      jsonGenerator.writeStringField("thumbImageUrl", object.getThumbImageUrl());
    }
    if (object.getTitle() != null) {
      jsonGenerator.writeStringField("title", object.getTitle());
    }
    if (object.getUrl() != null) {
      jsonGenerator.writeStringField("url", object.getUrl());
    }
    jsonGenerator.writeNumberField("viewCount", object.getViewCount());
    if (object.getWowCount() != null) {
      jsonGenerator.writeStringField("wowCount", object.getWowCount());
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }

  /**
   * Looks up the VMedia converter from LoganSquare the first time it is needed and reuses it after
   * that. parseField and serialize both go through here rather than reading the field directly.
   */
  private static final TypeConverter<SNSLitePost.VMedia> getVMediaTypeConverter() {
    if (vMediaTypeConverter == null) {
      vMediaTypeConverter = LoganSquare.typeConverterFor(SNSLitePost.VMedia.class);
    }
    return vMediaTypeConverter;
  }

  /**
   * Same lazy lookup as the media getter, for the sentiment enum.
   */
  private static final TypeConverter<SNSLitePost.VSentiment> getVSentimentTypeConverter() {
    if (vSentimentTypeConverter == null) {
      vSentimentTypeConverter = LoganSquare.typeConverterFor(SNSLitePost.VSentiment.class);
    }
    return vSentimentTypeConverter;
  }
}
