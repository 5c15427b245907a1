package com.melsatra.extradata.protobuf;

import com.squareup.wire.EnumAdapter;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.WireEnum;

/**
 * Which gyro the samples come from. nano is 0, the default that version 3 files read. air has its
 * x and z axes negated.
 */
public enum PBGyroDataType implements WireEnum {
  PBGyroDataType_nano(0),
  PBGyroDataType_air(1);

  public static final ProtoAdapter<PBGyroDataType> ADAPTER = new ProtoAdapter_PBGyroDataType();

  private final int value;

  PBGyroDataType(int value) {
    this.value = value;
  }

  /**
   * Return the constant for {@code value} or null.
   */
  public static PBGyroDataType fromValue(int value) {
    switch (value) {
      case 0: return PBGyroDataType_nano;
      case 1: return PBGyroDataType_air;
      default: return null;
    }
  }

  @Override
  public int getValue() {
    return value;
  }

  private static final class ProtoAdapter_PBGyroDataType extends EnumAdapter<PBGyroDataType> {
    ProtoAdapter_PBGyroDataType() {
      super(PBGyroDataType.class);
    }

    @Override
    protected PBGyroDataType fromValue(int value) {
      return PBGyroDataType.fromValue(value);
    }
  }
}
