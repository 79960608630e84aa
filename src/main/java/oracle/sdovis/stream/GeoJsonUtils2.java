/*
 * Turns map feature groups, annotation text, topology primitives and topology features into JSON
 * text: mostly GeoJSON-shaped objects, plus one TopoJSON-shaped writer. Each public entry point
 * writes a header (name, srs, bbox, attribute names and types) into the caller's StringBuilder, or
 * a new one, then loops over its items and hands each to a per-item writer. Geometry writers
 * dispatch on the last digit of the gtype and walk the flat ordinate array, guided by elemInfo
 * triplets. Numbers go through a cloned per-precision NumberFormat taken from one shared static
 * table. The strictGeoJson flag switches coordinates between flat lists and nested [x,y] pairs.
 */
package oracle.sdovis.stream;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import oracle.mapviewer.share.AnnotationTextMetadata;
import oracle.mapviewer.share.FeatureDescriptor;
import oracle.mapviewer.share.FeatureGroup;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.FieldArray;
import oracle.mapviewer.share.SimpleFeature;
import oracle.mapviewer.share.SimpleFeatureI;
import oracle.mapviewer.share.SimpleGeometry;
import oracle.mapviewer.share.SimpleStyledFeature;
import oracle.mapviewer.share.TopoChildFeatureDescriptor;
import oracle.mapviewer.share.TopoFeatureDescriptor;
import oracle.mapviewer.share.TopoPrimitiveDescriptor;
import oracle.mapviewer.share.TopologyEdge;
import oracle.mapviewer.share.TopologyFace;
import oracle.mapviewer.share.TopologyMetadata;
import oracle.mapviewer.share.TopologyNode;
import oracle.mapviewer.share.TopologyPrimitives;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.text.AnnotationText;
import oracle.sdovis.text.AnnotationTextElement;
import oracle.sdovis.text.AnnotationTextFeature;
import oracle.sdovis.text.jaxb.FontStyle;
import oracle.sdovis.text.jaxb.TextAttributesType;
import oracle.sdovis.text.jaxb.TextDecoration;
import oracle.sdovis.text.jaxb.TextStyle;
import oracle.sdovis.text.jaxb.Textlayout;
import oracle.sdovis.util.PolygonUtil;
import oracle.spatial.geometry.JGeometry;

/**
 * Holds only static helpers. The only shared state is the NFs formatter table, filled once by the
 * static initializer and read by getNumberFormat.
 */
public class GeoJsonUtils2 {
  /**
   * Builds a locale-bound formatter by casting the JDK number instance to DecimalFormat, applying
   * the '#' pattern and then capping the fraction digits at precision. With the US locale the
   * decimal separator is a period, so the output is usable as JSON numbers regardless of the
   * server's default locale.
   */
  private static DecimalFormat getDecimalFormat(Locale locale,
                                                String formatPattern,
                                                int precision) {

    NumberFormat nf = NumberFormat.getNumberInstance(locale);
    DecimalFormat df = (DecimalFormat)nf;

    df.applyPattern(formatPattern);
    // Because '#' digits are optional, trailing zeros are dropped. With pattern "#.##" and
    // precision 2, 3.14159 formats as 3.14 and 2.0 formats as 2.
    df.setMaximumFractionDigits(precision);
    return df;
  }

  /**
   * Formatter table indexed by precision 0 to 16. Entries are never handed out directly:
   * getNumberFormat returns clones, so no two callers share one formatter's mutable state.
   */
  final static NumberFormat[] NFs = new NumberFormat[17];

  static {
    // Entry i allows i fraction digits and rounds with DecimalFormat's default half-even mode. For
    // example, NFs[3] formats 1.23456 as 1.235 and 1.5 as 1.5, with no padding.
    NFs[0] = getDecimalFormat(Locale.US, "#", 0);
    NFs[1] = getDecimalFormat(Locale.US, "#.#", 1);
    NFs[2] = getDecimalFormat(Locale.US, "#.##", 2);
    NFs[3] = getDecimalFormat(Locale.US, "#.###", 3);
    NFs[4] = getDecimalFormat(Locale.US, "#.####", 4);
    NFs[5] = getDecimalFormat(Locale.US, "#.#####", 5);
    NFs[6] = getDecimalFormat(Locale.US, "#.######", 6);
    NFs[7] = getDecimalFormat(Locale.US, "#.#######", 7);
    NFs[8] = getDecimalFormat(Locale.US, "#.########", 8);
    NFs[9] = getDecimalFormat(Locale.US, "#.#########", 9);
    NFs[10] = getDecimalFormat(Locale.US, "#.##########", 10);
    NFs[11] = getDecimalFormat(Locale.US, "#.###########", 11);
    NFs[12] = getDecimalFormat(Locale.US, "#.############", 12);
    NFs[13] = getDecimalFormat(Locale.US, "#.#############", 13);
    NFs[14] = getDecimalFormat(Locale.US, "#.##############", 14);
    NFs[15] = getDecimalFormat(Locale.US, "#.###############", 15);
    NFs[16] = getDecimalFormat(Locale.US, "#.################", 16);
  }


  /**
    * converts a FeatureGroup into a GeoJson
    * format suitable for transfering over the wire.
    */
  public final static StringBuilder featureGroup2GeoJson(FeatureGroup fg, StringBuilder sb,
                                                         boolean addLabelBox, boolean includeId) {
    // Convenience form that uses five fraction digits, includes style info and keeps the
    // non-strict flat coordinate layout.
    return featureGroup2GeoJson(fg, sb, 5, true, addLabelBox, includeId, false);
  }

  /**
   * Writes one FeatureCollection object with its members in a fixed order: type, collectionName,
   * srs, geodetic, optional bbox, attribute metadata, optional edit_properties, then features.
   * Returns the builder it appended to.
   */
  public final static StringBuilder featureGroup2GeoJson(FeatureGroup fg, StringBuilder sb,
                                                         int precision, boolean includeStyleInfo,
                                                         boolean addLabelBox, boolean includeId,
                                                         boolean strictGeoJson) {
    // A null group returns a brand-new builder holding "{}" and ignores any sb passed in, so
    // callers must use the return value rather than their own builder.
    if (fg == null) {
      return new StringBuilder("{}");
    }
    // Output is appended after whatever sb already holds, which lets callers embed the collection
    // inside larger text.
    sb = (sb == null) ? new StringBuilder() : sb;

    String name = fg.getName();
    sb.append("{\"type\":\"FeatureCollection\",\n" + "\"collectionName\":\"" + name + "\",\n");
    // srs and geodetic are written unquoted, so they come out as a JSON number and a JSON boolean.
    sb.append("\"srs\":" + fg.getSrid() + ",\n");
    sb.append("\"geodetic\":" + fg.isGeodeticSrid() + ",\n");

    // One cloned formatter is shared by every feature, geometry and bbox value written in this
    // call.
    NumberFormat nf = getNumberFormat(precision);

    // bbox is written only when the group supplies an MBR. Its first four entries are written in
    // array order.
    double[] mbr = fg.getMbr();
    if (mbr != null) {
      sb.append("\"bbox\":[" + nf.format(mbr[0]) + ", " + nf.format(mbr[1]) + ", " + nf.format(mbr[2]) +
                ", " + nf.format(mbr[3])+ "],\n");
    }

    // add column name and type
    sb.append(getFeatureAttrTypesInfo(fg));

    // edit_properties appears only when an id attribute is set. Because id_attr always comes
    // first, each optional key carries a leading comma, and the object stays valid whichever
    // subset of base_table, spatial_attr, spatial_type and workspace is present.
    if (fg.getIdAttribute() != null) {
      sb.append("\"edit_properties\":{");
      sb.append("\"id_attr\":\"" + fg.getIdAttribute() + "\"");
      if (fg.getBaseTable() != null) {
        sb.append(",\"base_table\":\"" + fg.getBaseTable() + "\"");
      }
      if (fg.getSpatialAttribute() != null) {
        sb.append(",\"spatial_attr\":\"" + fg.getSpatialAttribute() + "\"");
      }
      if (fg.getSpatialType() != null) {
        sb.append(",\"spatial_type\":\"" + fg.getSpatialType() + "\"");
      }
      if (fg.getWorkspace() != null) {
        sb.append(",\"workspace\":\"" + fg.getWorkspace() + "\"");
      }
      sb.append("},\n");
    }
    
    // the features part
    sb.append("\"features\":[\n");
    // Features are written in list order, with ",\n" between them but not after the last. An empty
    // list therefore yields "features":[\n]} at the end.
    List<SimpleFeatureI> features = fg.getFeatures();
    // The group's descriptor supplies the property names for every feature, so each feature's
    // attribute array must line up with it index by index.
    FeatureDescriptor desc = fg.getType();
    
    int size = features.size();
    // Each feature is appended straight into sb. simpleFeature2GeoJson returns the same builder,
    // so its return value is not needed here.
    for (int i = 0; i < size; i++) {
      SimpleFeatureI sf = features.get(i);
      simpleFeature2GeoJson(sf, desc, sb, nf, includeStyleInfo, addLabelBox, includeId, strictGeoJson);
      if (i < size - 1) {
        sb.append(",\n");
      }
    }

    sb.append("]}");
    return sb;
  }

  /**
   * Fallback used when there is no descriptor or no fields. It keeps attr_names and attr_types
   * present as empty arrays, and its trailing ",\n" fits the member that follows.
   */
  static String defaultAttrInfo = "\"attr_names\":[],\n" + "\"attr_types\":[],\n";

  /**
   * Builds the attribute metadata block as a run of JSON members that each end in ",\n", so the
   * block can sit between header members and the features array without extra separators.
   */
  public static String getFeatureAttrTypesInfo(FeatureGroup fg) {

    FeatureDescriptor ft = fg.getType();
    if (ft ==  null) return defaultAttrInfo;
    boolean hasDisplayName = false;

    Field[] fields = ft.getAttributeTypes();
    int len = fields.length;

    if (fields != null && len > 0) {

      StringBuilder sb = new StringBuilder(512);

      sb.append("\"attr_names\":[");
      for (int i = 0; i < len; ++i) {
        Field f = fields[i];
        String name = null;
        // Name choice for each field: the encoded display name when that result is non-null and
        // not blank, otherwise the encoded raw name. A blank display name falls back to the raw
        // name without setting hasDisplayName.
        if (f.getDisplayName() == null) {
          name = JsonUtils.encode(f.getName());
        } else {
         name = JsonUtils.encode(f.getDisplayName());
          if ((name != null) && (name.trim().length() != 0)){
            hasDisplayName = true;
          }
          else
          {
            name = JsonUtils.encode(f.getName()); 
          }  
        }
        sb.append(name);
        if (i < len - 1) {
          sb.append(",");
        }
      }
      sb.append("],\n");

      sb.append("\"attr_types\":[");
      for (int i = 0; i < len; ++i) {
       Field f = fields[i];
        // Array-valued fields get an "array-" prefix, so a field whose short Java type name is T
        // is listed as "array-T".
        String type = f.getShortJavaTypeName();
        if (f.isArray()) {
          type = "array-" + type;
        }
        sb.append("\"" + type + "\"");
        if (i < len - 1) {
          sb.append(",");
        }
      }

      sb.append("],\n");

      // not_null_attr_names is written only for a non-empty list, and each name goes through
      // JsonUtils.encode.
      String[] notNullAttrs = ft.getNotNullAttributes();
      if (notNullAttrs != null && notNullAttrs.length > 0) {
        sb.append("\"not_null_attr_names\":[");
        for (int i=0; i<notNullAttrs.length; i++) {
          sb.append(JsonUtils.encode(notNullAttrs[i]));
          if (i < notNullAttrs.length-1) {
            sb.append(",");
          }
        }
        sb.append("],\n");        
      }

      // columnMap maps encoded raw names to encoded display names. It is written only when at
      // least one field had a usable display name. The first flag puts commas only between
      // entries, and fields whose display name is null or blank are left out.
      if (hasDisplayName) {
        // add display name map associations
        boolean first = true;
        sb.append("\"columnMap\":{");
        for (int i = 0; i < len; i++) {
          Field f = fields[i];
          String name = JsonUtils.encode(f.getName());
          String displayName = f.getDisplayName();
          if (displayName != null) {
            if (displayName.trim().length() > 0) {
              displayName = JsonUtils.encode(f.getDisplayName());

              if (first) {
                sb.append(name + ":" + displayName);
                first = false;
              } else {
                sb.append("," + name + ":" + displayName);
              }
            }
          }
        }
        sb.append("},\n");
      }

      return sb.toString();
    }

    return defaultAttrInfo;
  }

  /**
   * Builds a "styles" member naming the rendering and labeling styles and their columns, or
   * returns null when the feature has neither style. Any non-null feature passed here must be a
   * SimpleStyledFeature, or the cast throws ClassCastException.
   */
  public static String getFeatureStyleInfo(final SimpleFeatureI sf) {
    SimpleStyledFeature ssf = (SimpleStyledFeature) sf;
    if (ssf == null) {
      return null;
    }

    // Entered when either a rendering or a labeling style name is set. ssf is already known to be
    // non-null at this point.
    if (ssf != null && ssf.getRenderingStyleName() != null || ssf.getLabelingStylename() != null) {
      StringBuffer tempSB = new StringBuffer(1024);
      tempSB.append("\"styles\":{");
      if (ssf.getRenderingStyleName() != null) {
        tempSB.append("\"rendering\":");
        String rsName = ssf.getRenderingStyleName();
        tempSB.append("{\"style\":\"" + rsName+"\"");
        String[] cols = ssf.getRenderingColumns();
        if (cols != null && cols.length > 0) {
          tempSB.append(", \"columns\":[");
          for (int i = 0; i < cols.length; ++i) {
            // Each column name is swapped for the feature's display name when one exists (matched
            // case-insensitively) before encoding, so clients see the same labels as in columnMap.
            String column = getDisplayName(ssf, cols[i]);
            tempSB.append(JsonUtils.encode(column));
            if (i < cols.length - 1) {
              tempSB.append(",");
            }
          }
          tempSB.append("]");
        }
        tempSB.append("}");
        // The comma between the rendering and labeling parts is added only when a labeling part
        // follows, so a rendering-only result is {"rendering":{...}}.
        if (ssf.getLabelingStylename() != null) {
          tempSB.append(",");
        }
      }
      if (ssf.getLabelingStylename() != null) {
        tempSB.append("\"labeling\":");
        String lsName = ssf.getLabelingStylename();
        tempSB.append("{\"style\":\"" + lsName+"\"");
        String[] cols = ssf.getLabeingColumns();
        if (cols != null && cols.length > 0) {
          tempSB.append(", \"columns\":[");
          for (int i = 0; i < cols.length; ++i) {
            String column = getDisplayName(ssf, cols[i]);
            tempSB.append(JsonUtils.encode(column));
            if (i < cols.length - 1) {
              tempSB.append(",");
            }
          }
          tempSB.append("]");
        }
        tempSB.append("}");
      
      }
      // Closes the styles object. The caller supplies the comma that joins it to the feature's
      // preceding members.
      tempSB.append("}");
      return tempSB.toString();
    }
    return null;
  }

  /**
   * Scans the feature's own fields in order. The first field whose name equals origColumn
   * (ignoring case) and that has a display name wins; otherwise origColumn is returned unchanged.
   * Example: column "pop" with a field "POP" displayed as "Population" yields "Population".
   */
  private static final String getDisplayName(SimpleStyledFeature sf, String origColumn) {
    // find the customized display name for this column
    Field[] attrs = sf.getAttributes();

    if (attrs != null) {
      for (int i = 0; i < attrs.length; i++) {
        Field f = attrs[i];
        if (f != null && f.getDisplayName() != null) {
          if (f.getName().equalsIgnoreCase(origColumn)) {
            return f.getDisplayName();
          }
        }
      }
    }
    return origColumn;
  }

  public final static StringBuilder simpleFeature2GeoJson(SimpleFeature sf, FeatureDescriptor desc,
                                                          StringBuilder sb) {
    // Defaults: five fraction digits, style info on, no label box, id included, non-strict
    // coordinate layout.
    return simpleFeature2GeoJson(sf, desc, sb, getNumberFormat(5), true, false, true, false);
  }

  /**
   * Writes one Feature object whose members come in this order: type, optional _id, geometry,
   * optional properties, optional styles, optional label_box. Separators between features are the
   * caller's job.
   */
  public final static StringBuilder simpleFeature2GeoJson(SimpleFeatureI sf, FeatureDescriptor desc,
                                                          StringBuilder sb, NumberFormat nf,
                                                          boolean includeStyleInfo,
                                                          boolean addLabelBox, boolean includeId,
                                                          boolean strictGeoJson) {
    sb = (sb == null) ? new StringBuilder() : sb;

    sb.append("{");
    sb.append("\"type\":\"Feature\",");
    if (includeId) {
      // _id is the string form of the feature key, placed between quotes.
      sb.append("\"_id\":\"" + sf.getKey() + "\",");
    }
    sb.append("\"geometry\": ");
    // A null geometry or an unrecognised gtype is written as "{}", so the geometry member is
    // always present and the object stays well-formed.
    simpleGeometry2GeoJson(sf.getGeometry(), sb, nf, strictGeoJson);
    Field[] attrs = sf.getAttributes();
    Field[] attrTypes = null;
    if (desc != null) {
      attrTypes = desc.getAttributeTypes();
    }
    // Property names come from the descriptor field at the same index, with the display name
    // preferred. Values are taken positionally from the feature. When the feature has attributes,
    // desc must be non-null and must hold at least as many fields as the feature.
    if (attrs.length > 0) {
      sb.append(",\"properties\":{");
      for (int i = 0; i < attrs.length; i++) {
        String name = attrTypes[i].getDisplayName();
        if (name == null) {
          name = attrTypes[i].getName();
        }
        String propName = JsonUtils.encode(name);
        // Array fields become a JSON array of encoded strings. Values {a, b} give [enc(a),enc(b)],
        // and a null or empty array gives [].
        if(attrs[i].isArray()) {
          String[] values = ((FieldArray)attrs[i]).toStringArray();
          String value = "";
          if( values != null && values.length > 0 )
          {
             for( int k = 0; k < values.length; k++){
                if( k > 0 ) value +=","; 
                value += JsonUtils.encode(values[k]);
             }
          }
          sb.append(propName + ":[");
          sb.append(value);   
          sb.append("]");
        }
        else
        {
           // Scalar values go through toString and then JsonUtils.encode, so numbers appear
           // however encode renders their text form.
           String value = attrs[i].toString();
           value = JsonUtils.encode(value);
           sb.append(propName + ":");
           sb.append(value);
        }
        if (i != attrs.length - 1) {
          sb.append(", ");
        }
      }
      sb.append("}");
    }
    // Style info is appended after properties with a leading comma. Nothing is added when
    // getFeatureStyleInfo returns null or an empty string.
    if (includeStyleInfo) {
      String styleInfo = getFeatureStyleInfo(sf);
      if (styleInfo != null && styleInfo.length() > 0) {
        sb.append("," + styleInfo);
      }
    }

    SimpleGeometry sgeom = sf.getGeometry();
    // A label box is computed only for gtypes ending in 3, 4 or 7. The geometry is converted to a
    // JGeometry so PolygonUtil can search it, and nothing is written when no box is found.
    if (addLabelBox && shouldGenerateLabelBox(sgeom)) {
      JGeometry jgeom = simpleGeometryToJGeometry(sgeom);
      double[] lbox = PolygonUtil.findLabelBox(jgeom);

      if (lbox != null) {

        sb.append(",\"label_box\":[");
        // The four box values are written in the order PolygonUtil returns them, using the same
        // formatter as the coordinates.
        sb.append( nf.format(lbox[0]) + "," + nf.format(lbox[1]) + "," + 
                   nf.format(lbox[2]) + "," + nf.format(lbox[3]));
 
        sb.append("]");
      }
    }

    sb.append("}");
    return sb;
  }

  /**
   * Dispatches on gtype % 10. A gtype of 2003 goes to polygon2GeoJson and 3001 goes to
   * point2GeoJson, because the thousands digit carries the dimension and is ignored here. Null or
   * unrecognised types write "{}".
   */
  public final static StringBuilder simpleGeometry2GeoJson(SimpleGeometry geom,
                                                          StringBuilder sb, NumberFormat nf,
                                                          boolean strictGeoJson) {
    sb = (sb == null) ? new StringBuilder() : sb;

    int geomType = -1;
    if (geom != null) {
      geomType = geom.getGtype() % 10;
    }
    switch (geomType) {
    case 1:
      point2GeoJson(geom, sb, nf, strictGeoJson);
      break;
    case 2:
      lineString2GeoJson(geom, sb, nf, strictGeoJson);
      break;
    case 3:
      polygon2GeoJson(geom, sb, nf, strictGeoJson);
      break;
    case 4:
      collection2GeoJson(geom, sb, nf, strictGeoJson);
      break;
    case 5:
      multiPoint2GeoJson(geom, sb, nf, strictGeoJson);
      break;
    case 6:
      multiLineString2GeoJson(geom, sb, nf, strictGeoJson);
      break;
    case 7:
      multiPolygon2GeoJson(geom, sb, nf, strictGeoJson);
      break;
    default:
      sb.append("{}");
    }
    return sb;
  }

  /**
   * Writes numPoints vertices taken from a flat array of numDim-wide tuples, starting at the
   * 0-based startOrdOffset. Only x, y and, when numDim is exactly 3, z are written. Non-strict
   * output is one flat list, for example [1,2,3,4] for (1,2),(3,4); strict output nests each
   * vertex, as in [[1,2],[3,4]].
   */
  static final StringBuilder oneRing2GeoJson(int numDim, int numPoints, double[] theOrdinates,
                                             int startOrdOffset, StringBuilder sb, NumberFormat nf,
                                             boolean strictGeoJson) {

    sb = (sb == null) ? new StringBuilder() : sb;

    sb.append("[");
    for (int i = 1; i <= numPoints; i++) {
      // Vertex i (1-based) starts at startOrdOffset + (i - 1) * numDim. With offset 6 and numDim
      // 2, vertex 3 reads x at index 10 and y at index 11.
      double x = theOrdinates[startOrdOffset + (i - 1) * numDim];
      double y = theOrdinates[startOrdOffset + (i - 1) * numDim + 1];
      if (strictGeoJson) {
    	sb.append("[");
      }
      sb.append( nf.format(x) + "," + nf.format(y));
      if (numDim == 3) {
        double z = theOrdinates[startOrdOffset + (i - 1) * numDim + 2];
        sb.append("," + nf.format(z));
      }
      if (strictGeoJson) {
    	sb.append("]");
      }
      if (i < numPoints) {
         sb.append(",");
      }
    }
    sb.append("]");
    return sb;
  }

  /**
   * Expands a rectangle stored as two corners into a closed five-vertex ring: min-min, min-max,
   * max-max, max-min, min-min, which runs clockwise with y pointing up. Only x and y are written.
   * Example: corners (0,0) and (2,1) give [0,0,0,1,2,1,2,0,0,0] in non-strict mode.
   */
  static final StringBuilder cwRectangle2GeoJson(int numDim, double[] coords, int startOrdOffset,
                                                 StringBuilder sb, NumberFormat nf, boolean strictGeoJson) {

    double minx = coords[startOrdOffset];
    double miny = coords[startOrdOffset + 1];
    double maxx = coords[startOrdOffset + 2];
    double maxy = coords[startOrdOffset + 3];

    // With three ordinates per tuple the upper corner begins three entries in, so its x and y sit
    // at offset + 3 and offset + 4, and the lower corner's z at offset + 2 is skipped.
    if (numDim == 3) {
      maxx = coords[startOrdOffset + 3];
      maxy = coords[startOrdOffset + 4];
    }
    sb.append("[");

    if (!strictGeoJson) {
      sb.append( nf.format(minx) + "," + nf.format(miny) + ",");
      sb.append( nf.format(minx) + "," + nf.format(maxy) + ",");
      sb.append( nf.format(maxx) + "," + nf.format(maxy) + ",");
      sb.append( nf.format(maxx) + "," + nf.format(miny) + ",");
      sb.append( nf.format(minx) + "," + nf.format(miny));
    }
    else {
      sb.append("[");
      sb.append( nf.format(minx) + "," + nf.format(miny) + "],");
      sb.append("[");
      sb.append( nf.format(minx) + "," + nf.format(maxy) + "],");
      sb.append("[");
      sb.append( nf.format(maxx) + "," + nf.format(maxy) + "],");
      sb.append("[");
      sb.append( nf.format(maxx) + "," + nf.format(miny) + "],");
      sb.append("[");
      sb.append( nf.format(minx) + "," + nf.format(miny));
      sb.append("]");
    }

    sb.append("]");
    return sb;
  }

  /**
   * Same expansion as cwRectangle2GeoJson, but the ring runs min-min, max-min, max-max, min-max,
   * min-min, counter-clockwise with y up. Corners (0,0) and (2,1) give [0,0,2,0,2,1,0,1,0,0].
   */
  static final StringBuilder ccwRectangle2GeoJson(int numDim, double[] coords, int startOrdOffset,
                                                  StringBuilder sb, NumberFormat nf, boolean strictGeoJson) {

    double minx = coords[startOrdOffset];
    double miny = coords[startOrdOffset + 1];
    double maxx = coords[startOrdOffset + 2];
    double maxy = coords[startOrdOffset + 3];
    if (numDim == 3) {
      maxx = coords[startOrdOffset + 3];
      maxy = coords[startOrdOffset + 4];
    }
    sb.append("[");
    
    if (!strictGeoJson) {
      sb.append( nf.format(minx) + "," + nf.format(miny) + ",");
      sb.append( nf.format(maxx) + "," + nf.format(miny) + ",");
      sb.append( nf.format(maxx) + "," + nf.format(maxy) + ",");
      sb.append( nf.format(minx) + "," + nf.format(maxy) + ",");
      sb.append( nf.format(minx) + "," + nf.format(miny));
    }
    else {
      sb.append("[");
      sb.append( nf.format(minx) + "," + nf.format(miny) + "],");
      sb.append("[");
      sb.append( nf.format(maxx) + "," + nf.format(miny) + "],");
      sb.append("[");
      sb.append( nf.format(maxx) + "," + nf.format(maxy) + "],");
      sb.append("[");
      sb.append( nf.format(minx) + "," + nf.format(maxy) + "],");
      sb.append("[");
      sb.append( nf.format(minx) + "," + nf.format(miny));
      sb.append("]");
    }

    sb.append("]");
    return sb;
  }

  /**
   * Writes a Point or, for an oriented point, an OrientedPoint that carries a location and an
   * orientation vector. A "dim" member is added only above two dimensions.
   */
  public final static StringBuilder point2GeoJson(SimpleGeometry geom, StringBuilder sb, NumberFormat nf, boolean strictGeoJson) {
    sb = (sb == null) ? new StringBuilder() : sb;

    int dim = geom.getDim();
    String dimStr = (dim > 2 ? ("\"dim\":" + dim + ", ") : "");

    double[] ords = geom.getOrdinates();
    double x = Double.NaN, y = Double.NaN, z = Double.NaN;
    // Coordinates come from the ordinate array when there is one, otherwise from the geometry's x,
    // y and z fields. z stays NaN for 2-D points and is written only when dim > 2.
    if (ords == null) {
      x = geom.getX();
      y = geom.getY();
      z = geom.getZ();
    } else {
      x = ords[0];
      y = ords[1];
      if (dim > 2) {
        z = ords[2];
      }
    }
    // An oriented point stores its orientation vector in the tuple right after the location,
    // starting at index dim. For dim 2, ordinates [x,y,dx,dy] become [x, y, dx, dy] in non-strict
    // mode or [[x, y], [dx, dy]] in strict mode.
    if (!geom.isOrientedPoint()) {
      sb.append("{\"type\":\"Point\", " + dimStr + "\"coordinates\":");
      sb.append("[" + nf.format(x) + ", " + nf.format(y));
      if (dim > 2) {
        sb.append(", " + nf.format(z) + "]");
      } else {
        sb.append("]");
      }
    } else {
      double[] ordinates = geom.ordinates;
      sb.append("{\"type\":\"OrientedPoint\", " + dimStr + "\"coordinates\":");
      if (!strictGeoJson) {
        if (dim < 3) {
          sb.append( "[" + nf.format(ordinates[0]) + ", " + nf.format(ordinates[1]) + ", "
                         + nf.format(ordinates[dim]) + ", " + nf.format(ordinates[dim + 1]) + "]");
        } else {
          sb.append( "[" + nf.format(ordinates[0]) + ", " + nf.format(ordinates[1]) + ", "
                        + nf.format(ordinates[2]) + ", " + nf.format(ordinates[dim]) + ", "
                        + nf.format(ordinates[dim + 1]) + ", " + nf.format(ordinates[dim + 2]) + "]");
        }
      } 
      else {
        if (dim < 3)
          sb.append( "[[" + nf.format(ordinates[0]) + ", " + nf.format(ordinates[1]) + "], " +
                     "[" + nf.format(ordinates[dim]) + ", " + nf.format(ordinates[dim + 1]) + "]]");
        else
          sb.append( "[[" + nf.format(ordinates[0]) + ", " + nf.format(ordinates[1]) + ", " + nf.format(ordinates[2]) + "], " +
                     "[" + nf.format(ordinates[dim]) + ", " + nf.format(ordinates[dim + 1]) + ", " + 
                     nf.format(ordinates[dim + 2]) + "]]");
      }
    }

    sb.append("}");
    return sb;
  }


  /**
   * Writes a MultiPoint or an OrientedMultiPoint. With a single elemInfo element whose third entry
   * exceeds 1, that entry is the point count. With several elements, the count is the number of
   * triplets. A single element whose third entry is 1 leaves the count at 0, which writes an empty
   * coordinate list.
   */
  public final static StringBuilder multiPoint2GeoJson(SimpleGeometry geom, StringBuilder sb, NumberFormat nf, boolean strictGeoJson) {
    sb = (sb == null) ? new StringBuilder() : sb;
    
    int[] elemInfoArray = geom.getElemInfo();
    int numElements = elemInfoArray.length / 3;
    int numDim = geom.dim;
    String dimStr = (numDim > 2 ? ("\"dim\":" + numDim + ", ") : "");

    double[] coords = geom.ordinates;
    int numPoints = 0;
    
    if (numElements == 1 && elemInfoArray[2] > 1) { //simple case: only 1 point-range element
      numPoints = elemInfoArray[2];
    }
    else if (numElements > 1) {
      numPoints = numElements;
    }
    
    boolean oriented = geom.isOrientedMultiPoint();

    if (!oriented) {
      sb.append("{\"type\":\"MultiPoint\", " + dimStr + "\"coordinates\":[");
      //add all the points 
      for (int j = 1; j <= numPoints; j++) {
        // determine x, y (and z)
        int ordOffset = (numDim) * (j - 1);
        if(elemInfoArray.length < ordOffset + 2 || elemInfoArray[ordOffset + 2] != 0){
          double x = coords[ordOffset];
          double y = coords[ordOffset + 1];
          sb.append("[" + nf.format(x) + ", " + nf.format(y));
  
          if (numDim > 2) {
            sb.append( ", " + nf.format(coords[ordOffset + 2])+ "]");
          } else {
            sb.append("]");
          }
          if (j != numPoints) {
            sb.append(", ");
          }
        }
      }
    } 
    else {
      sb.append("{\"type\":\"OrientedMultiPoint\", " + dimStr + "\"coordinates\":[");
      // Each oriented point takes two tuples (location, then vector), so the count is halved and
      // point j starts at 2 * numDim * (j - 1). With numDim 2, point 2 reads its location at
      // indexes 4 and 5 and its vector at 6 and 7.
      numPoints /= 2;
      for (int j = 1; j <= numPoints; j++) {
        int ordOffset = (numDim) * 2 * (j - 1);
        double x = coords[ordOffset];
        double y = coords[ordOffset + 1];
        double rx = coords[ordOffset + numDim];
        double ry = coords[ordOffset + numDim + 1];

        if (!strictGeoJson) {
          if (numDim < 3)
            sb.append( "[" + nf.format(x) + ", " + nf.format(y) + ", " + 
                        nf.format(rx) + ", " + nf.format(ry)+ "]");
          else
            sb.append( "[" + nf.format(x) + ", " + nf.format(y) + ", " + 
                        nf.format(coords[ordOffset + 2]) + ", " + 
                        nf.format(rx) + ", " + nf.format(ry) + ", " + 
                        nf.format(coords[ordOffset + numDim + 2]) +"]");
        } 
        else {
          if (numDim < 3)
            sb.append( "[[" + nf.format(x) + ", " + nf.format(y) + "], [" +
                        nf.format(rx) + ", " + nf.format(ry) + "]]");
          else
            sb.append( "[[" + nf.format(x) + ", " + nf.format(y) + ", " + 
                        nf.format(coords[ordOffset + 2]) + "], [" + 
                        nf.format(rx) + ", " + nf.format(ry) + ", " + 
                        nf.format(coords[ordOffset + numDim + 2]) + "]]");
        }
        if (j != numPoints) {
          sb.append(", ");
        }
      }
    }
    sb.append("]}");
    return sb;
  }

  /**
   * Writes one LineString covering every tuple in the ordinate array. The vertex count is
   * coords.length / dim, so 8 ordinates at dim 2 give 4 vertices.
   */
  public final static StringBuilder lineString2GeoJson(SimpleGeometry geom, StringBuilder sb, NumberFormat nf, boolean strictGeoJson) {
    sb = (sb == null) ? new StringBuilder() : sb;
    double[] coords = geom.ordinates;
    int dim = geom.dim;

    String dimStr = (dim > 2 ? ("\"dim\":" + dim + ", ") : "");
    sb.append("{\"type\":\"LineString\", " + dimStr + "\"coordinates\":");
    int len = coords.length / dim;
    oneRing2GeoJson(dim, len, coords, 0, sb, nf, strictGeoJson);
    sb.append("}");
    return sb;
  }


  /**
   * Circles and two-corner rectangles go to their own non-GeoJSON types before any ring logic
   * runs. Otherwise the elemInfo triplets drive the rings: the first entry of each triplet is a
   * 1-based start offset, an interpretation of 3 in the third entry marks a two-corner rectangle
   * ring, the first ring is the exterior and later rings are interior.
   */
  public final static StringBuilder polygon2GeoJson(SimpleGeometry geom, StringBuilder sb, NumberFormat nf, boolean strictGeoJson) {
    if (geom.isCircle()) {
      return circle2GeoJson(geom, sb, nf);
    } else if (geom.isRectangle()) {
      return rectangle2GeoJson(geom, sb, nf, strictGeoJson);
    }
    sb = (sb == null) ? new StringBuilder() : sb;
    int dim = geom.dim;
    String dimStr = (dim > 2 ? ("\"dim\":" + dim + ", ") : "");
    sb.append("{\"type\":\"Polygon\", " + dimStr + "\"coordinates\":[");
    int[] elemInfoArray = geom.getElemInfo();
    int numElements = elemInfoArray.length / 3;
    double[] coords = geom.ordinates;

    // handle single rectangle
    if (numElements == 1 && elemInfoArray[1] % 10 == 3 && elemInfoArray[2] == 3) {
      ccwRectangle2GeoJson(dim, coords, 0, sb, nf, strictGeoJson);
      sb.append("]}");
      return sb;
    } 
    else if (numElements == 1) {
      // A single non-rectangle element spans the whole ordinate array.
      if (elemInfoArray[2] == 3) {
        ccwRectangle2GeoJson(dim, coords, 0, sb, nf, strictGeoJson);
      } else {
        oneRing2GeoJson(dim, coords.length / dim, coords, 0, sb, nf, strictGeoJson);
      }
      sb.append("]}");
      return sb;
    } else if (numElements > 1) {
      // The exterior ring's point count is the distance between the first two start offsets.
      // Offsets 1 and 11 at dim 2 give (11 - 1) / 2 = 5 points.
      int numPoints = (elemInfoArray[3] - elemInfoArray[0]) / dim;
      if (elemInfoArray[2] == 3) {
        ccwRectangle2GeoJson(dim, coords, 0, sb, nf, strictGeoJson);
      } else {
        oneRing2GeoJson(dim, numPoints, coords, 0, sb, nf, strictGeoJson);
      }
      sb.append(",");

      // Each later ring runs from its start offset to the next element's offset; the last runs to
      // the end of the array. With 20 ordinates, dim 2 and a last offset of 11, that is (20 - 11 +
      // 1) / 2 = 5 points. Offsets are 1-based, hence the -1 when computing ordOffset.
      for (int j = 2; j <= numElements; j++) {
        if (j == numElements) {
          numPoints = (coords.length - elemInfoArray[(3 * (j - 1))] + 1) / dim;
        } else
          numPoints = (elemInfoArray[(3 * j)] - elemInfoArray[(3 * (j - 1))]) / dim;

        int ordOffset = elemInfoArray[(3 * (j - 1))] - 1;

        // interior rings: rectangles are written clockwise
        if (elemInfoArray[(3 * (j - 1)) + 2] == 3) {
          cwRectangle2GeoJson(dim, coords, ordOffset, sb, nf, strictGeoJson);
        } else {
          oneRing2GeoJson(dim, numPoints, coords, ordOffset, sb, nf, strictGeoJson);
        }
        if (j < numElements)
          sb.append(", ");
      }
      sb.append("]}");
    }
    return sb;
  }

  /**
   * Writes a non-GeoJSON Circle as [centerX, centerY, radius], computed from the first three
   * ordinate tuples. Collinear input yields [0,0,0].
   */
  public final static StringBuilder circle2GeoJson(SimpleGeometry geom, StringBuilder sb, NumberFormat nf) {
    sb = (sb == null) ? new StringBuilder() : sb;

    sb.append("{\"type\":\"Circle\", \"coordinates\":[");
    double[] coords = getCircleCenterRadius(geom);
    sb.append( nf.format(coords[0]));
    sb.append("," + nf.format(coords[1]));
    sb.append("," + nf.format(coords[2]));
    sb.append("]}");
    return sb;
  }

  /**
   * Writes a non-GeoJSON Rectangle from the stored or computed MBR. Non-strict output is flat,
   * [minX,minY,maxX,maxY]. Strict output opens a bracket before each even index and closes one
   * after each odd index, giving [[minX,minY],[maxX,maxY]].
   */
  public final static StringBuilder rectangle2GeoJson(SimpleGeometry geom, StringBuilder sb, NumberFormat nf, boolean strictGeoJson) {
    sb = (sb == null) ? new StringBuilder() : sb;

    sb.append("{\"type\":\"Rectangle\", \"coordinates\":[");
    double[] coords = getMBR(geom);
    if (!strictGeoJson) {
      sb.append( nf.format(coords[0]));
      for (int i = 1; i < coords.length; i++)
        sb.append("," + nf.format(coords[i]));
    } 
    else {
      sb.append("["+ nf.format(coords[0]));
      for (int i=1; i < coords.length; i++) {
        if ((i%2) == 0) sb.append(",["+nf.format(coords[i]));
        else sb.append("," + nf.format(coords[i]));
        if ((i%2) == 1) sb.append("]");
      }
    }
    sb.append("]}");
    return sb;
  }

  /**
   * Writes one line per elemInfo triplet. Each line spans from its 1-based start offset to the
   * next element's start, or to the array end for the last one. Offsets 1 and 7 over 12 ordinates
   * at dim 2 give two lines of 3 points each.
   */
  public static StringBuilder multiLineString2GeoJson(SimpleGeometry geom, StringBuilder sb, NumberFormat nf, boolean strictGeoJson) {
    sb = (sb == null) ? new StringBuilder() : sb;

    int dim = geom.dim;
    String dimStr = (dim > 2 ? ("\"dim\":" + dim + ", ") : "");
    sb.append("{\"type\":\"MultiLineString\", " + dimStr + "\"coordinates\":[");
    int[] elemInfoArray = geom.getElemInfo();
    int numElements = elemInfoArray.length / 3;
    double[] coords = geom.ordinates;
    int numPoints = 0;
    int ordOffset = 0;

    for (int j = 1; j <= numElements; j++) {
      if (j == numElements) {
        numPoints = (coords.length - elemInfoArray[(3 * (j - 1))] + 1) / dim;
      } else
        numPoints = (elemInfoArray[(3 * j)] - elemInfoArray[(3 * (j - 1))]) / dim;

      ordOffset = elemInfoArray[(3 * (j - 1))] - 1;
      oneRing2GeoJson(dim, numPoints, coords, ordOffset, sb, nf, strictGeoJson);
      if (j < numElements)
        sb.append(", ");
    }
    sb.append("]}");
    return sb;
  }

  /**
   * Groups consecutive elements into polygon members: an element opens a new member unless the
   * look-ahead marked it as interior, in which case it joins the current member as another ring.
   * Opening rings that are rectangles are written counter-clockwise; rectangles joining a member
   * are written clockwise.
   */
  public static StringBuilder multiPolygon2GeoJson(SimpleGeometry geom, StringBuilder sb, NumberFormat nf, boolean strictGeoJson) {
     sb  = (sb == null) ? new StringBuilder() : sb;
    
    int numDim = geom.dim;
    String dimStr = (numDim > 2 ? ("\"dim\":" + numDim + ", ") : "");   
    sb.append("{\"type\":\"MultiPolygon\", " + dimStr + "\"coordinates\":[");
    int[] theElemInfoArray = geom.getElemInfo();
    int numElements = theElemInfoArray.length / 3;
    double[] theOrdinates = geom.ordinates;
    int numPoints = 0;
    int ordOffset = 0;
 
    // polygon description
    boolean isRectangle = false;
    boolean startNewMember = true;
    for (int j = 1; j <= numElements; j++)
    {
      // Point counts use the same offset-distance rule as polygon2GeoJson, with the last element
      // running to the end of the ordinate array.
      if (j == numElements)
        numPoints = (theOrdinates.length - theElemInfoArray[(3 * (j - 1))] + 1) / numDim;
      else
        numPoints = (theElemInfoArray[(3 * j)] - theElemInfoArray[(3 * (j - 1))]) / numDim;
 
      ordOffset = theElemInfoArray[(3 * (j - 1))] - 1;
      isRectangle = (theElemInfoArray[(3 * (j - 1)) + 2] == 3);
 
      // The "[" opens the member's ring list. Each ring writer then adds its own brackets around
      // its coordinates.
      if (startNewMember)
      {
        sb.append("[");	  
        if (isRectangle)
            ccwRectangle2GeoJson(numDim, theOrdinates, ordOffset, sb, nf, strictGeoJson);
        else
            oneRing2GeoJson(numDim, numPoints, theOrdinates, ordOffset, sb, nf, strictGeoJson);
 
      }
      else
      {
        if (isRectangle)
          cwRectangle2GeoJson(numDim, theOrdinates, ordOffset, sb, nf, strictGeoJson);
        else
        {
          oneRing2GeoJson(numDim, numPoints, theOrdinates, ordOffset, sb, nf, strictGeoJson);
        }
      }
      // Example with element types 1003, 2003, 1003: ring 1 opens polygon A, ring 2 joins A, then
      // A is closed and ring 3 opens polygon B. B is closed here, on the last element, before "]}"
      // ends the coordinates.
      if (j == numElements)
      {
        sb.append("]");
      }
      else
      {
        // an interior ring (etype 2003) continues the current polygon
        if (theElemInfoArray[3 * j + 1] == 2003)
          startNewMember = false;
        else
        {
          startNewMember = true;
          sb.append("]");
        }
        sb.append(",");
      }
    }
    
    sb.append("]}");
    
    return sb;
  }

  /**
   * Rebuilds a JGeometry from the simple geometry and takes its elements from getElements. Each
   * element is converted back through JSDOGeometry.recast and
   * GeometryFeaturePump.toSimpleGeometry, so the ordinary dispatcher can write it. Members are
   * comma-separated; an empty result gives "geometries":[].
   */
  public static StringBuilder collection2GeoJson(SimpleGeometry geom, StringBuilder sb, NumberFormat nf, boolean strictGeoJson) {
    sb = (sb == null) ? new StringBuilder() : sb;

    JGeometry jgeom = new JGeometry(geom.getGtype(), geom.getSrid(), geom.getElemInfo(), geom.getOrdinates());
    sb.append("{\"type\":\"GeometryCollection\", \"geometries\":[");
    JGeometry[] geometries = jgeom.getElements();
    if (geometries.length > 0) {
      SimpleGeometry g = GeometryFeaturePump.toSimpleGeometry(JSDOGeometry.recast(geometries[0]));
      simpleGeometry2GeoJson(g, sb, nf, strictGeoJson);
      for (int i=1; i<geometries.length; i++) {
        g = GeometryFeaturePump.toSimpleGeometry(JSDOGeometry.recast(geometries[i]));
        sb.append(",");
        simpleGeometry2GeoJson(g, sb, nf, strictGeoJson);
      }
    }
    sb.append("]}");

    return sb;
  }

	/**
	 * Precisions above 16 are clamped to the 16-digit formatter, and precision must not be
	 * negative. The result is a fresh clone that the caller owns.
	 */
	public static NumberFormat getNumberFormat(int precision) {
		return (NumberFormat) (precision < NFs.length ? NFs[precision] : NFs[NFs.length - 1]).clone();
	}

  /**
   * Finds the circle through three points B, C and D (the first three ordinate tuples) by solving
   * the perpendicular-bisector equations with Cramer's rule; the radius is the distance from the
   * center to B. Example: B(1,0), C(0,1), D(-1,0) give det 2, bc 0, cd 0, center (0,0) and radius
   * 1.
   */
  private static double[] getCircleCenterRadius(SimpleGeometry geom) {
    double[] result = new double[3]; // x, y, r

    double[] coords = geom.ordinates;
    int dim = geom.dim;

    double bx = coords[0];
    double by = coords[1];
    double cx = coords[dim];
    double cy = coords[dim + 1];
    double dx = coords[2 * dim];
    double dy = coords[2 * dim + 1];

    double temp = cx * cx + cy * cy;
    double bc = (bx * bx + by * by - temp) / 2.0;
    double cd = (temp - dx * dx - dy * dy) / 2;
    double det = (bx - cx) * (cy - dy) - (cx - dx) * (by - cy);

    // A determinant this close to zero means the points are collinear and no center exists. The
    // threshold is absolute, not scaled to the size of the coordinates.
    if (Math.abs(det) < 1.0e-06) { // no center
      result[0] = 0;
      result[1] = 0;
      result[2] = 0;
      return result;
    }

    det = 1 / det;
    result[0] = (bc * (cy - dy) - cd * (by - cy)) * det;
    result[1] = ((bx - cx) * cd - (cx - dx) * bc) * det;
    result[2] = Math.sqrt((result[0] - bx) * (result[0] - bx) + (result[1] - by) * (result[1] - by));

    return result;
  }

  /**
   * Uses the geometry's stored MBR when there is one. Otherwise it scans x and y of every tuple,
   * stepping by dim. An empty ordinate array leaves the result as [+inf, +inf, -inf, -inf].
   */
  private static double[] getMBR(SimpleGeometry geom) {
    double[] result = geom.getMbr();
    if (result != null) {
      return result;
    }
    result = new double[4]; // minX, minY, maxX, maxY

    double[] coords = geom.ordinates;
    double minX = Double.POSITIVE_INFINITY;
    double minY = Double.POSITIVE_INFINITY;
    double maxX = Double.NEGATIVE_INFINITY;
    double maxY = Double.NEGATIVE_INFINITY;
    for (int i = 0; i < coords.length; i += geom.dim) {
      if (minX > coords[i]) {
        minX = coords[i];
      }
      if (maxX < coords[i]) {
        maxX = coords[i];
      }
      if (minY > coords[i + 1]) {
        minY = coords[i + 1];
      }
      if (maxY < coords[i + 1]) {
        maxY = coords[i + 1];
      }
    }
    result[0] = minX;
    result[1] = minY;
    result[2] = maxX;
    result[3] = maxY;

    return result;
  }

  /**
   * Adds the dimension as the thousands digit when the gtype has none, so gtype 3 with dim 3
   * becomes 3003. Gtypes of 1000 or more, and all 2-D gtypes, are kept as they are.
   */
  private static JGeometry simpleGeometryToJGeometry(SimpleGeometry geom) {
    if (geom == null) {
      return null;
    }
    JGeometry result;
    int gtype = geom.gtype;
    if (geom.dim > 2 && gtype < 1000)
      gtype += geom.dim * 1000;
    result =
        new JGeometry(gtype, geom.srid, geom.x, geom.y, geom.z, geom.elemInfo, geom.ordinates);
    return result;
  }

  /**
   * Returns false for a null geometry and for any last gtype digit other than 3, 4 or 7.
   */
  private static boolean shouldGenerateLabelBox(SimpleGeometry geom) {
    if (geom == null) {
      return false;
    }
    int geomType = geom.getGtype() % 10;
    boolean addLabelBox = false;
    switch (geomType) {
    case 1:
    case 2:
    case 5:
    case 6:
      addLabelBox = false;
      break;
    case 3:
    case 4:
    case 7:
      addLabelBox = true;
      break;
    default:
      addLabelBox = false;
    }
    return addLabelBox;
  }
  
  
  
  /////////////////////////Annotation Text
  public final static StringBuilder atextFeatureGroup2GeoJson(FeatureGroup fg, AnnotationTextFeature[] features, StringBuilder sb,
      int precision, 
      AnnotationTextMetadata metadata, boolean strictGeoJson) {
	  
// A null group or feature array appends "{}" to the given builder (or a new one) and returns it.
// This differs from featureGroup2GeoJson, which discards the caller's builder in that case.
if (fg == null || features == null) {
  if (sb == null) {
	sb = new StringBuilder();	 
  }
  sb.append("{}");
  return sb;		
}
    sb = (sb == null) ? new StringBuilder() : sb;

    String name = fg.getName();
    sb.append("{\"type\":\"AnnotationText\",\n" + "\"collectionName\":" + JsonUtils.encode(name) + ",\n");
    sb.append("\"srs\":" + fg.getSrid() + ",\n");
    sb.append("\"geodetic\":" + fg.isGeodeticSrid() + ",\n");

    NumberFormat nf = getNumberFormat(precision);

    double[] mbr = fg.getMbr();
    if (mbr != null) {
      sb.append("\"bbox\":[" + nf.format(mbr[0]) + ", " + nf.format(mbr[1]) + 
                ", " + nf.format(mbr[2]) + ", " + nf.format(mbr[3])+ "],\n");
    }

    // add column name and type
    sb.append(getFeatureAttrTypesInfo(fg));
    // add default annotationtext attributes
    TextAttributesType attrs = new TextAttributesType();
    attrs.setTextStyle(new TextStyle()); // set default
    attrs.setTextlayout(new Textlayout()); // set default

    sb.append("\"default_text_attributes\":{");
    sb.append("\"fontWeight\":\"" + attrs.getTextStyle().getFontWeight()  + "\"");
    sb.append(",\"fontStyle\":\"" + attrs.getTextStyle().getFontStyle().value()  + "\"");
    sb.append(",\"textDecoration\":\"" + attrs.getTextStyle().getTextDecoration().value() + "\"");
    sb.append(",\"letterSpacing\":\"" + attrs.getTextStyle().getLetterSpacing()  + "\"");
    sb.append(",\"wordSpacing\":\"" + attrs.getTextStyle().getWordSpacing()  + "\"");
    sb.append(",\"fill\":\"" + attrs.getTextStyle().getFill()  + "\"");
    // fill-opacity, strokeWidth, stroke-opacity and multilineSpacing are written unquoted as
    // numbers; every other default is a quoted string.
    sb.append(",\"fill-opacity\":" + attrs.getTextStyle().getFillOpacity());
    sb.append(",\"stroke\":\"" + attrs.getTextStyle().getStroke()+ "\"");
    sb.append(",\"strokeWidth\":" + attrs.getTextStyle().getStrokeWidth());
    sb.append(",\"stroke-opacity\":" + attrs.getTextStyle().getStrokeOpacity());
    sb.append(",\"horizontalAlignment\":\"" + attrs.getTextlayout().getHorizontalAlignment()  + "\"");
    sb.append(",\"verticalAlignment\":\"" + attrs.getTextlayout().getVerticalAlignment()  + "\"");
    sb.append(",\"multilineJustification\":\"" + attrs.getTextlayout().getMultilineJustification() + "\"");
    sb.append(",\"multilineSpacing\":" + attrs.getTextlayout().getMultilineSpacing()  + "");
    sb.append("},\n");
    
    // add metadata about the annotation text
    sb.append("\"metadata\":{");
    // metadata must be non-null, because its text expression is always written first inside the
    // metadata object.
    sb.append("\"textExpression\":" + JsonUtils.encode(metadata.getTextExpression()));
    // mapBaseScale is skipped when it is NaN, which has no JSON number form.
    if (!Double.isNaN(metadata.getMapBaseScale())) {
      sb.append(", \"mapBaseScale\":" + metadata.getMapBaseScale() + "");
    }

    // Group-level text attributes arrive as XML. They are unmarshalled with JAXB through a StAX
    // reader and appended inside metadata as a textAttributes member.
    if (metadata.getTextAtttributes() != null) {
      attrs = null;
      try {
        // A JAXBContext is created on every call for the package that holds the generated
        // text-attribute classes.
        JAXBContext jc = JAXBContext.newInstance("oracle.sdovis.text.jaxb");

        // create an Unmarshaller
        Unmarshaller u = jc.createUnmarshaller();
        StringBuffer xmlStr = new StringBuffer(metadata.getTextAtttributes());
        XMLInputFactory xif = XMLInputFactory.newFactory();
        // Turning off external entity support keeps the parser from resolving entities that point
        // to outside resources.
        xif.setProperty("javax.xml.stream.isSupportingExternalEntities", false);
        XMLStreamReader xsr =
            xif.createXMLStreamReader(new StringReader(xmlStr.toString()));
        // unmarshal a Textattributes instance document into a tree of Java content
        // objects composed of provider-generated classes.
        JAXBElement jaxbEl = (JAXBElement) u.unmarshal(xsr);
        // The root element must wrap a TextAttributesType; any other value type throws
        // ClassCastException, which the catch below absorbs.
        attrs = (TextAttributesType) jaxbEl.getValue();

        // appendAnnotationTextAttributes starts with a comma, which fits here because
        // textExpression always precedes it.
        appendAnnotationTextAttributes(attrs, sb);

      } catch (Exception ex) {
      }

    }
    // Closes metadata whether or not the XML could be parsed. On a parse or unmarshal failure, the
    // exception is swallowed and metadata simply lacks textAttributes.
    sb.append("},\n");

    // the features part
    sb.append("\"features\":[\n");
    FeatureDescriptor desc = fg.getType();
    
    int size = features.length;
    // written records whether any feature has been emitted. Separators then go only between
    // emitted features, even when features without annotation text are skipped.
    boolean written = false;
    for (int i = 0; i < size; i++) {
      AnnotationTextFeature sf = features[i];
      // Features without an annotation text object are left out entirely rather than written as
      // empty objects.
      if (sf.getAnnotationTextObject() == null) continue;
      if (written) {
        sb.append(",\n");
      }
      annotationtextFeature2GeoJson(sf, desc, sb, nf, strictGeoJson);
      written = true;
    }
    if (written) {
    	  sb.append("\n");
    }

    sb.append("]}");
    return sb;
  }
  
  /**
   * Writes one AnnoText object: an elements array (each entry with location, optional textValue,
   * optional leaderLine and optional textAttributes), then an optional envelope and optional
   * properties. Returns sb untouched when the feature has no annotation text.
   */
  public final static StringBuilder annotationtextFeature2GeoJson(AnnotationTextFeature sf, FeatureDescriptor desc,
      StringBuilder sb, NumberFormat nf, boolean strictGeoJson) {
sb = (sb == null) ? new StringBuilder() : sb;

AnnotationText atext = sf.getAnnotationTextObject();
if (atext == null) return sb;

sb.append("{");
sb.append("\"type\":\"AnnoText\"");
sb.append(", \"elements\":[");
AnnotationTextElement[] elements = atext.getElements();
if (elements!= null && elements.length>0) {
for (int i=0;i<elements.length;i++) {
	if (i>0) sb.append(",");
	sb.append("{");
	// print location
	JGeometry location = elements[i].getLocation();
	String textValue = elements[i].getValue();
	JGeometry leaderLine = elements[i].getLeaderLine();
	TextAttributesType attrs = elements[i].getAttributes();

	sb.append("\"location\":");
	// JGeometry values are converted to SimpleGeometry so the shared geometry writers can be used.
	// A null location converts to null and is written as "{}".
	simpleGeometry2GeoJson(JGeometrytoSimpleGeometry(location), sb, nf, strictGeoJson);
	if (textValue!= null) {
	sb.append(",\"textValue\":" + JsonUtils.encode(textValue));	
	}
	if (leaderLine != null) {
	sb.append(",\"leaderLine\":");
	simpleGeometry2GeoJson(JGeometrytoSimpleGeometry(leaderLine), sb, nf, strictGeoJson);
	}
	if (attrs != null) {
	  // Per-element attributes list only values that differ from the fixed literals checked in
	  // appendAnnotationTextAttributes.
	  appendAnnotationTextAttributes(attrs, sb);
	}	
	sb.append("}");
	

}
}
sb.append("]");
// print envelope
JGeometry envelope = atext.getEnvelope();
if (envelope != null) {
	sb.append(",\"envelope\":");
	simpleGeometry2GeoJson(JGeometrytoSimpleGeometry(envelope), sb, nf, strictGeoJson);
}
// Unlike simpleFeature2GeoJson, property names here always use the raw field name, never the
// display name. Every value goes through toString and encode, with no separate branch for arrays.
Field[] attrs = sf.getAttributes();
Field[] attrTypes = null;
if (desc != null) {
attrTypes = desc.getAttributeTypes();
}
if (attrs.length > 0) {
sb.append(",\"properties\":{");
for (int i = 0; i < attrs.length; i++) {
  String propName = JsonUtils.encode(attrTypes[i].getName());
  String value = attrs[i].toString();
  value = JsonUtils.encode(value);

  sb.append(propName + ":");
  sb.append(value);

  if (i != attrs.length - 1) {
    sb.append(", ");
  }
}
sb.append("}");
}
sb.append("}");
return sb;
}
  
  /**
   * Writes a ,"textAttributes":{...} member. fontFamily and fontSize are always written; every
   * other key appears only when it differs from a fixed literal, compared case-insensitively for
   * strings. For example, a fill of "BLACK" is omitted while "red" is written. TextStyle,
   * Textlayout and their string values must be non-null.
   */
  private final static void appendAnnotationTextAttributes(TextAttributesType attrs, StringBuilder sb){
	    if (attrs != null) {
	         sb.append(",\"textAttributes\":{");
	         sb.append("\"fontFamily\":\"" + attrs.getTextStyle().getFontFamily()  + "\"");
	         sb.append(",\"fontSize\":" + attrs.getTextStyle().getFontSize());
	         if (!attrs.getTextStyle().getFontWeight().equalsIgnoreCase("Normal")) {
	           sb.append(",\"fontWeight\":\"" + attrs.getTextStyle().getFontWeight()  + "\"");
	         }
	         if (attrs.getTextStyle().getFontStyle() != FontStyle.NORMAL) {
	           sb.append(",\"fontStyle\":\"" + attrs.getTextStyle().getFontStyle().value()  + "\"");
	         }
	         if (attrs.getTextStyle().getTextDecoration() != TextDecoration.NONE) {
	           sb.append(",\"textDecoration\":\"" + attrs.getTextStyle().getTextDecoration().value() + "\"");
	         }
	         if (!attrs.getTextStyle().getLetterSpacing().equalsIgnoreCase("Normal")) {
	           sb.append(",\"letterSpacing\":\"" + attrs.getTextStyle().getLetterSpacing()  + "\"");
	         }
	         if (!attrs.getTextStyle().getWordSpacing().equalsIgnoreCase("Normal")) {
	           sb.append(",\"wordSpacing\":\"" + attrs.getTextStyle().getWordSpacing()  + "\"");
	         }
	         if (!attrs.getTextStyle().getFill().equalsIgnoreCase("black")) {
	           sb.append(",\"fill\":\"" + attrs.getTextStyle().getFill()  + "\"");
	         }
	         if (attrs.getTextStyle().getFillOpacity() != 1.0f) {
	           sb.append(",\"fill-opacity\":" + attrs.getTextStyle().getFillOpacity());
	         }
	         if (!attrs.getTextStyle().getStroke().equalsIgnoreCase("black")) {
	           sb.append(",\"stroke\":\"" + attrs.getTextStyle().getStroke()+ "\"");
	         }
	         if (attrs.getTextStyle().getStrokeWidth() != 1.0f) {
	           sb.append(",\"strokeWidth\":" + attrs.getTextStyle().getStrokeWidth());
	         }
	         if (attrs.getTextStyle().getStrokeOpacity() != 1.0f) {
	           sb.append(",\"stroke-opacity\":" + attrs.getTextStyle().getStrokeOpacity());
	         }
	         if (!attrs.getTextlayout().getHorizontalAlignment().equalsIgnoreCase("start")) {
	           sb.append(",\"horizontalAlignment\":\"" + attrs.getTextlayout().getHorizontalAlignment()  + "\"");
	         }
	         if (!attrs.getTextlayout().getVerticalAlignment().equalsIgnoreCase("top")) {
	           sb.append(",\"verticalAlignment\":\"" + attrs.getTextlayout().getVerticalAlignment()  + "\"");
	         }
	         if (!attrs.getTextlayout().getMultilineJustification().equalsIgnoreCase("left")) {
	           sb.append(",\"multilineJustification\":\"" + attrs.getTextlayout().getMultilineJustification() + "\"");
	         }
	         if (attrs.getTextlayout().getMultilineSpacing() != 0.0f) {
	           sb.append(",\"multilineSpacing\":" + attrs.getTextlayout().getMultilineSpacing()  + "");
	         }
	         sb.append("}");
    }
  }
  
  /**
   * Copies dimension, type, SRID, element info, ordinates, LRM dimension and MBR from a JGeometry
   * into a new SimpleGeometry, and returns null for null input.
   */
  private static SimpleGeometry JGeometrytoSimpleGeometry(JGeometry geom ) {
	    if (geom == null) {
	      return null;
	    }
	    SimpleGeometry res = new SimpleGeometry();
	    res.dim = geom.getDimensions();
	    res.setGtype(geom.getType());
	    res.setSrid(geom.getSRID());
	    res.setElemInfo(geom.getElemInfo());
	    res.setOrdinates(geom.getOrdinatesArray());
	    // When the geometry has a label point, it fills x and y, plus z when three values are
	    // returned.
	    double[] xyz = geom.getLabelPointXYZ();
	    if (xyz != null && xyz[0] != Double.NaN) {
	      res.setX(xyz[0]);
	      res.setY(xyz[1]);
	      if (xyz.length > 2) {
	        res.setZ(xyz[2]);
	      }
	    }
	    res.setLinfo(geom.getLRMDimension());
	    res.setMbr(geom.getMBR());
	    return res;
	  }
  
  /**
   * Writes a TopologyPrimitives object: a header with the topology name, srs and optional bbox,
   * fixed attribute name and type lists for faces, edges and nodes, then one primitives array
   * holding all faces, then all edges, then all nodes. A null topology or primitives object, or
   * zero primitives, yields "{}".
   */
  public final static StringBuilder topologyPrimitves2GeoJson(String topology, StringBuilder sb, 
	      Rectangle2D mbr, int srid, TopologyPrimitives prims, int precision, 
	      boolean strictGeoJson) {
 
		if (topology == null || prims == null || prims.getNumberOfPrimitives()==0) {
		  if (sb == null) {
			sb = new StringBuilder();	 
		  }
		  sb.append("{}");
		  return sb;		
		}
	
		sb = (sb == null) ? new StringBuilder() : sb;
		
	    sb.append("{\"type\":\"TopologyPrimitives\",\n" + "\"topology\":\"" + topology + "\",\n");
	    sb.append("\"srs\":" + srid + ",\n");
	
	    NumberFormat nf = getNumberFormat(precision);
	
	    if (mbr != null) {
	      sb.append("\"bbox\":[" + nf.format(mbr.getMinX()) + ", " + nf.format(mbr.getMinY()) + 
	                ", " + nf.format(mbr.getMaxX()) + ", " + nf.format(mbr.getMaxY())+ "],\n");
	    }

	    // These name and type lists are constants. Their order matches the properties written by
	    // topologyFace2GeoJson, topologyEdge2GeoJson and topologyNode2GeoJson. The two island
	    // lists are written only when non-empty.
	    sb.append( "\"face_attr_names\":[\"FACE_ID\","+
		  				"\"BOUNDARY_EDGE_ID\","+
                        "\"ISLAND_EDGE_ID_LIST\","+
		  				"\"ISLAND_NODE_ID_LIST\"],\n"+
		  				"\"face_attr_types\":[\"integer\",\"integer\",\"array:integer\",\"array:integer\"],\n" +
		  				"\"edge_attr_names\":[\"EDGE_ID\"," +
		  				"\"START_NODE_ID\"," +
		  				"\"END_NODE_ID\"," +
		  				"\"NEXT_LEFT_EDGE_ID\"," +
	                    "\"PREV_LEFT_EDGE_ID\"," +
		  				"\"NEXT_RIGHT_EDGE_ID\"," +
	                    "\"PREV_RIGHT_EDGE_ID\"," +
		  				"\"LEFT_FACE_ID\"," +
	                    "\"RIGHT_FACE_ID\"],\n" +
	                    "\"edge_attr_types\":[\"integer\",\"integer\",\"integer\",\"integer\",\"integer\",\"integer\",\"integer\",\"integer\",\"integer\"],\n"+ 
	  	                "\"node_attr_names\":[\"NODE_ID\",\"EDGE_ID\",\"FACE_ID\"],\n" +
	                    "\"node_attr_types\":[\"integer\",\"integer\",\"integer\"],\n" );
		  		
	  
	    // the primitives part
	    sb.append("\"primitives\":[\n");
   
	    // add all faces
	    int sizeFaces = prims.getNumberOfFaces();
	    // Faces are fetched by position with getFace(i), in order from 0 to getNumberOfFaces() -
	    // 1.
	    for (int i = 0; i < sizeFaces; i++) {
		  TopologyFace face = prims.getFace(i);
		  topologyFace2GeoJson(face, sb, nf,strictGeoJson);
		  if (i < sizeFaces - 1) {
	        sb.append(",\n");
		  }
		}

    // add all edges
    int sizeEdges = prims.getNumberOfEdges();
    // A separator goes before the edges only when faces were written, and before the nodes only
    // when something preceded them, so commas appear only between items whichever groups are
    // empty.
    if (sizeEdges>0 && sizeFaces>0) sb.append(",\n");
    for (int i = 0; i < sizeEdges; i++) {
      TopologyEdge edge = prims.getEdge(i);
      topologyEdge2GeoJson(edge, sb, nf, strictGeoJson);
      if (i < sizeEdges - 1) {
        sb.append(",\n");
      }
    }

    // add all nodes
    int sizeNodes = prims.getNumberOfNodes();
    if (sizeNodes>0 && (sizeFaces > 0 || sizeEdges>0)) sb.append(",\n");
    for (int i = 0; i < sizeNodes; i++) {
       TopologyNode node = prims.getNode(i);
        topologyNode2GeoJson(node, sb, nf, strictGeoJson);
        if (i < sizeNodes - 1) {
          sb.append(",\n");
        }
      }

   sb.append("\n]}");
	 
   return sb;
}

/**
 * Writes one Face: an optional mbr_geometry followed by properties. FACE_ID and BOUNDARY_EDGE_ID
 * are always present; island edge and node lists appear only when non-empty.
 */
private static void topologyFace2GeoJson(TopologyFace prim,
									   StringBuilder sb, NumberFormat nf, 
                                       boolean strictGeoJson) {

    if (sb == null || prim == null) {
      return;
    }
    
    sb.append("{");
    sb.append("\"type\":\"Face\"");
    if (prim.getMBRgeometry() != null) {
    	sb.append(", \"mbr_geometry\":");
    	simpleGeometry2GeoJson(JGeometrytoSimpleGeometry(prim.getMBRgeometry()), sb, nf, strictGeoJson);
    }
// print properties of this primitive TopologyFace	 
    sb.append(", \"properties\":{");
    // Scalar ids are turned into strings and passed through JsonUtils.encode like other property
    // values. Island list entries are appended as bare integers.
    String propName = JsonUtils.encode("FACE_ID");
    String value = String.valueOf(prim.getId());
      value = JsonUtils.encode(value);
      sb.append(propName + ":");
      sb.append(value);
    
      sb.append( ", ");
      propName = JsonUtils.encode("BOUNDARY_EDGE_ID");
      value = String.valueOf(prim.getBoundaryEdge());
      value = JsonUtils.encode(value);
      sb.append(propName + ":");
      sb.append(value);
    
      int[] islandEdges = prim.getIslandEdges();
	  if(islandEdges!=null && islandEdges.length>0) {
			  sb.append( ", ");
			  propName = JsonUtils.encode("ISLAND_EDGE_ID_LIST");
			  sb.append(propName + ":[");
		      for(int i=0;i<islandEdges.length;i++) {
		    	  if(i>0) sb.append(",");
		          value = String.valueOf(islandEdges[i]);
		    	  sb.append(value);
		      }
		      sb.append("]");
	  }
	  
	  int[] islandNodes = prim.getIslandNodes();
	  if(islandNodes!=null && islandNodes.length>0) {
	    	  sb.append(", ");
			  propName = JsonUtils.encode("ISLAND_NODE_ID_LIST");
			  sb.append(propName + ":[");
		      for(int i=0;i<islandNodes.length;i++) {		    	  
		    	  if(i>0) sb.append(",");
		          value = String.valueOf(islandNodes[i]);
		    	  sb.append(value);
		      }
		      sb.append("]");
	  }
	    
      sb.append("}");
      // end of properties
      
      // end of TopologyFace
      sb.append("}");
}
  

  /**
   * Writes one Edge: an optional geometry, then nine fixed properties covering its id, start and
   * end nodes, next and previous edges on the left and right, and its left and right faces.
   */
  private static void topologyEdge2GeoJson(TopologyEdge prim,
		  StringBuilder sb, NumberFormat nf,
          boolean strictGeoJson) {
	  
	    if (sb == null || prim == null) {
	    	return;
	    }
		sb.append("{");
		  
		// print geometry of this primitive TopologyEdge
		sb.append("\"type\":\"Edge\"");
		if (prim.getGeometry() != null) {
			sb.append(", \"geometry\":");
			simpleGeometry2GeoJson(JGeometrytoSimpleGeometry(prim.getGeometry()), sb, nf, strictGeoJson);
		}
  
	    // print properties of this primitive TopologyEdge	 
	    sb.append(", \"properties\":{");
	    String propName = JsonUtils.encode("EDGE_ID");
	    String value = String.valueOf(prim.getId());
	    value = JsonUtils.encode(value);
	    sb.append(propName + ":");
	    sb.append(value);
	    
	    sb.append( ", ");
	    propName = JsonUtils.encode("START_NODE_ID");
	    value = String.valueOf(prim.getOriginNode());
	    value = JsonUtils.encode(value);
	    sb.append(propName + ":");
	    sb.append(value);
	    
	    sb.append( ", ");
	    propName = JsonUtils.encode("END_NODE_ID");
	    value = String.valueOf(prim.getEndNode());
	    value = JsonUtils.encode(value);
	    sb.append(propName + ":");
	    sb.append(value);

	    sb.append( ", ");
	    propName = JsonUtils.encode("NEXT_LEFT_EDGE_ID");
	    value = String.valueOf(prim.getNextEdgeL());
	    value = JsonUtils.encode(value);
	    sb.append(propName + ":");
	    sb.append(value);
	    
	    sb.append( ", ");
	    propName = JsonUtils.encode("PREV_LEFT_EDGE_ID");
	    value = String.valueOf(prim.getPrevEdgeL());
	    value = JsonUtils.encode(value);
	    sb.append(propName + ":");
	    sb.append(value);
		  	  
	    sb.append( ", ");
	    propName = JsonUtils.encode("NEXT_RIGHT_EDGE_ID");
	    value = String.valueOf(prim.getNextEdgeR());
	    value = JsonUtils.encode(value);
	    sb.append(propName + ":");
	    sb.append(value);

	    sb.append( ", ");
	    propName = JsonUtils.encode("PREV_RIGHT_EDGE_ID");
	    value = String.valueOf(prim.getPrevEdgeR());
	    value = JsonUtils.encode(value);
	    sb.append(propName + ":");
	    sb.append(value);
	    
	    sb.append( ", ");
	    propName = JsonUtils.encode("LEFT_FACE_ID");
	    value = String.valueOf(prim.getBoundedFaceL());
	    value = JsonUtils.encode(value);
	    sb.append(propName + ":");
	    sb.append(value);
	    
	    sb.append( ", ");
	    propName = JsonUtils.encode("RIGHT_FACE_ID");
	    value = String.valueOf(prim.getBoundedFaceR());
	    value = JsonUtils.encode(value);
	    sb.append(propName + ":");
	    sb.append(value);   	   	    

	    // end of properties
	    sb.append("}");
	    sb.append("}");   
 }

  /**
   * Writes one Node: an optional point geometry, then NODE_ID, EDGE_ID taken from the start edge,
   * and FACE_ID taken from the containing face.
   */
  private static void topologyNode2GeoJson(TopologyNode prim,
		  StringBuilder sb, NumberFormat nf,
          boolean strictGeoJson) {
	  
	    if (sb == null || prim == null) {
	    	return;
	    }
		sb.append("{");
		  
		// print geometry of this primitive TopologyNode
		sb.append("\"type\":\"Node\"");
		if (prim.getGeometry() != null) {
			sb.append(", \"geometry\":");
			simpleGeometry2GeoJson(JGeometrytoSimpleGeometry(prim.getGeometry()), sb, nf, strictGeoJson);
		}
  
	    // print properties of this primitive TopologyNode	 
	    sb.append(", \"properties\":{");
	    String propName = JsonUtils.encode("NODE_ID");
	    String value = String.valueOf(prim.getId());
	    value = JsonUtils.encode(value);
	    sb.append(propName + ":");
	    sb.append(value);
	    
	    sb.append( ", ");
	    propName = JsonUtils.encode("EDGE_ID");
	    value = String.valueOf(prim.getStartEdge());
	    value = JsonUtils.encode(value);
	    sb.append(propName + ":");
	    sb.append(value);
	    
	    sb.append( ", ");
	    propName = JsonUtils.encode("FACE_ID");
	    value = String.valueOf(prim.getContainFace());
	    value = JsonUtils.encode(value);
	    sb.append(propName + ":");
	    sb.append(value);	    	   	    
	    
	    // end of properties
	    sb.append("}");
	    sb.append("}");
}
  
///////////////////////Topology TG Features GeoJson
public final static StringBuilder topologyFeatures2GeoJson(TopologyMetadata topology, StringBuilder sb, 
		Rectangle2D mbr, Vector<TopoFeatureDescriptor> features, Vector<Field> attributes,
		                                      int precision) {
	 		 
		// A null topology or an empty feature list yields "{}". features itself must be non-null,
		// since its size is read first.
		if (topology == null || features.size()==0) {
	      if (sb == null) {
	     	sb = new StringBuilder();	 
	      }
	      sb.append("{}");
	      return sb;		
		} 
		
		sb = (sb == null) ? new StringBuilder() : sb;
		
	    // Topology metadata is written as flat header members. String values are quoted as they
	    // are; numeric values are unquoted.
	    sb.append("{\"type\":\"TopologyFeatures\",\n" + "\"topology\":\"" + topology.getTopology() + "\",\n");
	    sb.append("\"topology_id\":" + topology.getTopologyId() + ",\n");
	    sb.append("\"topology_owner\":\"" + topology.getTopologyOwner() + "\",\n");
	    sb.append("\"tolerance\":" + topology.getTolerance() + ",\n");
	    sb.append("\"srs\":" + topology.getSrid() + ",\n");
	
	    NumberFormat nf = getNumberFormat(precision);
	
	    if (mbr != null) {
	      sb.append("\"bbox\":[" + nf.format(mbr.getMinX()) + ", "+ nf.format(mbr.getMinY()) + 
	                ", "+ nf.format(mbr.getMaxX()) + ", "+ nf.format(mbr.getMaxY())+ "],\n");
	    }
	    
	    sb.append("\"table_schema\":\"" + topology.getFeatureTableOwner() + "\",\n");
	    sb.append("\"table_name\":\"" + topology.getFeatureTable() + "\",\n");
	    sb.append("\"topo_column\":\"" + topology.getTopoColumn() + "\",\n");
	    sb.append("\"layer_id\":" + topology.getTopoLayerId()+ ",\n");
	    sb.append("\"layer_type\":\"" + topology.getTopoLayerType() + "\",\n");
	    sb.append("\"layer_level\":" + topology.getTopoLayerLevel() + ",\n");
	    sb.append("\"child_layer\":" + topology.getChildLayerId() + ",\n");
	    sb.append("\"node_sequence\":\"" + topology.getNodeSequence() + "\",\n");
	    sb.append("\"edge_sequence\":\"" + topology.getEdgeSequence() + "\",\n");
	    sb.append("\"face_sequence\":\"" + topology.getFaceSequence() + "\",\n");
	    sb.append("\"feature_sequence\":\"" + topology.getTopoGeometrySequence() + "\",\n");
	    sb.append("\"digits_right_decimal\":" + topology.getDigitsRightOfDecimal() + ",\n"); 	    
	    
	    // add column name and type
	    if (attributes != null && attributes.size() > 0) {
	      sb.append("\"attr_names\":[");
	      for (int i = 0; i < attributes.size(); i++) {
	        Field f = attributes.get(i);
	        if (i > 0) {
	          sb.append(",");
	        }
	        sb.append("\"" + f.getName() + "\"");
	      }

	      sb.append("],\n");
	     
	      sb.append("\"attr_types\":[");
	      
	      for (int i = 0; i < attributes.size(); i++) {
	        Field f = attributes.get(i);
	        if (i > 0) {
	          sb.append(",");
	        }
	        sb.append("\"" + f.getShortJavaTypeName() + "\"");  
	      }	    	     
	      sb.append("],\n");
	    }
	    
	    // the features part
	    sb.append("\"features\":[\n");
	    int size = features.size();
	    // Features are written in Vector order, with ",\n" only between them.
	    for (int i = 0; i < size; i++) {
	      TopoFeatureDescriptor feature = features.get(i);
	      topologyFeature2GeoJson(feature, sb, nf);
	      if (i < size - 1) {
	        sb.append(",\n");
	      }
	    }

	    sb.append("\n]}");
	    return sb;
   }
		  
  /**
   * Writes one feature object: type "topology", tg_id, then optional primitives (topo_id and
   * topo_type pairs), child_features (layer_id and feature_id pairs) and properties. Each optional
   * part appears only when its count is positive.
   */
  private static void topologyFeature2GeoJson(TopoFeatureDescriptor feature,
  		                                               StringBuilder sb, NumberFormat nf) {
	    if (sb == null || feature == null) {
	      return;
	    }
	   
	    // print the topology properties part
        sb.append("{");
        String propName = "\"type\"";
        String value = "topology";
        value = JsonUtils.encode(value);
        sb.append(propName + ":" );
        sb.append(value+", ");

        propName = "\"tg_id\"";
        sb.append(propName+":");
        sb.append(feature.getFeatureId());
   
        // print primitives
	    if(feature.getNumberOfPrimitives()>0) {
	      sb.append(", \"primitives\":[");
	      TopoPrimitiveDescriptor[] primitives = feature.getPrimitives();
	      for(int i=0;i<primitives.length;i++) {
	    	  if(i>0) sb.append(",");
	    	  TopoPrimitiveDescriptor tpd = primitives[i];
	    	  
	    	  sb.append("{");
	    	  propName = "\"topo_id\"";
	    	  sb.append(propName+":");
	    	  sb.append(tpd.getTopoId());
	    	  sb.append(",");
	    	  propName = "\"topo_type\"";
	    	  sb.append(propName+":");
	    	  sb.append(tpd.getTopoType());
	    	  sb.append("}");
	      }
	      sb.append("]");
	    }
        
	    // print child features
	    if(feature.getNumberOfChildFeatures()>0) {
	      sb.append(", \"child_features\":[");
	      TopoChildFeatureDescriptor[] childFeatures = feature.getChildFeatures();
	      for(int i=0;i<childFeatures.length;i++) {
	    	  if(i>0) sb.append(",");
	    	  TopoChildFeatureDescriptor tpcd = childFeatures[i];
	    	  
	    	  sb.append("{");
	    	  propName = "\"layer_id\"";
	    	  sb.append(propName+":");
	    	  sb.append(tpcd.getLayerId());
	    	  sb.append(",");
	    	  propName = "\"feature_id\"";
	    	  sb.append(propName+":");
	    	  sb.append(tpcd.getFeatureId());
	    	  sb.append("}");
	      }
	      sb.append("]");
	    }
	    
	    if(feature.getNumberOfAttributes()>0) {
		   sb.append(", \"properties\":{");
	       Field[] fields = feature.getAttributes();
	       for(int i=0;i<fields.length;i++) {
	    	   if(i>0) sb.append(",");
	           Field f = fields[i];
	           // Property names are quoted directly from the field name, while values pass through
	           // JsonUtils.encode.
	           propName = "\"" + f.getName()+"\"";
               value = f.toString();
               value = JsonUtils.encode(value);
               sb.append(propName + ":");
               sb.append(value);
	       }
	    sb.append("}");
	    }
	    
	    // end of topology properties
	    sb.append("}");
   }
  
  
 /////////////////topojson: to get geometries for all topology features: arcs + topo_features 	
 public final static StringBuilder topologyFeatures2TopoJson(TopologyMetadata topology, StringBuilder sb, 
		Rectangle2D mbr, int srid, Vector<TopoFeatureDescriptor> features, Vector<Field> attributes, 
		TopologyPrimitives topoPrimitives,
		                int precision) {
	 	  	
		// Returns "{}" unless there is a topology, at least one feature and at least one
		// primitive. features must be non-null.
		if (topology == null || features.size()==0 || topoPrimitives==null || topoPrimitives.getNumberOfPrimitives()==0) {
	      if (sb == null) {
	     	sb = new StringBuilder();	 
	      }
	      sb.append("{}");
	      return sb;		
		} 
		
		sb = (sb == null) ? new StringBuilder() : sb;
		
		// create index schemes to map primitive id to index for Topology Primitives
		Hashtable<String,Integer> nodeIndexMap = new Hashtable<String,Integer>();
		// Three maps from the decimal string of a primitive id to its array position let features
		// refer to primitives by index. getNode(i), getEdge(i) and getFace(i) must return the same
		// objects as position i of getNodes(), getEdges() and getFaces().
		TopologyNode[] nodes = topoPrimitives.getNodes();
		if(nodes!=null && nodes.length>0) {
		   for(int i=0;i<nodes.length;i++) {
			   int id = nodes[i].getId();
			   // If ids repeat, the later index overwrites the earlier one, as Hashtable.put
			   // replaces existing keys.
			   nodeIndexMap.put(""+id,new Integer(i));
		   }
		}
		
		Hashtable<String,Integer> edgeIndexMap = new Hashtable<String,Integer>();
		TopologyEdge[] edges = topoPrimitives.getEdges();
		if(edges!=null && edges.length>0) {
		   for(int i=0;i<edges.length;i++) {
			   int id = edges[i].getId();
			   // An edge's index here is also its position in the arcs array written below, which
			   // is why line and polygon geometries can refer to arcs by these indexes.
			   edgeIndexMap.put(""+id,new Integer(i));
		   }
		}
		
		Hashtable<String,Integer> faceIndexMap = new Hashtable<String,Integer>();
		TopologyFace[] faces = topoPrimitives.getFaces();
		if(faces!=null && faces.length>0) {
		   for(int i=0;i<faces.length;i++) {
		       int id = faces[i].getId();
		       faceIndexMap.put(""+id,new Integer(i));
		   }
		}
		  
   // A fixed transform with scale 1 and translate 0 is written, and the arc positions below are
   // emitted as formatted ordinates.
   sb.append("{\n\"type\":\"Topology\",\n");
   sb.append("\"transform\": {\n");
   sb.append(" \"scale\": [1,1],\n");
   sb.append(" \"translate\": [0,0]\n },\n");
   sb.append("\"srs\":" + topology.getSrid() + ",\n");
	
   NumberFormat nf = getNumberFormat(precision);

   if (mbr != null) {
      sb.append("\"bbox\":[" + nf.format(mbr.getMinX()) + ", " + nf.format(mbr.getMinY()) + 
                ", " + nf.format(mbr.getMaxX()) + ", " + nf.format(mbr.getMaxY())+ "],\n");
    }

		  
    // attr_names and attr_types follow the same rules as in topologyFeatures2GeoJson and are
    // skipped for an empty attributes list.
    sb.append("\"digits_right_decimal\":" + topology.getDigitsRightOfDecimal() + ",\n");
    if (attributes != null && attributes.size() > 0) {
      sb.append("\"attr_names\":[");
      for (int i = 0; i < attributes.size(); i++) {
        Field f = attributes.get(i);
        if (i > 0) {
          sb.append(",");
        }
        sb.append("\"" + f.getName() + "\"");
      }

      sb.append("],\n");
      sb.append("\"attr_types\":[");
      for (int i = 0; i < attributes.size(); i++) {
        Field f = attributes.get(i);
        if (i > 0) {
          sb.append(",");
        }
        sb.append("\"" + f.getShortJavaTypeName() + "\"");  
      }	    	     
      sb.append("],\n");
    }
	
    //it must be single table case: one feature table
    sb.append(" \"layers\": {\n");
    sb.append("  \"" + topology.getFeatureTable() + "\": [\n");
    	 
    // topo_features: it must be single table case
    for(int i=0;i<features.size();i++) {
   	  if(i>0) sb.append(",\n");
   		
   	  sb.append("     {\"type\":\"Feature\",");
   	  // Ids are built from the loop index, so the third feature gets "auto-key-2". No key is read
   	  // from the feature.
   	  sb.append("\"_id\":\"auto-key-" + i + "\"");
   	   
   	  TopoFeatureDescriptor feature = features.get(i);
   	  TopoPrimitiveDescriptor[] tpm = feature.getPrimitives();   
   	  if(tpm!=null && tpm.length>0) {
   		
   		 sb.append(",\"geometry\": ");
   		 
   		 // Primitive types 1, 2 and 3 are counted as points (nodes), lines (edges) and polygons
   		 // (faces); any other type is not counted.
   		 boolean hasPolygon = false;
   		 boolean hasLine = false;
		 boolean hasPoint = false;
		 int totPoints=0;
		 int totLines=0;
		 int totPolygons=0;
	  	   		 
		 for(int j=0;j<tpm.length;j++) {
	   		 if(tpm[j].getTopoType()==1) {
	   			 hasPoint = true;
	   			 totPoints++;
	   		 }
	   		 else if(tpm[j].getTopoType()==2) {
	   			 hasLine = true;
	   			 totLines++;
	   		 }
	   		 else if(tpm[j].getTopoType()==3) {
	   			 hasPolygon = true;
	   			 totPolygons++;
	   		 }
   		 }
   		 		   		 
	   	 String geomType = null;
   		 // Mixing kinds gives a GeometryCollection. A single kind gives the single or multi form
   		 // by count, so two edges give MultiLineString and one face gives Polygon.
   		 if( (hasPoint && hasLine) || 
   			 (hasPoint && hasPolygon) ||
			 (hasLine && hasPolygon) ) {
		   geomType = "GeometryCollection";
		 }
		 else if(hasPoint) {
		   if(totPoints==1) {
		     geomType = "Point";
		   }
		   else {
		     geomType = "MultiPoint";
		   }
			   
		 }
		 else if(hasLine) {
		   if(totLines==1) {
		     geomType = "LineString";
		   }
		   else {
		     geomType = "MultiLineString";
		   }
		 }
		 else if(hasPolygon) {
		   if(totPolygons==1) {
		     geomType = "Polygon";
		     }
		   else {
		     geomType = "MultiPolygon";
		   }
		 }

		 if(geomType!=null) {
		   if(geomType.equals("Point") || geomType.equals("MultiPoint")) {
			  // The helpers recompute single versus multi from the primitive count themselves, so
			  // geomType here only selects which helper runs.
			  pointFeature2TopoJson(feature.getPrimitives(), topoPrimitives, nodeIndexMap, sb, nf);			    
		   }
		   else if(geomType.equals("LineString") || geomType.equals("MultiLineString")) {
			  lineFeature2TopoJson(feature.getPrimitives(), edgeIndexMap, sb);			    
		   }
		   else if(geomType.equals("Polygon") || geomType.equals("MultiPolygon")) {
			  polygonFeature2TopoJson(feature.getPrimitives(), topoPrimitives, faceIndexMap, edgeIndexMap, sb);			    
		   }
		   else if(geomType.equals("GeometryCollection") ) {
			  collectionFeature2TopoJson(feature.getPrimitives(), topoPrimitives, nodeIndexMap, edgeIndexMap, faceIndexMap, sb, nf);			    
		   }
		 }
   	 }	    
   		 
   	 // Properties use the feature's own fields, with names and values both passed through
   	 // JsonUtils.encode.
   	 Field[] attrs = feature.getAttributes();
   	 if( attrs!=null && attrs.length>0) {
   		 sb.append(",\"properties\":{");
         for (int k = 0; k < attrs.length; k++) {
        	
           String propName = JsonUtils.encode(attrs[k].getName());   
           String value = attrs[k].toString();
           value = JsonUtils.encode(value);
   
           sb.append(propName + ":");
           sb.append(value);
   
           if (k != attrs.length - 1) {
             sb.append(", ");
           }
         }
         sb.append("}");
   	 }
   	 	
   	 sb.append("}");
   }
   // Closes the feature array of the single layer and the layers object; the comma leads into
   // arcs.
   sb.append("\n   ]\n },\n");
		 
		 // arcs: topology edges
   sb.append(" \"arcs\": [\n");
   // Each arc is the edge's ordinate array written as one flat list, in getEdges order so it
   // matches edgeIndexMap. An edge without geometry or ordinates gives an empty arc [].
   if(edges!=null && edges.length>0) {
	   for(int i=0;i<edges.length;i++) {
	      if(i>0) sb.append(",\n");
	      sb.append("     [");
		  JGeometry geom = edges[i].getGeometry();
		  if(geom!=null) {
			 double[] oords = geom.getOrdinatesArray();
		     if(oords!=null && oords.length>0) {
		    	 for(int k=0;k<oords.length;k++) {
		    		 if(k>0) sb.append(",");
		    		 sb.append(""+nf.format(oords[k]));
		    	 }
		     }
		  }
     	  sb.append("]");
	   }
   }
		 
	// Closes the arcs array and the Topology object.
	sb.append("\n  ]\n }");
			 
	return sb;
} 
 
 /**
  * Writes a Point or MultiPoint with literal coordinates read from the node geometries, not arc
  * references. Non-node primitives and node ids absent from the map become "[]" in their slot.
  */
 private static final StringBuilder pointFeature2TopoJson(TopoPrimitiveDescriptor[] tpm, 
		                 TopologyPrimitives topoPrimitives,
		                 Hashtable<String,Integer> nodeIndexMap,		                
                         StringBuilder sb, NumberFormat nf) {
	
	  sb = (sb == null) ? new StringBuilder() : sb;
	  if(tpm==null || tpm.length==0) return sb;
	  
	  String type = "Point";
      if(tpm.length >1) type = "MultiPoint"; 
      sb.append("{\"type\":\"" + type + "\", \"coordinates\":");
  	
      if(type.equals("MultiPoint")) sb.append("[");
      
      for(int i=0;i<tpm.length;i++) {
   	      if(i>0) sb.append(",");
   	      
   	      if(tpm[i].getTopoType()!=1) sb.append("[]");
   	      else {
    			  // add node
        		  int nodeId = tpm[i].getTopoId();
        		  Integer nodeIdIndex = nodeIndexMap.get(""+nodeId);
        		  if(nodeIdIndex!=null) {		      		
           		      // node from TopologyPrimitives
           		      TopologyNode tpNode = topoPrimitives.getNode(nodeIdIndex);
           		      if(tpNode==null) {
           			     sb.append("[]");
           		      }
           		      else {
           			      JGeometry geom = tpNode.getGeometry();
           			      // Only x and y of the node point are written, formatted with the shared
           			      // precision.
           			      Point2D pt = geom.getJavaPoint();
           		          sb.append("["+nf.format(pt.getX())+","+nf.format(pt.getY())+"]");		   		       
           		      }
        		  }
        		  else sb.append("[]");
    		  }   
      }
   
      if(type.equals("MultiPoint")) sb.append("]");
      sb.append("}");
   
      return sb;
 }

 /**
  * Writes a LineString or MultiLineString as arc indexes. A LineString lists bare indexes, as in
  * "arcs": [3]; a MultiLineString wraps each index, as in "arcs": [[3],[5]]. Non-edge primitives
  * and unknown edge ids become [].
  */
 private static final StringBuilder lineFeature2TopoJson(TopoPrimitiveDescriptor[] tpm,  
		                                         Hashtable<String,Integer> edgeIndexMap,	                 
                                                 StringBuilder sb) {
	
	  sb = (sb == null) ? new StringBuilder() : sb;
	  if(tpm==null || tpm.length==0) return sb;
	  
	  String type = "LineString";
	  if(tpm.length >1) type = "MultiLineString"; 
	  sb.append("{\"type\":\"" + type+"\", "+
		        "\"arcs\": [");
	  for(int i=0;i<tpm.length;i++) {
		  if(i>0) sb.append(",");
    	  
    	  if(tpm[i].getTopoType()!=2) sb.append("[]");
    	  else {
    			 // edge from TopologyPrimitives
    	         int edgeId = tpm[i].getTopoId();
    	         // Edge ids are looked up by absolute value, because the sign only carries
    	         // direction.
    	         Integer arcID = edgeIndexMap.get(""+Math.abs(edgeId));
    	         if(arcID!=null) {
    	             // index starts from zero; a negative edge id refers to the reversed arc
    	        	 if(edgeId<0) {
    	        	     // A reversed edge is written as -(index + 1), so the edge at index 0
    	        	     // reversed becomes -1 and index 4 reversed becomes -5. This keeps index 0
    	        	     // distinguishable from its reverse.
    	        	     if(type.equals("MultiLineString")) sb.append("["+ (arcID+1)*(-1) +"]");
    	        	     else sb.append(""+ (arcID+1)*(-1));
    	        	 }
    	        	 else {
         	 			 if(type.equals("MultiLineString")) sb.append("["+ arcID +"]");
         	 			 else sb.append(""+ arcID);
    	        	 }
    	         }
    	         else sb.append("[]");
    		 }   
       }
   
	   sb.append("]}");
   
      return sb;
 }

 /**
  * Writes a Polygon or MultiPolygon as rings of arc indexes. For each face, getTopoEdges walks the
  * outer ring from the boundary edge and then one ring per island edge. A MultiPolygon wraps each
  * face's rings in one more bracket.
  */
 private static final StringBuilder polygonFeature2TopoJson(TopoPrimitiveDescriptor[] tpm,
		                                         TopologyPrimitives topoPrimitives,
                                                 Hashtable<String,Integer> faceIndexMap,
                                                 Hashtable<String,Integer> edgeIndexMap,
                                                 StringBuilder sb ) {
	
	sb = (sb == null) ? new StringBuilder() : sb;
	if(tpm==null || tpm.length==0) return sb;
		    	  
	String type = "Polygon";
	if(tpm.length >1) type = "MultiPolygon"; 
	sb.append("{\"type\":\"" + type+"\", "+
   		      "\"arcs\": [");
	for(int i=0;i<tpm.length;i++) {
		if(i>0) sb.append(",");

		if(type.equals("MultiPolygon")) sb.append("["); 
	
		if(tpm[i].getTopoType()!=3) sb.append("[]");
	  	else {
	 			  // add face
	 			  int faceId = tpm[i].getTopoId();
	 			  // Face ids are looked up by absolute value. An unknown face, or a boundary walk
	 			  // that returns null or nothing, writes [] for that slot.
	 			  Integer faceIndex = faceIndexMap.get(""+Math.abs(faceId));
	 			  if(faceIndex==null) sb.append("[]");
	 			  else {
	 			      // face from TopologyPrimitives
	 			      TopologyFace face = topoPrimitives.getFace(faceIndex);
	 			      Vector<Integer> edges = getTopoEdges(face, face.getBoundaryEdge(), topoPrimitives, edgeIndexMap);
	 			      if(edges==null || edges.size()==0)  sb.append("[]");
	 			      else {
  				         // Opens the outer ring. For a MultiPolygon it sits inside the face
  				         // bracket opened above.
  				         sb.append("["); //from one to another face in the MultiPolygon
		 			     for(int k=0;k<edges.size();k++) {
		 				     if(k>0) sb.append(",");
		 				     Integer  edge = edges.get(k);
		 				     Integer arcID = edgeIndexMap.get(""+Math.abs(edge));
		 				     // Signed edge ids map to signed arc indexes with the same -(index +
		 				     // 1) rule as lineFeature2TopoJson.
		 				     if(arcID!=null) {
		 				         // index starts from zero
		 				         if(edge<0 ) {
		 				     	     sb.append(""+ (arcID+1)*(-1));
		 				         }
		 				         else {
		 				     	     sb.append(""+ arcID );
		 				         }
		 				     }
		 			     }
		 			     sb.append("]");
		 			     
		 			     // add island edges
		 			     int[] isledges = face.getIslandEdges();
		 			     // Each island edge starts its own ring walk, appended after the outer
		 			     // ring as an extra ring of the same face.
		 			     if(isledges!=null && isledges.length>0) {
		 			    	 for(int j=0;j<isledges.length;j++) {
		 			    	     Vector<Integer> islandEdges = getTopoEdges(face, isledges[j], topoPrimitives, edgeIndexMap);
		 			             if(islandEdges==null || islandEdges.size()==0) {	 			    	   
		 			                sb.append(",[]");  //island face
		 			             }
					 			 else {
					 				sb.append(",["); //island face
					 				for(int k=0;k<islandEdges.size();k++) {
					 				    if(k>0) sb.append(",");
					 					Integer edge = islandEdges.get(k);
					 					Integer arcID = edgeIndexMap.get(""+Math.abs(edge));
					 					if(arcID!=null) {
							 				// index starts from zero
							 				if(edge<0 ) {
							 				    sb.append(""+ (arcID+1)*(-1));
							 				}
							 				else {
							 					sb.append(""+ arcID );
							 				}
					 					}
					 				}
					 			sb.append("]"); //island face
					 			}
		 			    	 }
		 			     }
	 			      }
	 			  }
	 	   }   
		
		if(type.equals("MultiPolygon")) sb.append("]"); 
	}	   
	sb.append("]}");
  
	return sb;
}
 
 /**
  * Writes each primitive as its own member by passing a one-element array to the point, line or
  * polygon writer, so members are single Point, LineString or Polygon geometries. Any other type
  * becomes "{}".
  */
 private static final StringBuilder collectionFeature2TopoJson(TopoPrimitiveDescriptor[] tpm,
		                                              TopologyPrimitives topoPrimitives,
		                                              Hashtable<String,Integer> nodeIndexMap,
                                                      Hashtable<String,Integer> edgeIndexMap,
                                                      Hashtable<String,Integer> faceIndexMap,
                                                      StringBuilder sb, NumberFormat nf) {
	
	sb = (sb == null) ? new StringBuilder() : sb;
	if(tpm==null || tpm.length==0) return sb;
	    	 
	sb.append("{\"type\":\"GeometryCollection\", \"geometries\":[");
	// The one-element array is reused on every pass; each helper finishes reading it before the
	// next iteration overwrites it.
	TopoPrimitiveDescriptor[] tpmTemp = new TopoPrimitiveDescriptor[1];
	  
	for(int i=0;i<tpm.length;i++) {
		tpmTemp[0] = tpm[i];
		if(i>0) sb.append(",");
			  
		if(tpm[i].getTopoType()==1) {
			 pointFeature2TopoJson(tpmTemp, topoPrimitives, nodeIndexMap, sb, nf);
		 }
		 else if(tpm[i].getTopoType()==2) {
			 lineFeature2TopoJson(tpmTemp, edgeIndexMap, sb);
		 }
		 else if(tpm[i].getTopoType()==3) {
			 polygonFeature2TopoJson(tpmTemp, topoPrimitives, faceIndexMap, edgeIndexMap, sb);
		 }
		 else sb.append("{}");
       }  	   
       sb.append("]}");
  
	  return sb;
}
 /**
  * Collects the signed edge ids of the ring around face that begins at startEdge. At each edge it
  * follows next-left when the face lies on that edge's left, next-right otherwise, and stops once
  * the walk comes back to the start edge, compared by absolute id. Returns null for a null face,
  * for an edge id absent from the map, for a null start edge, or when any exception occurs.
  */
 private static Vector<Integer> getTopoEdges(TopologyFace face, int startEdge, 
		 TopologyPrimitives topoPrimitives, Hashtable<String,Integer> edgeIndexMap) {
	 
	 if(face==null) return null;
	 
	 Vector<Integer> edges = new Vector<Integer>();
	 int faceId = face.getId();
	 int bdedge = startEdge;
	 edges.add(new Integer(bdedge));
	
	 Integer edgeIndex = -1; 
	 try {
		 edgeIndex = edgeIndexMap.get(""+Math.abs(bdedge));
	     if(edgeIndex==null) return null;

	     TopologyEdge e = topoPrimitives.getEdge(edgeIndex);
		 if(e==null) return null;
		
	     int nextEdge = -1;
	     // Example: start edge 5 has the face on its left with next-left -7, and edge 7 has the
	     // face on its right with next-right 5. The ring is therefore [5, -7].
	     if(e.getBoundedFaceL()==faceId) {
			 nextEdge = e.getNextEdgeL();
		 }
		 else {
			 nextEdge = e.getNextEdgeR();
		 }
		
		 // walk the ring until it returns to the start edge
		 if(e.getOriginNode()!=e.getEndNode()) {
		   
		    // Reached only when the start edge's origin and end nodes differ; an edge whose origin
		    // and end coincide is a ring by itself. The walk has no step limit and ends only when
		    // the start edge recurs.
		    while(Math.abs(nextEdge)!=Math.abs(bdedge)) {
		      edges.add(new Integer(nextEdge));
		      edgeIndex = edgeIndexMap.get(""+Math.abs(nextEdge));
		      if(edgeIndex==null) return null;
		      TopologyEdge ne = topoPrimitives.getEdge(edgeIndex);
		      
		      if(ne.getBoundedFaceL()==faceId) {
				   nextEdge = ne.getNextEdgeL();
			  }
			  else {
				   nextEdge = ne.getNextEdgeR();
			  }
		    }
	    }
	    return edges;
	 } catch (Exception ex) {
		 // Any runtime failure during the walk, such as a null edge returned inside the loop,
		 // yields null, and callers write [] for that ring.
		 return null;
	 }
		    
 }

 
}
