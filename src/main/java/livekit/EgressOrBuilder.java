/*
 * Declares a read view that only inherits protobuf lite's MessageLiteOrBuilder methods and adds
 * nothing.
 */
package livekit;

public interface EgressOrBuilder extends
    com.google.protobuf.MessageLiteOrBuilder {
}
