/*
 * Wraps an optional gyro payload in a Wire protobuf message under field tag 1, together with any
 * fields the decoder did not recognise. The adapter writes the gyro message first and the retained
 * unknown bytes after it. Decoding rebuilds the same state through the Builder, so an unrecognised
 * field survives a decode-then-encode round trip. Instances are immutable: newBuilder copies state
 * out for edits, and build produces a new message.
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

public final class PBExtraData extends Message<PBExtraData, PBExtraData.Builder> {
    public static final ProtoAdapter<PBExtraData> ADAPTER = new ProtoAdapter_PBExtraData();

    private static final long serialVersionUID = 0L;

    /**
     * 陀螺仪数据:是包含多条陀螺仪数据
     */
    @WireField(
            tag = 1,
            adapter = "com.melsatra.insta360.arutils.source.protobuf.PBGyroData#ADAPTER"
    )
    public final PBGyroData gyrodata;

    /**
     * Convenience constructor that starts with no unknown fields.
     */
    public PBExtraData(PBGyroData gyrodata) {
        this(gyrodata, ByteString.EMPTY);
    }

    public PBExtraData(PBGyroData gyrodata, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.gyrodata = gyrodata;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof PBExtraData)) return false;
        PBExtraData o = (PBExtraData) other;
        return unknownFields().equals(o.unknownFields())
                && Internal.equals(gyrodata, o.gyrodata);
    }

    @Override
    public int hashCode() {
        // hashCode is a cache field inherited from Message, where 0 means not yet computed. A
        // message whose real hash is 0 is recomputed on every call, which still gives the same
        // answer.
        int result = hashCode;
        if (result == 0) {
            result = unknownFields().hashCode();
            result = result * 37 + (gyrodata != null ? gyrodata.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    @Override
    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.gyrodata = gyrodata;
        builder.addUnknownFields(unknownFields());
        return builder;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (gyrodata != null) builder.append(", gyrodata=").append(gyrodata);
        // Each present field is prefixed with ", ", and replacing the first two characters swaps
        // that leading separator for the class prefix. With gyrodata null the buffer is empty,
        // replace clamps its end to 0, and the result is "PBExtraData{}".
        return builder.replace(0, 2, "PBExtraData{").append('}').toString();
    }

    private static final class ProtoAdapter_PBExtraData extends ProtoAdapter<PBExtraData> {
        ProtoAdapter_PBExtraData() {
            super(FieldEncoding.LENGTH_DELIMITED, PBExtraData.class);
        }

        @Override
        public int encodedSize(PBExtraData value) {
            // Must count exactly what encode writes: the tagged, length-prefixed gyro message only
            // when it is non-null, plus the raw unknown bytes.
            return (value.gyrodata != null ? PBGyroData.ADAPTER.encodedSizeWithTag(1, value.gyrodata) : 0)
                    + value.unknownFields().size();
        }

        @Override
        public void encode(ProtoWriter writer, PBExtraData value) throws IOException {
            if (value.gyrodata != null) PBGyroData.ADAPTER.encodeWithTag(writer, 1, value.gyrodata);
            writer.writeBytes(value.unknownFields());
        }

        @Override
        public PBExtraData decode(ProtoReader reader) throws IOException {
            Builder builder = new Builder();
            long token = reader.beginMessage();
            // nextTag yields -1 once the reader reaches the end of the span opened by
            // beginMessage, which ends the loop.
            for (int tag; (tag = reader.nextTag()) != -1; ) {
                switch (tag) {
                    case 1: builder.gyrodata(PBGyroData.ADAPTER.decode(reader)); break;
                    default: {
                        // Any other tag is read with the generic adapter for its wire type and
                        // kept, so encode writes it out again.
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
        public PBExtraData redact(PBExtraData value) {
            Builder builder = value.newBuilder();
            // Redaction recurses into the nested gyro message and then drops all unknown fields.
            if (builder.gyrodata != null) builder.gyrodata = PBGyroData.ADAPTER.redact(builder.gyrodata);
            builder.clearUnknownFields();
            return builder.build();
        }
    }

    public static final class Builder extends Message.Builder<PBExtraData, Builder> {
        public PBGyroData gyrodata;

        public Builder gyrodata(PBGyroData gyrodata) {
            this.gyrodata = gyrodata;
            return this;
        }

        @Override
        public PBExtraData build() {
            return new PBExtraData(gyrodata, super.buildUnknownFields());
        }
    }
}
