/*
 * Declares an empty read view that extends protobuf lite's MessageLiteOrBuilder without additions.
 */
package livekit;

public interface ResponseOrBuilder extends
    com.google.protobuf.MessageLiteOrBuilder {
}
