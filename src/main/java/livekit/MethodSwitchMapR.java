/*
 * Fills a lookup from GeneratedMessageLite.MethodToInvoke ordinals to the case numbers 1 through 7
 * in a static initializer that runs once when the class loads.
 */
package livekit;

import com.google.protobuf.GeneratedMessageLite;

// Ordinal lookup for switches over GeneratedMessageLite.MethodToInvoke.
class MethodSwitchMapR {
  /**
   * The length comes from values() on the loaded enum, so any ordinal fits. An ordinal with no
   * entry below reads as 0, which matches none of the numbers 1 to 7.
   */
  static final int[] methodToInvokeSwitch = new int[GeneratedMessageLite.MethodToInvoke.values().length];

  static {
    try {
      methodToInvokeSwitch[GeneratedMessageLite.MethodToInvoke.NEW_MUTABLE_INSTANCE.ordinal()] = 1;
    } catch (NoSuchFieldError ignored) {
    }
    try {
      methodToInvokeSwitch[GeneratedMessageLite.MethodToInvoke.NEW_BUILDER.ordinal()] = 2;
    } catch (NoSuchFieldError ignored) {
    }
    try {
      methodToInvokeSwitch[GeneratedMessageLite.MethodToInvoke.BUILD_MESSAGE_INFO.ordinal()] = 3;
    } catch (NoSuchFieldError ignored) {
    }
    try {
      methodToInvokeSwitch[GeneratedMessageLite.MethodToInvoke.GET_DEFAULT_INSTANCE.ordinal()] = 4;
    } catch (NoSuchFieldError ignored) {
    }
    try {
      methodToInvokeSwitch[GeneratedMessageLite.MethodToInvoke.GET_PARSER.ordinal()] = 5;
    } catch (NoSuchFieldError ignored) {
    }
    try {
      methodToInvokeSwitch[GeneratedMessageLite.MethodToInvoke.GET_MEMOIZED_IS_INITIALIZED.ordinal()] = 6;
    } catch (NoSuchFieldError ignored) {
    }
    // As with each entry above, the try/catch keeps class loading going if
    // SET_MEMOIZED_IS_INITIALIZED does not exist in the runtime enum, leaving that slot at 0.
    try {
      methodToInvokeSwitch[GeneratedMessageLite.MethodToInvoke.SET_MEMOIZED_IS_INITIALIZED.ordinal()] = 7;
    } catch (NoSuchFieldError ignored) {
    }
  }
}
