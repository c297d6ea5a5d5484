/*
 * Declares a deprecated accessor interface that adds nothing to protobuf lite's
 * MessageLiteOrBuilder contract.
 */
package livekit;

@Deprecated
public interface LegacyConfigOrBuilder extends
    com.google.protobuf.MessageLiteOrBuilder {
}
