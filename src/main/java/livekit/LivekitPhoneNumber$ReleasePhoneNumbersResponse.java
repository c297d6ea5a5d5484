/*
 * An empty protocol-buffer message for the lite runtime: it declares no fields, so every instance
 * serializes like the shared default instance. Each parse entry point hands that default instance
 * to GeneratedMessageLite, which uses it as the prototype to decode bytes into a new instance. The
 * runtime calls back into dynamicMethod to get new instances, builders, the message layout and a
 * lazily created parser. The static block creates and registers the default instance during class
 * initialization, before any parse or builder call can use it.
 */
package livekit;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.InputStream;
import java.nio.ByteBuffer;

public  final class LivekitPhoneNumber$ReleasePhoneNumbersResponse extends
    GeneratedMessageLite<
        LivekitPhoneNumber$ReleasePhoneNumbersResponse, LivekitPhoneNumber$ReleasePhoneNumbersResponse.Builder> implements
    com.google.protobuf.MessageLiteOrBuilder {
  /**
   * Private so that new instances come only from dynamicMethod, parsing or the builder, all routed
   * through the protobuf runtime.
   */
  private LivekitPhoneNumber$ReleasePhoneNumbersResponse() {
  }

  /**
   * Each parseFrom overload passes DEFAULT_INSTANCE as the prototype and throws
   * InvalidProtocolBufferException on malformed input; the overloads differ only in the input
   * source and in whether an extension registry is given.
   */
  public static LivekitPhoneNumber$ReleasePhoneNumbersResponse parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }
  public static LivekitPhoneNumber$ReleasePhoneNumbersResponse parseFrom(
      ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static LivekitPhoneNumber$ReleasePhoneNumbersResponse parseFrom(com.google.protobuf.ByteString data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }
  public static LivekitPhoneNumber$ReleasePhoneNumbersResponse parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static LivekitPhoneNumber$ReleasePhoneNumbersResponse parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }
  public static LivekitPhoneNumber$ReleasePhoneNumbersResponse parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static LivekitPhoneNumber$ReleasePhoneNumbersResponse parseFrom(InputStream input)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
  }
  public static LivekitPhoneNumber$ReleasePhoneNumbersResponse parseFrom(
      InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix and then exactly that many bytes, so several messages can share
   * one stream; the library returns null if the stream is already at its end.
   */
  public static LivekitPhoneNumber$ReleasePhoneNumbersResponse parseDelimitedFrom(InputStream input)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static LivekitPhoneNumber$ReleasePhoneNumbersResponse parseDelimitedFrom(
      InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseDelimitedFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  /**
   * Reads from the coded stream's current position, leaving it positioned after the consumed
   * bytes.
   */
  public static LivekitPhoneNumber$ReleasePhoneNumbersResponse parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
  }
  public static LivekitPhoneNumber$ReleasePhoneNumbersResponse parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }

  /**
   * The cast is needed because createBuilder returns the generic builder type; the object itself
   * comes from the NEW_BUILDER case below.
   */
  public static Builder newBuilder() {
    return (Builder) DEFAULT_INSTANCE.createBuilder();
  }
  /**
   * Starts the builder with the prototype's contents merged in.
   */
  public static Builder newBuilder(LivekitPhoneNumber$ReleasePhoneNumbersResponse prototype) {
    return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
  }

  /**
   * Has no setters because the message has no fields; building relies entirely on inherited
   * methods.
   */
  public static final class Builder extends
      com.google.protobuf.GeneratedMessageLite.Builder<
        LivekitPhoneNumber$ReleasePhoneNumbersResponse, Builder> implements
      com.google.protobuf.MessageLiteOrBuilder {
    private Builder() {
      super(DEFAULT_INSTANCE);
    }
  }
  /**
   * Dispatch point the lite runtime uses instead of reflection; any operation not handled here
   * throws.
   */
  @Override
  @SuppressWarnings({"unchecked"})
  protected final Object dynamicMethod(
      com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
      Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new LivekitPhoneNumber$ReleasePhoneNumbersResponse();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
          // The layout string comes with a null object array, so no field names are bound to it.
          String info =
              "\0\0";
          return newMessageInfo(DEFAULT_INSTANCE, info, null);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        // Double-checked locking: the volatile field is read once, then re-read under the class
        // lock, so concurrent first calls create only one parser.
        com.google.protobuf.Parser<LivekitPhoneNumber$ReleasePhoneNumbersResponse> parser = PARSER;
        if (parser == null) {
          synchronized (LivekitPhoneNumber$ReleasePhoneNumbersResponse.class) {
            parser = PARSER;
            if (parser == null) {
              PARSER = parser =
                  new DefaultInstanceBasedParser<LivekitPhoneNumber$ReleasePhoneNumbersResponse>(DEFAULT_INSTANCE);
            }
          }
        }
        return parser;
    }
    // Always reports 1 (initialized) because there are no required fields to check, which also
    // makes the SET case a no-op.
    case GET_MEMOIZED_IS_INITIALIZED: {
      return (byte) 1;
    }
    case SET_MEMOIZED_IS_INITIALIZED: {
      return null;
    }
    }
    throw new UnsupportedOperationException();
  }


  /**
   * Shared, immutable prototype returned by getDefaultInstance and used by all parsing and builder
   * creation.
   */
  private static final LivekitPhoneNumber$ReleasePhoneNumbersResponse DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new LivekitPhoneNumber$ReleasePhoneNumbersResponse();
    GeneratedMessageLite.registerDefaultInstance(
        LivekitPhoneNumber$ReleasePhoneNumbersResponse.class, DEFAULT_INSTANCE);
  }

  public static LivekitPhoneNumber$ReleasePhoneNumbersResponse getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Volatile so a thread that sees a non-null value also sees the fully constructed parser.
   */
  private static volatile com.google.protobuf.Parser<LivekitPhoneNumber$ReleasePhoneNumbersResponse> PARSER;

  public static com.google.protobuf.Parser<LivekitPhoneNumber$ReleasePhoneNumbersResponse> parser() {
    // Goes through getParserForType, which ends in the GET_PARSER case above.
    return DEFAULT_INSTANCE.getParserForType();
  }
}
