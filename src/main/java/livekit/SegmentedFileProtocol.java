package livekit;

import com.google.protobuf.Internal.EnumLite;
import com.google.protobuf.Internal.EnumLiteMap;
import com.google.protobuf.Internal.EnumVerifier;

public enum SegmentedFileProtocol
    implements EnumLite {
  DEFAULT_SEGMENTED_FILE_PROTOCOL(0),
  HLS_PROTOCOL(1),
  /**
   * Not a wire value: getNumber throws for it, and forNumber never returns it.
   */
  UNRECOGNIZED(-1),
  ;

  public static final int DEFAULT_SEGMENTED_FILE_PROTOCOL_VALUE = 0;
  public static final int HLS_PROTOCOL_VALUE = 1;


  @Override
  public final int getNumber() {
    // Throwing here keeps the -1 placeholder from being written out as if it were a real number.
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
  public static SegmentedFileProtocol valueOf(int value) {
    return forNumber(value);
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   */
  public static SegmentedFileProtocol forNumber(int value) {
    switch (value) {
      case 0: return DEFAULT_SEGMENTED_FILE_PROTOCOL;
      case 1: return HLS_PROTOCOL;
      // Unknown numbers yield null rather than UNRECOGNIZED, e.g. forNumber(2) and forNumber(-1)
      // are both null.
      default: return null;
    }
  }

  public static EnumLiteMap<SegmentedFileProtocol>
      internalGetValueMap() {
    return internalValueMap;
  }
  private static final EnumLiteMap<
      SegmentedFileProtocol> internalValueMap =
        new EnumLiteMap<SegmentedFileProtocol>() {
          @Override
          public SegmentedFileProtocol findValueByNumber(int number) {
            return SegmentedFileProtocol.forNumber(number);
          }
        };

  public static EnumVerifier internalGetVerifier() {
    return SegmentedFileProtocolVerifier.instance;
  }

  private static final class SegmentedFileProtocolVerifier implements
       EnumVerifier {
    static final EnumVerifier instance = new SegmentedFileProtocolVerifier();

    @Override
    public boolean isInRange(int number) {
      // Accepts exactly 0 and 1; -1 is rejected since forNumber gives null for it.
      return SegmentedFileProtocol.forNumber(number) != null;
    }
  };

  private final int value;

  private SegmentedFileProtocol(int value) {
    this.value = value;
  }
}
