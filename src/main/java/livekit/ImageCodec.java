package livekit;

/**
 * Image codec wire values; UNRECOGNIZED stands for any number not listed here.
 */
public enum ImageCodec
    implements com.google.protobuf.Internal.EnumLite {
  /**
   * <code>IC_DEFAULT = 0;</code>
   */
  IC_DEFAULT(0),
  /**
   * <code>IC_JPEG = 1;</code>
   */
  IC_JPEG(1),
  /**
   * Marker only: getNumber throws for it, so -1 can never be written out as a number.
   */
  UNRECOGNIZED(-1),
  ;

  /**
   * <code>IC_DEFAULT = 0;</code>
   */
  public static final int IC_DEFAULT_VALUE = 0;
  /**
   * <code>IC_JPEG = 1;</code>
   */
  public static final int IC_JPEG_VALUE = 1;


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
  public static ImageCodec valueOf(int value) {
    return forNumber(value);
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   */
  public static ImageCodec forNumber(int value) {
    // Unknown numbers return null, not UNRECOGNIZED, so callers must handle null themselves.
    switch (value) {
      case 0: return IC_DEFAULT;
      case 1: return IC_JPEG;
      default: return null;
    }
  }

  public static com.google.protobuf.Internal.EnumLiteMap<ImageCodec>
      internalGetValueMap() {
    return internalValueMap;
  }
  private static final com.google.protobuf.Internal.EnumLiteMap<
      ImageCodec> internalValueMap =
        new com.google.protobuf.Internal.EnumLiteMap<ImageCodec>() {
          @Override
          public ImageCodec findValueByNumber(int number) {
            return ImageCodec.forNumber(number);
          }
        };

  public static com.google.protobuf.Internal.EnumVerifier
      internalGetVerifier() {
    return ImageCodecVerifier.VERIFIER;
  }

  private static final class ImageCodecVerifier implements
       com.google.protobuf.Internal.EnumVerifier {
         static final com.google.protobuf.Internal.EnumVerifier
             VERIFIER = new ImageCodecVerifier();

         /**
          * A number is in range only when forNumber knows it; -1 is therefore out of range.
          */
         @Override
         public boolean isInRange(int number) {
           return ImageCodec.forNumber(number) != null;
         }
       };

  private final int value;

  private ImageCodec(int value) {
    this.value = value;
  }
}
