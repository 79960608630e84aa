/*
 * Holds one styling rule. It is either a simple rule built from colors, or a rule read from an XML
 * rule node for a given base table and spatial column. The parsing constructor runs parseRuleNode,
 * which reads attribute columns, ordering, and the features element. For network rules that
 * element yields link, node and path styles; otherwise it yields a feature style plus a condition
 * or full SQL query. Labels, hidden info columns and rendering rules follow. Parsing records only
 * style names, so loadAllStyles must be called later with a StyleTable to turn them into Style
 * objects. The simple flag suppresses both the feature condition and style loading.
 */
package oracle.sdovis.style;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

import oracle.mapviewer.share.OMSException;
import oracle.mapviewer.share.RenderingRule;
import oracle.mapviewer.share.SizeDefinition;
import oracle.sdovis.DataException;
import oracle.sdovis.util.Util;
import oracle.sdovis.util.XMLDOMParser;

import org.w3c.dom.Node;

public class StylingRule implements Serializable
{
    private String  mBaseTable    = null;
    private String  mLabelCol     = null;
    private String  mLabelFunc    = null;
    /**
     * Two-element {start, end} pair read from the label element's "start,end" range attribute;
     * null when no range is given.
     */
    private int[]   mLabelRange   = null;
    private String  mLabelStyleName   = null;
    private Style   mLabelStyle   = null;
    /**
     * Starts true, so a parsed rule whose label element has no link, node or path child still
     * counts as labeled; the simple-rule constructors clear it.
     */
    private boolean labeled       = true;
    private String  mFeatureStyleName = null;
    private Style   mFeatureStyle = null; 
    private String  mFeatureCond  = null;
    /**
     * True when the features element text is a whole SELECT ... FROM query rather than a condition
     * to be combined with other SQL.
     */
    private boolean mIsFullQuery = false;
    private boolean mIsPassThrough = false;
    private String  mSpatialCol   = null; 
    private String[] mAttrColumns = null;
    /**
     * Positions into mAttrColumns, one per hidden_info element, parallel to hiddenInfoNames.
     */
    private int[]    hiddenInfoColumns = null;
    private String[] hiddenInfoNames = null;
    private boolean  hasHiddenInfo = false;

    /**
     * Set only by the color constructors or the setter; when true, getFeatureCond returns null and
     * loadAllStyles does nothing.
     */
    private boolean simpleFlag = false;

    private String  linkStyle = null;
    private String  nodeStyle = null;
    private String  directionStyle = null;
    private String  bidirectionStyle = null;
    /**
     * Default direction marker size of 8.0 with no unit; replaced when a direction_markersize
     * attribute parses.
     */
    private SizeDefinition dirStyleSize = new SizeDefinition(8.0, null);
    /**
     * Fraction along a link where the direction marker sits. The setter clamps it to 0..1, but the
     * parsed value is stored unclamped.
     */
    private double  dirPosition = 0.75;
    private boolean multipleMarker = false;
    private SizeDefinition nodeStyleSize = new SizeDefinition(5.0, null);
    private String  pathStyles = null;
    private String  idPaths = null;
    private String  linkLabelStyle = null;
    private String  linkLabelColumn = null;
    private String  nodeLabelStyle = null;
    private String  nodeLabelColumn = null;
    private String  pathLabelStyle = null;
    private String  pathLabelColumn = null;

    private String orderByColumns = null;
    private String sortOrder = null;
    /**
     * True when the rule's column attribute is exactly "*"; in that case no attribute columns come
     * from that attribute.
     */
    private boolean starColumn = false;
    /**
     * Parsed from the rendering element; when non-empty, its first entry overrides
     * mFeatureStyleName in getFeatureStyleName.
     */
    private RenderingRule[]  renderRules = null;

    /** 
     * Creates default SIMPLE styling rule:
     * filled in gray
     */
    public StylingRule()
    {
        labeled = false;
        simpleFlag = true;
        mFeatureStyle = new StyleColor(null, Color.gray);        
    }

    
    /**
     * Simple rule whose StyleColor gets the two colors in the given order; with no label and no
     * condition, loadAllStyles leaves this style in place.
     */
    public StylingRule(Color fillColor, Color strokeColor)
    {
        labeled = false;
        simpleFlag = true;
        mFeatureStyle = new StyleColor(fillColor, strokeColor);
    }

    
    /**
     * Table and spatial column are stored before parsing so they are set even for network rules. A
     * node without a features element makes parseRuleNode throw NullPointerException, and a
     * malformed label range throws from Integer.parseInt or substring.
     */
    public StylingRule(String baseTable, String spColumn, XMLDOMParser parser, Node nd)
    {
        mAttrColumns = null;
        mBaseTable  = baseTable;          
        mSpatialCol = spColumn;
        simpleFlag = false;
        parseRuleNode(parser, nd);
    }


    public String getLabelColumn()
    {
      return mLabelCol;
    }

    public void setLabelColumn(String labelCol)
    {
      mLabelCol = labelCol;
    }


    public int[] getLabelRange()
    {
      return mLabelRange;
    }

    public void setLabelRange(int[] ranges)
    {
      mLabelRange = ranges;
    }

    
    /**
     * While rendering rules exist, the value given to setFeatureStyleName is not returned.
     */
    public String getFeatureStyleName()
    {
      // pick style name from the first rendering rule, if any
      if (renderRules == null || renderRules.length == 0)
        return mFeatureStyleName;
      else
        return renderRules[0].getStyleName();
    }

    public void setFeatureStyleName(String featStyle)
    {
      mFeatureStyleName = featStyle;
    }

    public Style getFeatureStyle()
    {
      return mFeatureStyle;
    }

    public void setFeatureStyle(Style sty)
    {
      mFeatureStyle = sty;
    }
      
    public boolean getLabeled()
    {
        return labeled;
    }


    public void setLabeled(boolean flag)
    {
        labeled = flag;
    }

     
    /**
     * Returns the sentinel "-1" when the rule is unlabeled or no function was set. A parsed label
     * element with no text stores "1" instead.
     */
    public String getLabelFunction()
    {
        if (labeled && mLabelFunc != null)
            return mLabelFunc;
        else
            return "-1";
    }


    public void setLabeFunction(String func)
    {
        mLabelFunc = func;
    }

    
    public String getLabelStyleName()
    {
        return mLabelStyleName;
    }


    public void setLabelStyleName(String labelStyle)
    {
        mLabelStyleName = labelStyle;
    }

    
    public Style getLabelStyle()
    {
        return mLabelStyle;
    }


    public void setLabelStyle(Style sty)
    {
        mLabelStyle = sty;
    }

    
    public String[] getAttributeColumnsAsArray()
    {
        return mAttrColumns;    
    }

    /** 
     * Get the attribute columns as a comma separated string 
     */
    public String getAttributeColumns()
    {
        String res="";
        if (mAttrColumns == null || mAttrColumns.length == 0)
            return res;
        else        
        {
            res = mAttrColumns[0];
            for (int i=1; i<mAttrColumns.length; i++)
                res += "," + mAttrColumns[i];
            return res;
        }
    }

    /** 
     * Set the attributes columns from a comma separated string 
     * @param attrs
     */
    public void setAttributeColumns(String attrs)
    {
        // Splits on commas only and does not trim, so "A, B" keeps the leading space on " B". A
        // null or empty split result clears the columns to null.
        if (attrs == null)
            mAttrColumns = null;
        else
        {
            ArrayList cols = Util.splitBy(attrs, ",");
            if (cols == null || cols.size() == 0)
                mAttrColumns = null;
            else
            {
                mAttrColumns = new String[cols.size()];
                for (int i=0; i<cols.size(); i++)
                      mAttrColumns[i] = cols.get(i).toString();
            }
        }
    }

    public void setAttributeColumns(String[] attrs)
    {
        mAttrColumns = attrs;    
    }


    /**
     * A simple rule hides any stored condition, so callers get null even after setFeatureCond.
     */
    public String getFeatureCond()
    {
        return simpleFlag ? null : mFeatureCond;
    }


    public void setFeatureCond(String cond)
    {
        mFeatureCond = cond;
    }
    
    
    public boolean getIsSimpleRule()
    {
        return simpleFlag;
    }

    
    public void setIsSimpleRule(boolean flag)
    {
	simpleFlag = flag;
    }
    
    
    public String getBaseTable()
    {
        return mBaseTable;
    }


    public void setBaseTable(String table)
    {
        mBaseTable = table;
    }


    public String getSpatialColumn()
    {
        return mSpatialCol;
    }


    public void setSpatialColumn(String column)
    {
        mSpatialCol = column;
    }


    /**
     * Resolves the names recorded during parsing into Style objects through the StyleTable. A null
     * name leaves the matching Style field as it is. Exceptions from getStyleObject propagate, so
     * the label style is not loaded when the feature style lookup fails.
     */
    public void loadAllStyles(StyleTable st) throws DataException,OMSException
    {
        if ( simpleFlag )
            return;

        if ( mFeatureStyleName != null )
            mFeatureStyle = st.getStyleObject(mFeatureStyleName);

        if ( mLabelStyleName != null )
            mLabelStyle = st.getStyleObject(mLabelStyleName);
    }

    public boolean isCompleteSQLQuery()
    {
      return mIsFullQuery;
    }
    public boolean getIsCompleteSQLQuery()
    {
        return isCompleteSQLQuery();
    }

    public void setIsCompleteSQLQuery(boolean flag)
    {
      mIsFullQuery = flag;
    }

    public boolean isQueryPassThrough()
    {
      return mIsPassThrough;
    }
    public boolean getIsQueryPassThrough()
    {
        return isQueryPassThrough();
    }

    public void setIsQueryPassThrough(boolean flag)
    {
      mIsPassThrough = flag;
    }

    private void parseRuleNode(XMLDOMParser parser, Node nd)
    {
        String temp = null;
        String attr = null;

        // parse the rule's attribute columns
        temp = XMLDOMParser.getAttribute(nd, "column");
        // Holds the rule's own column names plus any appended hidden_info columns. It stays null
        // for "*" or a missing attribute.
        ArrayList attrColumns = null;
        if (temp != null) {
            if (!temp.equals("*")) {
                // The delimiter string covers the comma and whitespace characters, so both "A,B"
                // and "A B" name two columns.
                attrColumns = Util.splitBy(temp, ", \t\n\r\f");
                starColumn = false;
            } else {
                starColumn = true;
            }
        } else {
            starColumn = false;
        }
        // Kept verbatim when non-empty; no column checking is done here.
        orderByColumns = null;
        temp = XMLDOMParser.getAttribute(nd, "order_by");
        if (temp != null && temp.length() > 0) {
            orderByColumns = temp;
        }
        sortOrder = null;
        // Only ASC or DESC, in any case, is accepted and stored upper-cased, so "desc" becomes
        // "DESC". Any other value is reported on stderr and leaves sortOrder null, unlike
        // setSortOrder, which falls back to "ASC".
        temp = XMLDOMParser.getAttribute(nd, "sort_order");
        if (temp != null && temp.length() > 0) {
            if ("ASC".equalsIgnoreCase(temp) ||
                "DESC".equalsIgnoreCase(temp)) {
                sortOrder = temp.toUpperCase();
            } else {
                System.err.println("sort_order value must be ASC or DESC.");
            }
        }

        // (1) parsing features element defining how to render the geometry
        Node fNd = XMLDOMParser.getSubElement(nd, "features");
        // A rule without a features element cannot be built; the exception aborts the constructor.
        if (fNd == null)
            throw new NullPointerException("no <features> element in "
                                           + "styling rule.");

        // see if rule contains a network styling rule (link/node/path),
        // otherwise continue with (2)

        temp = XMLDOMParser.getAttribute(fNd, "asis");
        // Boolean parsing yields true only for "true" in any case; every other value leaves
        // pass-through false.
        try {
          if (temp != null)
            mIsPassThrough = (new Boolean(temp)).booleanValue();
        } catch (Exception e) {
          System.err.println("unrecognized value for attribute "
                                       + "\"asis\".");
        }
        // Network branch: once any link, node or path child is found, the method returns early.
        // The feature style, condition, hidden info and rendering steps are skipped, and the
        // column list read above is never copied into mAttrColumns.
        if (parseNetworkFeatures(parser, fNd)) {
          Node lNd = XMLDOMParser.getSubElement(nd, "label");
          if (lNd == null)
            labeled = false;
          else
            parseNetworkLabels(parser, lNd);
          return;
        }

        // (2) parsing style name for features
        temp = XMLDOMParser.getAttribute(fNd, "style");
        // style_id is consulted only when style is absent.
        if (temp == null)
            temp = XMLDOMParser.getAttribute(fNd, "style_id");
        if (temp != null)
            mFeatureStyleName = temp.trim();

        // (2.1) the element value is either a condition or a complete SQL query
        mFeatureCond = XMLDOMParser.getElementValue(fNd);
        if (mFeatureCond != null && mFeatureCond.length() > 0) {
          // The upper-cased copy makes the check case-insensitive. The text must start exactly
          // with "SELECT " and contain "FROM " later. For example, "select g from t" is a full
          // query and is kept unchanged, while " SELECT ..." with a leading space is treated as a
          // condition.
          String upper = mFeatureCond.toUpperCase();
          if (upper.indexOf("SELECT ") == 0 && 
              upper.indexOf("FROM ") > 0)
            mIsFullQuery = true;
          else if (!mFeatureCond.startsWith("(") ||
                   !mFeatureCond.endsWith(")"))
            mFeatureCond = "(" + mFeatureCond + ")";
        } else
            mFeatureCond = null; 


        // (3) parsing labeling element
        Node lNd = XMLDOMParser.getSubElement(nd, "label");
        if (lNd == null)
            labeled = false;
        else {
            labeled = true;
            // Column may be null when the label element has no column attribute; labeled is still
            // true.
            mLabelCol = XMLDOMParser.getAttribute(lNd, "column");
            temp = XMLDOMParser.getAttribute(lNd, "style");
            if (temp == null)
                temp = XMLDOMParser.getAttribute(lNd, "style_id");
            if (temp != null)
                mLabelStyleName = temp.trim();
            temp = XMLDOMParser.getElementValue(lNd);
            // "1" is the default label function when the element has no text, as opposed to the
            // "-1" getLabelFunction reports when unlabeled.
            mLabelFunc = (temp != null ? (new String(temp)) : "1");

            String range = XMLDOMParser.getAttribute(lNd, "range");
            if (range != null) {
              // range is given as "start,end"
              int start = Integer.parseInt(range.substring(0, range.indexOf(',')));
              int end = Integer.parseInt(range.substring(range.indexOf(',')+1,
                                                         range.length()));
              mLabelRange = new int[2];
              mLabelRange[0] = start;
              mLabelRange[1] = end;
            } else
              mLabelRange = null;
         }

        // (4) parsing hidden info
        Vector hNodes = XMLDOMParser.getSubNodesWithTagName(nd, "hidden_info");
        if (hNodes == null || hNodes.size() == 0)
            hasHiddenInfo = false;
        else {
            hasHiddenInfo = true;
            // Each hidden_info column not already listed is appended after the rule's own columns,
            // and its recorded index is the appended position; a listed column keeps its existing
            // index. For example, column="A,B" with hidden C and D gives
            // attribute columns {A,B,C,D} and hidden indices {2,3}. With column="*" the hidden
            // columns become the only attribute columns.
            hiddenInfoColumns = new int[hNodes.size()];
            hiddenInfoNames = new String[hNodes.size()];
            if (attrColumns == null) 
                attrColumns = new ArrayList(hNodes.size());
            for (int i=0; i<hNodes.size(); i++) {
                Node hNd = (Node)(hNodes.get(i));
                String col = XMLDOMParser.getAttribute(hNd, "column");
                temp = XMLDOMParser.getAttribute(hNd, "name");
                // The display name defaults to the column name when the name attribute is absent.
                if (temp == null)
                    hiddenInfoNames[i] = col;
                else
                    hiddenInfoNames[i] = temp;
                hiddenInfoColumns[i] = -1;
                // Matching ignores case and does not stop at the first hit, so with duplicate
                // entries the last matching position is recorded.
                for (int j=0; j<attrColumns.size(); j++) {
                    if (((String)attrColumns.get(j)).equalsIgnoreCase(col))
                        hiddenInfoColumns[i] = j;
                }
                if (hiddenInfoColumns[i] < 0) {
                    hiddenInfoColumns[i] = attrColumns.size();                    
                    attrColumns.add(col);
                }
            }
        }

        // Only a non-empty list replaces mAttrColumns; otherwise it keeps its prior value, which
        // is null for a freshly parsed rule.
        if (attrColumns != null && attrColumns.size() > 0) 
            mAttrColumns = (String[]) attrColumns.toArray(new String[attrColumns.size()]);

        // (5) parsing rendering
        Node lRd = XMLDOMParser.getSubElement(nd, "rendering");
        if (lRd != null) {
            renderRules = getRenderRules(parser, lRd);

            // The result is never null for a rendering element; it is an empty array when no
            // value_columns are present.
            String [] tmpAttrColumns = getValuesColumns(parser,lRd);
            // The value columns replace the whole array only when none exist yet or when they
            // outnumber the current ones. For example, column="A" with value_columns "X,Y" gives
            // {X,Y}, while column="A,B,C" keeps {A,B,C}. When no attribute columns exist yet, an
            // empty value-column array is stored as well.
            if (mAttrColumns==null || (mAttrColumns.length<tmpAttrColumns.length))
                mAttrColumns = tmpAttrColumns;
        }        
    }

    /**
     * Returns true as soon as any of the link, node or path children exists, even if it carries no
     * attributes. Non-blank attribute values are stored as given, without trimming.
     */
    private boolean parseNetworkFeatures(XMLDOMParser parser, Node nd) {
      String attr = null;

      boolean networkTheme = false;

      Node linkNd = XMLDOMParser.getSubElement(nd, "link");
      if (linkNd != null) {
        networkTheme = true;

        attr = XMLDOMParser.getAttribute(linkNd, "style");
        if (attr != null && attr.trim().length() > 0)
          linkStyle = attr;

        attr = XMLDOMParser.getAttribute(linkNd, "direction_style");
        if (attr != null && attr.trim().length() > 0)
          directionStyle = attr;
        attr = XMLDOMParser.getAttribute(linkNd, "bidirection_style");
        if (attr != null && attr.trim().length() > 0)
          bidirectionStyle = attr;

        attr = XMLDOMParser.getAttribute(linkNd, "direction_position");
        // An unparseable value resets the position to 0.75; a parsed value outside 0..1 is kept,
        // because setDirectionPosition's clamp is bypassed.
        if (attr != null && attr.trim().length() > 0) {
          try {
            dirPosition = Double.parseDouble(attr);
          } catch (Exception e) {
            dirPosition = 0.75;
          }
        }

        attr = XMLDOMParser.getAttribute(linkNd, "direction_markersize");
        if (attr != null && attr.trim().length() > 0) 
        {
          // A size string that SizeDefinition cannot parse falls back to 8.0 with no unit.
          dirStyleSize = SizeDefinition.parse(attr.trim());
          if ( dirStyleSize == null )
              dirStyleSize = new SizeDefinition(8.0,null);
        }

        attr = XMLDOMParser.getAttribute(linkNd, "direction_multimarker");
        if (attr != null && attr.trim().length() > 0) {
          // This can only turn multiple markers on; any other value leaves the previous setting.
          if (attr.trim().equalsIgnoreCase("true"))
            multipleMarker = true;
        }
      }

      Node nodeNd = XMLDOMParser.getSubElement(nd, "node");
      if (nodeNd != null) {
        networkTheme = true;

        attr = XMLDOMParser.getAttribute(nodeNd, "style");
        if (attr != null && attr.trim().length() > 0)
          nodeStyle = attr;

        attr = XMLDOMParser.getAttribute(nodeNd, "markersize");
        if (attr != null && attr.trim().length() > 0) 
        {
          // An unparseable markersize falls back to 8.0 with no unit.
          nodeStyleSize = SizeDefinition.parse(attr.trim());
          if ( nodeStyleSize == null )
              nodeStyleSize = new SizeDefinition(8.0,null);
        }
      }

      Node pathNd = XMLDOMParser.getSubElement(nd, "path");
      if (pathNd != null) {
        networkTheme = true;

        attr = XMLDOMParser.getAttribute(pathNd, "ids");
        if (attr != null && attr.trim().length() > 0)
          idPaths = attr;

        attr = XMLDOMParser.getAttribute(pathNd, "styles");
        if (attr != null && attr.trim().length() > 0)
          pathStyles = attr;

      }

      return networkTheme;
    }

    /**
     * Each present child marks the rule as labeled. Blank column or style attributes leave the
     * corresponding field null.
     */
    private void parseNetworkLabels(XMLDOMParser parser, Node nd) {
      String attr = null;

      Node linkNd = XMLDOMParser.getSubElement(nd, "link");
      if (linkNd != null) {
        attr = XMLDOMParser.getAttribute(linkNd, "column");
        if (attr != null && attr.trim().length() > 0)
          linkLabelColumn = attr;

        attr = XMLDOMParser.getAttribute(linkNd, "style");
        if (attr != null && attr.trim().length() > 0)
          linkLabelStyle = attr;

        labeled = true;
      }


      Node nodeNd = XMLDOMParser.getSubElement(nd, "node");
      if (nodeNd != null) {

        attr = XMLDOMParser.getAttribute(nodeNd, "column");
        if (attr != null && attr.trim().length() > 0)
          nodeLabelColumn = attr;

        attr = XMLDOMParser.getAttribute(nodeNd, "style");
        if (attr != null && attr.trim().length() > 0)
          nodeLabelStyle = attr;

        labeled = true;
      }


      Node pathNd = XMLDOMParser.getSubElement(nd, "path");
      if (pathNd != null) {
        attr = XMLDOMParser.getAttribute(pathNd, "column");
        if (attr != null && attr.trim().length() > 0)
          pathLabelColumn = attr;

        attr = XMLDOMParser.getAttribute(pathNd, "style");
        if (attr != null && attr.trim().length() > 0)
          pathLabelStyle = attr;

        labeled = true;
      }

    }

    /** 
     * Get style name of a network link 
     */ 
    public String getLinkStyle() {
      return linkStyle;
    }

    public void setLinkStyle(String styleName) {
      linkStyle = styleName;
    }

    /** 
      * The style of a network node 
      */ 
    public String getNodeStyle() {
      return nodeStyle;
    }

    public void setNodeStyle(String styleName) {
      nodeStyle = styleName;
    }

    /** 
      * The style of a direction marker drawn on network link
      */ 
    public String getDirectionStyle() {
      return directionStyle;
    }

    public void setDirectionStyle(String styleName) {
      directionStyle = styleName;
    }

    /** 
      * The style of a bidirection marker drawn on network link
      */ 
    public String getBiDirectionStyle() {
      return bidirectionStyle;
    }

    public void setBiDirectionStyle(String styleName) {
      bidirectionStyle = styleName;
    }

    /** 
      * The SizeDefinition instance of the direction marker's style size
      */ 
    public SizeDefinition getDirectionStyleSize() {
      return dirStyleSize;
    }

    /** 
      * The value of the direction marker's style size as an integer
      */ 
    public int getDirectionStyleIntSize() {
      // Truncates toward zero, so a size of 7.9 yields 7.
      return (int)dirStyleSize.getValue();
    }

    /** 
      * The value of the direction marker's style size as a double
      */ 
    public double getDirectionStyleDoubleSize() {
      return dirStyleSize.getValue();
    }

    /** 
      * Set the style size as a double
      */ 
    public void setDirectionStyleDoubleSize( double size)
    {
        // Mutates the stored SizeDefinition in place. If that object was passed to
        // setDirectionStyleSize, the caller's instance changes too, and its unit is kept.
        dirStyleSize.setValue(size);
    }
    public void setDirectionStyleSize( int size )
    {
        dirStyleSize.setValue((double)size);
    }
    
    public void setDirectionStyleSize( SizeDefinition size )
    {
        // Null resets to the 8.0, no-unit default rather than clearing the size.
        if ( size == null )
            dirStyleSize = new SizeDefinition(8.0,null);
        else
            dirStyleSize = size;
    }

    public String getDirectionStyleUnit(){
        return dirStyleSize.getUnit();
    }

    public void setDirectionStyleUnit(String unit)
    {
        dirStyleSize.setUnit(unit);
    }

    public double getDirectionPosition(){
      return dirPosition;
    }

    /**
     * Clamps to the 0..1 range. For example, -0.2 is stored as 0.0, 1.5 as 1.0, and 0.5 is kept.
     */
    public void setDirectionPosition( double pos )
    {
        dirPosition = pos;
        if ( pos < 0 )
            dirPosition = 0.0;
        else if ( pos > 1)
            dirPosition = 1.0;
    }

    public boolean hasMultipleDirectionMarkers(){
      return multipleMarker;
    } 


    public boolean getMultipleDirectionMarkers()
    {
        return hasMultipleDirectionMarkers();
    }
    
    public void setMultipleDirectionMarkers(boolean value)
    {
        multipleMarker = value;
    }



    /** 
      * The style size of a network node as a SizeDefinition
      */ 
    public  SizeDefinition getNodeStyleSize() {
      return  nodeStyleSize;
    }
    
    /** 
      * Get the style size of a network node as an integer
      */ 
    public int getNodeStyleIntSize()
    {
        return (int)nodeStyleSize.getValue();
    }
      
      /** 
       * Get the style size of a node as a double
       */ 
    public double getNodeStyleDoubleSize()
    {
        return nodeStyleSize.getValue();
    }
    
    /** 
       * Set the style size of a network node
       */ 
    public void  setNodeStyleDoubleSize( double size )
    {
        // Changes the value in place on the shared SizeDefinition and keeps its unit.
        nodeStyleSize.setValue(size);
    }

    /** 
       * Set the style size of a network node
       */ 
    public void  setNodeStyleSize( int size )
    {
        nodeStyleSize.setValue((double)size);
    }

    public void setNodeStyleSize(SizeDefinition size)
    {
        // Null resets to a fresh 8.0 size with no unit; any other object is stored by reference.
        if (size == null)
            nodeStyleSize = new SizeDefinition(8.0,null);
        else
            nodeStyleSize = size;
    }
     
    public String getNodeStyleUnit()
    {
        return nodeStyleSize.getUnit();
    }
    
    public void setNodeStyleUnit(String unit)
    {
        nodeStyleSize.setUnit(unit);
    }

    public String getPathStyles(){
      return pathStyles;
    }
    public void setPathStyles(String styles){
      pathStyles = styles;
    }

    public String getPathIds(){
      return idPaths;
    }
    public void setPathIds(String pathIds){
      idPaths = pathIds;
    }

    public String getLinkLabelStyle(){
      return linkLabelStyle;
    }
    public void setLinkLabelStyle(String styleName) 
    {
      linkLabelStyle = styleName;
    }

    public String getLinkLabelColumn(){
      return linkLabelColumn;
    }
    public void setLinkLabelColumn(String column) 
    {
      linkLabelColumn = column;
    }

    public String getNodeLabelStyle(){
      return nodeLabelStyle;
    }
    public void setNodeLabelStyle(String styleName) 
    {
      nodeLabelStyle = styleName;
    }

    public String getNodeLabelColumn(){
      return nodeLabelColumn;
    }
    public void setNodeLabelColumn(String column) 
    {
      nodeLabelColumn = column;
    }

    public String getPathLabelStyle(){
      return pathLabelStyle;
    }
    public void setPathLabelStyle(String styleName) 
    {
      pathLabelStyle = styleName;
    }

    public String getPathLabelColumn(){
      return pathLabelColumn;
    }
    public void setPathLabelColumn(String column) 
    {
      pathLabelColumn = column;
    }

    
    public String getOrderByColumns()
    {
        return orderByColumns;
    }
    
    public void setOrderByColumns(String order)
    {
        orderByColumns = order;
    }
    
    public String getSortOrder()
    {
        return sortOrder;
    }

    public void setSortOrder(String sort)
    {
        // A null or unrecognised value defaults to "ASC". An accepted value keeps its case, so
        // "desc" stays lower-case, unlike the upper-cased value stored by parsing.
        if(sort==null || (!sort.equalsIgnoreCase("ASC") && !sort.equalsIgnoreCase("DESC")))
            sortOrder = "ASC";
        else
            sortOrder = sort;
    }
    
    public boolean getStarColumn()
    {
        return starColumn;
    }

    public void setStarColumn(boolean flag)
    {
        starColumn = flag;
    }

    /**
     * Static so it can be used without a rule instance. It builds one RenderingRule per style
     * child, in document order. It returns null when the node is not named "rendering", ignoring
     * case, or when it has no style children.
     */
    public static RenderingRule[] getRenderRules(XMLDOMParser parser, Node nd){
        RenderingRule[] rules = null;        
        if (parser == null && nd == null)
            return rules;
        if (!nd.getNodeName().equalsIgnoreCase("rendering"))
            return rules;
        ArrayList rdr = new ArrayList();        
        ArrayList styleNodes = XMLDOMParser.getSubElements(nd,"style");
        
        if (styleNodes != null) 
        {
            for (int i=0; i<styleNodes.size(); i++) 
            {
                Node child = (Node)(styleNodes.get(i));
                RenderingRule rule = new RenderingRule();
                String  name = XMLDOMParser.getAttribute(child,"name");
                if(name!=null && name.trim().length()>0)
                    rule.setStyleName(name.trim());
                String columns = XMLDOMParser.getAttribute(child,"value_columns");
                if(columns!=null && columns.trim().length()>0) 
                {
                    // Column lists are split on commas and each name is trimmed, e.g. " a, b "
                    // gives {"a","b"}.
                    ArrayList  al = Util.splitBy(columns, ",");
                    String [] columnNames = (String [])al.toArray(new String[al.size()]);
                    if(columnNames!=null) 
                    {
                        for (int k=0; k<columnNames.length; k++)
                            columnNames[k] = columnNames[k].trim();
                    }                    
                    rule.setStyleColumns(columnNames);
                }
                String minScale = XMLDOMParser.getAttribute(child, "min_scale");
                if (minScale != null && minScale.trim().length() > 0)
                {
                    // An unparseable scale is silently ignored, leaving whatever bound the
                    // RenderingRule already had.
                    try
                    {
                        rule.setMinScale(java.lang.Double.parseDouble(minScale.trim()));
                    }
                    catch (Exception e)
                    {
            
                    }
                }
                String maxScale = XMLDOMParser.getAttribute(child, "max_scale");
                if (maxScale != null && maxScale.trim().length() > 0)
                {
                    try
                    {
                        rule.setMaxScale(java.lang.Double.parseDouble(maxScale.trim()));
                    }
                    catch (Exception e)
                    {
            
                    }
                }


                Node labelNd = XMLDOMParser.getSubElement(child, "label");
                if (labelNd != null)
                {
                    // Each label property is copied as raw text and only when present, so absent
                    // attributes keep RenderingRule's own defaults.
                    String label_always_on = XMLDOMParser.getAttribute(labelNd, RenderingRule.LABEL_ALWAYS_ON_PROPERTY);
                    if (label_always_on != null)
                    {
                        rule.setLabelProperty(RenderingRule.LABEL_ALWAYS_ON_PROPERTY, label_always_on);
                    }

                    // no_repetitive_label
                    String no_repetitive_label = XMLDOMParser.getAttribute(labelNd, RenderingRule.NO_REPETITIVE_LABEL_PROPERTY);
                    if (no_repetitive_label != null)
                        rule.setLabelProperty(RenderingRule.NO_REPETITIVE_LABEL_PROPERTY, no_repetitive_label);

                    // upside_down_labels
                    String upside_down_labels = XMLDOMParser.getAttribute(labelNd, RenderingRule.UPSIDE_DOWN_LABELS_PROPERTY);
                    if (upside_down_labels != null)
                        rule.setLabelProperty(RenderingRule.UPSIDE_DOWN_LABELS_PROPERTY, upside_down_labels);

                    // allow_naked_points
                    String allow_naked_points = XMLDOMParser.getAttribute(labelNd, RenderingRule.ALLOW_NAKED_POINTS_PROPERTY);
                    if (allow_naked_points != null)
                        rule.setLabelProperty(RenderingRule.ALLOW_NAKED_POINTS_PROPERTY, allow_naked_points);

                }

                // Only the first substyle child is read. Its name, columns and changes attribute
                // are trimmed and set only when non-blank.
                Node substyle = XMLDOMParser.getSubElement(child,"substyle");
                if (substyle != null)
                {
                    String subname = XMLDOMParser.getAttribute(substyle,"name");
                    if (subname != null && subname.trim().length() > 0)
                        rule.setSubStyleName(subname.trim());
                    String subcolumns = XMLDOMParser.getAttribute(substyle, "value_columns");
                    if (subcolumns != null && subcolumns.trim().length() > 0)
                    {
                        ArrayList al = Util.splitBy(subcolumns, ",");
                        String [] subcolumnNames = (String[])al.toArray(new String[al.size()]);
                        if (subcolumnNames != null)
                        {
                            for (int k=0; k<subcolumnNames.length; k++)
                                subcolumnNames[k] = subcolumnNames[k].trim();
                        }
                        rule.setSubStyleColumns(subcolumnNames);
                    }
                    
                    String change = XMLDOMParser.getAttribute(substyle, "changes");
                    if (change != null && change.trim().length() >0)
                        rule.setSubStyleChangeProperty(change.trim());
                }
                rdr.add(rule);
            }
        }

        if (rdr.size() == 0)
            rules = null;
        else
             rules = (RenderingRule[])(rdr.toArray(new RenderingRule[rdr.size()]));
        return rules;
    }
    
    
    /**
     * Collects every value column from every style and its substyle, in document order and with
     * duplicates kept. For example, a style "a,b" with substyle "c" and a second style "a" gives
     * {a,b,c,a}. It returns null only for a node not named "rendering".
     */
    private String[] getValuesColumns(XMLDOMParser parser, Node nd){
        String[] columnNames = null;
        if (parser == null && nd == null)
            return columnNames;
        if (!nd.getNodeName().equalsIgnoreCase("rendering"))
            return columnNames;

        ArrayList rdr = new ArrayList();
        ArrayList<String> valCols = new ArrayList();

        ArrayList styleNodes = XMLDOMParser.getSubElements(nd,"style");
        if (styleNodes != null) {
            for (int i=0; i<styleNodes.size(); i++) {
                Node child = (Node)(styleNodes.get(i));

                String  name = XMLDOMParser.getAttribute(child,"value_columns");
                if(name!=null && name.trim().length()>0) {
                    ArrayList  al = Util.splitBy(name, ",");
                    columnNames = (String [])al.toArray(new String[al.size()]);
                    if(columnNames!=null) {
                        for (int k=0; k<columnNames.length; k++) {
                            columnNames[k] = columnNames[k].trim();
                            valCols.add(columnNames[k]);
                        }
                    }                    
                }
                Node substyle = XMLDOMParser.getSubElement(child,"substyle");
                if(substyle!=null) {
                    name = XMLDOMParser.getAttribute(substyle,"value_columns");
                    if(name!=null && name.trim().length()>0) {
                        ArrayList  al = Util.splitBy(name, ",");
                        columnNames = (String [])al.toArray(new String[al.size()]);
                        if(columnNames!=null) {
                            for (int k=0; k<columnNames.length; k++) {
                                columnNames[k] = columnNames[k].trim();
                                valCols.add(columnNames[k]);
                            }
                        }                    
                    }                    
                }
            }
        }
        
        // The collected list is returned as an array even when empty, so the caller can compare
        // lengths without a null check.
        columnNames = valCols.toArray(new String[valCols.size()]);

        return columnNames;
    }

    /**
     * Replacing these rules changes what getFeatureStyleName reports, since it prefers the first
     * rendering rule's style name.
     */
    public void setRenderingRules(RenderingRule[] rrules){
        renderRules = rrules;
    }

    public RenderingRule[] getRenderingRules(){
        return renderRules;
    }
  
}
