package livekit;

import com.google.protobuf.Internal.EnumLite;
import com.google.protobuf.Internal.EnumLiteMap;
import com.google.protobuf.Internal.EnumVerifier;

public enum TransportProtocol
    implements EnumLite {
  UDP(0),
  TCP(1),
  TLS(2),
  /**
   * Never returned by forNumber; getNumber throws on it, so check before asking for its number.
   */
  UNRECOGNIZED(-1),
  ;

  /**
   * Each constant must match its entry's constructor argument, e.g. TLS_VALUE equals 2.
   */
  public static final int UDP_VALUE = 0;
  public static final int TCP_VALUE = 1;
  public static final int TLS_VALUE = 2;


  @Override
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
  public static TransportProtocol valueOf(int value) {
    return forNumber(value);
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   */
  public static TransportProtocol forNumber(int value) {
    switch (value) {
      case 0: return UDP;
      case 1: return TCP;
      // TLS is the highest mapped number; 3 or any negative gives null.
      case 2: return TLS;
      // Null, not UNRECOGNIZED, signals an unknown number; callers must handle it.
      default: return null;
    }
  }

  public static EnumLiteMap<TransportProtocol>
      internalGetValueMap() {
    return internalValueMap;
  }
  private static final EnumLiteMap<
      TransportProtocol> internalValueMap =
        new EnumLiteMap<TransportProtocol>() {
          @Override
          public TransportProtocol findValueByNumber(int number) {
            return TransportProtocol.forNumber(number);
          }
        };

  public static EnumVerifier internalGetVerifier() {
    return TransportProtocolVerifier.instance;
  }

  private static final class TransportProtocolVerifier implements
       EnumVerifier {
    static final EnumVerifier instance = new TransportProtocolVerifier();

    @Override
    public boolean isInRange(int number) {
      // True for 0, 1 and 2 only; -1 is out of range.
      return TransportProtocol.forNumber(number) != null;
    }
  };

  private final int value;

  private TransportProtocol(int value) {
    this.value = value;
  }
}
