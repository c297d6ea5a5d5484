package livekit;

/**
 * Stream direction wire values; UNRECOGNIZED stands for any number not listed here.
 */
public enum StreamDirection
    implements com.google.protobuf.Internal.EnumLite {
  /**
   * <code>UPSTREAM = 0;</code>
   */
  UPSTREAM(0),
  /**
   * <code>DOWNSTREAM = 1;</code>
   */
  DOWNSTREAM(1),
  /**
   * Marker only: getNumber throws for it, so -1 can never be written out as a number.
   */
  UNRECOGNIZED(-1),
  ;

  /**
   * <code>UPSTREAM = 0;</code>
   */
  public static final int UPSTREAM_VALUE = 0;
  /**
   * <code>DOWNSTREAM = 1;</code>
   */
  public static final int DOWNSTREAM_VALUE = 1;


  public final int getNumber() {
    if (this == UNRECOGNIZED) {
      throw new IllegalArgumentException(
          "Can't get the number of an unknown enum value.");
    }
    return value;
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   * @deprecated Use {@link #forNumber(int)} instead.
   */
  @Deprecated
  public static StreamDirection valueOf(int value) {
    return forNumber(value);
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   */
  public static StreamDirection forNumber(int value) {
    // Unknown numbers give null rather than UNRECOGNIZED, so callers must map null themselves. For
    // example, forNumber(2) returns null.
    switch (value) {
      case 0: return UPSTREAM;
      case 1: return DOWNSTREAM;
      default: return null;
    }
  }

  public static com.google.protobuf.Internal.EnumLiteMap<StreamDirection>
      internalGetValueMap() {
    return internalValueMap;
  }
  private static final com.google.protobuf.Internal.EnumLiteMap<
      StreamDirection> internalValueMap =
        new com.google.protobuf.Internal.EnumLiteMap<StreamDirection>() {
          @Override
          public StreamDirection findValueByNumber(int number) {
            return StreamDirection.forNumber(number);
          }
        };

  public static com.google.protobuf.Internal.EnumVerifier
      internalGetVerifier() {
    return StreamDirectionVerifier.VERIFIER;
  }

  private static final class StreamDirectionVerifier implements
       com.google.protobuf.Internal.EnumVerifier {
         static final com.google.protobuf.Internal.EnumVerifier
             VERIFIER = new StreamDirectionVerifier();

         /**
          * In range only when forNumber returns non-null; -1 and 2 both fail.
          */
         @Override
         public boolean isInRange(int number) {
           return StreamDirection.forNumber(number) != null;
         }
       };

  private final int value;

  private StreamDirection(int value) {
    this.value = value;
  }
}
