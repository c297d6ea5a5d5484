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

public final class LivekitPhoneNumber$PurchasePhoneNumberResponse extends GeneratedMessageLite<LivekitPhoneNumber$PurchasePhoneNumberResponse, LivekitPhoneNumber$PurchasePhoneNumberResponse.Builder> implements MessageLiteOrBuilder {
    private static final LivekitPhoneNumber$PurchasePhoneNumberResponse DEFAULT_INSTANCE;
    private static volatile Parser<LivekitPhoneNumber$PurchasePhoneNumberResponse> PARSER;
    public static final int PHONE_NUMBERS_FIELD_NUMBER = 1;
    private Internal.ProtobufList<LivekitPhoneNumber$PhoneNumber> phoneNumbers_ = GeneratedMessageLite.emptyProtobufList();

    private LivekitPhoneNumber$PurchasePhoneNumberResponse() {
    }

    public List<LivekitPhoneNumber$PhoneNumber> getPhoneNumbersList() {
        return this.phoneNumbers_;
    }

    public List<? extends PhoneNumberOrBuilder> getPhoneNumbersOrBuilderList() {
        return this.phoneNumbers_;
    }

    public int getPhoneNumbersCount() {
        return this.phoneNumbers_.size();
    }

    public LivekitPhoneNumber$PhoneNumber getPhoneNumbers(int i) {
        return this.phoneNumbers_.get(i);
    }

    public PhoneNumberOrBuilder getPhoneNumbersOrBuilder(int i) {
        return this.phoneNumbers_.get(i);
    }

    private void ensurePhoneNumbersIsMutable() {
        Internal.ProtobufList<LivekitPhoneNumber$PhoneNumber> list = this.phoneNumbers_;
        if (!list.isModifiable()) {
            this.phoneNumbers_ = GeneratedMessageLite.mutableCopy(list);
        }
    }

    private void setPhoneNumbers(int i, LivekitPhoneNumber$PhoneNumber phoneNumber) {
        phoneNumber.getClass();
        ensurePhoneNumbersIsMutable();
        this.phoneNumbers_.set(i, phoneNumber);
    }

    private void addPhoneNumbers(LivekitPhoneNumber$PhoneNumber phoneNumber) {
        phoneNumber.getClass();
        ensurePhoneNumbersIsMutable();
        this.phoneNumbers_.add(phoneNumber);
    }

    private void addPhoneNumbers(int i, LivekitPhoneNumber$PhoneNumber phoneNumber) {
        phoneNumber.getClass();
        ensurePhoneNumbersIsMutable();
        this.phoneNumbers_.add(i, phoneNumber);
    }

    private void addAllPhoneNumbers(Iterable<? extends LivekitPhoneNumber$PhoneNumber> iterable) {
        ensurePhoneNumbersIsMutable();
        AbstractMessageLite.addAll(iterable, this.phoneNumbers_);
    }

    private void clearPhoneNumbers() {
        this.phoneNumbers_ = GeneratedMessageLite.emptyProtobufList();
    }

    private void removePhoneNumbers(int i) {
        ensurePhoneNumbersIsMutable();
        this.phoneNumbers_.remove(i);
    }

    public static LivekitPhoneNumber$PurchasePhoneNumberResponse parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
    }

    public static LivekitPhoneNumber$PurchasePhoneNumberResponse parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistry);
    }

    public static LivekitPhoneNumber$PurchasePhoneNumberResponse parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static LivekitPhoneNumber$PurchasePhoneNumberResponse parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static LivekitPhoneNumber$PurchasePhoneNumberResponse parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static LivekitPhoneNumber$PurchasePhoneNumberResponse parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static LivekitPhoneNumber$PurchasePhoneNumberResponse parseFrom(InputStream inputStream) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static LivekitPhoneNumber$PurchasePhoneNumberResponse parseFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, extensionRegistry);
    }

    public static LivekitPhoneNumber$PurchasePhoneNumberResponse parseDelimitedFrom(InputStream inputStream) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static LivekitPhoneNumber$PurchasePhoneNumberResponse parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, extensionRegistry);
    }

    public static LivekitPhoneNumber$PurchasePhoneNumberResponse parseFrom(CodedInputStream input) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static LivekitPhoneNumber$PurchasePhoneNumberResponse parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(LivekitPhoneNumber$PurchasePhoneNumberResponse response) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(response);
    }

    public static final class Builder extends GeneratedMessageLite.Builder<LivekitPhoneNumber$PurchasePhoneNumberResponse, LivekitPhoneNumber$PurchasePhoneNumberResponse.Builder> implements MessageLiteOrBuilder {
        private Builder() {
            super(LivekitPhoneNumber$PurchasePhoneNumberResponse.DEFAULT_INSTANCE);
        }
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new LivekitPhoneNumber$PurchasePhoneNumberResponse();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\0\u0001\0\0\u0001\u0001\u0001\0\u0001\0\u0001\u001b", new Object[]{"phoneNumbers_", LivekitPhoneNumber$PhoneNumber.class});
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<LivekitPhoneNumber$PurchasePhoneNumberResponse> parser = PARSER;
                if (parser == null) {
                    synchronized (LivekitPhoneNumber$PurchasePhoneNumberResponse.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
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
        LivekitPhoneNumber$PurchasePhoneNumberResponse response = new LivekitPhoneNumber$PurchasePhoneNumberResponse();
        DEFAULT_INSTANCE = response;
        GeneratedMessageLite.registerDefaultInstance(LivekitPhoneNumber$PurchasePhoneNumberResponse.class, response);
    }

    public static LivekitPhoneNumber$PurchasePhoneNumberResponse getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<LivekitPhoneNumber$PurchasePhoneNumberResponse> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}
