package livekit;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Protobuf type {@code livekit.UpdatePhoneNumberResponse}
 */
public final class LivekitPhoneNumber$UpdatePhoneNumberResponse extends
    GeneratedMessageLite<
        LivekitPhoneNumber$UpdatePhoneNumberResponse, LivekitPhoneNumber$UpdatePhoneNumberResponse.UpdatePhoneNumberResponseBuilder> implements
    MessageLiteOrBuilder {
  private LivekitPhoneNumber$UpdatePhoneNumberResponse() {
  }
  public static final int PHONE_NUMBER_FIELD_NUMBER = 1;
  private LivekitPhoneNumber$PhoneNumber phoneNumber_;
  /**
   * <code>.livekit.PhoneNumber phone_number = 1;</code>
   */
  public boolean hasPhoneNumber() {
    return phoneNumber_ != null;
  }
  /**
   * <code>.livekit.PhoneNumber phone_number = 1;</code>
   */
  public LivekitPhoneNumber$PhoneNumber getPhoneNumber() {
    return phoneNumber_ == null
        ? LivekitPhoneNumber$PhoneNumber.getDefaultInstance()
        : phoneNumber_;
  }
  /**
   * <code>.livekit.PhoneNumber phone_number = 1;</code>
   */
  private void setPhoneNumber(LivekitPhoneNumber$PhoneNumber value) {
    value.getClass();
  phoneNumber_ = value;
    
    }
  /**
   * <code>.livekit.PhoneNumber phone_number = 1;</code>
   */
  private void clearPhoneNumber() {  phoneNumber_ = null;
    
  }

  /**
   * <code>.livekit.PhoneNumber phone_number = 1;</code>
   */
@SuppressWarnings("ReferenceEquality")
  private void mergePhoneNumber(LivekitPhoneNumber$PhoneNumber value) {
    value.getClass();
  if (phoneNumber_ != null &&
        phoneNumber_ != LivekitPhoneNumber$PhoneNumber.getDefaultInstance()) {
      phoneNumber_ =
        LivekitPhoneNumber$PhoneNumber.newBuilder(phoneNumber_).mergeFrom(value).l();
    } else {
      phoneNumber_ = value;
    }
    
  }

  public static LivekitPhoneNumber$UpdatePhoneNumberResponse parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }
  public static LivekitPhoneNumber$UpdatePhoneNumberResponse parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static LivekitPhoneNumber$UpdatePhoneNumberResponse parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }
  public static LivekitPhoneNumber$UpdatePhoneNumberResponse parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static LivekitPhoneNumber$UpdatePhoneNumberResponse parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }
  public static LivekitPhoneNumber$UpdatePhoneNumberResponse parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static LivekitPhoneNumber$UpdatePhoneNumberResponse parseFrom(InputStream input)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
  }
  public static LivekitPhoneNumber$UpdatePhoneNumberResponse parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static LivekitPhoneNumber$UpdatePhoneNumberResponse parseDelimitedFrom(InputStream input)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static LivekitPhoneNumber$UpdatePhoneNumberResponse parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static LivekitPhoneNumber$UpdatePhoneNumberResponse parseFrom(
      CodedInputStream input)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
  }
  public static LivekitPhoneNumber$UpdatePhoneNumberResponse parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static UpdatePhoneNumberResponseBuilder newBuilder() {
    return (UpdatePhoneNumberResponseBuilder) DEFAULT_INSTANCE.createBuilder();
  }
  public static UpdatePhoneNumberResponseBuilder newBuilder(LivekitPhoneNumber$UpdatePhoneNumberResponse prototype) {
    return (UpdatePhoneNumberResponseBuilder) DEFAULT_INSTANCE.createBuilder(prototype);
  }

  /**
   * Protobuf type {@code livekit.UpdatePhoneNumberResponse}
   */
  public static final class UpdatePhoneNumberResponseBuilder extends
      GeneratedMessageLite.Builder<
        LivekitPhoneNumber$UpdatePhoneNumberResponse, UpdatePhoneNumberResponseBuilder> implements
      MessageLiteOrBuilder {
    private UpdatePhoneNumberResponseBuilder() {
      super(DEFAULT_INSTANCE);
    }
  }
  @Override
  @SuppressWarnings({"unchecked", "fallthrough"})
  protected final Object dynamicMethod(
      GeneratedMessageLite.MethodToInvoke method,
      Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new LivekitPhoneNumber$UpdatePhoneNumberResponse();
      }
      case NEW_BUILDER: {
        return new UpdatePhoneNumberResponseBuilder();
      }
      case BUILD_MESSAGE_INFO: {
          Object[] objects = new Object[] {
            "phoneNumber_",
          };
          String info =
              "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\t";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        Parser<LivekitPhoneNumber$UpdatePhoneNumberResponse> parser = PARSER;
        if (parser == null) {
          synchronized (LivekitPhoneNumber$UpdatePhoneNumberResponse.class) {
            parser = PARSER;
            if (parser == null) {
              PARSER =
                  parser =
                      new GeneratedMessageLite.DefaultInstanceBasedParser<LivekitPhoneNumber$UpdatePhoneNumberResponse>(
                          DEFAULT_INSTANCE);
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


  private static final LivekitPhoneNumber$UpdatePhoneNumberResponse DEFAULT_INSTANCE;
  static {
    LivekitPhoneNumber$UpdatePhoneNumberResponse defaultInstance = new LivekitPhoneNumber$UpdatePhoneNumberResponse();
    DEFAULT_INSTANCE = defaultInstance;
    GeneratedMessageLite.registerDefaultInstance(
      LivekitPhoneNumber$UpdatePhoneNumberResponse.class, defaultInstance);
  }

  public static LivekitPhoneNumber$UpdatePhoneNumberResponse getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile Parser<LivekitPhoneNumber$UpdatePhoneNumberResponse> PARSER;

  public static Parser<LivekitPhoneNumber$UpdatePhoneNumberResponse> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
