/*
 * Declares an empty interface that only extends MessageLiteOrBuilder, adding no members.
 */
package livekit;

import com.google.protobuf.MessageLiteOrBuilder;

public interface LivekitMessageOrBuilderA extends
    MessageLiteOrBuilder {
}
