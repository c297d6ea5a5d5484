package livekit;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

public final class LivekitCloudAgent$UpdateAgentSecretsResponse extends
        GeneratedMessageLite<LivekitCloudAgent$UpdateAgentSecretsResponse, LivekitCloudAgent$UpdateAgentSecretsResponse.Builder> implements MessageLiteOrBuilder {

    private static final LivekitCloudAgent$UpdateAgentSecretsResponse DEFAULT_INSTANCE = new LivekitCloudAgent$UpdateAgentSecretsResponse();

    public static final int MESSAGE_FIELD_NUMBER = 2;
    public static final int SUCCESS_FIELD_NUMBER = 1;

    private static volatile Parser<LivekitCloudAgent$UpdateAgentSecretsResponse> PARSER;

    private boolean success_;
    private String message_ = "";

    static {
        GeneratedMessageLite.registerDefaultInstance(LivekitCloudAgent$UpdateAgentSecretsResponse.class, DEFAULT_INSTANCE);
    }

    private LivekitCloudAgent$UpdateAgentSecretsResponse() {}

    private void clearMessage() {
        this.message_ = getDefaultInstance().getMessage();
    }

    private void clearSuccess() {
        this.success_ = false;
    }

    public static LivekitCloudAgent$UpdateAgentSecretsResponse getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static LivekitCloudAgent$UpdateAgentSecretsResponse parseDelimitedFrom(InputStream input) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static LivekitCloudAgent$UpdateAgentSecretsResponse parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Parser<LivekitCloudAgent$UpdateAgentSecretsResponse> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    private void setMessage(String value) {
        Objects.requireNonNull(value);
        this.message_ = value;
    }

    private void setMessageBytes(ByteString bytes) {
        AbstractMessageLite.checkByteStringIsUtf8(bytes);
        this.message_ = bytes.toStringUtf8();
    }

    private void setSuccess(boolean value) {
        this.success_ = value;
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg1, Object arg2) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new LivekitCloudAgent$UpdateAgentSecretsResponse();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                // Field names are resolved reflectively and must match the declared fields.
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\u0007\u0002\u0208", new Object[] {
                        "success_",
                        "message_"
                });
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<LivekitCloudAgent$UpdateAgentSecretsResponse> parser = PARSER;
                if (parser != null) {
                    return parser;
                }
                synchronized (LivekitCloudAgent$UpdateAgentSecretsResponse.class) {
                    if (PARSER == null) {
                        PARSER = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                    }
                    parser = PARSER;
                }
                return parser;
            case GET_MEMOIZED_IS_INITIALIZED:
                return (byte) 1;
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
        }
        throw new UnsupportedOperationException();
    }

    public String getMessage() {
        return message_;
    }

    public ByteString getMessageBytes() {
        return ByteString.copyFromUtf8(message_);
    }

    public boolean getSuccess() {
        return success_;
    }

    public static Builder newBuilder(LivekitCloudAgent$UpdateAgentSecretsResponse prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static LivekitCloudAgent$UpdateAgentSecretsResponse parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensions) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensions);
    }

    public static LivekitCloudAgent$UpdateAgentSecretsResponse parseFrom(ByteBuffer data, ExtensionRegistryLite extensions) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensions);
    }

    public static LivekitCloudAgent$UpdateAgentSecretsResponse parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static LivekitCloudAgent$UpdateAgentSecretsResponse parseFrom(ByteString data, ExtensionRegistryLite extensions) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensions);
    }

    public static LivekitCloudAgent$UpdateAgentSecretsResponse parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static LivekitCloudAgent$UpdateAgentSecretsResponse parseFrom(byte[] data, ExtensionRegistryLite extensions) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensions);
    }

    public static LivekitCloudAgent$UpdateAgentSecretsResponse parseFrom(InputStream input) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static LivekitCloudAgent$UpdateAgentSecretsResponse parseFrom(InputStream input, ExtensionRegistryLite extensions) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensions);
    }

    public static LivekitCloudAgent$UpdateAgentSecretsResponse parseFrom(CodedInputStream input) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static LivekitCloudAgent$UpdateAgentSecretsResponse parseFrom(CodedInputStream input, ExtensionRegistryLite extensions) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensions);
    }

    public static final class Builder extends GeneratedMessageLite.Builder<LivekitCloudAgent$UpdateAgentSecretsResponse, Builder> implements MessageLiteOrBuilder {
        private Builder() {
            super(LivekitCloudAgent$UpdateAgentSecretsResponse.DEFAULT_INSTANCE);
        }
    }
}
