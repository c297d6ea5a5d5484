package livekit;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class LivekitPhoneNumber$PurchasePhoneNumberRequest extends
        GeneratedMessageLite<LivekitPhoneNumber$PurchasePhoneNumberRequest, LivekitPhoneNumber$PurchasePhoneNumberRequest.Builder> implements
        MessageLiteOrBuilder {
    public static final int PHONE_NUMBERS_FIELD_NUMBER = 1;
    private Internal.ProtobufList<String> phoneNumbers_;
    public static final int SIP_DISPATCH_RULE_ID_FIELD_NUMBER = 2;
    private String sipDispatchRuleId_;
    private static final LivekitPhoneNumber$PurchasePhoneNumberRequest DEFAULT_INSTANCE;
    private static volatile Parser<LivekitPhoneNumber$PurchasePhoneNumberRequest> PARSER;

    private LivekitPhoneNumber$PurchasePhoneNumberRequest() {
        this.phoneNumbers_ = GeneratedMessageLite.emptyProtobufList();
        this.sipDispatchRuleId_ = "";
    }

    public List<String> getPhoneNumbersList() {
        return this.phoneNumbers_;
    }

    public int getPhoneNumbersCount() {
        return this.phoneNumbers_.size();
    }

    public String getPhoneNumbers(int index) {
        return this.phoneNumbers_.get(index);
    }

    public ByteString getPhoneNumbersBytes(int index) {
        return ByteString.copyFromUtf8(this.phoneNumbers_.get(index));
    }

    // Replaces a shared immutable list with a private copy before writing.
    private void ensurePhoneNumbersIsMutable() {
        Internal.ProtobufList<String> phoneNumbers = this.phoneNumbers_;
        if (!phoneNumbers.isModifiable()) {
            this.phoneNumbers_ = GeneratedMessageLite.mutableCopy(phoneNumbers);
        }
    }

    private void setPhoneNumbers(int index, String value) {
        value.getClass();
        ensurePhoneNumbersIsMutable();
        this.phoneNumbers_.set(index, value);
    }

    private void addPhoneNumbers(String value) {
        value.getClass();
        ensurePhoneNumbersIsMutable();
        this.phoneNumbers_.add(value);
    }

    private void addAllPhoneNumbers(Iterable<String> values) {
        ensurePhoneNumbersIsMutable();
        AbstractMessageLite.addAll(values, this.phoneNumbers_);
    }

    private void clearPhoneNumbers() {
        this.phoneNumbers_ = GeneratedMessageLite.emptyProtobufList();
    }

    private void addPhoneNumbersBytes(ByteString value) {
        AbstractMessageLite.checkByteStringIsUtf8(value);
        ensurePhoneNumbersIsMutable();
        this.phoneNumbers_.add(value.toStringUtf8());
    }

    public String getSipDispatchRuleId() {
        return this.sipDispatchRuleId_;
    }

    public ByteString getSipDispatchRuleIdBytes() {
        return ByteString.copyFromUtf8(this.sipDispatchRuleId_);
    }

    private void setSipDispatchRuleId(String value) {
        value.getClass();
        this.sipDispatchRuleId_ = value;
    }

    private void clearSipDispatchRuleId() {
        this.sipDispatchRuleId_ = getDefaultInstance().getSipDispatchRuleId();
    }

    private void setSipDispatchRuleIdBytes(ByteString value) {
        AbstractMessageLite.checkByteStringIsUtf8(value);
        this.sipDispatchRuleId_ = value.toStringUtf8();
    }

    public static LivekitPhoneNumber$PurchasePhoneNumberRequest parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        return (LivekitPhoneNumber$PurchasePhoneNumberRequest) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
    }

    public static LivekitPhoneNumber$PurchasePhoneNumberRequest parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionSource) throws InvalidProtocolBufferException {
        return (LivekitPhoneNumber$PurchasePhoneNumberRequest) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionSource);
    }

    public static LivekitPhoneNumber$PurchasePhoneNumberRequest parseFrom(byte[] bytes) throws InvalidProtocolBufferException {
        return (LivekitPhoneNumber$PurchasePhoneNumberRequest) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bytes);
    }

    public static LivekitPhoneNumber$PurchasePhoneNumberRequest parseFrom(byte[] bytes, ExtensionRegistryLite extensionSource) throws InvalidProtocolBufferException {
        return (LivekitPhoneNumber$PurchasePhoneNumberRequest) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bytes, extensionSource);
    }

    public static LivekitPhoneNumber$PurchasePhoneNumberRequest parseFrom(InputStream inputStream) throws InvalidProtocolBufferException {
        return (LivekitPhoneNumber$PurchasePhoneNumberRequest) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static LivekitPhoneNumber$PurchasePhoneNumberRequest parseFrom(InputStream inputStream, ExtensionRegistryLite extensionSource) throws InvalidProtocolBufferException {
        return (LivekitPhoneNumber$PurchasePhoneNumberRequest) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, extensionSource);
    }

    public static LivekitPhoneNumber$PurchasePhoneNumberRequest parseFrom(CodedInputStream input) throws InvalidProtocolBufferException {
        return (LivekitPhoneNumber$PurchasePhoneNumberRequest) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static LivekitPhoneNumber$PurchasePhoneNumberRequest parseFrom(CodedInputStream input, ExtensionRegistryLite extensionSource) throws InvalidProtocolBufferException {
        return (LivekitPhoneNumber$PurchasePhoneNumberRequest) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionSource);
    }

    public static LivekitPhoneNumber$PurchasePhoneNumberRequest parseDelimitedFrom(InputStream inputStream) throws InvalidProtocolBufferException {
        return (LivekitPhoneNumber$PurchasePhoneNumberRequest) GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static LivekitPhoneNumber$PurchasePhoneNumberRequest parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite extensionSource) throws InvalidProtocolBufferException {
        return (LivekitPhoneNumber$PurchasePhoneNumberRequest) GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, extensionSource);
    }

    public static LivekitPhoneNumber$PurchasePhoneNumberRequest parseFrom(ByteString byteSource) throws InvalidProtocolBufferException {
        return (LivekitPhoneNumber$PurchasePhoneNumberRequest) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteSource);
    }

    public static LivekitPhoneNumber$PurchasePhoneNumberRequest parseFrom(ByteString byteSource, ExtensionRegistryLite extensionSource) throws InvalidProtocolBufferException {
        return (LivekitPhoneNumber$PurchasePhoneNumberRequest) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteSource, extensionSource);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(LivekitPhoneNumber$PurchasePhoneNumberRequest prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends GeneratedMessageLite.Builder<LivekitPhoneNumber$PurchasePhoneNumberRequest, Builder> implements
            MessageLiteOrBuilder {
        private Builder() {
            super(LivekitPhoneNumber$PurchasePhoneNumberRequest.DEFAULT_INSTANCE);
        }
    }

    public static LivekitPhoneNumber$PurchasePhoneNumberRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<LivekitPhoneNumber$PurchasePhoneNumberRequest> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
        Parser<LivekitPhoneNumber$PurchasePhoneNumberRequest> parser;
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new LivekitPhoneNumber$PurchasePhoneNumberRequest();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0001\u0000\u0001Ț\u0002Ȉ", new Object[]{"phoneNumbers_", "sipDispatchRuleId_"});
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<LivekitPhoneNumber$PurchasePhoneNumberRequest> existing = PARSER;
                if (existing != null) {
                    return existing;
                }
                synchronized (LivekitPhoneNumber$PurchasePhoneNumberRequest.class) {
                    parser = PARSER;
                    if (parser == null) {
                        parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                        PARSER = parser;
                    }
                }
                return parser;
            case GET_MEMOIZED_IS_INITIALIZED:
                return (byte) 1;
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    static {
        LivekitPhoneNumber$PurchasePhoneNumberRequest instance = new LivekitPhoneNumber$PurchasePhoneNumberRequest();
        DEFAULT_INSTANCE = instance;
        GeneratedMessageLite.registerDefaultInstance(LivekitPhoneNumber$PurchasePhoneNumberRequest.class, instance);
    }
}
