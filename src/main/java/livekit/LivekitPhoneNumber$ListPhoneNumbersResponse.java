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

public final class LivekitPhoneNumber$ListPhoneNumbersResponse extends
        GeneratedMessageLite<LivekitPhoneNumber$ListPhoneNumbersResponse, LivekitPhoneNumber$ListPhoneNumbersResponse.Builder> implements
        MessageLiteOrBuilder {
    public static final int ITEMS_FIELD_NUMBER = 1;
    private Internal.ProtobufList<LivekitPhoneNumber$PhoneNumber> items_;
    public static final int NEXT_PAGE_TOKEN_FIELD_NUMBER = 2;
    private LivekitModels$TokenPagination nextPageToken_;
    public static final int TOTAL_COUNT_FIELD_NUMBER = 3;
    private int totalCount_;
    private static final LivekitPhoneNumber$ListPhoneNumbersResponse DEFAULT_INSTANCE;
    private static volatile Parser<LivekitPhoneNumber$ListPhoneNumbersResponse> PARSER;

    private LivekitPhoneNumber$ListPhoneNumbersResponse() {
        items_ = GeneratedMessageLite.emptyProtobufList();
    }

    public List<LivekitPhoneNumber$PhoneNumber> getItemsList() {
        return items_;
    }

    public List<? extends ItemView> getItemsOrBuilderList() {
        return items_;
    }

    public int getItemsCount() {
        return items_.size();
    }

    public LivekitPhoneNumber$PhoneNumber getItems(int index) {
        return items_.get(index);
    }

    public ItemView getItemsOrBuilder(int index) {
        return items_.get(index);
    }

    // Replaces a shared immutable list with a private copy before writing.
    private void ensureItemsIsMutable() {
        Internal.ProtobufList<LivekitPhoneNumber$PhoneNumber> items = this.items_;
        if (!items.isModifiable()) {
            this.items_ = GeneratedMessageLite.mutableCopy(items);
        }
    }

    private void setItems(int index, LivekitPhoneNumber$PhoneNumber value) {
        value.getClass();
        ensureItemsIsMutable();
        this.items_.set(index, value);
    }

    private void addItems(LivekitPhoneNumber$PhoneNumber value) {
        value.getClass();
        ensureItemsIsMutable();
        this.items_.add(value);
    }

    private void addItems(int index, LivekitPhoneNumber$PhoneNumber value) {
        value.getClass();
        ensureItemsIsMutable();
        this.items_.add(index, value);
    }

    private void addAllItems(Iterable<? extends LivekitPhoneNumber$PhoneNumber> values) {
        ensureItemsIsMutable();
        AbstractMessageLite.addAll(values, this.items_);
    }

    private void clearItems() {
        this.items_ = GeneratedMessageLite.emptyProtobufList();
    }

    private void removeItems(int index) {
        ensureItemsIsMutable();
        this.items_.remove(index);
    }

    public boolean hasNextPageToken() {
        return this.nextPageToken_ != null;
    }

    public LivekitModels$TokenPagination getNextPageToken() {
        LivekitModels$TokenPagination token = this.nextPageToken_;
        return token == null ? LivekitModels$TokenPagination.getDefaultInstance() : token;
    }

    private void setNextPageToken(LivekitModels$TokenPagination value) {
        value.getClass();
        this.nextPageToken_ = value;
    }

    private void mergeNextPageToken(LivekitModels$TokenPagination value) {
        value.getClass();
        LivekitModels$TokenPagination current = this.nextPageToken_;
        if (current == null || current == LivekitModels$TokenPagination.getDefaultInstance()) {
            this.nextPageToken_ = value;
        } else {
            this.nextPageToken_ = (LivekitModels$TokenPagination) ((LivekitModels$TokenPagination.TokenPaginationBuilder) LivekitModels$TokenPagination.newBuilder(this.nextPageToken_).mergeFrom(value)).l();
        }
    }

    private void clearNextPageToken() {
        this.nextPageToken_ = null;
    }

    public int getTotalCount() {
        return this.totalCount_;
    }

    private void setTotalCount(int i) {
        this.totalCount_ = i;
    }

    private void clearTotalCount() {
        this.totalCount_ = 0;
    }

    public static LivekitPhoneNumber$ListPhoneNumbersResponse parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        return (LivekitPhoneNumber$ListPhoneNumbersResponse) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
    }

    public static LivekitPhoneNumber$ListPhoneNumbersResponse parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionSource) throws InvalidProtocolBufferException {
        return (LivekitPhoneNumber$ListPhoneNumbersResponse) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionSource);
    }

    public static LivekitPhoneNumber$ListPhoneNumbersResponse parseFrom(byte[] bytes) throws InvalidProtocolBufferException {
        return (LivekitPhoneNumber$ListPhoneNumbersResponse) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bytes);
    }

    public static LivekitPhoneNumber$ListPhoneNumbersResponse parseFrom(byte[] bytes, ExtensionRegistryLite extensionSource) throws InvalidProtocolBufferException {
        return (LivekitPhoneNumber$ListPhoneNumbersResponse) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bytes, extensionSource);
    }

    public static LivekitPhoneNumber$ListPhoneNumbersResponse parseFrom(InputStream inputStream) throws InvalidProtocolBufferException {
        return (LivekitPhoneNumber$ListPhoneNumbersResponse) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static LivekitPhoneNumber$ListPhoneNumbersResponse parseFrom(InputStream inputStream, ExtensionRegistryLite extensionSource) throws InvalidProtocolBufferException {
        return (LivekitPhoneNumber$ListPhoneNumbersResponse) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, extensionSource);
    }

    public static LivekitPhoneNumber$ListPhoneNumbersResponse parseFrom(CodedInputStream input) throws InvalidProtocolBufferException {
        return (LivekitPhoneNumber$ListPhoneNumbersResponse) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static LivekitPhoneNumber$ListPhoneNumbersResponse parseFrom(CodedInputStream input, ExtensionRegistryLite extensionSource) throws InvalidProtocolBufferException {
        return (LivekitPhoneNumber$ListPhoneNumbersResponse) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionSource);
    }

    public static LivekitPhoneNumber$ListPhoneNumbersResponse parseDelimitedFrom(InputStream inputStream) throws InvalidProtocolBufferException {
        return (LivekitPhoneNumber$ListPhoneNumbersResponse) GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static LivekitPhoneNumber$ListPhoneNumbersResponse parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite extensionSource) throws InvalidProtocolBufferException {
        return (LivekitPhoneNumber$ListPhoneNumbersResponse) GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, extensionSource);
    }

    public static LivekitPhoneNumber$ListPhoneNumbersResponse parseFrom(ByteString byteSource) throws InvalidProtocolBufferException {
        return (LivekitPhoneNumber$ListPhoneNumbersResponse) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteSource);
    }

    public static LivekitPhoneNumber$ListPhoneNumbersResponse parseFrom(ByteString byteSource, ExtensionRegistryLite extensionSource) throws InvalidProtocolBufferException {
        return (LivekitPhoneNumber$ListPhoneNumbersResponse) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteSource, extensionSource);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(LivekitPhoneNumber$ListPhoneNumbersResponse prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends GeneratedMessageLite.Builder<LivekitPhoneNumber$ListPhoneNumbersResponse, Builder> implements
            MessageLiteOrBuilder {
        private Builder() {
            super(LivekitPhoneNumber$ListPhoneNumbersResponse.DEFAULT_INSTANCE);
        }
    }

    public static LivekitPhoneNumber$ListPhoneNumbersResponse getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<LivekitPhoneNumber$ListPhoneNumbersResponse> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
        Class<LivekitPhoneNumber$PhoneNumber> cls;
        Parser<LivekitPhoneNumber$ListPhoneNumbersResponse> parser;
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new LivekitPhoneNumber$ListPhoneNumbersResponse();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                cls = LivekitPhoneNumber$PhoneNumber.class;
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0001\u0000\u0001\u001b\u0002\t\u0003\u0004", new Object[]{"items_", cls, "nextPageToken_", "totalCount_"});
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<LivekitPhoneNumber$ListPhoneNumbersResponse> existing = PARSER;
                if (existing != null) {
                    return existing;
                }
                synchronized (LivekitPhoneNumber$ListPhoneNumbersResponse.class) {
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
        LivekitPhoneNumber$ListPhoneNumbersResponse instance = new LivekitPhoneNumber$ListPhoneNumbersResponse();
        DEFAULT_INSTANCE = instance;
        GeneratedMessageLite.registerDefaultInstance(LivekitPhoneNumber$ListPhoneNumbersResponse.class, instance);
    }
}
