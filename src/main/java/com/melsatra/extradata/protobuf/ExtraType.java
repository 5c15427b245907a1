/*
 * Maps the eight extra-data kinds to their protobuf wire numbers 0 through 7. It also supplies a
 * Wire adapter that reads and writes them as enum varints, and decoding goes through that adapter,
 * which delegates to the static value lookup.
 */
package com.melsatra.extradata.protobuf;

import com.squareup.wire.EnumAdapter;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.WireEnum;

public enum ExtraType implements WireEnum {
  EXTRA_TYPE_ALL(0),
  EXTRA_TYPE_METADATA(1),
  EXTRA_TYPE_THUMBNAIL(2),
  EXTRA_TYPE_GYRO(3),
  EXTRA_TYPE_EXPOSURE(4),
  EXTRA_TYPE_EXT_THUMBNAIL(5),
  EXTRA_TYPE_FRAME_PTS(6),
  EXTRA_TYPE_GPS(7);

  /**
   * Shared adapter; it reads a varint and resolves it with fromValue, so an unmatched number
   * surfaces as Wire's EnumConstantNotFoundException.
   */
  public static final ProtoAdapter<ExtraType> ADAPTER = new ProtoAdapter_ExtraType();

  private final int value;

  ExtraType(int value) {
    this.value = value;
  }

  /**
   * Return the constant for {@code value} or null.
   */
  public static ExtraType fromValue(int value) {
    // Numbers outside 0..7, such as 8 or -1, fall to the default branch and give null.
    switch (value) {
      case 0: return EXTRA_TYPE_ALL;
      case 1: return EXTRA_TYPE_METADATA;
      case 2: return EXTRA_TYPE_THUMBNAIL;
      case 3: return EXTRA_TYPE_GYRO;
      case 4: return EXTRA_TYPE_EXPOSURE;
      case 5: return EXTRA_TYPE_EXT_THUMBNAIL;
      case 6: return EXTRA_TYPE_FRAME_PTS;
      case 7: return EXTRA_TYPE_GPS;
      default: return null;
    }
  }

  @Override
  public int getValue() {
    return value;
  }

  private static final class ProtoAdapter_ExtraType extends EnumAdapter<ExtraType> {
    ProtoAdapter_ExtraType() {
      super(ExtraType.class);
    }

    @Override
    protected ExtraType fromValue(int value) {
      return ExtraType.fromValue(value);
    }
  }
}
