package oracle.sdovis.vt;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import oracle.mapviewer.share.FeatureDescriptor;
import oracle.mapviewer.share.FeatureGroup;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.OMSException;
import oracle.mapviewer.share.SimpleFeatureI;
import oracle.mapviewer.share.SimpleGeometry;

/**
 * Encoder for protocol buffer for vector tile source.
 * After instantiating this object, call encodeLayer() multiple times to add
 * feature layers for the given tile.
 * After finishing encoding all layers, call finishEncoding() and then getProtoBufferBytes()
 * to get the byte array for the protocol buffer content.
 *
 */
public class VectorTileEncoder {
    /**
     * Tile-wide settings are taken from the VectorTile given to the constructor; each layer's
     * extent comes from its tile scheme.
     */
    private final VectorTile vectorTile;
    private final TileScheme tileScheme;
    private final VectorTileProto.Tile.Builder tileBuilder;
    /**
     * Becomes true only in finishEncoding(). After that, encodeLayer() is refused and
     * getProtoBufferBytes() is allowed.
     */
    private boolean encodingComplete = false;
    private int layerCount = 0;
    private VectorTileProto.Tile tileMessage;

    /**
     * Constructor for Vector Tile Encoder.
     * @param vt vector tile to be encoded
     */
    public VectorTileEncoder(VectorTile vt) {
        this.vectorTile = vt;
        this.tileScheme = vt.getTileScheme();
        tileBuilder = VectorTileProto.Tile.newBuilder();
    }
    
    /**
     * At least one encodeLayer() call is required. The tile message is built here, so layers added
     * later are never included.
     */
    public void finishEncoding() throws OMSException {
        if (layerCount == 0) throw new OMSException("No layer has been added to the vector tile!");
        // The builder is not cleared, so calling this again builds the same layers again.
        tileMessage = tileBuilder.build();
        encodingComplete = true;
    }
    
    public byte[] getProtoBufferBytes() throws OMSException {
        if (!encodingComplete) throw new OMSException("Vector tile has not completed encoding!");
        // Each call serializes the built message again and returns a new array.
        return tileMessage.toByteArray();
    }
    
    /**
     * Encode one FeatureGroup object into vector tile format, corresponding to one layer.
     * For a given vector tile, one can call this method more than once.
     * @param features The feature group to be encoded
     * @throws OMSException if an error occurs.
     */
    public void encodeLayer(FeatureGroup features) throws OMSException {
        if (encodingComplete) 
            throw new OMSException("Vector tile already completed encoding!");
        // The descriptor may be null. Its fields only size the key list.
        FeatureDescriptor desc = features.getType();
        String layerName = features.getName();
        VectorTileProto.Tile.Layer.Builder lb = VectorTileProto.Tile.Layer.newBuilder();
        lb.setVersion(2);
        lb.setName(layerName);
        
        // feature attributes
        Field fields[] = desc != null? desc.getAttributeTypes() : new Field[0];
        // Keys and values are collected per layer. Each feature's tags hold positions in these
        // lists, so the lists must be added to lb in this same order, and only after every feature
        // is encoded.
        ArrayList<String> uniqueKeys = new ArrayList(fields.length);
        ArrayList<Field> uniqueValues = new ArrayList();
        
        // now go through the feature list.  Add each feature to layer builder
        for (int i = 0; i < features.size(); i++) {
            SimpleFeatureI feature = features.get(i);
            // A null entry is skipped, but its position is still used up, so feature ids can have
            // gaps.
            if (feature != null) {
                VectorTileProto.Tile.Feature featureMsg = 
                        encodeFeature(feature, uniqueKeys, uniqueValues, i, features.getIdAttribute());
                // Features outside the tile, or with no geometry left after encoding, come back
                // null and are left out of the layer.
                if (featureMsg != null) lb.addFeatures(featureMsg);
            }
        }
        
        // Add unique keys lists to layer builder
        for (String key: uniqueKeys) {
            lb.addKeys(key);
        }
        
        // Add unique values list to layer builder
        for (Field field: uniqueValues) {
            VectorTileProto.Tile.Value value = encodeFieldValue(field);
            lb.addValues(value);
        }
        
        // Set the extent
        lb.setExtent(tileScheme.getTileExtent());
        
        // Build the layer message
        VectorTileProto.Tile.Layer layerMessage = lb.build();
        
        tileBuilder.addLayers(layerMessage);
        // finishEncoding() uses this count to reject a tile with no layers.
        layerCount++;
    }
    

    /**
     * Encode the feature geometry and attributes into a feature message object.
     * 
     * @param feature feature object
     * @param keys Added with unique keys from the attribute fields
     * @param values Added with unique Values from the attribute fields
     * @param id An Integer for feature id.  If id is negative, no id will be added for the feature message.
     * @param groupKeyAttr attribute name for the feature key, added if the feature lacks it
     * @return Feature message object, null if the feature does not interact with the tile or
     *     all the geometry points are clipped/removed when encoding for the tile.
     */
    private VectorTileProto.Tile.Feature encodeFeature(SimpleFeatureI feature, ArrayList<String> keys, 
            ArrayList values, int id, String groupKeyAttr) {
        // encode the feature geometry
        // if no geometry after encoding, return null.  Feature should have at least
        // one geometry
        double mbr[] = feature.getGeometry().getMbr();
        // Cheap bounding-box test before encoding. It calls getGeometry() without a null check, so
        // every feature must have a geometry.
        if (!vectorTile.anyinteract(mbr)) return null;
        
        VectorTileProto.Tile.Feature.Builder fb = VectorTileProto.Tile.Feature.newBuilder();
        if (id >= 0) fb.setId(id);
        SimpleGeometry geometry = feature.getGeometry();
        VectorTileProto.Tile.GeomType type;
        // encode the geometry into the proto buffer
        
        switch (geometry.gtype) {
            case 1:
            case 5:
                type = VectorTileProto.Tile.GeomType.POINT;
                break;

            case 2:
            case 6:
                type = VectorTileProto.Tile.GeomType.LINESTRING;
                break;
                
            case 3:
            case 7:
                type = VectorTileProto.Tile.GeomType.POLYGON;
                break;
            default:
                type = VectorTileProto.Tile.GeomType.UNKNOWN;
        }
        fb.setType(type);
        int geomEncoded[] = GeometryEncoder.encode(geometry, vectorTile);
        // Null means nothing of the geometry remains for this tile. The partly filled builder is
        // dropped.
        if (geomEncoded == null) return null;
        for (int i = 0; i < geomEncoded.length; i++) {
            fb.addGeometry(geomEncoded[i]);
        }
        
        // Now the attribute tags.  tags is a pair of numbers
        // first number - index into the key list
        // 2nd number - index into the values list
        ArrayList<String> attrNames = new ArrayList<String>();
        Field attrs[] = feature.getAttributes();
        for (Field attr: attrs) {
            // Attributes without a name get no tag at all.
            if (attr.getName() != null) {
                int keyIndex = addToUniqueKeyList(keys, attr.getName());
                int valueIndex = addToUniqueValueList(values, attr);
                fb.addTags(keyIndex).addTags(valueIndex);
                // Names are stored in upper case so the group-key check below ignores case.
                attrNames.add(attr.getName().toUpperCase());
            }
        }
        //If group attribute is provided, use it.  Add the attribute, if feature doesn't have it
        if (groupKeyAttr != null && feature.getKey() != null && !attrNames.contains(groupKeyAttr.toUpperCase())) {
            int keyIndex = addToUniqueKeyList(keys, groupKeyAttr);
            int valueIndex = addToUniqueValueList(values, new Field(feature.getKey()));
            fb.addTags(keyIndex).addTags(valueIndex);
        }
        return fb.build();
    }
    
    /**
     * Type codes 1 to 4 go out as an int value, 5 as float, 6 as double, 8 as string and 9 as
     * bool. Any other code is written as the string from getSvalue().
     */
    private VectorTileProto.Tile.Value encodeFieldValue(Field field) {
        VectorTileProto.Tile.Value.Builder vb = VectorTileProto.Tile.Value.newBuilder();
        switch (field.getType()) {
            case 1:
            case 2:
            case 3:
            case 4:
                vb.setIntValue(field.getLong());
                break;

            case 5:
                vb.setFloatValue(field.getFloat());
                break;

            case 6:
                vb.setDoubleValue(field.getDouble());
                break;

            case 8:
                vb.setStringValue(field.getString());
                break;
                
            case 9:
                vb.setBoolValue(field.getBoolean());
                break;
                
            default:
                vb.setStringValue(field.getSvalue());
        }
        return vb.build();
    }

    /**
     * Linear search, so building a layer's key list costs O(n squared) in distinct keys. Returns
     * the index of an equal entry, or appends the item and returns its new index. The item must be
     * non-null.
     */
    private int addToUniqueKeyList(ArrayList list, Object item) {
        int currentSize = list.size();
        for (int i=0; i<currentSize; i++) {
            if (item.equals(list.get(i))) {
                return i; // found existing match
            }
        }
        // if here, then make a new one
        list.add(item);
        return currentSize;
    }
    
    private int addToUniqueValueList(ArrayList<Field> list, Field item) {
        int currentSize = list.size();
        for (int i=0; i<currentSize; i++) {
            // Fields are matched on getValue() alone, so a value is shared across attribute names.
            // The first Field stored decides how the value is encoded. getValue() must not be null
            // for the new item. Equal-looking values of different classes, such as Integer 1 and
            // Long 1, stay separate because equals() compares classes.
            if (item.getValue().equals(list.get(i).getValue())) {
                return i; // found existing match
            }
        }
        // if here, then make a new one
        list.add(item);
        return currentSize;
    }
    
    
    /**
     * Debug dump of a tile file: prints the first layer's name and keys, plus each feature's id
     * and geometry integers. getLayers(0) fails if the tile has no layers.
     */
    public static void main(String args[]) throws FileNotFoundException, IOException {
        String file = "C:\\Users\\someuser\\Downloads\\24625.mvt";
        VectorTileProto.Tile tile;
        try (FileInputStream fis = new FileInputStream(file)) {
            tile = VectorTileProto.Tile.parseFrom(fis);
        }
        if (tile != null) {
            VectorTileProto.Tile.Layer layer = tile.getLayers(0);
            String name = layer.getName();
            System.out.println("layer name: " + name);
            int numKeys = layer.getKeysCount();
            String keys[] = new String[numKeys];
            for (int i=0; i < keys.length; i++) {
                keys[i] = layer.getKeys(i);
                System.out.println("Found key: " + keys[i]);
            }
            
            int numFeatures = layer.getFeaturesCount();
            for (int i=0; i < numFeatures; i++) {
                VectorTileProto.Tile.Feature f = layer.getFeatures(i);
                System.out.println("Feature id:" + f.getId());
                int geomInts = f.getGeometryCount();
                for (int k=0; k < geomInts; k++) {
                    System.out.println("geom int: " + f.getGeometry(k));
                }
            }
        }
    }

}
