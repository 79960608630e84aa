/*
 * Builds, serializes and parses vector tiles as immutable Tile, Layer, Feature and Value objects,
 * each made by its own Builder, whose lists and fields are copied at build time. Writing is
 * top-down: Tile.toByteArray writes each layer as a length-delimited field whose length comes from
 * getSerializedSize before writeTo fills in the bytes, so each getSerializedSize must count
 * exactly what its writeTo writes. Reading mirrors this: each parse method loops over tags until
 * the stream or the enclosing pushLimit runs out, parses nested messages inside a limit of their
 * declared length, and skips fields it does not know.
 */
package oracle.sdovis.vt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

/**
 * The messages of the vector tile format (version 2): a tile holds layers; a layer holds its
 * name, the keys and values its features' tags point into, the features and the tile extent; a
 * feature holds its id, tags, geometry type and geometry command integers. Written and read
 * with the protocol buffer wire format (field numbers of the format's schema).
 */
public final class VectorTileProto
{
    private VectorTileProto()
    {
    }

    public static final class Tile
    {
        /**
         * Handed over by the builder or parser; Tile exposes it only by index.
         */
        private final List<Layer> layers;

        private Tile(List<Layer> layers)
        {
            this.layers = layers;
        }

        public static Builder newBuilder()
        {
            return new Builder();
        }

        public Layer getLayers(int index)
        {
            return layers.get(index);
        }

        public byte[] toByteArray()
        {
            try
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                CodedOutputStream out = CodedOutputStream.newInstance(bos);
                for (Layer l : layers)
                {
                    // Field 3 of the tile holds one layer: tag, the layer's byte length as a
                    // varint, then its bytes.
                    out.writeTag(3, WireFormat.WIRETYPE_LENGTH_DELIMITED);
                    out.writeUInt32NoTag(l.getSerializedSize());
                    l.writeTo(out);
                }
                out.flush();
                return bos.toByteArray();
            }
            catch (IOException e)
            {
                // The IOException is rethrown unchecked so callers of toByteArray need no throws
                // clause.
                throw new IllegalStateException(e);
            }
        }

        public static Tile parseFrom(InputStream is) throws IOException
        {
            CodedInputStream in = CodedInputStream.newInstance(is);
            List<Layer> layers = new ArrayList<Layer>();
            // readTag returns 0 at the end of the input, which ends the loop.
            for (int tag = in.readTag(); tag != 0; tag = in.readTag())
            {
                if (WireFormat.getTagFieldNumber(tag) == 3)
                {
                    // The limit keeps Layer.parse from reading past this layer's bytes; popLimit
                    // then restores the enclosing limit.
                    int limit = in.pushLimit(in.readRawVarint32());
                    layers.add(Layer.parse(in));
                    in.popLimit(limit);
                }
                else
                    in.skipField(tag);
            }
            return new Tile(layers);
        }

        public static final class Builder
        {
            private final List<Layer> layers = new ArrayList<Layer>();

            public Builder addLayers(Layer layer)
            {
                layers.add(layer);
                return this;
            }

            public Tile build()
            {
                // Copying lets the builder be reused or extended without changing tiles already
                // built.
                return new Tile(new ArrayList<Layer>(layers));
            }
        }

        public enum GeomType
        {
            /**
             * The numbers are the codes written in a feature's type field.
             */
            UNKNOWN(0), POINT(1), LINESTRING(2), POLYGON(3);

            private final int number;

            GeomType(int number)
            {
                this.number = number;
            }

            public int getNumber()
            {
                return number;
            }

            /**
             * Unknown numbers become UNKNOWN instead of failing the parse.
             */
            static GeomType forNumber(int n)
            {
                for (GeomType t : values())
                {
                    if (t.number == n)
                        return t;
                }
                return UNKNOWN;
            }
        }

        /** A tag value; exactly one of its fields is set. */
        public static final class Value
        {
            private final Builder b;

            /**
             * Copies the builder's fields so later setter calls on the builder do not change this
             * value.
             */
            private Value(Builder b)
            {
                Builder c = new Builder();
                c.stringValue = b.stringValue;
                c.floatValue = b.floatValue;
                c.doubleValue = b.doubleValue;
                c.intValue = b.intValue;
                c.boolValue = b.boolValue;
                c.hasFloat = b.hasFloat;
                c.hasDouble = b.hasDouble;
                c.hasInt = b.hasInt;
                c.hasBool = b.hasBool;
                this.b = c;
            }

            public static Builder newBuilder()
            {
                return new Builder();
            }

            /**
             * Each present field counts its tag and payload; this must stay in step with writeTo
             * field by field, since Layer writes this size ahead of the bytes.
             */
            int getSerializedSize()
            {
                int s = 0;
                // A string is present when non-null; the numeric and boolean kinds use their has
                // flags, so 0 or false is still written when it was set.
                if (b.stringValue != null)
                    s += CodedOutputStream.computeStringSize(1, b.stringValue);
                if (b.hasFloat)
                    s += CodedOutputStream.computeFloatSize(2, b.floatValue);
                if (b.hasDouble)
                    s += CodedOutputStream.computeDoubleSize(3, b.doubleValue);
                // Integers are always written as int64 field 4, whichever integer field they were
                // read from.
                if (b.hasInt)
                    s += CodedOutputStream.computeInt64Size(4, b.intValue);
                if (b.hasBool)
                    s += CodedOutputStream.computeBoolSize(7, b.boolValue);
                return s;
            }

            void writeTo(CodedOutputStream out) throws IOException
            {
                if (b.stringValue != null)
                    out.writeString(1, b.stringValue);
                if (b.hasFloat)
                    out.writeFloat(2, b.floatValue);
                if (b.hasDouble)
                    out.writeDouble(3, b.doubleValue);
                if (b.hasInt)
                    out.writeInt64(4, b.intValue);
                if (b.hasBool)
                    out.writeBool(7, b.boolValue);
            }

            /**
             * Called inside the limit Layer.parse pushed, so readTag returns 0 at the end of this
             * value.
             */
            static Value parse(CodedInputStream in) throws IOException
            {
                Builder b = new Builder();
                for (int tag = in.readTag(); tag != 0; tag = in.readTag())
                {
                    switch (WireFormat.getTagFieldNumber(tag))
                    {
                    case 1:
                        b.setStringValue(in.readString());
                        break;
                    case 2:
                        b.setFloatValue(in.readFloat());
                        break;
                    case 3:
                        b.setDoubleValue(in.readDouble());
                        break;
                    // Fields 4, 5 and 6 (int64, uint64, sint64) all land in the same intValue, so
                    // a value read as sint64 is written back as int64.
                    case 4:
                        b.setIntValue(in.readInt64());
                        break;
                    case 5:
                        b.setIntValue(in.readUInt64());
                        break;
                    case 6:
                        b.setIntValue(in.readSInt64());
                        break;
                    case 7:
                        b.setBoolValue(in.readBool());
                        break;
                    default:
                        in.skipField(tag);
                    }
                }
                return new Value(b);
            }

            public static final class Builder
            {
                private String stringValue;
                private float floatValue;
                private double doubleValue;
                private long intValue;
                private boolean boolValue;
                private boolean hasFloat, hasDouble, hasInt, hasBool;

                public Builder setStringValue(String v)
                {
                    stringValue = v;
                    return this;
                }

                public Builder setFloatValue(float v)
                {
                    floatValue = v;
                    hasFloat = true;
                    return this;
                }

                public Builder setDoubleValue(double v)
                {
                    doubleValue = v;
                    hasDouble = true;
                    return this;
                }

                public Builder setIntValue(long v)
                {
                    intValue = v;
                    hasInt = true;
                    return this;
                }

                public Builder setBoolValue(boolean v)
                {
                    boolValue = v;
                    hasBool = true;
                    return this;
                }

                public Value build()
                {
                    return new Value(this);
                }
            }
        }

        public static final class Feature
        {
            /**
             * hasId tells an id of 0 from no id; only a set id is written.
             */
            private final long id;
            private final boolean hasId;
            private final List<Integer> tags;
            private final GeomType type;
            private final List<Integer> geometry;

            private Feature(Builder b)
            {
                id = b.id;
                hasId = b.hasId;
                // Copies so the feature is unaffected by later builder calls.
                tags = new ArrayList<Integer>(b.tags);
                type = b.type;
                geometry = new ArrayList<Integer>(b.geometry);
            }

            public static Builder newBuilder()
            {
                return new Builder();
            }

            public long getId()
            {
                return id;
            }

            public int getGeometryCount()
            {
                return geometry.size();
            }

            public int getGeometry(int index)
            {
                return geometry.get(index);
            }

            /**
             * Sum of the varint sizes of the values, e.g. 9, 50 and 300 take 1, 1 and 2 bytes, 4
             * in all.
             */
            private static int packedSize(List<Integer> values)
            {
                int s = 0;
                for (int v : values)
                    s += CodedOutputStream.computeUInt32SizeNoTag(v);
                return s;
            }

            int getSerializedSize()
            {
                int s = 0;
                if (hasId)
                    s += CodedOutputStream.computeUInt64Size(1, id);
                if (!tags.isEmpty())
                {
                    int p = packedSize(tags);
                    // A packed field costs its tag, the payload length as a varint, and the
                    // payload itself.
                    s += CodedOutputStream.computeTagSize(2) + CodedOutputStream.computeUInt32SizeNoTag(p) + p;
                }
                // The geometry type is always counted and written, even UNKNOWN (0).
                s += CodedOutputStream.computeEnumSize(3, type.getNumber());
                if (!geometry.isEmpty())
                {
                    int p = packedSize(geometry);
                    s += CodedOutputStream.computeTagSize(4) + CodedOutputStream.computeUInt32SizeNoTag(p) + p;
                }
                return s;
            }

            private static void writePacked(CodedOutputStream out, int field, List<Integer> values)
                throws IOException
            {
                // Empty lists write nothing, matching the size computation, which skips them too.
                if (values.isEmpty())
                    return;
                out.writeTag(field, WireFormat.WIRETYPE_LENGTH_DELIMITED);
                out.writeUInt32NoTag(packedSize(values));
                for (int v : values)
                    out.writeUInt32NoTag(v);
            }

            void writeTo(CodedOutputStream out) throws IOException
            {
                if (hasId)
                    out.writeUInt64(1, id);
                // Fields go out in ascending field-number order: id, tags, type, geometry.
                writePacked(out, 2, tags);
                out.writeEnum(3, type.getNumber());
                writePacked(out, 4, geometry);
            }

            private static void readRepeated(CodedInputStream in, int tag, List<Integer> values)
                throws IOException
            {
                // Both the packed form (one length-delimited run) and single unpacked values are
                // accepted, so either encoding fills the same list.
                if (WireFormat.getTagWireType(tag) == WireFormat.WIRETYPE_LENGTH_DELIMITED)
                {
                    int limit = in.pushLimit(in.readRawVarint32());
                    // Reads varints until the run's declared length is used up.
                    while (in.getBytesUntilLimit() > 0)
                        values.add(in.readUInt32());
                    in.popLimit(limit);
                }
                else
                    values.add(in.readUInt32());
            }

            static Feature parse(CodedInputStream in) throws IOException
            {
                Builder b = new Builder();
                for (int tag = in.readTag(); tag != 0; tag = in.readTag())
                {
                    switch (WireFormat.getTagFieldNumber(tag))
                    {
                    case 1:
                        b.setId(in.readUInt64());
                        break;
                    case 2:
                        readRepeated(in, tag, b.tags);
                        break;
                    case 3:
                        b.setType(GeomType.forNumber(in.readEnum()));
                        break;
                    case 4:
                        readRepeated(in, tag, b.geometry);
                        break;
                    default:
                        in.skipField(tag);
                    }
                }
                return new Feature(b);
            }

            public static final class Builder
            {
                private long id;
                private boolean hasId;
                private final List<Integer> tags = new ArrayList<Integer>();
                /**
                 * A feature whose type is never set is written as UNKNOWN.
                 */
                private GeomType type = GeomType.UNKNOWN;
                private final List<Integer> geometry = new ArrayList<Integer>();

                public Builder setId(long id)
                {
                    this.id = id;
                    hasId = true;
                    return this;
                }

                public Builder addTags(int tag)
                {
                    tags.add(tag);
                    return this;
                }

                public Builder setType(GeomType type)
                {
                    this.type = type;
                    return this;
                }

                public Builder addGeometry(int command)
                {
                    geometry.add(command);
                    return this;
                }

                public Feature build()
                {
                    return new Feature(this);
                }
            }
        }

        public static final class Layer
        {
            private final int version;
            private final String name;
            private final List<Feature> features;
            private final List<String> keys;
            private final List<Value> values;
            private final int extent;

            private Layer(Builder b)
            {
                version = b.version;
                name = b.name;
                // Copies so the layer is unaffected by later builder calls.
                features = new ArrayList<Feature>(b.features);
                keys = new ArrayList<String>(b.keys);
                values = new ArrayList<Value>(b.values);
                extent = b.extent;
            }

            public static Builder newBuilder()
            {
                return new Builder();
            }

            public String getName()
            {
                return name;
            }

            public int getKeysCount()
            {
                return keys.size();
            }

            public String getKeys(int index)
            {
                return keys.get(index);
            }

            public int getFeaturesCount()
            {
                return features.size();
            }

            public Feature getFeatures(int index)
            {
                return features.get(index);
            }

            int getSerializedSize()
            {
                // A null name is counted and written as the empty string, here and in writeTo, so
                // size and bytes agree.
                int s = CodedOutputStream.computeStringSize(1, name == null ? "" : name);
                for (Feature f : features)
                {
                    int fs = f.getSerializedSize();
                    // Each feature is nested as length-delimited field 2, counted with its tag and
                    // length prefix.
                    s += CodedOutputStream.computeTagSize(2) + CodedOutputStream.computeUInt32SizeNoTag(fs) + fs;
                }
                for (String k : keys)
                    s += CodedOutputStream.computeStringSize(3, k);
                for (Value v : values)
                {
                    int vs = v.getSerializedSize();
                    s += CodedOutputStream.computeTagSize(4) + CodedOutputStream.computeUInt32SizeNoTag(vs) + vs;
                }
                // Extent and version are always counted and written, even at their defaults.
                s += CodedOutputStream.computeUInt32Size(5, extent);
                s += CodedOutputStream.computeUInt32Size(15, version);
                return s;
            }

            void writeTo(CodedOutputStream out) throws IOException
            {
                out.writeString(1, name == null ? "" : name);
                for (Feature f : features)
                {
                    out.writeTag(2, WireFormat.WIRETYPE_LENGTH_DELIMITED);
                    out.writeUInt32NoTag(f.getSerializedSize());
                    f.writeTo(out);
                }
                for (String k : keys)
                    out.writeString(3, k);
                for (Value v : values)
                {
                    out.writeTag(4, WireFormat.WIRETYPE_LENGTH_DELIMITED);
                    out.writeUInt32NoTag(v.getSerializedSize());
                    v.writeTo(out);
                }
                out.writeUInt32(5, extent);
                out.writeUInt32(15, version);
            }

            static Layer parse(CodedInputStream in) throws IOException
            {
                Builder b = new Builder();
                for (int tag = in.readTag(); tag != 0; tag = in.readTag())
                {
                    // Shared by the two nested-message cases below.
                    int limit;
                    switch (WireFormat.getTagFieldNumber(tag))
                    {
                    case 1:
                        b.setName(in.readString());
                        break;
                    case 2:
                        // Each feature and value is parsed within its own declared length, then
                        // the layer's limit is restored.
                        limit = in.pushLimit(in.readRawVarint32());
                        b.addFeatures(Feature.parse(in));
                        in.popLimit(limit);
                        break;
                    case 3:
                        b.addKeys(in.readString());
                        break;
                    case 4:
                        limit = in.pushLimit(in.readRawVarint32());
                        b.addValues(Value.parse(in));
                        in.popLimit(limit);
                        break;
                    case 5:
                        b.setExtent(in.readUInt32());
                        break;
                    case 15:
                        b.setVersion(in.readUInt32());
                        break;
                    default:
                        in.skipField(tag);
                    }
                }
                return new Layer(b);
            }

            public static final class Builder
            {
                /**
                 * Unless setVersion is called, layers carry version 1.
                 */
                private int version = 1;
                private String name;
                private final List<Feature> features = new ArrayList<Feature>();
                private final List<String> keys = new ArrayList<String>();
                private final List<Value> values = new ArrayList<Value>();
                /**
                 * Same default grid size as TileScheme's default of 4096.
                 */
                private int extent = 4096;

                public Builder setVersion(int version)
                {
                    this.version = version;
                    return this;
                }

                public Builder setName(String name)
                {
                    this.name = name;
                    return this;
                }

                public Builder addFeatures(Feature f)
                {
                    features.add(f);
                    return this;
                }

                public Builder addKeys(String key)
                {
                    keys.add(key);
                    return this;
                }

                public Builder addValues(Value v)
                {
                    values.add(v);
                    return this;
                }

                public Builder setExtent(int extent)
                {
                    this.extent = extent;
                    return this;
                }

                public Layer build()
                {
                    return new Layer(this);
                }
            }
        }
    }
}
