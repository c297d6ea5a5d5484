package livekit;

/**
 * Agent secret kind wire values; UNRECOGNIZED stands for any number not listed here.
 */
public enum AgentSecretKind
    implements com.google.protobuf.Internal.EnumLite {
  /**
   * <code>AGENT_SECRET_KIND_UNKNOWN = 0;</code>
   */
  AGENT_SECRET_KIND_UNKNOWN(0),
  /**
   * <code>AGENT_SECRET_KIND_ENVIRONMENT = 1;</code>
   */
  AGENT_SECRET_KIND_ENVIRONMENT(1),
  /**
   * <code>AGENT_SECRET_KIND_FILE = 2;</code>
   */
  AGENT_SECRET_KIND_FILE(2),
  /**
   * Marker only: getNumber throws for it, so -1 can never be written out as a number.
   */
  UNRECOGNIZED(-1),
  ;

  /**
   * <code>AGENT_SECRET_KIND_UNKNOWN = 0;</code>
   */
  public static final int AGENT_SECRET_KIND_UNKNOWN_VALUE = 0;
  /**
   * <code>AGENT_SECRET_KIND_ENVIRONMENT = 1;</code>
   */
  public static final int AGENT_SECRET_KIND_ENVIRONMENT_VALUE = 1;
  /**
   * <code>AGENT_SECRET_KIND_FILE = 2;</code>
   */
  public static final int AGENT_SECRET_KIND_FILE_VALUE = 2;


  public final int getNumber() {
    if (this == UNRECOGNIZED) {
      throw new java.lang.IllegalArgumentException(
          "Can't get the number of an unknown enum value.");
    }
    return value;
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   * @deprecated Use {@link #forNumber(int)} instead.
   */
  @java.lang.Deprecated
  public static AgentSecretKind valueOf(int value) {
    return forNumber(value);
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   */
  public static AgentSecretKind forNumber(int value) {
    // Zero maps to AGENT_SECRET_KIND_UNKNOWN, so 0 never yields null. Any number outside 0 to 2
    // returns null rather than UNRECOGNIZED, so callers must handle that case themselves.
    switch (value) {
      case 0: return AGENT_SECRET_KIND_UNKNOWN;
      case 1: return AGENT_SECRET_KIND_ENVIRONMENT;
      case 2: return AGENT_SECRET_KIND_FILE;
      default: return null;
    }
  }

  public static com.google.protobuf.Internal.EnumLiteMap<AgentSecretKind>
      internalGetValueMap() {
    return internalValueMap;
  }
  private static final com.google.protobuf.Internal.EnumLiteMap<
      AgentSecretKind> internalValueMap =
        new com.google.protobuf.Internal.EnumLiteMap<AgentSecretKind>() {
          @java.lang.Override
          public AgentSecretKind findValueByNumber(int number) {
            return AgentSecretKind.forNumber(number);
          }
        };

  public static com.google.protobuf.Internal.EnumVerifier
      internalGetVerifier() {
    return AgentSecretKindVerifier.VERIFIER;
  }

  private static final class AgentSecretKindVerifier implements
       com.google.protobuf.Internal.EnumVerifier {
         static final com.google.protobuf.Internal.EnumVerifier
             VERIFIER = new AgentSecretKindVerifier();

         /**
          * In range only when forNumber returns non-null; 3 and -1 both fail.
          */
         @java.lang.Override
         public boolean isInRange(int number) {
           return AgentSecretKind.forNumber(number) != null;
         }
       };

  private final int value;

  private AgentSecretKind(int value) {
    this.value = value;
  }
}
