/*
 * Declares an empty interface; implementers need only satisfy MessageLiteOrBuilder's methods.
 */
package livekit;

import com.google.protobuf.MessageLiteOrBuilder;

public interface LivekitMessageOrBuilderF extends
    MessageLiteOrBuilder {
}
