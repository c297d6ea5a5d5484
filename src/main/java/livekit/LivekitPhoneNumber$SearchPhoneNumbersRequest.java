package livekit;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.InputStream;
import java.nio.ByteBuffer;

public  final class LivekitPhoneNumber$SearchPhoneNumbersRequest extends
    GeneratedMessageLite<
        LivekitPhoneNumber$SearchPhoneNumbersRequest, LivekitPhoneNumber$SearchPhoneNumbersRequest.Builder> implements
    com.google.protobuf.MessageLiteOrBuilder {
  private LivekitPhoneNumber$SearchPhoneNumbersRequest() {
  }
  public static final int COUNTRY_CODE_FIELD_NUMBER = 1;
  private String countryCode_ = "";
  /**
   * <code>string country_code = 1;</code>
   * @return The countryCode.
   */
  public String getCountryCode() {
    return countryCode_;
  }
  /**
   * <code>string country_code = 1;</code>
   * @return The bytes for countryCode.
   */
  public com.google.protobuf.ByteString
      getCountryCodeBytes() {
    return com.google.protobuf.ByteString.copyFromUtf8(countryCode_);
  }
  /**
   * <code>string country_code = 1;</code>
   * @param value The countryCode to set.
   */
  private void setCountryCode(
      String value) {
    value.getClass();
  countryCode_ = value;
  }
  /**
   * <code>string country_code = 1;</code>
   */
  private void clearCountryCode() {

    countryCode_ = getDefaultInstance().getCountryCode();
  }
  /**
   * <code>string country_code = 1;</code>
   * @param value The bytes for countryCode to set.
   */
  private void setCountryCodeBytes(
      com.google.protobuf.ByteString value) {
    com.google.protobuf.AbstractMessageLite.checkByteStringIsUtf8(value);
    countryCode_ = value.toStringUtf8();
  }

  public static final int AREA_CODE_FIELD_NUMBER = 2;
  private String areaCode_ = "";
  /**
   * <code>string area_code = 2;</code>
   * @return The areaCode.
   */
  public String getAreaCode() {
    return areaCode_;
  }
  /**
   * <code>string area_code = 2;</code>
   * @return The bytes for areaCode.
   */
  public com.google.protobuf.ByteString
      getAreaCodeBytes() {
    return com.google.protobuf.ByteString.copyFromUtf8(areaCode_);
  }
  /**
   * <code>string area_code = 2;</code>
   * @param value The areaCode to set.
   */
  private void setAreaCode(
      String value) {
    value.getClass();
  areaCode_ = value;
  }
  /**
   * <code>string area_code = 2;</code>
   */
  private void clearAreaCode() {

    areaCode_ = getDefaultInstance().getAreaCode();
  }
  /**
   * <code>string area_code = 2;</code>
   * @param value The bytes for areaCode to set.
   */
  private void setAreaCodeBytes(
      com.google.protobuf.ByteString value) {
    com.google.protobuf.AbstractMessageLite.checkByteStringIsUtf8(value);
    areaCode_ = value.toStringUtf8();
  }

  public static final int LIMIT_FIELD_NUMBER = 3;
  private int limit_;
  /**
   * <code>int32 limit = 3;</code>
   * @return The limit.
   */
  public int getLimit() {
    return limit_;
  }
  /**
   * <code>int32 limit = 3;</code>
   * @param value The limit to set.
   */
  private void setLimit(int value) {

    limit_ = value;
  }
  /**
   * <code>int32 limit = 3;</code>
   */
  private void clearLimit() {

    limit_ = 0;
  }

  public static final int PAGE_TOKEN_FIELD_NUMBER = 4;
  private LivekitModels$TokenPagination pageToken_;
  /**
   * <code>.livekit.TokenPagination page_token = 4;</code>
   */
  public boolean hasPageToken() {
    return pageToken_ != null;
  }
  /**
   * <code>.livekit.TokenPagination page_token = 4;</code>
   */
  public LivekitModels$TokenPagination getPageToken() {
    return pageToken_ == null ? LivekitModels$TokenPagination.getDefaultInstance() : pageToken_;
  }
  /**
   * <code>.livekit.TokenPagination page_token = 4;</code>
   */
  private void setPageToken(LivekitModels$TokenPagination value) {
    value.getClass();
  this.pageToken_ = value;

    }
  /**
   * <code>.livekit.TokenPagination page_token = 4;</code>
   */

  private void clearPageToken() {
    pageToken_ = null;

  }
  /**
   * <code>.livekit.TokenPagination page_token = 4;</code>
   */
  private void mergePageToken(LivekitModels$TokenPagination value) {
    value.getClass();
  if (pageToken_ != null &&
        pageToken_ != LivekitModels$TokenPagination.getDefaultInstance()) {
      pageToken_ =
        LivekitModels$TokenPagination.newBuilder(pageToken_).mergeFrom(value).l();
    } else {
      pageToken_ = value;
    }

  }

  public static LivekitPhoneNumber$SearchPhoneNumbersRequest parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }
  public static LivekitPhoneNumber$SearchPhoneNumbersRequest parseFrom(
      ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static LivekitPhoneNumber$SearchPhoneNumbersRequest parseFrom(com.google.protobuf.ByteString data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }
  public static LivekitPhoneNumber$SearchPhoneNumbersRequest parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static LivekitPhoneNumber$SearchPhoneNumbersRequest parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }
  public static LivekitPhoneNumber$SearchPhoneNumbersRequest parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static LivekitPhoneNumber$SearchPhoneNumbersRequest parseFrom(InputStream input)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
  }
  public static LivekitPhoneNumber$SearchPhoneNumbersRequest parseFrom(
      InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static LivekitPhoneNumber$SearchPhoneNumbersRequest parseDelimitedFrom(InputStream input)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static LivekitPhoneNumber$SearchPhoneNumbersRequest parseDelimitedFrom(
      InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseDelimitedFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static LivekitPhoneNumber$SearchPhoneNumbersRequest parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
  }
  public static LivekitPhoneNumber$SearchPhoneNumbersRequest parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static Builder newBuilder() {
    return (Builder) DEFAULT_INSTANCE.createBuilder();
  }
  public static Builder newBuilder(LivekitPhoneNumber$SearchPhoneNumbersRequest prototype) {
    return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
  }

  public static final class Builder extends
      com.google.protobuf.GeneratedMessageLite.Builder<
        LivekitPhoneNumber$SearchPhoneNumbersRequest, Builder> implements
      com.google.protobuf.MessageLiteOrBuilder {
    private Builder() {
      super(DEFAULT_INSTANCE);
    }
  }
  @Override
  @SuppressWarnings({"unchecked"})
  protected final Object dynamicMethod(
      com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
      Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new LivekitPhoneNumber$SearchPhoneNumbersRequest();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
          Object[] objects = new Object[] {
            "countryCode_",
            "areaCode_",
            "limit_",
            "pageToken_",
          };
          String info =
              "\0\u0004\0\0\u0001\u0004\u0004\0\0\0\u0001\u0208\u0002\u0208\u0003\u0004\u0004\t";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        com.google.protobuf.Parser<LivekitPhoneNumber$SearchPhoneNumbersRequest> parser = PARSER;
        if (parser == null) {
          synchronized (LivekitPhoneNumber$SearchPhoneNumbersRequest.class) {
            parser = PARSER;
            if (parser == null) {
              PARSER = parser =
                  new DefaultInstanceBasedParser<LivekitPhoneNumber$SearchPhoneNumbersRequest>(DEFAULT_INSTANCE);
            }
          }
        }
        return parser;
    }
    case GET_MEMOIZED_IS_INITIALIZED: {
      return (byte) 1;
    }
    case SET_MEMOIZED_IS_INITIALIZED: {
      return null;
    }
    }
    throw new UnsupportedOperationException();
  }


  private static final LivekitPhoneNumber$SearchPhoneNumbersRequest DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new LivekitPhoneNumber$SearchPhoneNumbersRequest();
    GeneratedMessageLite.registerDefaultInstance(
        LivekitPhoneNumber$SearchPhoneNumbersRequest.class, DEFAULT_INSTANCE);
  }

  public static LivekitPhoneNumber$SearchPhoneNumbersRequest getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile com.google.protobuf.Parser<LivekitPhoneNumber$SearchPhoneNumbersRequest> PARSER;

  public static com.google.protobuf.Parser<LivekitPhoneNumber$SearchPhoneNumbersRequest> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
