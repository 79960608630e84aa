/*
 * Describes a topology map theme and builds what is needed to draw it: it looks up one topology
 * layer in the all_sdo_topo_metadata view, resolves its owner, ids, tolerance and layer hierarchy,
 * builds the SQL query, sets up geometry, edge and node cache groups, and writes the theme out as
 * XML. There are three ways to build one: with a caller-supplied query, as a debug theme with
 * edge, node and face styles, or as a predefined theme made from styling rules. The predefined
 * path must run readMetadata before createPredefinedQueryString, because the query reads the
 * resolved featureTable and topoColumn. Per-SRID cache group names are created on demand and kept
 * in three Hashtables keyed by Integer SRID.
 */
package oracle.sdovis.theme;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Logger;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.RenderingRule;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.CacheMgr2;
import oracle.sdovis.ds.AbstractDBDataSource;
import oracle.sdovis.ds.DBDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.style.StylingRule;
import oracle.sdovis.util.JDBCUtil;
import oracle.sdovis.util.ORAWorkspaceJDBCUtil;

public class TopologyThemeDefinition extends VectorThemeDefinition {
	private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
	private static final int YIELD_COUNT = 20;

	/**
	 * Read and written through setASIS/getASIS; the predefined constructor forces it to false.
	 */
	boolean passThrough = true;

	String topoOwner = null;

	String topologyName = null;

	/**
	 * Filled from topology_id and used as the key of the second metadata query that walks the
	 * layer hierarchy.
	 */
	int topologyId = 0;

	double tolerance = 0.0;

	String featureTable = null;

	String topoColumn = null;

	int tgLayerId = 0;

	String tgLayerType = null;

	int tgLayerLevel = 0;

	int childLayerId = 0;

	String tableOwner = null;

	// 1 = normal, 2 = pinned ("all"), 3 = none
	int cachingMode = 1;

	/**
	 * Set only by the predefined constructor, from the connection; in other cases it stays null
	 * and is still passed to CacheMgr2 by the per-SRID create methods.
	 */
	String cacheSubRegionName = null;

	String cacheGeomGroup = null;

	/**
	 * Maps an Integer SRID to a geometry cache group name; entries are added only by
	 * createCacheGeomGroup and are never removed here.
	 */
	Hashtable sridGeomCache = new Hashtable(5);

	String cacheEdgeGroup = null;

	Hashtable sridEdgeCache = new Hashtable(5);

	String cacheNodeGroup = null;

	Hashtable sridNodeCache = new Hashtable(5);

	// Runtime objects

	String mQuery = null;

	boolean mPre9i = false;

	/**
	 * True only after the predefined constructor gets past its data-source check; it gates
	 * refreshPredefinedQueryString and setTopoViewParameters.
	 */
	boolean predefined = false;

	/**
	 * Default key is ROWID; it is emitted as key_column in the XML and copied into BasicThemeInfo.
	 */
	String mKeyColumn = "ROWID";

	PreparedStatement pstmt = null;

	String currentKey = null;

	/**
	 * Only element 0 shapes the query, but getXMLDefinition writes out every rule.
	 */
	StylingRule[] mStyleRules = null;

	// Rendering columns

	String renderStyleName = null;

	// Labeling columns

	String labelColumnName = null;

	String labelStyleName = null;

	// Test theme rendering columns

	String edgeSpatialColumn = "geometry";

	String nodeSpatialColumn = "geometry";

	String edgeStyle = null;

	String edgeLabelStyle = null;

	String edgeMarkerStyle = null;

	int edgeMarkerSize = 8;

	String nodeStyle = null;

	String nodeLabelStyle = null;

	int nodeMarkerSize = 8;

	String faceStyle = null;

	String faceLabelStyle = null;

	/**
	 * Set only by the test constructor; it makes getLabelColumns return id columns and
	 * getAttributes add mode="debug".
	 */
	boolean debugTheme = false;

	protected double minDistBetweenNodes = 0.5;

	/**
	 * Index tgLayerLevel holds this layer's id and each lower index holds its child layer, down to
	 * index 0; it stays null for level 0.
	 */
	int[] hierLayers = null;

	// Topology Views
	
	String topoView = null;
	
	/**
	 * When both topoView and this are non-null, they replace featureTable and topoColumn in the
	 * predefined query.
	 */
	String topoViewColumn = null;
	
	String connectionUser = null;

	/**
	 * Cached by getIndexTableName once it is non-null.
	 */
	String indexTableName = null;

	public TopologyThemeDefinition() {
		super();
	}

	// Constructor from query
	public TopologyThemeDefinition(String name, String dataSource,
			String query, String srid, String topoName, String featureTableName,
			String topoColumnName, String renderStyle, String labelColumn,
			String labelStyle, boolean passThrough) {

		// Name and data source are set before the metadata lookup, so a failed lookup still leaves
		// a named theme; its style names and srid are then never assigned.
		this.name = name;
		this.dataSource = dataSource;

		// Query is kept as given
		mQuery = query;

		if (! readMetadata(dataSource, topoName, featureTableName, topoColumnName))
		  return;

		this.passThrough = passThrough;
		this.renderStyleName = renderStyle;
		this.labelColumnName = labelColumn;
		this.labelStyleName = labelStyle;

		int id = 0;
		try {
			// A null or non-numeric SRID makes parseInt throw, so for example "abc" becomes 0.
			id = Integer.parseInt(srid);
		} catch (Exception e) {
			log.warning("Invalid SRID (0 is assigned).");
			id = 0;
		}
		this.srid = id;

	}

	// Constructor for test theme
	public TopologyThemeDefinition(String name, String dataSource,
			String srid, String topoName, String featureTable,
			String edgeStyleName, String edgeMarkerStyleName,
			int edgeMarkerSize, String edgeLabelStyleName,
			String nodeStyleName, String nodeLabelStyleName,
			String faceStyleName, String faceLabelStyleName, boolean passThrough) {

		// No metadata is read here, so topologyName and featureTable are used as given, and owner,
		// ids and tolerance keep their defaults.
		this.name = name;
		this.dataSource = dataSource;

		this.mQuery = null;

		this.topologyName = topoName;
		this.featureTable = featureTable;
		this.passThrough = passThrough;

		this.edgeStyle = edgeStyleName;
		this.nodeStyle = nodeStyleName;
		this.faceStyle = faceStyleName;

		this.edgeLabelStyle = edgeLabelStyleName;
		this.edgeMarkerStyle = edgeMarkerStyleName;
		this.edgeMarkerSize = edgeMarkerSize;
		this.nodeLabelStyle = nodeLabelStyleName;
		this.faceLabelStyle = faceLabelStyleName;

		this.debugTheme = true;

		int id = 0;
		try {
			id = Integer.parseInt(srid);
		} catch (Exception e) {
			log.warning("Invalid SRID (0 is assigned).");
			id = 0;
		}
		this.srid = id;
	}

	public TopologyThemeDefinition(String name, String dataSource,
			String topoName, String featureTableName, String topoColumnName,
			String keyColumnName, StylingRule[] styleRules, int srid,
			int cacheMode) {
		// Predefined Constructor

		if (styleRules == null || styleRules.length < 1) {
			// Without rules the object is left with no name, data source or query, and predefined
			// stays false.
			log.warning("There are no styling rules defined for this theme");
			return;
		}

		this.dataSource = dataSource;

		DBDataSource ds = (DBDataSource) DSManager.get(dataSource);
		if (ds == null) {
			log.severe("Could not get data source: " + dataSource);
			return;
		}

		mPre9i = ds.isPre9i();
		predefined = true;

		this.name = name;
		this.srid = srid;

		this.mStyleRules = styleRules;

		if (keyColumnName != null)
			mKeyColumn = keyColumnName;
		// Passing null for keyColumnName keeps ROWID as the key.
		passThrough = false;

		if (! readMetadata(dataSource, topoName, featureTableName, topoColumnName))
			return;

		// For example, a cacheMode of 0 or 4 falls back to normal caching (1).
		cachingMode = cacheMode;
		if (cacheMode != 1
				&& cacheMode != 2
				&& cacheMode != 3)
			cachingMode = 1;

		// These base names use the arguments as passed rather than the resolved names, e.g. "T",
		// "S.F" and "C" give "T_S.F_C_PDT_TOPO"; the per-SRID names use the resolved fields
		// instead.
		cacheGeomGroup = topoName + "_" + featureTableName + "_"
				+ topoColumnName + "_PDT_TOPO";
		cacheEdgeGroup = topoName + "_" + featureTableName + "_"
				+ topoColumnName + "_PDT_EDGE_TOPO";
		cacheNodeGroup = topoName + "_" + featureTableName + "_"
				+ topoColumnName + "_PDT_NODE_TOPO";

		Connection conn = null;
		boolean pinned = cachingMode == 2;
		
		// A failure here is only logged, so cacheSubRegionName may stay null and construction goes
		// on to build the query.
		try {
			conn = ds.getConnection();
			cacheSubRegionName = CacheMgr2.getSubRegionName(conn);
			CacheMgr2.createGeomGroup(cacheSubRegionName, cacheGeomGroup, 0, pinned);
			CacheMgr2.createGeomGroup(cacheSubRegionName, cacheEdgeGroup, 0, pinned);
			CacheMgr2.createGeomGroup(cacheSubRegionName, cacheNodeGroup, 0, pinned);
		} catch (Exception e) {
			log.severe(e.getMessage());
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
			}
		}

		// The loop runs once, so the theme's single render style, label column and label style
		// come from the first rule only.
		for (int i = 0; i < 1; i++) {
			this.renderStyleName = styleRules[i].getFeatureStyleName();
			this.labelColumnName = styleRules[i].getLabelColumn();
			this.labelStyleName = styleRules[i].getLabelStyleName();
		}

		mQuery = createPredefinedQueryString();
		log.finer("[Predefined Query - Topology Theme] " + mQuery);
	}

	/**
	 * Call this after changing the rules, the identifiable columns or the feature table, since
	 * none of their setters rebuild mQuery; a theme that is not predefined keeps its given query.
	 */
	public void refreshPredefinedQueryString() {
	    if (this.predefined) {
	        this.mQuery = createPredefinedQueryString();
	    }
	}
	
	/**
	 * Returns false when the data source is missing, when no catalogue row matches, or when any
	 * exception occurs; on success it fills the topology fields and the index table name as side
	 * effects.
	 */
	private boolean readMetadata(String dataSource, String topoName, String featureTableName,
			                         String topoColumnName) {
	    AbstractDBDataSource ds = (AbstractDBDataSource) DSManager.get(dataSource);
	    if (ds == null) {
	      log.severe("Could not get data source: " + dataSource);
	      return false;
	    }

	    connectionUser = ds.getUser();
	    
      Connection conn = null;
      String topName = topoName;
      String topOwner = connectionUser;
      
      // The owner is split off at the first dot, e.g. "SCOTT.LAND" gives owner SCOTT and name
      // LAND, and "A.B.C" gives A and "B.C"; without a dot the connection user is used.
      int idx = topoName.indexOf(".");
      if (idx > -1) {
        topOwner = topoName.substring(0,idx);
        topName = topoName.substring(idx+1,topoName.length());
      }
      
      // Without an owner prefix the database user is assumed
      String tbScheme = connectionUser;
      String tbName = featureTableName;
      
      int index = featureTableName.indexOf(".");
      if (index>-1) {
        tbScheme = featureTableName.substring(0,index);
        tbName = featureTableName.substring(index+1,featureTableName.length());
      }
      
      String topoquery = "select * from all_sdo_topo_metadata where topology = ? "
          + " and table_name = ? "
          + " and column_name = ? "
          + " and table_owner = ? "
          + " and owner = ?";

      log.info("[Topology Metadata Query] " + topoquery);
      
      PreparedStatement topoStmt = null;
      ResultSet rs = null;

      try {
        conn = ds.getConnection();
        // Only the unqualified table name is checked, with a null owner.
        boolean isVersionEnabled = ORAWorkspaceJDBCUtil.isVersionedTable(
            conn, null, tbName);
        topoStmt = conn.prepareStatement(topoquery);
        topoStmt.setString(1, topName.toUpperCase());

        // Version-enabled tables are registered under their '_LT' name
        if (!isVersionEnabled) {
          topoStmt.setString(2, tbName.toUpperCase());
        } else {
          topoStmt.setString(2, tbName.toUpperCase() + "_LT");
        }
        
        topoStmt.setString(3, topoColumnName.toUpperCase());
        topoStmt.setString(4, tbScheme.toUpperCase());
        topoStmt.setString(5, topOwner.toUpperCase());
        rs = topoStmt.executeQuery();
        // Only the first matching row is used.
        if (rs.next()) {
          topoOwner = rs.getString("owner");
          topologyName = rs.getString("topology");
          topologyId = rs.getInt("topology_id");
          // table_name comes from the catalogue, so for a version-enabled table featureTable keeps
          // the _LT suffix, with only the caller's schema prefix added in front as it was typed.
          tolerance = rs.getDouble("tolerance");
          // store featuretable with the schema information
          if (index < 0)
            featureTable = rs.getString("table_name");
          else 
            featureTable = featureTableName.substring(0, index) + "." 
                                                 + rs.getString("table_name");
          
          topoColumn = rs.getString("column_name");
          tgLayerId = rs.getInt("tg_layer_id");
          tgLayerType = rs.getString("tg_layer_type");
          tgLayerLevel = rs.getInt("tg_layer_level");
          childLayerId = rs.getInt("child_layer_id");
          tableOwner = rs.getString("table_owner");

          // get the layers hierarchy
          if(tgLayerLevel > 0) {
            // One slot for every level from 0 up to this layer's level.
            hierLayers = new int [tgLayerLevel +1];

            // A level-1 layer needs no extra query, since this row already names its only child.
            if(tgLayerLevel ==1) {
              hierLayers[1] = tgLayerId;
              hierLayers[0] = childLayerId;
            }
            else {
              // The first result set and statement are closed before the variables are reused,
              // because the finally block closes only the last ones.
              if(rs != null)
                rs.close();
              if(topoStmt != null)
                topoStmt.close();
              String hiersql = "select tg_layer_id, child_layer_id " +
              "from all_sdo_topo_metadata where topology_id = ? and owner = ?";

              topoStmt = conn.prepareStatement(hiersql);
              topoStmt.setInt(1, topologyId);
              topoStmt.setString(2, topoOwner);
              rs = topoStmt.executeQuery();
              // Maps tg_layer_id to child_layer_id as strings, for every layer of the topology
              // except those with a null child.
              Hashtable layerid = new Hashtable(10);
              while (rs.next()) {
                if(rs.getString(2) != null)           // not the lowest layer
                  layerid.put(rs.getString(1), rs.getString(2));
              }
              // Walks down from this layer, e.g. level 2, id 3 and links {3→2, 2→1} give
              // hierLayers [1, 2, 3]; a missing link makes toString throw, and the catch turns
              // that into a false return.
              int nextid =tgLayerId;
              int pos = tgLayerLevel;

              hierLayers[pos] = nextid;
              while(pos >0) {
                nextid = Integer.parseInt(layerid.get(String.valueOf(nextid)).toString());
                pos--;
                hierLayers[pos] =  nextid;
              }
            }
          }
          // get index table name
          getIndexTableName(conn);
        } else {
          log.severe("Unable to load Topology " + topName +
                     ", Table Name " + tbName + ", Column Name " + topoColumnName +
                     ", Table Owner " + tbScheme +
                     ", Topology Owner " + topOwner);
          return false;
        }
        
      } catch (Exception ex) {
        log.severe("Topology load metadata Exception: " + ex.getMessage());
        return false;
      } finally {
        if (rs != null)
          try { rs.close(); } catch (Exception re) {}
        if (topoStmt != null)
          try { topoStmt.close(); } catch (Exception re) {}
        if (conn != null)
          try { conn.close(); } catch (Exception re) {}
      }
      
      return true;
	}

	// set the content of passThrough
	public void setASIS(boolean v) {
		passThrough = v;
	}

	// get the content of passThrough
	public boolean getASIS() {
		return passThrough;
	}

	@Override
	public String getKeyColumn() {
		return mKeyColumn;
	}

	public String getCurrentKey() {
		return currentKey;
	}

	public boolean isPredefined() {
		return this.predefined;
	}

	/**
	 * Returns null until createCacheGeomGroup has run for this SRID.
	 */
	public String getCacheGeomGroupName(int SRid) {
		Integer id = new Integer(SRid);
		Object obj = sridGeomCache.get(id);
		if (obj != null) {
			return obj.toString();
		} else {
			return null;
		}
	}

	/**
	 * Returns the live table, not a copy.
	 */
	public Hashtable getSRidGeomCache() {
		return sridGeomCache;
	}

	/**
	 * Runs at most once per SRID; the name is recorded even if CacheMgr2 throws, e.g. T, S.F, C
	 * and SRID 4326 give "T_S.F_C_4326_PDT_TOPO".
	 */
	public void createCacheGeomGroup(int SRid) {
		Integer id = new Integer(SRid);
		if (sridGeomCache.get(id) != null) {
			log.info("Cache group for SRid " + SRid + " already exists.");
			return;
		}

		String CacheGeomGroup = this.topologyName + "_" + this.featureTable
				+ "_" + this.topoColumn + "_" + SRid + "_PDT_TOPO";
		log.finer("Cache group: " + CacheGeomGroup);

		boolean pinned = cachingMode == 2;
		try {
			CacheMgr2.createGeomGroup(cacheSubRegionName, CacheGeomGroup, 0, pinned);
		} catch (Exception e) {
			log.severe(e.getMessage());
		}

		sridGeomCache.put(id, CacheGeomGroup);
	}

	public String getCacheEdgeGroupName(int SRid) {
		Integer id = new Integer(SRid);
		Object obj = sridEdgeCache.get(id);
		if (obj != null) {
			return obj.toString();
		} else {
			return null;
		}
	}

	public Hashtable getSRidEdgeCache() {
		return sridEdgeCache;
	}

	/**
	 * Same pattern as createCacheGeomGroup, with the _PDT_EDGE_TOPO suffix and its own table.
	 */
	public void createCacheEdgeGroup(int SRid) {
		Integer id = new Integer(SRid);
		if (sridEdgeCache.get(id) != null) {
			log.info("Edge Cache group for SRid " + SRid
					+ " already exists.");
			return;
		}

		String CacheEdgeGroup = this.topologyName + "_" + this.featureTable
				+ "_" + this.topoColumn + "_" + SRid + "_PDT_EDGE_TOPO";
		log.finer("Edge Cache group: " + CacheEdgeGroup);

		boolean pinned = cachingMode == 2;
		try {
			CacheMgr2.createGeomGroup(cacheSubRegionName, CacheEdgeGroup, 0, pinned);
		} catch (Exception e) {
			log.severe(e.getMessage());
		}

		sridEdgeCache.put(id, CacheEdgeGroup);
	}

	public String getCacheNodeGroupName(int SRid) {
		Integer id = new Integer(SRid);
		Object obj = this.sridNodeCache.get(id);
		if (obj != null) {
			return obj.toString();
		} else {
			return null;
		}
	}

	public Hashtable getSRidNodeCache() {
		return sridNodeCache;
	}

	/**
	 * Same pattern as createCacheGeomGroup, with the _PDT_NODE_TOPO suffix and its own table.
	 */
	public void createCacheNodeGroup(int SRid) {
		Integer id = new Integer(SRid);
		if (sridNodeCache.get(id) != null) {
			log.info("Node Cache group for SRid " + SRid + " already exists.");
			return;
		}

		String CacheNodeGroup = this.topologyName + "_" + this.featureTable
				+ "_" + this.topoColumn + "_" + SRid + "_PDT_NODE_TOPO";
		log.finer("Node Cache group: " + CacheNodeGroup);

		boolean pinned = cachingMode == 2;
		try {
			CacheMgr2.createGeomGroup(cacheSubRegionName, CacheNodeGroup, 0, pinned);
		} catch (Exception e) {
			log.severe(e.getMessage());
		}

		sridNodeCache.put(id, CacheNodeGroup);
	}

	/**
	 * Gathers upper-cased attribute, style and sub-style column names from the first rule, without
	 * duplicates, and then adds identifiable column names as written; "name" and "NAME" can
	 * therefore both appear.
	 */
	private String createPredefinedQueryString() {
		String query = null;
		ArrayList attrs = new ArrayList(8);

		if (mStyleRules != null) {

			if (mStyleRules.length > 1) {
				log.warning("Topology theme uses just "
						+ "first styling rule. All other rules are ignored.");
			}
			for (int i = 0; i < 1; i++) {
				// Attribute columns
				String[] attrColumns = mStyleRules[i].getAttributeColumnsAsArray();
				if (attrColumns != null) {
					for (int k = 0; k < attrColumns.length; k++) {
						String upAttr = attrColumns[k].toUpperCase();
						if (!attrs.contains(upAttr))
							attrs.add(upAttr);
					}
				}

				// Style columns
				RenderingRule[] rrules = mStyleRules[i].getRenderingRules();
				if (rrules != null) {
					for (int k = 0; k < rrules.length; k++) {
						String styleColumns[] = rrules[k].getStyleColumns();
						if (styleColumns != null) {
							for (int l = 0; l < styleColumns.length; l++) {
								String styColumn = styleColumns[l]
										.toUpperCase();
								if (!attrs.contains(styColumn))
									attrs.add(styColumn);
							}
						}

						rrules[k].getSubStyleName();
						String[] subColumns = rrules[k].getSubStyleColumns();
						if (subColumns != null) {
							for (int l = 0; l < subColumns.length; l++) {
								String styColumn = subColumns[l].toUpperCase();
								if (!attrs.contains(styColumn))
									attrs.add(styColumn);
							}
						}
					}
				}
			}
		}

		if (getIdentifiableColumns() != null) {
			Field[] infoCols = getIdentifiableColumns();
			for (int k = 0; k < infoCols.length; k++) {
				int idx = attrs.indexOf(infoCols[k].getName());
				if (idx < 0)
					attrs.add(infoCols[k].getName());
			}
		}

		String table = this.featureTable;
		String column = this.topoColumn;
		// The view replaces the table only when both view parameters are set.
		if((topoView != null) && (topoViewColumn != null)) {
			table = topoView;
			column = topoViewColumn;
		}
		String attrColumns = "";
		for (int i = 0; i < attrs.size(); i++)
			attrColumns += ", " + attrs.get(i);

		if (this.mStyleRules != null && this.mStyleRules.length >= 1) {

			query = "";
			for (int i = 0; i < 1; i++) {
				StylingRule rule = mStyleRules[i];

				// Column order is the geometry, the quoted style name, the label column, the
				// quoted label style, the label function and then the attributes, e.g. "SELECT
				// TOPO, 'S', NAME, 'L', F, A FROM T".
				String subQuery = "SELECT " + column + ", '"
						+ rule.getFeatureStyleName() + "', "
						+ rule.getLabelColumn() + ", '"
						+ rule.getLabelStyleName() + "', "
						+ rule.getLabelFunction() + attrColumns + " FROM "
						+ table;

				if (mStyleRules[i].getFeatureCond() != null)
					subQuery += " WHERE " + mStyleRules[i].getFeatureCond();

				// Because the loop stops at i = 0, the UNION ALL branch never adds a second
				// select, and the result is always the first rule's query.
				if (mStyleRules.length == 1)
					query = subQuery;
				else {
					if (i > 0)
						query += " UNION ALL ";
					query += subQuery;
				}

			}
			return query;
		} else { // No rules defined
			// The null and -1 placeholders keep the same column positions as the rule-based
			// select.
			query = "SELECT " + column
					+ ", null, null, null, -1" + attrColumns + " FROM "
					+ table;
			return query;
		}

	}

	// Accessor methods

	public String getTopologyName() {
		return this.topologyName;
	}

	public void setTopologyName(String topology) {
		this.topologyName = topology;
	}

	public int getTopologyID() {
		return this.topologyId;
	}

	public double getTolerance() {
		return this.tolerance;
	}

	public String getTopologyOwner() {
		return this.topoOwner;
	}

	public String getFeatureTable() {
		return this.featureTable;
	}

	public void setFeatureTable(String table) {
		this.featureTable = table;
	}

	public String getTopoGeometryColumn() {
		return this.topoColumn;
	}

	public void setTopoGeometryColumn(String column) {
		this.topoColumn = column;
	}

	public int getTopoLayerID() {
		return this.tgLayerId;
	}

	public String getTopoLayerType() {
		return this.tgLayerType;
	}

	public int getTopoLayerLevel() {
		return this.tgLayerLevel;
	}

	public int getChildLayerID() {
		return this.childLayerId;
	}

	public String getTableOwner() {
		return this.tableOwner;
	}

	public boolean isPre9i() {
		return mPre9i;
	}

	public String getQuery() {
		return mQuery;
	}

	public String getRenderStyle() {
		return renderStyleName;
	}

	public void setRenderStyle(String style) {
		this.renderStyleName = style;
	}

	public String getLabelColumn() {
		return labelColumnName;
	}

	public void setLabelColumn(String column) {
		this.labelColumnName = column;
	}

	public String getLabelStyle() {
		return labelStyleName;
	}

	public void setLabelStyle(String style) {
		this.labelStyleName = style;
	}

	public String getEdgeGeometryColumn() {
		return edgeSpatialColumn;
	}

	public String getNodeGeometryColumn() {
		return nodeSpatialColumn;
	}

	public String getEdgeStyle() {
		return edgeStyle;
	}

	public void setEdgeStyle(String style) {
		this.edgeStyle = style;
	}

	public String getEdgeLabelStyle() {
		return edgeLabelStyle;
	}

	public void setEdgeLabelStyle(String style) {
		this.edgeLabelStyle = style;
	}

	public String getEdgeMarkerStyle() {
		return edgeMarkerStyle;
	}

	public void setEdgeMarkerStyle(String style) {
		this.edgeMarkerStyle = style;
	}

	public int getEdgeMarkerSize() {
		return edgeMarkerSize;
	}

	public void setEdgeMarkerSize(int size) {
		this.edgeMarkerSize = size;
	}

	public String getNodeStyle() {
		return nodeStyle;
	}

	public void setNodeStyle(String style) {
		this.nodeStyle = style;
	}

	public String getNodeLabelStyle() {
		return nodeLabelStyle;
	}

	public void setNodeLabelStyle(String style) {
		this.nodeLabelStyle = style;
	}

	public int getNodeMarkerSize() {
		return nodeMarkerSize;
	}

	public void setNodeMarkerSize(int size) {
		this.nodeMarkerSize = size;
	}

	public String getFaceStyle() {
		return faceStyle;
	}

	public void setFaceStyle(String style) {
		this.faceStyle = style;
	}

	public String getFaceLabelStyle() {
		return faceLabelStyle;
	}

	public void setFaceLabelStyle(String style) {
		this.faceLabelStyle = style;
	}

	public boolean getDebugTheme() {
		return debugTheme;
	}

	public int getCachingMode() {
		return cachingMode;
	}

	public String getCacheSubRegion() {
		return cacheSubRegionName;
	}

	public String getCacheGeomGroup() {
		return cacheGeomGroup;
	}

	public String getCacheEdgeGroup() {
		return cacheEdgeGroup;
	}

	public String getCacheNodeGroup() {
		return cacheNodeGroup;
	}

	public double getMinDistBetweenNodes() {
		return this.minDistBetweenNodes;
	}

	public void setMinDistBetweenNodes(double dist) {
		this.minDistBetweenNodes = dist;
	}

	public int[] getLayersHierarchy() {
		return this.hierLayers;
	}
	
	// XML definition
	@Override
	public String getThemeType() {
		return "TOPOLOGY";
	}

	/**
	 * Writes the XML header, then the styling_rules element with its common and topology
	 * attributes, then hidden_info, then one rule element for every styling rule.
	 */
	@Override
	public String getXMLDefinition() {

		StringBuffer xmlDef = new StringBuffer(2048);

		xmlDef.append("<?xml version=\"1.0\" standalone=\"yes\"?>\n");
		xmlDef.append("<styling_rules");
		getCommonAttributes(xmlDef);
		xmlDef.append(getAttributes());
		xmlDef.append(">\n");
		getInfoFields(xmlDef);

		StylingRule[] rules = mStyleRules;
		if (rules != null) {
			for (int i = 0; i < rules.length; i++) {
				StylingRule sr = rules[i];

				xmlDef.append("  <rule" + PredGeomThemeDefinition.getRuleAttributes(sr)
						+ ">\n");
				xmlDef.append(PredGeomThemeDefinition.getRuleFeatures(sr));
				xmlDef.append(PredGeomThemeDefinition.getRuleLabel(sr));
				xmlDef.append("  </rule>\n");
			}
		}
		xmlDef.append("</styling_rules>");

		return xmlDef.toString();
	}

	/**
	 * topology_name is left out when the name is null.
	 */
	public String getAttributes() {
		String topoAttr = "";
		if (this.topologyName != null) {
			topoAttr += " topology_name=\"" + this.topologyName + "\"";
		}
		if (debugTheme) {
			topoAttr += " mode=\"debug\"";
		}
		return topoAttr;
	}

	void getCommonAttributes(StringBuffer xmlAttr) {
		String themeType = this.getThemeType();
		if ((themeType != null) && (themeType.trim().length() > 0)) {
			xmlAttr.append(" theme_type=\"" + themeType + "\"");
		}
		String key = this.getKeyColumn();
		if ((key != null) && (key.trim().length() > 0)) {
			xmlAttr.append(" key_column=\"" + key + "\"");
		}
		int cm = this.getCachingMode();
		String caching = "normal";
		if (cm == 2) {
			caching = "all";
		} else if (cm == 3) {
			caching = "none";
		}
		// caching is always one of the three mapped words, so this attribute is always written.
		if ((caching != null) && (caching.trim().length() > 0)) {
			xmlAttr.append(" caching=\"" + caching + "\"");
		}
	}

	/**
	 * Writes nothing when there are no identifiable columns; otherwise writes one field element
	 * for each, with column and display name.
	 */
	void getInfoFields(StringBuffer infoFields) {
		if ((identifiableColumns == null)
				|| (identifiableColumns.length == 0)) {
			return;
		}

		infoFields.append("  <hidden_info>\n");
		for (int i = 0; i < identifiableColumns.length; i++) {
			infoFields.append("    <field column=\""
					+ identifiableColumns[i].getName() + "\"" + " name=\""
					+ identifiableColumns[i].getDisplayName() + "\"/>\n");
		}
		infoFields.append("  </hidden_info>\n");
	}
	
	// Topology Views
	
	public String getTopoView() {
		return topoView;
	}

	public String getTopoViewColumn() {
		return topoViewColumn;
	}

	/**
	 * The query is rebuilt only for predefined themes when both values are non-null; clearing
	 * either one stores it but leaves mQuery as it was until refreshPredefinedQueryString is
	 * called.
	 */
	public void setTopoViewParameters(String viewName, String viewcolumnName) {
		this.topoView = viewName;
		this.topoViewColumn = viewcolumnName;
		if (predefined && topoView != null && topoViewColumn != null) {
			mQuery = createPredefinedQueryString();
			log.finer("[Predefined Query - Topology Theme] " + mQuery);
		}
	}
	
	public String getConnectionUser() {
		return this.connectionUser;
	}

	public StylingRule[] getStylingRules() {
		return mStyleRules;
	}

	/**
	 * Does not rebuild mQuery; call refreshPredefinedQueryString afterwards.
	 */
	public void setStylingRules(StylingRule[] rules) {
		mStyleRules = rules;
	}
	
	// return a BasicThemeInfo object
	@Override
	public BasicThemeInfo getBasicThemeInfo() {

	  // Base table and spatial column are the resolved featureTable and topoColumn, not any
	  // topology view.
	  BasicThemeInfo ti = new BasicThemeInfo();
	  
	  ti.setName(getName());
    ti.setBaseTable(this.featureTable);
    ti.setType("TOPOLOGY");
    ti.setKeyColumn(getKeyColumn());
    ti.setSrid(getSrid());

    ti.setSpatialColumn(topoColumn);

    return ti;
	}

	// Runtime methods
	@Override
	public String[] getRenderingStyles() {
		// Returns at most one name, upper-cased, or null when no render style is set.
		if (renderStyleName == null) {
			return null;
		} else {
			String[] styleNames = new String[1];
			styleNames[0] = renderStyleName.toUpperCase();
			return styleNames;
		}
	}

	@Override
	public String[] getLabelingStyles() {
		if (labelStyleName == null) {
			return null;
		} else {
			String[] styleNames = new String[1];
			styleNames[0] = labelStyleName.toUpperCase();
			return styleNames;
		}
	}

	@Override
	public String[] getLabelColumns() {
		String[] columns = null;
		// Outside debug mode the single label column is returned; in debug mode the edge_id,
		// node_id and face_id columns are returned for each label style that is set, or null when
		// none is.
		if (debugTheme == false) {
			if (labelColumnName != null) {
				columns = new String[1];
				columns[0] = labelColumnName;
			}
		} else {
			ArrayList<String> lbcols = new ArrayList<String>();
			if (edgeLabelStyle != null) {
				lbcols.add("edge_id");
			}
			if (nodeLabelStyle != null) {
				lbcols.add("node_id");
			}
			if (faceLabelStyle != null) {
				lbcols.add("face_id");
			}
			if (lbcols.size() > 0) {
				columns = lbcols.toArray(new String[lbcols.size()]);
			}
		}

		return columns;
	}

	/**
	 * Only a non-null result is cached, so a null lookup is tried again on the next call.
	 */
	public String getIndexTableName(Connection conn) {
	  if(indexTableName != null)
	    return indexTableName;

    indexTableName = JDBCUtil.getIndexTableName(conn, this.featureTable,
                                                this.tableOwner, this.topoColumn);
	  return indexTableName;
	}

}
