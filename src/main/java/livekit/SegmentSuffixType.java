package livekit;

import com.google.protobuf.Internal.EnumLite;
import com.google.protobuf.Internal.EnumLiteMap;
import com.google.protobuf.Internal.EnumVerifier;

public enum SegmentSuffixType
    implements EnumLite {
  INDEX(0),
  TIMESTAMP(1),
  /**
   * Placeholder only: getNumber throws on it and forNumber never maps any number to it.
   */
  UNRECOGNIZED(-1),
  ;

  /**
   * These constants must stay equal to the numbers passed to the constructors above.
   */
  public static final int INDEX_VALUE = 0;
  public static final int TIMESTAMP_VALUE = 1;


  @Override
  public final int getNumber() {
    // Keeps -1 from being reported as a genuine wire number for this enum.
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
  public static SegmentSuffixType valueOf(int value) {
    return forNumber(value);
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   */
  public static SegmentSuffixType forNumber(int value) {
    switch (value) {
      case 0: return INDEX;
      case 1: return TIMESTAMP;
      // Any number other than 0 or 1 yields null, including -1 and 5.
      default: return null;
    }
  }

  public static EnumLiteMap<SegmentSuffixType>
      internalGetValueMap() {
    return internalValueMap;
  }
  private static final EnumLiteMap<
      SegmentSuffixType> internalValueMap =
        new EnumLiteMap<SegmentSuffixType>() {
          @Override
          public SegmentSuffixType findValueByNumber(int number) {
            return SegmentSuffixType.forNumber(number);
          }
        };

  public static EnumVerifier internalGetVerifier() {
    return SegmentSuffixTypeVerifier.instance;
  }

  private static final class SegmentSuffixTypeVerifier implements
       EnumVerifier {
    static final EnumVerifier instance = new SegmentSuffixTypeVerifier();

    @Override
    public boolean isInRange(int number) {
      // True only for 0 and 1, matching the cases forNumber recognises.
      return SegmentSuffixType.forNumber(number) != null;
    }
  };

  private final int value;

  private SegmentSuffixType(int value) {
    this.value = value;
  }
}
