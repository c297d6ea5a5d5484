package livekit;

import com.google.protobuf.GeneratedMessageLite;

public final class LivekitPhoneNumber$ListPhoneNumbersRequest extends
        GeneratedMessageLite<LivekitPhoneNumber$ListPhoneNumbersRequest, LivekitPhoneNumber$ListPhoneNumbersRequest.Builder> implements
        com.google.protobuf.MessageLiteOrBuilder {
    private LivekitPhoneNumber$ListPhoneNumbersRequest() {
    }
    public static final int LIMIT_FIELD_NUMBER = 1;
    private int limit_;

    public int getLimit() {
        return limit_;
    }

    private void setLimit(int value) {
        
        limit_ = value;
    }

    private void clearLimit() {
        
        limit_ = 0;
    }

    public static final int STATUS_FIELD_NUMBER = 2;
    private int status_;

    public int getStatusValue() {
        return status_;
    }

    public PhoneNumberStatus getStatus() {
        PhoneNumberStatus result = PhoneNumberStatus.forNumber(status_);
        return result == null ? PhoneNumberStatus.UNRECOGNIZED : result;
    }

    private void setStatusValue(int value) {
        status_ = value;
    }

    private void setStatus(PhoneNumberStatus value) {
        status_ = value.getNumber();
        
    }

    private void clearStatus() {
        
        status_ = 0;
    }

    public static final int PAGE_TOKEN_FIELD_NUMBER = 3;
    private livekit.LivekitModels$TokenPagination pageToken_;

    public boolean hasPageToken() {
        return pageToken_ != null;
    }

    public livekit.LivekitModels$TokenPagination getPageToken() {
        return pageToken_ == null ? livekit.LivekitModels$TokenPagination.getDefaultInstance() : pageToken_;
    }

    private void setPageToken(livekit.LivekitModels$TokenPagination value) {
        value.getClass();
    pageToken_ = value;
        
        }

    /**
     * Merges into the current token when one is set and not the default, otherwise replaces it.
     */
    private void mergePageToken(livekit.LivekitModels$TokenPagination value) {
        value.getClass();
  if (pageToken_ != null &&
        pageToken_ != livekit.LivekitModels$TokenPagination.getDefaultInstance()) {
      pageToken_ =
        livekit.LivekitModels$TokenPagination.newBuilder(pageToken_).mergeFrom(value).l();
    } else {
      pageToken_ = value;
    }
        
    }

    private void clearPageToken() {  pageToken_ = null;
        
    }

    public static final int SIP_DISPATCH_RULE_ID_FIELD_NUMBER = 4;
    private String sipDispatchRuleId_ = "";

    public String getSipDispatchRuleId() {
        return sipDispatchRuleId_;
    }

    public com.google.protobuf.ByteString
        getSipDispatchRuleIdBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(sipDispatchRuleId_);
    }

    private void setSipDispatchRuleId(
            String value) {
        value.getClass();
  
        sipDispatchRuleId_ = value;
    }

    private void clearSipDispatchRuleId() {
        
        sipDispatchRuleId_ = getDefaultInstance().getSipDispatchRuleId();
    }

    private void setSipDispatchRuleIdBytes(
            com.google.protobuf.ByteString value) {
        com.google.protobuf.AbstractMessageLite.checkByteStringIsUtf8(value);
        sipDispatchRuleId_ = value.toStringUtf8();
        
    }

    public static LivekitPhoneNumber$ListPhoneNumbersRequest parseFrom(
            java.nio.ByteBuffer data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }
    public static LivekitPhoneNumber$ListPhoneNumbersRequest parseFrom(
            java.nio.ByteBuffer data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static LivekitPhoneNumber$ListPhoneNumbersRequest parseFrom(
            com.google.protobuf.ByteString data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }
    public static LivekitPhoneNumber$ListPhoneNumbersRequest parseFrom(
            com.google.protobuf.ByteString data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static LivekitPhoneNumber$ListPhoneNumbersRequest parseFrom(byte[] data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }
    public static LivekitPhoneNumber$ListPhoneNumbersRequest parseFrom(
            byte[] data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static LivekitPhoneNumber$ListPhoneNumbersRequest parseFrom(java.io.InputStream input)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }
    public static LivekitPhoneNumber$ListPhoneNumbersRequest parseFrom(
            java.io.InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static LivekitPhoneNumber$ListPhoneNumbersRequest parseDelimitedFrom(java.io.InputStream input)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static LivekitPhoneNumber$ListPhoneNumbersRequest parseDelimitedFrom(
            java.io.InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static LivekitPhoneNumber$ListPhoneNumbersRequest parseFrom(
            com.google.protobuf.CodedInputStream input)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }
    public static LivekitPhoneNumber$ListPhoneNumbersRequest parseFrom(
            com.google.protobuf.CodedInputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(LivekitPhoneNumber$ListPhoneNumbersRequest prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
            GeneratedMessageLite.Builder<
                LivekitPhoneNumber$ListPhoneNumbersRequest, Builder> implements
            com.google.protobuf.MessageLiteOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }


    }
    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new LivekitPhoneNumber$ListPhoneNumbersRequest();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                // Field names in the order the message info string refers to them
                Object[] objects = new Object[] {
                    "limit_",
                    "status_",
                    "pageToken_",
                    "sipDispatchRuleId_",
                };
                String info =
                    "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0000" +
                    "\u0000\u0001\u0004\u0002\f\u0003\t\u0004\u0208";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                com.google.protobuf.Parser<LivekitPhoneNumber$ListPhoneNumbersRequest> parser = PARSER;
                if (parser == null) {
                    synchronized (LivekitPhoneNumber$ListPhoneNumbersRequest.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                new DefaultInstanceBasedParser<LivekitPhoneNumber$ListPhoneNumbersRequest>(
                                    DEFAULT_INSTANCE);
                            PARSER = parser;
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


    private static final LivekitPhoneNumber$ListPhoneNumbersRequest DEFAULT_INSTANCE;
    static {
        DEFAULT_INSTANCE = new LivekitPhoneNumber$ListPhoneNumbersRequest();
        GeneratedMessageLite.registerDefaultInstance(
          LivekitPhoneNumber$ListPhoneNumbersRequest.class, DEFAULT_INSTANCE);
    }

    public static LivekitPhoneNumber$ListPhoneNumbersRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<LivekitPhoneNumber$ListPhoneNumbersRequest> PARSER;

    public static com.google.protobuf.Parser<LivekitPhoneNumber$ListPhoneNumbersRequest> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}
