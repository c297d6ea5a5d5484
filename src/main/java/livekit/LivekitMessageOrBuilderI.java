/*
 * Defines an empty interface whose only contract is the inherited MessageLiteOrBuilder.
 */
package livekit;

import com.google.protobuf.MessageLiteOrBuilder;

public interface LivekitMessageOrBuilderI extends
    MessageLiteOrBuilder {
}
