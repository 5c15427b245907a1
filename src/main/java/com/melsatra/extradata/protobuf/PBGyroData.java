/*
 * Holds one gyro record set as a Wire protobuf message: a time offset, an apply flag, a count, a
 * time-unit type and an opaque byte payload, under tags 1 to 4 and 7. Every field is nullable, and
 * null means absent, so encodedSize, encode, equals, hashCode and toString each skip a null field.
 * The DEFAULT_ constants give the values a reader should assume for absent fields. The adapter and
 * Builder mirror each other: decode fills the Builder tag by tag, and build freezes it into an
 * immutable message together with the retained unknown fields.
 */
package com.melsatra.extradata.protobuf;

import com.squareup.wire.FieldEncoding;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.ProtoReader;
import com.squareup.wire.ProtoWriter;
import com.squareup.wire.WireField;
import com.squareup.wire.internal.Internal;

import java.io.IOException;

import okio.ByteString;

public final class PBGyroData extends Message<PBGyroData, PBGyroData.Builder> {
  public static final ProtoAdapter<PBGyroData> ADAPTER = new ProtoAdapter_PBGyroData();

  private static final long serialVersionUID = 0L;

  /**
   * Neither the constructor nor the decoder applies these; an absent field stays null, and callers
   * substitute these values themselves.
   */
  public static final Long DEFAULT_TIMEOFFSET = 0L;

  public static final Boolean DEFAULT_ISAPPLY = false;

  public static final Integer DEFAULT_COUNT = 0;

  public static final PBGyroDataType DEFAULT_TYPE = PBGyroDataType.PBGyroDataType_nano;

  public static final ByteString DEFAULT_GYRODATA = ByteString.EMPTY;

  @WireField(
      tag = 1,
      adapter = "com.squareup.wire.ProtoAdapter#INT64"
  )
  public final Long timeoffset;

  @WireField(
      tag = 2,
      adapter = "com.squareup.wire.ProtoAdapter#BOOL"
  )
  public final Boolean isApply;

  /**
   * 陀螺仪数据个数
   */
  @WireField(
      tag = 3,
      adapter = "com.squareup.wire.ProtoAdapter#INT32"
  )
  public final Integer count;

  /**
   * 时间测量单位
   */
  @WireField(
      tag = 4,
      adapter = "com.melsatra.insta360.arutils.source.protobuf.PBGyroDataType#ADAPTER"
  )
  public final PBGyroDataType type;

  @WireField(
      tag = 7,
      adapter = "com.squareup.wire.ProtoAdapter#BYTES"
  )
  public final ByteString gyroData;

  public PBGyroData(Long timeoffset, Boolean isApply, Integer count, PBGyroDataType type, ByteString gyroData) {
    this(timeoffset, isApply, count, type, gyroData, ByteString.EMPTY);
  }

  /**
   * unknownFields carries already-encoded bytes for unrecognised tags, and the adapter appends
   * them verbatim after the known fields.
   */
  public PBGyroData(Long timeoffset, Boolean isApply, Integer count, PBGyroDataType type, ByteString gyroData, ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    this.timeoffset = timeoffset;
    this.isApply = isApply;
    this.count = count;
    this.type = type;
    this.gyroData = gyroData;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof PBGyroData)) return false;
    PBGyroData o = (PBGyroData) other;
    // The comparison covers unknownFields too, so two messages with equal known fields but
    // different retained extra bytes are unequal.
    return unknownFields().equals(o.unknownFields())
        && Internal.equals(timeoffset, o.timeoffset)
        && Internal.equals(isApply, o.isApply)
        && Internal.equals(count, o.count)
        && Internal.equals(type, o.type)
        && Internal.equals(gyroData, o.gyroData);
  }

  @Override
  public int hashCode() {
    // Uses the same lazy cache as the parent message. Fields are folded in declaration order with
    // multiplier 37, and a real hash of 0 is recomputed on each call.
    int result = hashCode;
    if (result == 0) {
      result = unknownFields().hashCode();
      result = result * 37 + (timeoffset != null ? timeoffset.hashCode() : 0);
      result = result * 37 + (isApply != null ? isApply.hashCode() : 0);
      result = result * 37 + (count != null ? count.hashCode() : 0);
      result = result * 37 + (type != null ? type.hashCode() : 0);
      result = result * 37 + (gyroData != null ? gyroData.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  @Override
  public Builder newBuilder() {
    // Copies every field and the unknown bytes, so calling build on an untouched Builder yields an
    // equal message.
    Builder builder = new Builder();
    builder.timeoffset = timeoffset;
    builder.isApply = isApply;
    builder.count = count;
    builder.type = type;
    builder.gyroData = gyroData;
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    if (timeoffset != null) builder.append(", timeoffset=").append(timeoffset);
    if (isApply != null) builder.append(", isApply=").append(isApply);
    if (count != null) builder.append(", count=").append(count);
    if (type != null) builder.append(", type=").append(type);
    if (gyroData != null) builder.append(", gyroData=").append(gyroData);
    // With only count=3 set, the buffer is ", count=3", which becomes "PBGyroData{count=3}"; with
    // nothing set, the result is "PBGyroData{}".
    return builder.replace(0, 2, "PBGyroData{").append('}').toString();
  }

  private static final class ProtoAdapter_PBGyroData extends ProtoAdapter<PBGyroData> {
    ProtoAdapter_PBGyroData() {
      super(FieldEncoding.LENGTH_DELIMITED, PBGyroData.class);
    }

    @Override
    public int encodedSize(PBGyroData value) {
      // The sum must match encode field for field. For example, isApply=true adds 2 bytes: one tag
      // byte for field 2 and one varint byte for the value.
      return (value.timeoffset != null ? ProtoAdapter.INT64.encodedSizeWithTag(1, value.timeoffset) : 0)
          + (value.isApply != null ? ProtoAdapter.BOOL.encodedSizeWithTag(2, value.isApply) : 0)
          + (value.count != null ? ProtoAdapter.INT32.encodedSizeWithTag(3, value.count) : 0)
          + (value.type != null ? PBGyroDataType.ADAPTER.encodedSizeWithTag(4, value.type) : 0)
          + (value.gyroData != null ? ProtoAdapter.BYTES.encodedSizeWithTag(7, value.gyroData) : 0)
          + value.unknownFields().size();
    }

    @Override
    public void encode(ProtoWriter writer, PBGyroData value) throws IOException {
      // Fields are written in ascending tag order, and the unknown bytes always go last.
      if (value.timeoffset != null) ProtoAdapter.INT64.encodeWithTag(writer, 1, value.timeoffset);
      if (value.isApply != null) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.isApply);
      if (value.count != null) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.count);
      if (value.type != null) PBGyroDataType.ADAPTER.encodeWithTag(writer, 4, value.type);
      if (value.gyroData != null) ProtoAdapter.BYTES.encodeWithTag(writer, 7, value.gyroData);
      writer.writeBytes(value.unknownFields());
    }

    @Override
    public PBGyroData decode(ProtoReader reader) throws IOException {
      Builder builder = new Builder();
      long token = reader.beginMessage();
      // Fields may arrive in any order or repeat; for a repeated scalar tag, the later builder
      // call overwrites the earlier value.
      for (int tag; (tag = reader.nextTag()) != -1; ) {
        switch (tag) {
          case 1: builder.timeoffset(ProtoAdapter.INT64.decode(reader)); break;
          case 2: builder.isApply(ProtoAdapter.BOOL.decode(reader)); break;
          case 3: builder.count(ProtoAdapter.INT32.decode(reader)); break;
          case 4: {
            try {
              builder.type(PBGyroDataType.ADAPTER.decode(reader));
            } catch (ProtoAdapter.EnumConstantNotFoundException e) {
              builder.addUnknownField(tag, FieldEncoding.VARINT, (long) e.value);
            }
            break;
          }
          case 7: builder.gyroData(ProtoAdapter.BYTES.decode(reader)); break;
          default: {
            // Unmapped tags, including 5 and 6, are decoded with the raw adapter for their wire
            // type and stored so they can be encoded again.
            FieldEncoding fieldEncoding = reader.peekFieldEncoding();
            Object value = fieldEncoding.rawProtoAdapter().decode(reader);
            builder.addUnknownField(tag, fieldEncoding, value);
          }
        }
      }
      reader.endMessage(token);
      return builder.build();
    }

    @Override
    public PBGyroData redact(PBGyroData value) {
      // No field is marked redacted and there are no nested messages, so redaction only clears the
      // unknown fields.
      Builder builder = value.newBuilder();
      builder.clearUnknownFields();
      return builder.build();
    }
  }

  /**
   * Fields can be set directly or through the chaining setters, and any left unset stay null in
   * the built message.
   */
  public static final class Builder extends Message.Builder<PBGyroData, Builder> {
    public Long timeoffset;

    public Boolean isApply;

    public Integer count;

    public PBGyroDataType type;

    public ByteString gyroData;

    public Builder timeoffset(Long timeoffset) {
      this.timeoffset = timeoffset;
      return this;
    }

    public Builder isApply(Boolean isApply) {
      this.isApply = isApply;
      return this;
    }

    public Builder count(Integer count) {
      this.count = count;
      return this;
    }

    public Builder type(PBGyroDataType type) {
      this.type = type;
      return this;
    }

    public Builder gyroData(ByteString gyroData) {
      this.gyroData = gyroData;
      return this;
    }

    @Override
    public PBGyroData build() {
      // buildUnknownFields hands over the unknown bytes gathered through addUnknownField or
      // addUnknownFields.
      return new PBGyroData(timeoffset, isApply, count, type, gyroData, super.buildUnknownFields());
    }
  }
}
