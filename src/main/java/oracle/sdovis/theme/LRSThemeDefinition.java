/*
 * Holds the settings of a linear-referencing map theme: a base table, a join table, the measure
 * and link columns, and an ordered set of styling rules. constructQuery turns these into one
 * Oracle SELECT that clips each base geometry between the joined row's start and end measures with
 * SDO_LRS.CLIP_GEOM_SEGMENT. buildRTree packs already styled features into an in-memory R-tree and
 * bounding rectangle, which searchStyledFeatures then reads, so a search before a successful build
 * returns an empty Vector. getXMLDefinition and the static rule helpers write the rules back out
 * as styling-rules XML. populateIndexInfo finds the spatial index name, which populateIndexMBR
 * needs as input to read the index's root MBR and geodetic flag.
 */
package oracle.sdovis.theme;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.RenderingRule;
import oracle.mapviewer.share.ThemeStyleInfo;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mapviewer.share.util.SharedUtils;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.MapMaker;
import oracle.sdovis.StyleCache;
import oracle.sdovis.StyledFeatureI;
import oracle.sdovis.ds.AbstractDBDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StylingRule;
import oracle.sdovis.util.GeomMetaTable;
import oracle.sdovis.util.JDBCUtil;
import oracle.sdovis.util.Util;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.RTree;

/**
 * Settings are plain fields set by the full constructor or by setters. The R-tree state (styTree,
 * treeMBR, styFeats) is replaced as one unit by buildRTree and read by searchStyledFeatures.
 */
public class LRSThemeDefinition extends oracle.sdovis.theme.VectorThemeDefinition
{
  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
  /**
   * Attribute and style columns come from every rule, but constructQuery takes the order-by
   * columns, the sort order and the feature condition from the first rule only.
   */
  protected StylingRule[] styleRules = null;
  protected String baseTable;
  protected String spatialColumn;
  protected String joinTable = null;
  /**
   * The start and end measure expressions are passed to SDO_LRS.CLIP_GEOM_SEGMENT for each joined
   * row.
   */
  protected String startMeasure = null;
  protected String endMeasure = null;
  protected String measure = null;
  /**
   * The two link expressions are equated in the WHERE clause to join the base table with the join
   * table.
   */
  protected String lrsTableLink = null;
  protected String joinTableLink = null;
  /**
   * Holds the text from the last successful constructQuery call.
   */
  private String query = null;
  /**
   * constructQuery writes the SELECT ... FROM ... WHERE part only when this equals ORACLE,
   * ignoring case.
   */
  private String dbType = "ORACLE";
  /**
   * Has one slot per styling rule, but constructQuery fills only slot 0, from the first rule's
   * condition. totalBindingVariablesNum holds the sum.
   */
  private int[] bindingVaraiblesNumArray = null;
  private int totalBindingVariablesNum = 0;
  protected transient LRSThemeQueryHelper queryHelper = null;
  protected String keyColumn = "";
  protected double mXMin;
  protected double mYMin;
  protected double mXMax;
  protected double mYMax;
    
  /**
   * Maps an Integer SRID to a cache group. getCacheGroupName returns the entry's toString, or null
   * when there is no entry.
   */
  protected Hashtable sridCache = new Hashtable(5);
    
  protected boolean no_Unpickler = false;
  protected boolean reorient_Lines = true;
  /**
   * Is null until buildRTree packs a tree successfully, and is reset to null whenever a build
   * starts or fails.
   */
  protected RTree styTree = null;
  protected Rectangle2D treeMBR = null;
  /**
   * Holds every feature given to the last build, in list order. The get-all path of
   * searchStyledFeatures returns all of them.
   */
  protected Vector styFeats = new Vector(100, 100);
  /**
   * The full constructor sets this to true. The no-argument constructor leaves it false.
   */
  protected boolean mPassThrough = false;
  protected String table_Alias = null;
  protected String baseColumnType = null;
  boolean isHeatMapTheme = false;

  private String rtreeIndexName;
  private Rectangle2D baseTableMBR;
  private Rectangle2D baseTableLatLonMBR;
  private boolean basetableGeodetic;
  private boolean spatialIndexHintEnabled = true;

  /**
   * Stays 1 unless the constructor finds a composite key, in which case ThemeUtils supplies the
   * count.
   */
  private int numKeyColumns = 1;

  /**
   * Besides storing its arguments, the constructor looks up dataSrc through DSManager to read the
   * 9i flag, and asks Util for the spatial column's type name. The data source must therefore
   * already be registered, and it must be an AbstractDBDataSource, or the cast throws.
   */
  public LRSThemeDefinition(String name, String dataSrc, String baseTable,
                            String spatialColumn, String keyColumn, String joinTable,
                            String startMeasure, String endMeasure, String lrsTableLink,
                            String joinTableLink, int srid, StylingRule[] styleRules) {
    this.name = name;
    this.dataSource = dataSrc;
    this.baseTable = baseTable;
    this.spatialColumn = spatialColumn;
    this.joinTable = joinTable;
    this.startMeasure = startMeasure;
    this.endMeasure = endMeasure;
    this.lrsTableLink = lrsTableLink;
    this.joinTableLink = joinTableLink;
    this.keyColumn = keyColumn;
    this.styleRules = styleRules;
    this.srid = srid;
    if (ThemeUtils.isCompositeKey(this.keyColumn)) {
      this.numKeyColumns = ThemeUtils.getCompositeKeyCount(keyColumn);
    }
    this.is9i = ((AbstractDBDataSource) DSManager.get(dataSrc)).is9i();
    this.mPassThrough = true;
    this.baseColumnType = Util.getColumnTypeName(dataSrc, baseTable, spatialColumn);
  }

  /**
   * Leaves every field at its default, so the caller must fill the theme through the setters.
   */
  public LRSThemeDefinition()
  {
  }

  /**
   * Builds and stores the query. The SELECT list has the key first, then the label columns, then
   * the attribute columns, then the clipped geometry aliased back to the spatial column's name.
   * After that come the first rule's condition and its ORDER BY. The binding-variable counts are
   * reset on every call.
   */
  private String constructQuery()
  {
    ArrayList keyAttrs = new ArrayList(2);
    ArrayList labelAttrs = new ArrayList(2);
    ArrayList attrs = new ArrayList(8);

    int i = 0;
    // Label columns arrive without duplicates from getLabelColumns and are uppercased here.
    String[] labels = getLabelColumns();
    if (labels != null)
    {
      for (i = 0; i < labels.length; i++)
      {
        String upAttr = labels[i].toUpperCase();
        labelAttrs.add(upAttr);
      }

    }

    // Gathers the rule attribute columns, rendering style columns and sub-style columns of every
    // rule. Each is uppercased and added only once.
    if (this.styleRules != null) {
      for (i = 0; i < this.styleRules.length; i++) {
        String[] ruleAttrColumns = this.styleRules[i].getAttributeColumnsAsArray();
        if (ruleAttrColumns != null) {
          for (int k = 0; k < ruleAttrColumns.length; k++) {
            String upAttr = ruleAttrColumns[k].toUpperCase();
            if (!attrs.contains(upAttr))
              attrs.add(upAttr);
          }
        }
        RenderingRule[] rrules = this.styleRules[i].getRenderingRules();
        if (rrules != null) {
          for (int k = 0; k < rrules.length; k++) {
            String[] styleColumns = rrules[k].getStyleColumns();
            if (styleColumns != null) {
              for (int l = 0; l < styleColumns.length; l++) {
                String styColumn = styleColumns[l].toUpperCase();
                if (!attrs.contains(styColumn))
                  attrs.add(styColumn);
              }
            }
            rrules[k].getSubStyleName();
            String[] subColumns = rrules[k].getSubStyleColumns();
            if (subColumns != null) {
              for (int l = 0; l < subColumns.length; l++) {
                String subColumn = subColumns[l].toUpperCase();
                if (!attrs.contains(subColumn))
                  attrs.add(subColumn);
              }
            }
          }
        }
      }
    }

    // With a composite key the method logs and returns null without building anything, so
    // getQueryString returns null as well.
    if ((this.keyColumn != null) && (ThemeUtils.isCompositeKey(this.keyColumn))) {
      log.severe("composite primary key is not supported.");
      return null;
    }

    // ROWID is not selected as a column. Any other key becomes the first item in the SELECT list.
    if ((this.keyColumn != null) && (!this.keyColumn.equalsIgnoreCase("ROWID"))) {
      keyAttrs.add(this.keyColumn.toUpperCase());
    }

    // Identifiable columns are appended in uppercase unless that name is already among the
    // attributes.
    if (getIdentifiableColumns() != null)
    {
      Field[] infoCols = getIdentifiableColumns();
      for (int k = 0; k < infoCols.length; k++) {
        int idx = attrs.indexOf(infoCols[k].getName());
        if (idx < 0) {
          String colName = infoCols[k].getName().toUpperCase();
          if (attrs.contains(colName)) {
            continue;
          }
          attrs.add(colName);
        }
      }
    }

    String orderByClause = "";
    // The order-by text is also added to the SELECT list, but only when there is more than one
    // rule and the text is not already there. For example, order-by LEN with sort order DESC gives
    // " ORDER BY LEN DESC ".
    if ((this.styleRules[0].getOrderByColumns() != null)) {
      if ((this.styleRules.length > 1) && (!attrs.contains(this.styleRules[0].getOrderByColumns()))) {
        attrs.add(this.styleRules[0].getOrderByColumns());
      }
      orderByClause = " ORDER BY " + this.styleRules[0].getOrderByColumns() + " ";
      if (this.styleRules[0].getSortOrder() != null) {
        orderByClause = orderByClause + this.styleRules[0].getSortOrder() + " ";
      }
    }
    // Each part ends with ", " so that the geometry expression can follow the last selected column
    // directly.
    String labelColumns = "";
    for (i = 0; i < labelAttrs.size(); i++) {
      labelColumns = labelColumns + labelAttrs.get(i) + ", ";
    }
    String attrKeyCol = "";
    for (i = 0; i < keyAttrs.size(); i++) {
      attrKeyCol = attrKeyCol + keyAttrs.get(i) + ", ";
    }
    String attrColumns = "";
    for (i = 0; i < attrs.size(); i++) {
      attrColumns = attrColumns + attrs.get(i) + ", ";
    }
    // The counts are rebuilt on every call, so repeated calls do not add up.
    bindingVaraiblesNumArray = new int[this.styleRules.length];
    totalBindingVariablesNum = 0;
    bindingVaraiblesNumArray[0] = 0;
    StylingRule rule = this.styleRules[0];
    String baseQuery = "";
    if (this.dbType.equalsIgnoreCase("ORACLE"))
    {
      // Example: with key ID, label NAME, attribute TYPE, spatial column GEOM, measures S and E,
      // tables ROADS and EVENTS, and links ROADS.RID and EVENTS.RID, the text is "SELECT ID,
      // NAME,  TYPE,  SDO_LRS.CLIP_GEOM_SEGMENT(GEOM, S, E) GEOM FROM ROADS, EVENTS WHERE
      // ROADS.RID=EVENTS.RID".
      baseQuery = "SELECT " + attrKeyCol + " " + labelColumns + " " + attrColumns + " " + "SDO_LRS.CLIP_GEOM_SEGMENT(" +
              this.spatialColumn + ", " + this.startMeasure + ", " + this.endMeasure + ") " +
              this.spatialColumn + " " + "FROM " + this.baseTable + ", " + this.joinTable + " " + "WHERE " +
              this.lrsTableLink + "=" + this.joinTableLink;
    }

    // Only the first rule's condition is ANDed in. Its bind-variable count from SharedUtils
    // becomes slot 0 and also the total.
    String cond = this.styleRules[0].getFeatureCond();
    if (cond != null) {
      baseQuery = baseQuery + " AND " + cond;
      bindingVaraiblesNumArray[0] = SharedUtils.countBindingVariables(cond);
      this.totalBindingVariablesNum += bindingVaraiblesNumArray[0];
    }
    baseQuery = baseQuery + orderByClause;
    query = baseQuery;
    log.finest("Theme base-query [" + this.name + "]: " + baseQuery);

    return query;
  }

  /**
   * Rebuilds the query on every call rather than returning the stored copy.
   */
  public String getQueryString()
  {
    return constructQuery();
  }

  public boolean isQueryPassThrough()
  {
    return this.mPassThrough;
  }

  public String getBaseTable()
  {
    return this.baseTable;
  }
  
  public void setBaseTable(String tb)
  {
    this.baseTable = tb;
  }

  public String getJoinTable()
  {
    return this.joinTable;
  }
  
  public void setJoinTable(String tb)
  {
    this.joinTable = tb;
  }

  public String getStartMeasure()
  {
    return this.startMeasure;
  }
  
  /**
   * Sets the start-measure expression that constructQuery passes to the clip function.
   */
  public void setStarMeasure(String attr)
  {
    this.startMeasure = attr;
  }

  public String getEndMeasure()
  {
    return this.endMeasure;
  }
  
  public void setEndMeasure(String attr)
  {
    this.endMeasure = attr;
  }

  public String getMeasure()
  {
    return this.measure;
  }
  
  public void setMeasure(String attr)
  {
    this.measure = attr;
  }

  public String getLRSTableLink()
  {
    return this.lrsTableLink;
  }
  
  public void setLRSTableLink(String attr)
  {
    this.lrsTableLink = attr;
  }

  public String getJoinTableLink()
  {
    return this.joinTableLink;
  }
  
  public void setJoinTableLink(String attr)
  {
    this.joinTableLink = attr;
  }

  public String getGeomColumn()
  {
    return this.spatialColumn;
  }
  
  public void setGeomColumn(String geom)
  {
    this.spatialColumn = geom;
  }

  public void setKeyColumn(String key)
  {
    this.keyColumn = key;
  }

  @Override
  public String getKeyColumn()
  {
    return this.keyColumn;
  }

  public int getNumKeyColumns() {
    return this.numKeyColumns;
  }

  public void setStylingRules(StylingRule[] sr)
  {
    this.styleRules = sr;
  }

  public StylingRule[] getStylingRules()
  {
    return this.styleRules;
  }

  /**
   * Returns true only when some non-null rule has a label style and a label function that parses
   * as a number above zero. A null or non-numeric function throws inside the try, stays 0, and the
   * rule is skipped. For example "2" counts, while "0" and "abc" do not.
   */
  public boolean hasTextLabel()
  {
    if (this.styleRules == null)
      return false;
    for (int i = 0; i < this.styleRules.length; i++) {
      StylingRule rule = this.styleRules[i];
      if ((rule == null) || (rule.getLabelStyleName() == null)) {
        continue;
      }
      String func = rule.getLabelFunction();
      double f = 0.0D;
      try {
        f = Double.parseDouble(func);
      }
      catch (Exception e) {
      }
      if (f <= 0.0D) {
        continue;
      }
      return true;
    }
    return false;
  }

  @Override
  public String getThemeType()
  {
    return "LRS";
  }

  /**
   * The SRID is boxed to an Integer, so the lookup matches keys stored as Integer values.
   */
  public String getCacheGroupName(int SRid) {
    Integer id = new Integer(SRid);
    Object obj = this.sridCache.get(id);
    if (obj != null) {
      return obj.toString();
    }
    return null;
  }

  public Hashtable getSRidCache()
  {
    return this.sridCache;
  }

  /**
   * Copies the base table's extent for the spatial column from GeomMetaTable into the four m*Min
   * and m*Max fields, then closes the metadata query.
   */
  private void getSpatialMetaData()
    throws SQLException
  {
    GeomMetaTable gmt = new GeomMetaTable(this.dataSource);
    gmt.query(getBaseTable(), getGeomColumn());
    this.mXMin = gmt.getXMin();
    this.mYMin = gmt.getYMin();
    this.mXMax = gmt.getXMax();
    this.mYMax = gmt.getYMax();
    gmt.closeQuery();
    gmt = null;
  }

  public Rectangle2D getTreeMBR()
  {
    return this.treeMBR;
  }

  public RTree getTree() {
    return this.styTree;
  }

  /**
   * Replaces any earlier tree. All three parts of the state are cleared first, so an empty list or
   * a packing failure returns false and leaves no tree, no MBR and no features.
   */
  public boolean buildRTree(List styfeatures)
  {
    this.styTree = null;
    this.treeMBR = null;
    this.styFeats.clear();
    int size = styfeatures.size();
    if (size == 0) {
      return false;
    }
    RTree newTree = new RTree(2, 8, 2);
    // Each entry is laid out by axis: mbh[j][0] holds the x minimum and maximum, and mbh[j][1]
    // holds the y minimum and maximum. searchStyledFeatures builds its search box the same way.
    double[][][] mbh = new double[size][][];
    Object[] objects = new Object[size];
    for (int j = 0; j < size; j++) {
      mbh[j] = new double[2][];
      mbh[j][0] = new double[2];
      mbh[j][1] = new double[2];
      StyledFeatureI sf = (StyledFeatureI)styfeatures.get(j);
      JSDOGeometry geom = sf.getGeometry();
      double[] geomMBR = geom.getMBR();
      int dim = geom.getDimensions();

      double minX = geomMBR[0];
      double minY = geomMBR[1];
      double maxX = 0.0D;
      double maxY = 0.0D;
      // A four-value MBR is minX, minY, maxX, maxY. Otherwise the array holds dim minimums
      // followed by dim maximums, so for dim 3, [x1,y1,z1,x2,y2,z2] gives maxX at index 3 and maxY
      // at index 4.
      if (geomMBR.length == 4) {
        maxX = geomMBR[2];
        maxY = geomMBR[3];
      }
      else {
        maxX = geomMBR[dim];
        maxY = geomMBR[(dim + 1)];
      }
      mbh[j][0][0] = minX;
      mbh[j][0][1] = maxX;
      mbh[j][1][0] = minY;
      mbh[j][1][1] = maxY;

      // The rectangle starts with zero size at the first feature's min corner and grows through
      // add. For example, features (0,0)-(2,1) and (5,3)-(6,4) give x 0..6 and y 0..4.
      if (this.treeMBR == null)
        this.treeMBR = new Rectangle2D.Double(minX, minY, 0.0D, 0.0D);
      else {
        this.treeMBR.add(minX, minY);
      }
      this.treeMBR.add(maxX, maxY);
      objects[j] = sf;
      // Features are appended to styFeats, which is cleared at the start of each build and on the
      // failure path below. The get-all branch of searchStyledFeatures returns everything in this
      // Vector.
      this.styFeats.add(sf);
    }
    long t0 = System.currentTimeMillis();

    boolean status = false;
    try {
      // Bulk-loads all boxes at once. styTree is assigned only after packTree returns without
      // throwing.
      newTree.packTree(mbh, objects);
      this.styTree = newTree;
      status = true;
    }
    catch (Exception ex) {
      log.warning(ex.getMessage());
      this.styTree = null; newTree = null;
      this.treeMBR = null;
      this.styFeats.clear();
      return false;
    }
    log.finer("STR pack tree elapsed time: " + (System.currentTimeMillis() - t0) + " mseconds for " + size + " geometries");

    return status;
  }

  /**
   * Returns a new Vector on every call. It is empty when no tree is built, when the window misses
   * treeMBR, or when the search finds nothing.
   */
  public Vector searchStyledFeatures(Rectangle2D queryWin)
  {
    Vector stylefeats = new Vector(100, 100);
    if ((this.styTree == null) || (this.treeMBR == null))
      return stylefeats;
    double xl = queryWin.getMinX();
    double yl = queryWin.getMinY();
    double xh = queryWin.getMaxX();
    double yh = queryWin.getMaxY();
    boolean getAll = false;
    // Every feature is returned when MapMaker.isSpecial accepts the window corners, or when the
    // window contains treeMBR.
    if ((MapMaker.isSpecial(xl, yl, xh, yh)) || (queryWin.contains(this.treeMBR)))
      getAll = true;
    else if ((this.treeMBR.getWidth() == 0.0D) && (this.treeMBR.getHeight() == 0.0D) &&
            (queryWin.contains(new Point2D.Double(this.treeMBR.getCenterX(), this.treeMBR.getCenterY()))))
      getAll = true;
    if (getAll) {
      for (int m = 0; m < this.styFeats.size(); m++) {
        StyledFeatureI sf = (StyledFeatureI)this.styFeats.get(m);
        // setShapeToNull is called on the stored feature objects themselves, so every later search
        // sees them already changed.
        sf.setShapeToNull();
        stylefeats.add(sf);
      }
      return stylefeats;
    }
    // A window that overlaps treeMBR is searched in the tree, using the same per-axis min/max
    // layout that was used for packing.
    if (this.treeMBR.intersects(queryWin)) {
      boolean gotSome = false;
      double[][] searchMBR = new double[2][];
      searchMBR[0] = new double[2];
      searchMBR[1] = new double[2];
      searchMBR[0][0] = queryWin.getMinX();
      searchMBR[0][1] = queryWin.getMaxX();
      searchMBR[1][0] = queryWin.getMinY();
      searchMBR[1][1] = queryWin.getMaxY();
      ArrayList found = new ArrayList(500);
      found.clear();
      long t0 = System.currentTimeMillis();
      gotSome = this.styTree.search(searchMBR, found);
      log.finer("Rtree search time: " + (System.currentTimeMillis() - t0) + " mseconds" + "   #Features returned: " + found.size());

      if (gotSome) {
        for (int k = 0; k < found.size(); k++) {
          StyledFeatureI sf = (StyledFeatureI)found.get(k);
          sf.setShapeToNull();
          stylefeats.add(sf);
        }
      }

    }

    return stylefeats;
  }

  /**
   * Writes the XML declaration and the styling_rules element with the common attributes, then the
   * hidden_info block. Each rule follows as a rule element holding its features element and its
   * label element.
   */
  @Override
  public String getXMLDefinition()
  {
    StringBuffer xmlDef = new StringBuffer(2048);
    xmlDef.append("<?xml version=\"1.0\" standalone=\"yes\"?>\n<styling_rules");
    getCommonAttributes(xmlDef);
    xmlDef.append(">\n");
    getInfoFields(xmlDef);

    StylingRule[] rules = getStylingRules();
    if (rules != null) {
      for (int i = 0; i < rules.length; i++) {
        StylingRule sr = rules[i];
        xmlDef.append("  <rule" + getRuleAttributes(sr) + ">\n");

        xmlDef.append(getRuleFeatures(sr));
        xmlDef.append(getRuleLabel(sr));

        xmlDef.append("  </rule>\n");
      }
    }
    xmlDef.append("</styling_rules>");
    return xmlDef.toString();
  }

  public void setQueryHelper(LRSThemeQueryHelper queryHelper)
  {
    this.queryHelper = queryHelper;
  }

  public LRSThemeQueryHelper getQueryHelper() {
    return this.queryHelper;
  }

  /**
   * Writes theme_type when it is not blank (here it is LRS), key_column when the key is not blank,
   * and table_alias when an alias is set.
   */
  void getCommonAttributes(StringBuffer xmlAttr)
  {
    String themeType = getThemeType();
    if ((themeType != null) && (themeType.trim().length() > 0)) {
      xmlAttr.append(" theme_type=\"" + themeType + "\"");
    }

    String key = getKeyColumn();
    if ((key != null) && (key.trim().length() > 0)) {
      xmlAttr.append(" key_column=\"" + key + "\"");
    }
    if (this.table_Alias != null)
      xmlAttr.append(" table_alias=\"" + this.table_Alias + "\"");
  }
  
  /**
   * Writes nothing when there are no identifiable columns. Otherwise each column becomes a field
   * element giving its column name and display name.
   */
  void getInfoFields(StringBuffer infoFields) {
    if ((this.identifiableColumns == null) || (this.identifiableColumns.length == 0))
      return;
    infoFields.append("  <hidden_info>\n");
    for (int i = 0; i < this.identifiableColumns.length; i++)
      infoFields.append("    <field column=\"" + this.identifiableColumns[i].getName() +
              "\"" + " name=\"" +
              this.identifiableColumns[i].getDisplayName() + "\"/>\n");
    infoFields.append("  </hidden_info>\n");
  }
  
  /**
   * A star column wins over the listed columns. Example: columns A and B with order-by A and sort
   * ASC give column="A,B" order_by="A" sort_order="ASC". sort_order is written only when order_by
   * is.
   */
  public static String getRuleAttributes(StylingRule sr) {
    String ruleAttr = "";

    if (sr.getStarColumn())
    {
      ruleAttr = ruleAttr + " column=\"*\"";
    }
    else {
      String[] attr = sr.getAttributeColumnsAsArray();
      if (attr != null) {
        ruleAttr = ruleAttr + " column=\"" + attr[0];
        for (int i = 1; i < attr.length; i++) {
          ruleAttr = ruleAttr + "," + attr[i];
        }
        ruleAttr = ruleAttr + "\"";
      }

    }

    String orderBy = sr.getOrderByColumns();
    if (orderBy != null) {
      ruleAttr = ruleAttr + " order_by=\"" + orderBy + "\"";

      String sortOrder = sr.getSortOrder();
      if (sortOrder != null) {
        ruleAttr = ruleAttr + " sort_order=\"" + sortOrder + "\"";
      }
    }

    return ruleAttr;
  }
  
  /**
   * The feature condition passes through removeXMLEntities before it is placed inside the element.
   * For example, style L1 with condition len > 5 gives "    <features style="L1"> len &gt; 5
   * </features>".
   */
  public static String getRuleFeatures(StylingRule sr) {
    String ruleFeat = "    <features";

    boolean asis = sr.isQueryPassThrough();
    if (asis)
      ruleFeat = ruleFeat + " asis=\"true\"";
    String styleName = sr.getFeatureStyleName();
    if (styleName != null) {
      ruleFeat = ruleFeat + " style=\"" + styleName + "\"";
    }

    ruleFeat = ruleFeat + ">";
    String featCondition = sr.getFeatureCond();
    if (featCondition != null) {
      StringBuffer str = new StringBuffer(featCondition);
      str = removeXMLEntities(str);
      ruleFeat = ruleFeat + " " + str.toString();
    }
    ruleFeat = ruleFeat + " </features>\n";
    return ruleFeat;
  }
  
  /**
   * Returns an empty string unless the rule is labeled and its label function parses as a number
   * above zero. For example, function 1 with column NAME and style T1 gives "    <label
   * column="NAME" style="T1"> 1 </label>".
   */
  public static String getRuleLabel(StylingRule sr) { if (!sr.getLabeled())
      return "";
    double v = 0.0D;
    try {
      v = Double.parseDouble(sr.getLabelFunction());
    }
    catch (Exception e) {
    }
    if ((sr.getLabelFunction() == null) || (v <= 0.0D)) {
      return "";
    }
    String ruleLabel = "    <label";

    String labelCol = sr.getLabelColumn();
    if (labelCol != null) {
      ruleLabel = ruleLabel + " column=\"" + labelCol + "\"";
    }

    String labelStyle = sr.getLabelStyleName();
    if (labelStyle != null) {
      ruleLabel = ruleLabel + " style=\"" + labelStyle + "\"";
    }
    ruleLabel = ruleLabel + ">";
    String labelFunc = sr.getLabelFunction();
    if (labelFunc != null) {
      ruleLabel = ruleLabel + " " + labelFunc;
    }

    ruleLabel = ruleLabel + " </label>\n";
    return ruleLabel;
  }

  /**
   * Changes the buffer passed in and returns that same buffer, because StringBuffer.replace
   * returns the buffer itself.
   */
  public static StringBuffer removeXMLEntities(StringBuffer inBuf) {
    String inStr = inBuf.toString();
    int idx = 0;
    // Each loop rescans from the start after every replacement. The replacements never add a new
    // '<', '>' or '"', so every loop ends. Example: a<"b" becomes a&lt;&quot;b&quot;.
    while ((idx = inStr.indexOf("<")) >= 0) {
      inBuf = inBuf.replace(idx, idx + 1, "&lt;");
      inStr = inBuf.toString();
    }
    while ((idx = inStr.indexOf(">")) >= 0) {
      inBuf = inBuf.replace(idx, idx + 1, "&gt;");
      inStr = inBuf.toString();
    }
    while ((idx = inStr.indexOf("\"")) >= 0) {
      inBuf = inBuf.replace(idx, idx + 1, "&quot;");
      inStr = inBuf.toString();
    }

    return inBuf;
  }

  public String getTableAlias() {
    return this.table_Alias;
  }

  public void setTableAlias(String alias) {
    this.table_Alias = alias;
  }

  /**
   * Returns null when there are no rules or no style cache. The highlight style comes first,
   * flagged for rendering and highlighting. Then each rule adds its feature style, its
   * rendering-rule styles and its label style. Render and label names are de-duplicated separately
   * by uppercase name, and names missing from the cache are logged and left out.
   */
  public ThemeStyleInfo[] getStyleList()
  {
    Style sty;
    if ((this.styleRules == null) || (this.styleRules.length == 0))
      return null;
    StyleCache sc = DSManager.getStyleCache(this.dataSource);
    if (sc == null) {
      log.warning("cannot locate the style cache for datasource: " + this.dataSource);

      return null;
    }
    Vector stylesV = new Vector();
    String name = getHighlightStyleName();
    if (name != null) {
      sty = sc.get(name);
      if (sty == null) {
        log.warning("Highlight style '" + name + "' cannot be found for theme " + 
                getName() + ".");
      } else {
        ThemeStyleInfo si = new ThemeStyleInfo(name);
        si.setRendering(true);
        si.setHighlighting(true);
        si.setType(sty.getModel().getTypeName());
        si.setDescription(sty.getModel().getDescription());
        stylesV.add(si);
      }
    }
    ArrayList renderStyles = new ArrayList();
    ArrayList labelStyles = new ArrayList();
    for (int i = 0; i < this.styleRules.length; i++) {
      StylingRule r = this.styleRules[i];
      name = r.getFeatureStyleName();
      if ((name != null) && (!renderStyles.contains(name.toUpperCase()))) {
        sty = sc.get(name);
        if (sty == null) {
          log.warning("Render style '" + name + "' cannot be found for theme " + 
                  getName() + ".");
        } else {
          ThemeStyleInfo si = new ThemeStyleInfo(name);
          si.setRendering(true);
          si.setType(sty.getModel().getTypeName());
          si.setDescription(sty.getModel().getDescription());
          stylesV.add(si);

          renderStyles.add(name.toUpperCase());
        }
      }
        RenderingRule[] rrules = this.styleRules[i].getRenderingRules();
        if (rrules != null) {
          for (int j = 0; j < rrules.length; j++) {
            name = rrules[j].getStyleName();
            if ((name != null) && (!renderStyles.contains(name.toUpperCase()))) {
              sty = sc.get(name);
              if (sty == null) {
                log.warning("Render style '" + name + "' cannot be found for theme " + 
                        getName() + ".");
              } else {
                ThemeStyleInfo si = new ThemeStyleInfo(name);
                si.setRendering(true);
                si.setType(sty.getModel().getTypeName());
                si.setDescription(sty.getModel().getDescription());
                stylesV.add(si);

                renderStyles.add(name.toUpperCase());
              }
            }
          }
        }
        name = r.getLabelStyleName();
        if ((name != null) && (!labelStyles.contains(name.toUpperCase()))) {
          sty = sc.get(name);
          if (sty == null) {
            log.warning("Label style '" + name + "' cannot be found for theme " + 
                    getName() + ".");
          } else {
            ThemeStyleInfo si = new ThemeStyleInfo(name);
            si = new ThemeStyleInfo(name);
            si.setLabeling(true);
            si.setType(sty.getModel().getTypeName());
            si.setDescription(sty.getModel().getDescription());
            stylesV.add(si);

            labelStyles.add(name.toUpperCase());
          }
        }
    }
    return (ThemeStyleInfo[])stylesV.toArray(new ThemeStyleInfo[stylesV.size()]);
  }

  /**
   * Rule i receives rrules[i]. Rules beyond the length of rrules keep their own rendering rules,
   * and extra entries in rrules are ignored.
   */
  public void setRenderingRules(RenderingRule[][] rrules) {
    if ((this.styleRules == null) || (rrules == null) || (this.styleRules.length == 0))
      return;
    for (int i = 0; i < this.styleRules.length; i++) {
      if (rrules.length <= i)
        continue;
      this.styleRules[i].setRenderingRules(rrules[i]);
    }
  }

  /**
   * An index past the end of the rules returns null instead of throwing.
   */
  public RenderingRule[] getRenderingRules(int ruleIndex) {
    if ((this.styleRules == null) || (this.styleRules.length == 0) || (ruleIndex >= this.styleRules.length))
      return null;
    return this.styleRules[ruleIndex].getRenderingRules();
  }

  /**
   * This overload and the one-array setter act only on the first styling rule.
   */
  @Override
  public RenderingRule[] getRenderingRules()
  {
    if ((this.styleRules == null) || (this.styleRules.length == 0))
      return null;
    return this.styleRules[0].getRenderingRules();
  }

  @Override
  public void setRenderingRules(RenderingRule[] rrules) {
    if ((this.styleRules == null) || (this.styleRules.length == 0))
      return;
    this.styleRules[0].setRenderingRules(rrules);
  }

  public String getBaseColumnType() {
    return this.baseColumnType;
  }

  public void setBaseColumnType(String typeName) {
    this.baseColumnType = typeName;
  }

  /**
   * Copies the name, base table, key, SRID and spatial column into a new summary, with the type
   * fixed as LRS.
   */
  @Override
  public BasicThemeInfo getBasicThemeInfo()
  {
    BasicThemeInfo ti = new BasicThemeInfo();
    ti.setName(getName());
    ti.setBaseTable(this.baseTable);
    ti.setType("LRS");
    ti.setKeyColumn(getKeyColumn());
    ti.setSrid(getSrid());
    ti.setSpatialColumn(getGeomColumn());
    return ti;
  }

  /**
   * Collects each rule's feature style and rendering-rule styles, uppercased and de-duplicated in
   * order of first appearance. Returns null, not an empty array, when there are none.
   */
  @Override
  public String[] getRenderingStyles()
  {
    ArrayList styleNames = new ArrayList();
    if (this.styleRules != null)
    {
      for (int i = 0; i < this.styleRules.length; i++) {
        String style = this.styleRules[i].getFeatureStyleName();
        if ((style != null) && (!styleNames.contains(style.toUpperCase()))) {
          styleNames.add(style.toUpperCase());
        }
        RenderingRule[] rrules = this.styleRules[i].getRenderingRules();
        if (rrules != null) {
          for (int j = 0; j < rrules.length; j++) {
            style = rrules[j].getStyleName();
            if ((style == null) || (styleNames.contains(style.toUpperCase())))
              continue;
            styleNames.add(style.toUpperCase());
          }
        }
      }
    }

    if (styleNames.size() < 1) return null;
    return (String[])styleNames.toArray(new String[styleNames.size()]);
  }

  /**
   * Same approach as getRenderingStyles, but for the label style names only.
   */
  @Override
  public String[] getLabelingStyles()
  {
    ArrayList styleNames = new ArrayList();
    if (this.styleRules != null) {
      for (int i = 0; i < this.styleRules.length; i++) {
        String style = this.styleRules[i].getLabelStyleName();
        if ((style != null) && (!styleNames.contains(style.toUpperCase()))) {
          styleNames.add(style.toUpperCase());
        }
      }
    }
    if (styleNames.size() < 1) return null;
    return (String[])styleNames.toArray(new String[styleNames.size()]);
  }

  /**
   * De-duplicates by exact string through the Hashtable and keeps the original case and the order
   * of first appearance. Returns null when no rule has a label column.
   */
  @Override
  public String[] getLabelColumns()
  {
    ArrayList columns = new ArrayList();
    if (this.styleRules != null) {
      Hashtable cols = new Hashtable(10);
      for (int i = 0; i < this.styleRules.length; i++) {
        String labelCol = this.styleRules[i].getLabelColumn();
        if ((labelCol == null) || 
                (cols.get(labelCol) != null))
          continue;
        cols.put(labelCol, labelCol);
        columns.add(labelCol);
      }
    }

    if (columns.size() == 0) {
      return null;
    }
    return (String[])columns.toArray(new String[columns.size()]);
  }

  public String getRtreeIndexName() {
    return this.rtreeIndexName;
  }

  public void setRtreeIndexName(String rtreeIndexName) {
    this.rtreeIndexName = rtreeIndexName;
  }

  public Rectangle2D getBaseTableMBR() {
    return this.baseTableMBR;
  }

  public void setBaseTableMBR(Rectangle2D baseTableMBR) {
    this.baseTableMBR = baseTableMBR;
  }

  public boolean isBasetableGeodetic() {
    return this.basetableGeodetic;
  }

  public void setBasetableGeodetic(boolean basetableGeodetic) {
    this.basetableGeodetic = basetableGeodetic;
  }

  /**
   * Both queries use positional markers. They are filled with setString in the populate methods,
   * and the table and column names are passed exactly as stored, with no case conversion.
   */
  static String idxNameQuery = "select index_name from user_sdo_index_info where table_name=:1 and column_name=:2";
  static String idxMBRQuery = "select sdo_index_geodetic, sdo_root_mbr from user_sdo_index_metadata where sdo_index_name=:1";
  /**
   * Stores the index name only when a row comes back. Exceptions are logged rather than thrown.
   * The result set and statement are closed in finally, with close errors ignored, and the
   * connection is left open for the caller.
   */
  public void populateIndexInfo(Connection conn)
  {
    PreparedStatement pst = null;
    ResultSet rs = null;
    try {
      pst = conn.prepareStatement(idxNameQuery);
      pst.setString(1, this.baseTable);
      pst.setString(2, this.spatialColumn);
      rs = pst.executeQuery();
      if ((rs != null) && (rs.next()))
      {
        String idxName = rs.getString(1);
        setRtreeIndexName(idxName);
      }
    }
    catch (Exception ex) {
      log.warning("Exception while querying spatial index name for theme " + 
              getName() + ": " + ex.getMessage());
    }
    finally {
      if (rs != null) {
        try {
          rs.close();
        }
        catch (Exception ex1)
        {
        }
      }
      if (pst != null) {
        try {
          pst.close();
        }
        catch (Exception ex2)
        {
        }
      }
    }
  }

  /**
   * The index is geodetic when the first column equals TRUE, ignoring case. The root MBR is loaded
   * and turned into a rectangle. A geodetic index reuses that rectangle as the lat/lon MBR.
   * Otherwise the corners are transformed from the theme SRID to 8307, the Oracle Spatial SRID for
   * WGS 84 longitude/latitude.
   */
  public void populateIndexMBR(Connection conn, String idxName)
  {
    PreparedStatement pst = null;
    ResultSet rs = null;
    try {
      pst = conn.prepareStatement(idxMBRQuery);
      pst.setString(1, idxName);
      rs = pst.executeQuery();
      if ((rs != null) && (rs.next())) {
        String geod = rs.getString(1);
        this.basetableGeodetic = "TRUE".equalsIgnoreCase(geod);
        JGeometry mbrGeom = JDBCUtil.loadGeometry(rs, 2, true);
        this.baseTableMBR = Util.geom2MBR(mbrGeom, this.basetableGeodetic);
        if (this.basetableGeodetic) {
          this.baseTableLatLonMBR = this.baseTableMBR;
        } else {
          double[] latlons = Util.transform(conn, 
                  this.baseTableMBR.getMinX(), 
                  this.baseTableMBR.getMinY(), 
                  this.baseTableMBR.getMaxX(), 
                  this.baseTableMBR.getMaxY(), 
                  this.srid, 8307);
          // The transformed array is read as minX, minY, maxX, maxY. For example, [-10, 40, 5, 50]
          // gives a rectangle at (-10, 40) with width 15 and height 10.
          this.baseTableLatLonMBR = new Rectangle2D.Double(latlons[0], 
                  latlons[1], 
                  latlons[2] - latlons[0], 
                  latlons[3] - latlons[1]);
        }
      }
    }
    catch (Exception ex) {
      log.warning("Exception while querying spatial index metadata for theme " + 
              getName() + ": " + ex.getMessage());
    }
    finally {
      if (rs != null) {
        try {
          rs.close();
        }
        catch (Exception ex1)
        {
        }
      }
      if (pst != null) {
        try {
          pst.close();
        }
        catch (Exception ex2)
        {
        }
      }
    }
  }

  /**
   * Defaults to true until setSpatialIndexHintEnabled changes it.
   */
  public boolean isSpatialIndexHintEnabled() {
    return this.spatialIndexHintEnabled;
  }

  public void setSpatialIndexHintEnabled(boolean spatialIndexHintEnabled) {
    this.spatialIndexHintEnabled = spatialIndexHintEnabled;
  }

  public Rectangle2D getBaseTableLatLonMBR() {
    return this.baseTableLatLonMBR;
  }

  public void setBaseTableLatLonMBR(Rectangle2D baseTableLatLonMBR) {
    this.baseTableLatLonMBR = baseTableLatLonMBR;
  }
}
