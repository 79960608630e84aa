/*
 * Builds and holds the definition of a network map theme. It reads the network's metadata row from
 * the database, then assembles SQL text that fetches link, node and path geometries in the shape
 * that the network's geometry type (SDO_GEOMETRY, LRS_GEOMETRY or TOPO_GEOMETRY) needs. Each of
 * the four constructors calls readMetadata first and stops early if it fails, because every query
 * builder depends on the table, column and geometry-type fields it fills. The query builders share
 * the schema-prefix rule, the label fields and the predefined key-column flag, and they are rerun
 * whenever labels or key columns change. Setters copy style changes into the first styling rule,
 * which getXMLDefinition writes out as XML.
 */
package oracle.sdovis.theme;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Logger;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.SizeDefinition;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.CacheMgr2;
import oracle.sdovis.TopologyTheme;
import oracle.sdovis.ds.AbstractDBDataSource;
import oracle.sdovis.ds.DBDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.style.StylingRule;
import oracle.sdovis.util.Util;

import org.owasp.esapi.ESAPI;

/**
 * Theme definition of type NETWORK. Most fields stay at their defaults if a constructor returns
 * early after a failed data source lookup or metadata read.
 */
public class NetworkThemeDefinition extends ThemeDefinition {
	
	private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

	/**
	 * Reported through setASIS and getASIS; the styling-rule constructor forces it to false.
	 */
	boolean passThrough = true;
	String networkOwner = null;
	String networkName = null;
	int networkId = 0;
	/**
	 * Filled from no_of_hierarchy_levels when the metadata row is read.
	 */
	int hierachyLevels =1;
	String networkCategory = null;
	String geometryType = null;
	String networkType = null;

	String lrsTableName = null;
	String lrsGeomColumn = null;
	String nodeTableName = null;
	String nodeGeomColumn = null;
	String nodeCostColumn = null;
	String linkTableName = null;
	String linkGeomColumn = null;
	String linkDirection = null;
	String linkCostColumn = null;
	String pathTableName = null;
	String pathGeomColumn = null;
	String pathLinkTableName = null;
	String linkStyle = null; 
	String nodeStyle = null; 
       	String directionStyle = null;
	String bidirectionStyle = null;
      	/**
      	 * Default direction marker size; replaced by the constructor argument or by the first
      	 * styling rule that has a link style.
      	 */
      	SizeDefinition dirStyleSize = new SizeDefinition(8.0, null);
	boolean multipleMarker = false;
	SizeDefinition nodeStyleSize = new SizeDefinition(5.0, null);
	/**
	 * Parallel to idPaths and pathQuery: index k holds the style for path idPaths[k], or null when
	 * fewer styles than ids were given.
	 */
	String[] pathStyles = null;	
	/**
	 * Parsed path ids; an entry of 0 marks an id that failed to parse, and its query slot is
	 * skipped.
	 */
	int[] idPaths = null; 
	String linkLabelStyle = null;
	String linkLabelColumn= null;
	String nodeLabelStyle = null;
	String nodeLabelColumn= null;
	String pathLabelStyle = null;
	String pathLabelColumn= null;	
	String linkQuery = null;
	String nodeQuery = null;
	/**
	 * One query per path id; a null slot means no query is run for that path.
	 */
	String[] pathQuery = null; 
	/**
	 * Default relative position of the direction marker along a link.
	 */
	double linkDirectionPosition = 0.85;
	int networkLevel = 1;	
	public static final String DIJKSTRA_ALGORITHM = "DIJKSTRA";
	public static final String ASEARCH_ALGORITHM = "ASEARCH";
	public static final String WITHINCOST_ALGORITHM = "WITHINCOST";
	String spAlgorithm = null;
	String spStyle  = null;
	int spStartNode = 0;
	int spEndNode = 0;
	String spStartStyle = null;
	String spEndStyle = null;
	int[] spIDS = null;
	/**
	 * Set only by the within-cost constructor.
	 */
	double spCost = 0f;

	/**
	 * True only for themes built from styling rules; it makes link and node queries lead with a
	 * key column and makes setNetworkThemeLabels do nothing.
	 */
	boolean predefined = false;
	String mBaseTable = null;
	/**
	 * Fallback key for getNodeKeyColumn and getLinkKeyColumn when no specific key column is set.
	 */
	String mKeyColumn = "ROWID";
	/**
	 * First styling rule of a predefined theme; setters mirror their changes into it, and
	 * getXMLDefinition writes it out.
	 */
	StylingRule mSRule = null;
	PreparedStatement pstmt = null;
	String currentKey = null;
	
	/**
	 * 1, 2 or 3: mode 2 creates pinned cache groups, and getCommonAttributes writes 2 as "all", 3
	 * as "none" and anything else as "normal".
	 */
	int cachingMode = 1;
	
	String cacheSubRegionName = null;
        String linkCacheGroup = null;
        String nodeCacheGroup = null;
	/**
	 * Maps an Integer SRID to the name of the link cache group created for it by
	 * createLinkCacheGroup.
	 */
	Hashtable sridLinkCache = new Hashtable(5);  		
	Hashtable sridNodeCache = new Hashtable(5);		
	boolean bidirectionAttr = false;
	/**
	 * Compared case-insensitively with networkOwner; only when they differ do table names in
	 * queries get an "owner." prefix.
	 */
	String connectionUser = null;
	String nodeKeyColumn = null;
	String linkKeyColumn = null;
        String topologyName = null;

	/**
	 * Built only when the geometry type is TOPO_GEOMETRY and a node or link style is set;
	 * otherwise stays null.
	 */
	TopologyTheme nodeFeaturesTheme = null;
	TopologyTheme linkFeaturesTheme = null;


	/**
	 * Ad-hoc theme styled from explicit arguments. The order matters: readMetadata fills the
	 * geometry type and table names, and bidirectionAttr must be known before rewriteLinkQuery,
	 * which adds the bidirected column when it exists.
	 */
	public NetworkThemeDefinition(
		String name,	
		String dataSource,
		String netName,
		String linkStyle,
		String directionStyle,
		double linkDirectionPosition,
		int directionMarkerSize,
		String nodeStyle,
		int nodeMarkerSize,
		String pathIds,
		String pathStyles, 
		int netLevel,
		boolean passThrough
		) {

		this.name = name;
		this.dataSource = dataSource;
		DBDataSource ds = (DBDataSource)DSManager.get(dataSource);
		if ( ds == null ) {  
			log.severe("Unable to get data source " + dataSource );
			return;
		}
    		is9i = ds.is9i();
		if (!readMetadata( dataSource,netName )) {
			return;
		}
		bidirectionAttr = bidirectionAttrExists( dataSource);
		this.linkStyle = linkStyle;
		this.directionStyle = directionStyle;
		this.linkDirectionPosition = linkDirectionPosition;
		// The int marker sizes overwrite the value of the default size objects in place.
		this.dirStyleSize.setValue(directionMarkerSize);
		rewriteLinkQuery();
		this.nodeStyle = nodeStyle;
		this.nodeStyleSize.setValue(nodeMarkerSize);
		rewriteNodeQuery();
		// Runs after readMetadata because it branches on geometryType and uses the link and path
		// table names.
		generatePathQueries( pathIds,pathStyles );
		this.networkLevel = netLevel;
		this.passThrough = passThrough;
		
	}

	/**
	 * Predefined theme built from styling rules, with cache groups created in the data source's
	 * cache sub-region.
	 */
	public NetworkThemeDefinition(
		String name,	
		String dataSource,
		String netname,
		int netLevel,
		StylingRule[] styleRules,
		int srid,
		int cacheMode
		) {
		
		this.dataSource = dataSource;
		
		DBDataSource ds = (DBDataSource)DSManager.get(dataSource);
		if ( ds == null ) {  
			log.severe("Unable to get data source " + dataSource );
			return;
		}
    		Connection conn = null;
    		is9i = ds.is9i();

		predefined = true;
		this.name = name;
		this.srid = srid;
		networkLevel = netLevel;
		passThrough =false;

		// Levels below 1 are clamped, so a level of 0 or -2 becomes 1.
		if (netLevel < 1) {
			networkLevel = 1;
			log.warning("Invalid network level (level 1 is assumed).");
		}
		
		if (!readMetadata(dataSource,netname)) {
			return;
		}
		bidirectionAttr = bidirectionAttrExists( dataSource);
		
		if ((styleRules == null)||(styleRules.length < 1)) {
			log.warning("There are no styling rules defined for this theme");
			return;
		}

		// Modes outside 1 to 3 fall back to 1; for example, 5 behaves as normal caching.
		cachingMode = cacheMode;
		if ( (cacheMode != 1) &&
			(cacheMode != 2) &&
			(cacheMode != 3) )
			cachingMode = 1;

		// Group names use netname exactly as passed, so "ROADS" gives "ROADS_LINK_PDT_NET" and
		// "ROADS_NODE_PDT_NET".
		linkCacheGroup = netname + "_LINK_PDT_NET";
                nodeCacheGroup = netname + "_NODE_PDT_NET";
                boolean pinned = (cachingMode == 2);
		try {

        		// The sub-region is looked up from the connection and created if it is missing,
        		// then both groups are created; any failure is only logged, construction
        		// continues, and the connection is closed in finally.
        		conn = ds.getConnection();
        		cacheSubRegionName = CacheMgr2.getSubRegionName(conn);
        		if (CacheMgr2.getSubRegion(cacheSubRegionName) == null)
                		CacheMgr2.createSubRegion(conn);
                	CacheMgr2.createGeomGroup(cacheSubRegionName, linkCacheGroup, 0, pinned);
                	CacheMgr2.createGeomGroup(cacheSubRegionName, nodeCacheGroup, 0, pinned);
			
		} catch (Exception e) {
                	log.severe(e.getMessage());
		} finally {
			try {
				if (conn != null)
					conn.close();
			} catch (Exception ex) {
			  	log.warning(ex.getMessage());	
			}
		}	
	 
			
			
		if ( styleRules == null ) {
			log.warning("Styling rules has not been defined.");
			return;
		}
		
              // Only the first rule is kept for XML output and setter mirroring, even when later
              // rules supply the link, node or path settings below.
              mSRule = styleRules[0];
		// The first rule with a link style and the first with a node style win. A later rule is
		// still used if the earlier rebuild left the query null, for instance because the geometry
		// type matched no branch.
		for (int i=0; i< styleRules.length;i++) {
			if (styleRules[i].getLinkStyle() != null) {
				if (linkQuery != null) 
					log.warning("Link query already defined on a previous rule.");
				else {
			  		linkStyle = styleRules[i].getLinkStyle();
			  		directionStyle = styleRules[i].getDirectionStyle();
			  		bidirectionStyle = styleRules[i].getBiDirectionStyle();
			  		linkDirectionPosition = styleRules[i].getDirectionPosition();
			  		dirStyleSize = styleRules[i].getDirectionStyleSize();
			  		multipleMarker = styleRules[i].hasMultipleDirectionMarkers();
		      			linkLabelStyle = styleRules[i].getLinkLabelStyle();
		      			linkLabelColumn = styleRules[i].getLinkLabelColumn();
		  	  		rewriteLinkQuery();
				}	
			}
			if (styleRules[i].getNodeStyle() != null) {
				if (nodeQuery != null) 
					log.warning("Node query already defined on a previous rule.");
				else {
			  	  nodeStyle = styleRules[i].getNodeStyle();
			  	  nodeStyleSize = styleRules[i].getNodeStyleSize();
		      		  nodeLabelStyle = styleRules[i].getNodeLabelStyle();
		      		  nodeLabelColumn = styleRules[i].getNodeLabelColumn();
		  	  	  rewriteNodeQuery();
				}
			}

			// pathQuery becomes non-null only when a rule has path ids, so rules without ids are
			// skipped until one with ids is found.
			if ( pathQuery != null) 
				log.warning("Path query already defined on a previous rule.");
			else { 
		  		generatePathQueries( styleRules[i].getPathIds(), styleRules[i].getPathStyles() );
			  	pathLabelStyle = styleRules[i].getPathLabelStyle();
		  		pathLabelColumn = styleRules[i].getPathLabelColumn();
	      	  		// generatePathQueries builds unlabelled queries; this rebuild then joins in
	      	  		// the path label column when both path label fields are set.
	      	  		rewritePathQueries();
			}		
		}
	}

	/**
	 * Shortest-path theme: it stores the algorithm name, end nodes and styles as given and builds
	 * no link, node or path queries.
	 */
	public NetworkThemeDefinition(
		String name,
		String dataSource,
		String netName,
		String algorithm,
		int startNode,
		int endNode,
		String linkStyle,
		String startStyle, 
		String endStyle,
		int netLevel,
		boolean passThrough
		) {

		this.name = name;
		this.dataSource = dataSource;
		if (!readMetadata( dataSource,netName )) {
			return;
		}
		this.spAlgorithm = algorithm;
	    	this.spStyle = linkStyle;
		this.spStartNode = startNode;
		this.spEndNode = endNode;
		this.spStartStyle = startStyle;
		this.spEndStyle = endStyle;
		this.networkLevel = netLevel;
		this.passThrough = passThrough;
	}		        
	
	/**
	 * Within-cost theme: the algorithm is fixed to WITHINCOST_ALGORITHM, the end node stays 0 and
	 * the cost limit is stored.
	 */
	public NetworkThemeDefinition(
		String name,
		String dataSource,
		String netName,
		int startNode,
		String startStyle,
		String linkStyle,
		double cost,
		int netLevel,
		boolean passThrough
		) {

		this.name = name;
		this.dataSource = dataSource;
		if (!readMetadata( dataSource,netName )) {
			return;
		}
		this.spAlgorithm = WITHINCOST_ALGORITHM;
	    	this.spStyle = linkStyle;
		this.spStartNode = startNode;
		this.spStartStyle = startStyle;
		this.spCost = cost;
		this.networkLevel =netLevel;
		this.passThrough = passThrough;
	}		        


	
	/**
	 * For example, with connection user SCOTT, owner MDSYS, a predefined theme keyed on ROWID,
	 * link geometry column GEOM, link table LINKS, a bidirected column and no labels, the SDO
	 * branch gives "select ROWID, GEOM, bidirected from MDSYS.LINKS".
	 */
	public void rewriteLinkQuery () {
		String tbSchema = "";
		if ((connectionUser != null) && (networkOwner != null) )
			if (!connectionUser.equalsIgnoreCase(networkOwner))
				tbSchema = networkOwner + "." ;
		String geokey = "";
		if (predefined)
			geokey = getLinkKeyColumn()+  ", " ;
		String bidirAttr = "";
		if (bidirectionAttr)
			bidirAttr = ", bidirected";
		// Reset first, so a null link style or an unmatched geometry type leaves no link query.
		linkQuery = null;
		if ( linkStyle != null ) {
			if ( geometryType.equals("SDO_GEOMETRY") ) {
		      	   	if ( linkLabelStyle != null && linkLabelColumn != null)
		      	      	 linkQuery = "select "+ geokey +
			  	    linkGeomColumn + ", " + linkLabelColumn +
				    bidirAttr +
				    " from " + tbSchema + linkTableName;
		   	else 
		      		 linkQuery = "select " +geokey +
			  	    linkGeomColumn  + 
			  	    bidirAttr +
				     " from " + tbSchema + linkTableName;
		   	}
			else if ( geometryType.equals("LRS_GEOMETRY") ) {
		      	   	 // The LRS branch reads geometry from the LRS table and never adds the
		      	   	 // bidirected column.
		      	   	 if ( linkLabelStyle != null && linkLabelColumn != null)
		      	     		 linkQuery = "select "+geokey +
			 	 	   lrsGeomColumn + ", " +  linkLabelColumn + 
			  		   " from " + tbSchema + lrsTableName;
		   	   	else 
		      	   		linkQuery = "select "+geokey +
			  			   lrsGeomColumn
			 			   + " from " +	tbSchema + lrsTableName;
			}
			else if ( geometryType.equals("TOPO_GEOMETRY") ) {
				// The topology branch both sets the query text and builds a separate
				// TopologyTheme, styled by one rule, that draws the links.
				linkQuery = "select "+geokey +
					linkGeomColumn + ", " +  linkLabelColumn + 
					bidirAttr +
					 " from " + tbSchema + linkTableName;
				StylingRule[] rules = new StylingRule[1];
				rules[0] = new StylingRule();
				if (bidirectionAttr) {
					String[] columns = new String[1];
					columns[0] = "bidirected";
					rules[0].setAttributeColumns(columns);
				}
				rules[0].setFeatureStyleName(linkStyle);
				if ( linkLabelStyle != null && linkLabelColumn != null) {
					rules[0].setLabelColumn(linkLabelColumn);
					rules[0].setLabelStyleName(linkLabelStyle);
					rules[0].setLabeFunction("1");
					rules[0].setLabeled(true);
				}
				// The topology theme is named after this theme with "_links" appended and keys its
				// features on ROWID.
				TopologyThemeDefinition def = new TopologyThemeDefinition(
					getName()+"_links",
					dataSource, 
                                 	topologyName,
                               		linkTableName,
					linkGeomColumn,
					"ROWID",
					rules,
					getSrid(),
					1);
								
				linkFeaturesTheme = new TopologyTheme(def);
			}
			else
				linkQuery = null;

		}
	}

	/**
	 * Builds the node query much as rewriteLinkQuery does. For LRS networks the key column is
	 * qualified with the LRS table name, since that query joins the LRS and node tables.
	 */
	public void rewriteNodeQuery () {
		String tbSchema = "";
		if ((connectionUser != null) && (networkOwner != null) )
			if (!connectionUser.equalsIgnoreCase(networkOwner))
				tbSchema = networkOwner + "." ;
		String geokey = "";
		String lrskey = "";
		if (predefined) {
			geokey = getNodeKeyColumn() + "," ;
			lrskey = tbSchema + lrsTableName + "." + getNodeKeyColumn()+ "," ;
		}
		// Reset first, so a null node style or an unmatched geometry type leaves no node query.
		nodeQuery = null;

		if ( nodeStyle != null ) {
			if ( geometryType.equals("SDO_GEOMETRY") ) {
		      	    if ( nodeLabelStyle != null && nodeLabelColumn != null)
	      	      		nodeQuery = "select "+geokey + nodeGeomColumn + ", " + nodeLabelColumn +" from " +
					 tbSchema + nodeTableName;
	      	    	else 
                            	nodeQuery = "select " +geokey + nodeGeomColumn + " from " + tbSchema + nodeTableName;
                        }
		    	else if ( geometryType.equals("LRS_GEOMETRY") ) {
			     // LRS nodes are joined to the LRS table on geom_id, and the query also returns
			     // the node's measure and geom_id; without labels it gives "select ...
			     // lrsGeomColumn, measure, LRS.geom_id from LRS inner join NODES on LRS.geom_id =
			     // NODES.geom_id".
			     if ( nodeLabelStyle != null && nodeLabelColumn != null) 
				nodeQuery = "select " + lrskey + lrsGeomColumn + ", measure, " + 
					tbSchema + lrsTableName + ".geom_id," + 
					tbSchema + nodeTableName + "." + nodeLabelColumn + " from " +
		      		        tbSchema + lrsTableName + " inner join " + tbSchema + nodeTableName +
		     			" on " +  tbSchema + lrsTableName + ".geom_id = " + tbSchema + nodeTableName + ".geom_id";
	      	   		else 
			 	     nodeQuery = "select " + lrskey + lrsGeomColumn + ", measure, " + 
			 		 tbSchema + lrsTableName + ".geom_id from " + tbSchema + lrsTableName + " inner join " + 
			 			tbSchema + nodeTableName +
			 		" on " + tbSchema + lrsTableName + ".geom_id = " + tbSchema + nodeTableName + ".geom_id";
		    	} 
			else if ( geometryType.equals("TOPO_GEOMETRY") ) {
	      	    		// As for links, a separate TopologyTheme named with "_nodes" appended is
	      	    		// built to draw the nodes.
	      	    		nodeQuery = "select " + geokey + nodeGeomColumn + ", " + nodeLabelColumn + 
					" from " + tbSchema + nodeTableName;
				StylingRule[] rules = new StylingRule[1];
				rules[0] = new StylingRule();
				rules[0].setFeatureStyleName(nodeStyle);
				if ( nodeLabelStyle != null && nodeLabelColumn != null) {
					rules[0].setLabelColumn(nodeLabelColumn);
					rules[0].setLabelStyleName(nodeLabelStyle);
					rules[0].setLabeFunction("1");
					rules[0].setLabeled(true);
				}
				TopologyThemeDefinition def = new TopologyThemeDefinition(
					getName()+"_nodes",
					dataSource, 
                                 	topologyName,
                               		nodeTableName,
					nodeGeomColumn,
					"ROWID",
					rules,
					getSrid(),
					1);
								
				nodeFeaturesTheme = new TopologyTheme(def);
			}
			else
			   nodeQuery = null;
		}
	}
	
	/**
	 * Rebuilds only slots that are already non-null and have a non-zero id, so generatePathQueries
	 * must have run first; unlike it, this version adds the path label column when both path label
	 * fields are set.
	 */
	public void rewritePathQueries() {
		if ( idPaths == null ) 
			return;
		String tbSchema = "";
		if ((connectionUser != null) && (networkOwner != null) )
			if (!connectionUser.equalsIgnoreCase(networkOwner))
				tbSchema = networkOwner + "." ;
		
		for (int i=0; i< idPaths.length; i++) {
		    	// Slots left null by generatePathQueries, or holding unparsable ids, stay as they
		    	// are.
		    	if ((pathQuery[i] == null) || (idPaths[i] == 0)) 
				continue;
			if ( pathLabelStyle!=null && pathLabelColumn != null)  {
				if ( geometryType.equals("SDO_GEOMETRY") ) {
					// The join runs from path to path links to links, and "order by seq_no"
					// returns the link geometries in path order.
					pathQuery[i] = "select " +  tbSchema + linkTableName + "." + linkGeomColumn + "," +
						tbSchema + pathTableName + "." + pathLabelColumn+
			        		" from " +
						tbSchema + pathTableName +
			          		" inner join " + tbSchema + pathLinkTableName +
			          		" on " + tbSchema + pathTableName + ".path_id = " + tbSchema + pathLinkTableName + ".path_id" +
			          		" inner join " + tbSchema + linkTableName +
			          		" on " + tbSchema + pathLinkTableName + ".link_id = " + tbSchema + linkTableName +".link_id" +
			          		" where " + tbSchema + pathLinkTableName + ".path_id = "+ idPaths[i] +
			          		" order by seq_no";

				} else if ( geometryType.equals("LRS_GEOMETRY") ) { 
					// The inline view mv_lrs_geom joins LRS rows to links on geom_id, so each path
					// link gets its LRS geometry with start and end measures.
					pathQuery[i] = "select mv_lrs_geom.*, " +
			        		tbSchema + pathTableName + "." + pathLabelColumn+ " from " +
						tbSchema + pathTableName +
			          		" inner join " + tbSchema + pathLinkTableName +
			          		" on " + tbSchema + pathTableName + ".path_id = " + tbSchema + pathLinkTableName + ".path_id" +
			          		" inner join (select " + lrsGeomColumn + ", link_id, start_measure, " +
			          		"end_measure from " + tbSchema + lrsTableName +
			          		" inner join " + tbSchema + linkTableName + 
			          		" on " + tbSchema + lrsTableName + ".geom_id = " + tbSchema + linkTableName + 
			          		".geom_id) mv_lrs_geom" +
			          		" on " + tbSchema + pathLinkTableName + ".link_id = mv_lrs_geom.link_id "+
			          		"where " + tbSchema + pathLinkTableName + ".path_id = "+ idPaths[i] +
			          		" order by seq_no";
				}  else if ( geometryType.equals("TOPO_GEOMETRY") ) {
					// Topology paths carry their own geometry, so the path table is read directly
					// by path_id.
					pathQuery[i] = "select " +  tbSchema + pathTableName + "." + pathGeomColumn + "," +
						tbSchema + pathTableName + "." + pathLabelColumn+
			        		" from " +
						tbSchema + pathTableName +
					" where path_id = " + idPaths[i];
			    	} else
				     pathQuery[i] = null; 
			}	
			else {
				if ( geometryType.equals("SDO_GEOMETRY") ) {
					pathQuery[i] = "select " + linkGeomColumn + " from " + 
						tbSchema + linkTableName + 
						" inner join " + tbSchema + pathLinkTableName +
						" on " + tbSchema + linkTableName + ".link_id = " + tbSchema + pathLinkTableName + ".link_id" +
						" where path_id = " + idPaths[i] +
						" order by seq_no";
		 		} else if ( geometryType.equals("LRS_GEOMETRY") ) {
					// Unlabelled variants repeat the queries that generatePathQueries builds.
					pathQuery[i] = "select mv_lrs_geom.* from " +
						"(select " + lrsGeomColumn + ", link_id, start_measure, " +
						"end_measure from " + tbSchema + lrsTableName +
			          		" inner join " + tbSchema + linkTableName +
			          		" on " + tbSchema + lrsTableName + ".geom_id = " + tbSchema + linkTableName + 
			          		".geom_id) mv_lrs_geom" +
			          		" inner join " + tbSchema + pathLinkTableName +
			          		" on mv_lrs_geom.link_id = " + tbSchema + pathLinkTableName + ".link_id " +
			          		"where path_id = " + idPaths[i] +
			          		" order by seq_no";
		    		}  else if ( geometryType.equals("TOPO_GEOMETRY") ) {
					pathQuery[i] = "select " + 
						tbSchema + pathTableName + "." + pathGeomColumn 
					+ " from " + tbSchema + pathTableName +
					" where path_id = " + idPaths[i];
			    	} else
					pathQuery[i] = null; 
			} 
    		}
	}

	
	/**
	 * Parses the comma-separated path ids and style names into parallel arrays and builds one
	 * unlabelled query per id. If the ids split into "3", "x", "7" and the styles into "red",
	 * "blue", then idPaths becomes [3, 0, 7], pathStyles becomes [red, blue, null] with a warning,
	 * slot 1 stays null, and for SDO slot 2 also stays null because it has no style.
	 */
	private void generatePathQueries(String pathIds, String pathStyleNames) {
		String tbSchema = "";
		if ((connectionUser != null) && (networkOwner != null) )
			if (!connectionUser.equalsIgnoreCase(networkOwner))
				tbSchema = networkOwner + "." ;
		if (pathIds != null) {
		  	ArrayList ids = Util.splitBy( pathIds,"," );
		  	// Any parse failure stores 0 for that position instead of stopping, so later ids keep
		  	// their positions.
		  	idPaths  = new int[ids.size()];
		  	for (int k=0; k< ids.size(); k++) {
        			try  {
	    	  			idPaths[k] = Integer.parseInt((String)ids.get(k));
        			}  catch (Exception  ex) {
				log.warning("Network Theme with invalid path Id.");
			  		idPaths[k] = 0; 
        			}
      		  	}
      	          	ArrayList styles = Util.splitBy( pathStyleNames,"," );
                 	// The array is sized by the id count, so extra styles are dropped and missing
                 	// ones stay null.
                 	pathStyles = new String[ ids.size() ];
                 	for (int k=0; k< styles.size() && k < pathStyles.length; k++) 
		   		pathStyles[k] = (String)styles.get(k);
		  	if ( ids.size() !=  styles.size() )
		    		log.warning("Each Path ID must have a Path Style.");
				
		  	pathQuery = new String[ids.size()]; 
		  	for (int i=0; i< ids.size(); i++) {

				pathQuery[i] = null;
	        		// Zero ids, whether parse failures or a literal 0, never get a query.
	        		if ( idPaths[i] == 0 ) continue;
				if ( geometryType.equals("SDO_GEOMETRY") ) {
		    			if ( pathStyles[i] != null )
						pathQuery[i] = "select " + linkGeomColumn + " from " + 
							tbSchema + linkTableName + 
							" inner join " + tbSchema + pathLinkTableName +
							" on " + tbSchema + linkTableName + ".link_id = " + tbSchema + pathLinkTableName + ".link_id" +
			 				" where path_id = " + idPaths[i] +
							" order by seq_no";
		  		}else if ( geometryType.equals("LRS_GEOMETRY") ) {
					// Unlike the SDO and topology branches, the LRS query is built even when the
					// path has no style.
					pathQuery[i] = "select mv_lrs_geom.* from " +
						"(select " + lrsGeomColumn + ", link_id, start_measure, " +
						"end_measure from " + tbSchema + lrsTableName +
			          		" inner join " + tbSchema + linkTableName +
			          		" on " + tbSchema + lrsTableName + ".geom_id = " + tbSchema + linkTableName + 
			          		".geom_id) mv_lrs_geom" +
			          		" inner join " + tbSchema + pathLinkTableName +
			          		" on mv_lrs_geom.link_id = " + tbSchema + pathLinkTableName + ".link_id " +
			          		"where path_id = " + idPaths[i] +
			          		" order by seq_no";
				} else if ( geometryType.equals("TOPO_GEOMETRY") ) {
    		  			if (pathStyles[i] != null) 
						pathQuery[i] = "select "  + pathGeomColumn
					+ " from " + tbSchema + pathTableName +
					" where path_id = " + idPaths[i];
			  	 	}	
				else
					pathQuery[i] = null;
		  	}
		 }
	}

	/**
	 * Reads the first matching metadata row into the fields. A plain name such as "roads" queries
	 * user_sdo_network_metadata for ROADS; a qualified name such as "scott.roads" queries
	 * all_sdo_network_metadata for network ROADS and owner SCOTT. The data source is looked up
	 * through the dataSource field, so callers set that field first; dataSrc only appears in the
	 * log message. The method returns false when no row matches or on any exception.
	 */
	private boolean readMetadata(String dataSrc, String netName) {
		String netquery = "select * from user_sdo_network_metadata where network = ?";
		// A null netName throws here, before the try block, and the exception reaches the
		// constructor.
		String networkParam = netName.toUpperCase();
		String ownerParam = null;
		
		AbstractDBDataSource ds = (AbstractDBDataSource)DSManager.get(dataSource);
		if ( ds == null ) {  
			log.severe("Unable to get data source: " + dataSrc );
			return false;
		}
		connectionUser = ds.getUser();
		// The owner defaults to the connection user and is replaced from the row only for
		// qualified names, which keeps the schema prefix empty for a user's own networks.
		networkOwner = connectionUser;
		int index = netName.indexOf(".");
		if ( index > -1) {
			String tbSchema = netName.substring(0,index);
			String ntName=netName.substring(index+1,netName.length());
		
			netquery = "select * from all_sdo_network_metadata where network = ?" +
				     " and owner = ?";
			networkParam = ntName.toUpperCase();
			ownerParam = tbSchema.toUpperCase();
		}

		Connection conn = null;
		log.info("[Network Metadata Query] " + netquery);
		PreparedStatement netStmt = null;
		ResultSet rs = null;
		try {
			conn = ds.getConnection();
			netStmt = conn.prepareStatement( netquery );
			netStmt.setString(1, networkParam);
			if (ownerParam != null)
				netStmt.setString(2, ownerParam);
			rs = netStmt.executeQuery();
			// Only the first row is read; an unmatched name returns false, so the caller stops
			// building.
			if  (rs.next()) {
				if ( index > -1)
					networkOwner = rs.getString("owner");
				networkName = rs.getString("network");
				networkId = rs.getInt("network_id");
				networkCategory = rs.getString("network_category");
				geometryType = rs.getString("geometry_type");
				networkType      =   rs.getString("network_type");
				hierachyLevels   =   rs.getInt("no_of_hierarchy_levels");
				lrsTableName     =   rs.getString("lrs_table_name");
				lrsGeomColumn    =   rs.getString("lrs_geom_column");
				nodeTableName    =   rs.getString("node_table_name");
				nodeGeomColumn   =   rs.getString("node_geom_column");
				nodeCostColumn   =   rs.getString("node_cost_column");
				linkTableName    =   rs.getString("link_table_name");
				linkGeomColumn   =   rs.getString("link_geom_column");
				linkDirection    =   rs.getString("link_direction");
				linkCostColumn   =   rs.getString("link_cost_column");
				pathTableName    =   rs.getString("path_table_name");
				pathGeomColumn   =   rs.getString("path_geom_column");
				pathLinkTableName =   rs.getString("path_link_table_name");
                                topologyName   =   rs.getString("topology");
			} else {
				log.severe("Unable to load Network " + netName);
				return false;
			}
		} catch(Exception ex) {
			log.severe("Network load metadata Exception: " + ex.getMessage());    
			return false;
		} finally {
			// Each close is wrapped separately, so a failure closing one resource does not keep
			// the others open.
			if (rs != null) 
				try { rs.close(); } catch (Exception re ) {}
			if (netStmt != null) 	
				try { netStmt.close(); } catch (Exception re ) {}
			if (conn != null) 
				try { conn.close(); } catch (Exception re ) {}
		}
		return true;
	}
	
	/**
	 * Decides whether the link table has a BIDIRECTED column, matching the name
	 * case-insensitively. The query's "rownum < 1" returns no rows, but the result set metadata
	 * still lists every column. The method returns false when the link table is unknown, the data
	 * source is missing or the query fails.
	 */
	private boolean bidirectionAttrExists( String dataSrc ) {
		if ( linkTableName == null ) 
			return false;
		String tbSchema = "";
		if ((connectionUser != null) && (networkOwner != null) )
			if (!connectionUser.equalsIgnoreCase(networkOwner))
				tbSchema = networkOwner + "." ;
		String netquery = "select * from " + tbSchema + linkTableName + " where rownum < 1";
		netquery=  ESAPI.encoder().canonicalize( netquery,true);
		 
		DBDataSource ds = (DBDataSource)DSManager.get( dataSrc );
		if ( ds == null ) {  
			log.severe("Unable to get data source: " + dataSrc );
			return false;
		}
		Connection conn = null;
		PreparedStatement netStmt = null;
		ResultSet rs = null;
		try {
			conn = ds.getConnection();
			netStmt = conn.prepareStatement( netquery );
			rs = netStmt.executeQuery();
		    	
			ResultSetMetaData meta = rs.getMetaData();
			int totalColCount = meta.getColumnCount();
			for ( int i=0; i < totalColCount; i++ ) 
				if ( meta.getColumnName(i+1).equalsIgnoreCase("BIDIRECTED"))
					return true;
		} catch(Exception ex) {
			log.severe("Network bidirection check Exception: " + ex.getMessage());    
			return false;
		} finally {
			if (rs != null) 
				try { rs.close(); } catch (Exception re ) {}
			if (netStmt != null) 	
				try { netStmt.close(); } catch (Exception re ) {}
			if (conn != null) 
				try { conn.close(); } catch (Exception re ) {}
		}
	
		return false;	
	}	
	
	/**
	 * Ignored for predefined themes, whose labels come from styling rules. Each style and column
	 * pair is kept only when both values are non-null; otherwise both are cleared, so a link style
	 * with a null column removes link labels. All three queries are then rebuilt.
	 */
	public void setNetworkThemeLabels( String linkLabelStyle, String linkLabelColumn, 
				           String nodeLabelStyle, String nodeLabelColumn, 
				           String pathLabelStyle, String pathLabelColumn ) {
		if (predefined)
			return;

		if ( linkLabelStyle != null && linkLabelColumn != null) {
			this.linkLabelStyle  = linkLabelStyle;
			this.linkLabelColumn = linkLabelColumn;
		} else {
			this.linkLabelStyle  = null;
			this.linkLabelColumn = null;
		} 

		if ( nodeLabelStyle != null && nodeLabelColumn != null) {
			this.nodeLabelStyle  = nodeLabelStyle;
			this.nodeLabelColumn = nodeLabelColumn;
		} else {
			this.nodeLabelStyle  = null;
			this.nodeLabelColumn = null;
		} 

		if ( pathLabelStyle != null && pathLabelColumn != null) {
			this.pathLabelStyle  = pathLabelStyle;
			this.pathLabelColumn = pathLabelColumn;
		} else {
			this.pathLabelStyle  = null;
			this.pathLabelColumn = null;
		} 	
		
		rewriteLinkQuery();
		rewriteNodeQuery();
		rewritePathQueries();
	}
	
	/**
	 * Sets passThrough; the "ASIS" accessors are the public names for that flag.
	 */
	public void setASIS(boolean v) {
		this.passThrough = v;
	}
	
	public boolean getASIS() {
		return( this.passThrough );
	}

	public String getCurrentKey() {
		return this.currentKey;
	}
	
	public String getKeyColumn() {
		return this.mKeyColumn;
	}

	public boolean isPredefined() {
		return predefined;
	}

	public String getNetworkOwner() {
		return networkOwner;
	}

	public String getNetworkCategory() {
		return networkCategory;
	}

	public String getLinkCacheGroup() {
		return linkCacheGroup;
	}

	public String getNodeCacheGroup() {
		return nodeCacheGroup;
	}

	public String getCacheSubRegion() {
		return cacheSubRegionName;
	}


	public String getLinkQuery() {
		return linkQuery;
	}

	public String getNodeQuery() {
		return nodeQuery;
	}

	public String[] getPathQueries() {
		return pathQuery;
	}

	public String[] getPathStyles() {
		return pathStyles;
	}

	public int[] getPathIds() {
		return idPaths;
	}
	
	/**
	 * Returns null until createLinkCacheGroup has run for that SRID.
	 */
	public String getLinkCacheGroup( int SRid) {
		Integer id = new Integer(SRid);
		Object obj = sridLinkCache.get(id);
		if (obj != null)
			return obj.toString();
		return null;
	}

	public String getNodeCacheGroup( int SRid) {
		Integer id = new Integer(SRid);
		Object obj = sridNodeCache.get(id);
		if (obj != null)
			return obj.toString();
		return null;
	}

	public Hashtable getLinkSRidCache() {
		return sridLinkCache;
	}

	public Hashtable getNodeSRidCache() {
		return sridNodeCache;
	}
	
	/**
	 * Creates at most one link cache group per SRID. With network ROADS and SRID 8307 the name is
	 * "ROADS_8307_LINK_PDT_NET". The name is recorded even if group creation throws, so a later
	 * call for the same SRID does not try again. It uses cacheSubRegionName, which is set only by
	 * the styling-rule constructor.
	 */
	public void createLinkCacheGroup(int SRid) {
		Integer id = new Integer(SRid);
		if (sridLinkCache.get(id) != null) {
			log.info("Link cache group for SRid " + SRid + " already exists.");
			return; // already exists	
		}
		log.finer("Creating a link cache group for SRID: " + SRid);
		// Uses networkName from the metadata row, which has no owner prefix, unlike the
		// constructor's groups, which use the name as passed.
		String CacheGroup = networkName+ "_"+ SRid + "_LINK_PDT_NET";
		log.finer("Cache group: " + CacheGroup);
        	boolean pinned = (cachingMode == 2);
		try {
                	CacheMgr2.createGeomGroup(cacheSubRegionName, CacheGroup, 0, pinned);
		} catch (Exception e) {
                	log.severe(e.getMessage());
		}
		sridLinkCache.put(id, CacheGroup);
	}

	/**
	 * Node counterpart of createLinkCacheGroup, with the same rule of one group per SRID and the
	 * "_NODE_PDT_NET" suffix.
	 */
	public void createNodeCacheGroup(int SRid) {
		Integer id = new Integer(SRid);
		if (sridNodeCache.get(id) != null) {
			log.info("Node cache group for SRid " + SRid + " already exists.");
			return; // already exists	
		}
		log.finer("Creating a node cache group for SRID: " + SRid);
		String CacheGroup = networkName+ "_"+ SRid + "_NODE_PDT_NET";
		log.finer("Cache group: " + CacheGroup);
        	boolean pinned = (cachingMode == 2);
		try {
                	CacheMgr2.createGeomGroup(cacheSubRegionName, CacheGroup, 0, pinned);
		} catch (Exception e) {
                	log.severe(e.getMessage());
		}
		sridNodeCache.put(id, CacheGroup);
	}

	public int getCachingMode() {
		return cachingMode;
	}

	
	public String getLinkStyle() {
		return linkStyle;
	}

	/**
	 * Changes the field and the first rule but does not rebuild linkQuery; call rewriteLinkQuery
	 * when the query must follow, for example after going from a null style to a set one.
	 */
	public void setLinkStyle(String style) {
		this.linkStyle = style;
		
		if ( mSRule != null )
                   mSRule.setLinkStyle( style );

	}

	public  String getNodeStyle() {
		return nodeStyle;
	}

	public void setNodeStyle(String style) {
		this.nodeStyle = style;

		if ( mSRule != null )
	           mSRule.setNodeStyle( style );
	}

	public SizeDefinition getNodeStyleSize(){
		return nodeStyleSize;
	} 

	/**
	 * A null size becomes 8.0, not the 5.0 that the field starts with.
	 */
	public void setNodeStyleSize(SizeDefinition size) {
     		if ( size == null ) 
			nodeStyleSize = new SizeDefinition(8.0, null);
		else
     			this.nodeStyleSize = size;	
		if ( mSRule != null )
	          mSRule.setNodeStyleSize( nodeStyleSize );
	}
	
	public String getDirectionStyle() {
		return directionStyle;
	}

	public void setDirectionStyle(String style) {
		this.directionStyle = style;
		if (mSRule != null)
                    mSRule.setDirectionStyle( style );		
	}
	
	public String getBiDirectionStyle(){
		return bidirectionStyle;
	}
	 
	public SizeDefinition getDirectionStyleSize(){
		return dirStyleSize;
	} 

	/**
	 * A null size restores the 8.0 default.
	 */
	public void setDirectionStyleSize(SizeDefinition size) {
		if ( size == null ) 
			dirStyleSize = new SizeDefinition(8.0, null);
		else	
			this.dirStyleSize = size;
		if (mSRule != null)
                    mSRule.setDirectionStyleSize( dirStyleSize );		
	}

	public String getLinkDirection(){
		return linkDirection;
	}	
	
	public double getLinkDirectionPosition(){
		return linkDirectionPosition;
	}

	/**
	 * Updates the stored position and the first rule; queries do not depend on it.
	 */
	public void setLinkdDirectionPosition(double pos) {
		this.linkDirectionPosition = pos;
		if (mSRule != null)
                    mSRule.setDirectionPosition( pos );	 
				
	}

	public String getShortestPathAlgorithm(){
	 	return spAlgorithm;
	}

	public String getShortestPathStyle(){
	 	return spStyle;
	}	

	public String getShortestPathStartStyle(){
	 	return spStartStyle;
	}	

	public String getShortestPathEndStyle(){
	 	return spEndStyle;
	}
	
        public int getShortestPathStartNode(){
		return spStartNode;
	}
	
        public int getShortestPathEndNode(){
		return spEndNode;
	}
	
	public String getLRSGeometryColumn() {
		return lrsGeomColumn;
	}

	public String getLRSTableName() {
		return lrsTableName;
	}

	public String getLinkGeometryColumn() {
		return linkGeomColumn;
	}

	public String getNodeGeometryColumn() {
		return nodeGeomColumn;
	}

	public String getPathGeometryColumn() {
		return pathGeomColumn;
	}
	
	public String getLinkTableName() {
		return linkTableName;
	}

	public String getNodeTableName() {
		return nodeTableName;
	}	

	public void setShortestPathIds(int[] ids){	
		this.spIDS = ids;
	}
		
	public String getNetworkName() {
		return networkName;
	}

	public int getNetworkLevel() {
		return networkLevel;
	}

	public double getShortestPathCost() {
		return spCost;
	}

	public String getGeometryType() {
		return geometryType;
	}
		
	/**
	 * Replaces the generated node query; any later rewriteNodeQuery call, for example from
	 * setNodeKeyColumn or setNetworkThemeLabels, overwrites it again.
	 */
	public void setNodeQuery(String nq) {
		this.nodeQuery = nq;
	}	

 	//LABELING API
        public String getLinkLabelStyle() {
		return linkLabelStyle;
	}

	/**
	 * Label setters change the field and the first rule only; setNetworkThemeLabels is the path
	 * that also rebuilds the queries.
	 */
	public void setLinkLabelStyle(String style) {
		this.linkLabelStyle = style;
		if ( mSRule != null )
                   mSRule.setLinkLabelStyle( style );
	}

        public String getLinkLabelColumn() {
		return linkLabelColumn;
	}

	public void setLinkLabelColumn(String column) {
		this.linkLabelColumn = column;
		if ( mSRule != null )
                   mSRule.setLinkLabelColumn( column );
	}
	
	public String getNodeLabelStyle() {
		return nodeLabelStyle;
	}

	public void setNodeLabelStyle(String style) {
		this.nodeLabelStyle = style;
		if ( mSRule != null )
                   mSRule.setNodeLabelStyle( style );
	}

        public String getNodeLabelColumn() {
		return nodeLabelColumn;
	}

	public void setNodeLabelColumn(String column) {
		this.nodeLabelColumn = column;
		if ( mSRule != null )
                   mSRule.setNodeLabelColumn( column );
	}
	
	public String getPathLabelStyle() {
		return pathLabelStyle;
	}
	
	public void setPathLabelStyle(String style) {
		this.pathLabelStyle = style;
	 	if ( mSRule != null )
                   mSRule.setPathLabelStyle( style );

	}

        public String getPathLabelColumn() {
		return pathLabelColumn;
	}

	public void setPathLabelColumn(String column) {
		this.pathLabelColumn = column;
		if ( mSRule != null )
                   mSRule.setPathLabelColumn( column );
	}


    /**
     * Used by getCommonAttributes as the theme_type attribute.
     */
    @Override
    public String getThemeType() {
	      	return "NETWORK";
    }

    /**
     * Writes a styling_rules document: common attributes, then network attributes, then one rule
     * element built from the first styling rule when there is one. A theme created without rules
     * gets an empty root element.
     */
    @Override
    public String getXMLDefinition() {
	 	       StringBuffer xmlDef = new StringBuffer(2048);
		       xmlDef.append("<?xml version=\"1.0\" standalone=\"yes\"?>\n<styling_rules");
		       getCommonAttributes(xmlDef);
	               xmlDef.append(">\n");
		       xmlDef.append(getAttributes());

		       if (mSRule != null) {
			       xmlDef.append("  <rule>\n");
			       xmlDef.append(getRuleFeatures(mSRule));
			       xmlDef.append(getRuleLabel(mSRule));
			       xmlDef.append("  </rule>\n");
		       }
		
		       xmlDef.append("</styling_rules>");
	
		       return xmlDef.toString();
    }

    
		        
   	/**
   	 * Appends theme_type, key_column and caching. For example, mode 2 with the default key gives '
   	 * theme_type="NETWORK" key_column="ROWID" caching="all"'.
   	 */
   	void getCommonAttributes( StringBuffer xmlAttr ) {
		String themeType = getThemeType();
		if ( themeType !=null && themeType.trim().length()>0 )
	  		xmlAttr.append(" theme_type=\"" + themeType + "\""); 
		String key = getKeyColumn();
		if ( key != null && key.trim().length() > 0)
			xmlAttr.append(" key_column=\""+ key + "\"");		
		int cm =  getCachingMode();
		String caching="normal";
		if (cm == 2)
			caching = "all";
		else if (cm == 3)
                caching = "none";
			
		if (caching != null && caching.trim().length()> 0)
		  	xmlAttr.append(" caching=\"" + caching + "\"");
	
	}

    /**
     * The level is written only when it differs from 1, so level 2 adds ' network_level="2"' and
     * level 1 adds nothing.
     */
    public String getAttributes() {
		StringBuffer netAttr = new StringBuffer("");

 		if ( networkName!=null )
      		   netAttr.append(" network_name=\"" + networkName + "\"");

		if ( networkLevel!=1 )
      		   netAttr.append(" network_level=\"" + networkLevel + "\"");

		return netAttr.toString();
    }
 
	/**
	 * Direction attributes are written only when the rule has a direction style; the path element
	 * is written only when path styles exist, and the ids attribute is added when ids are set.
	 */
	public String getRuleFeatures( StylingRule sr) {
        	StringBuffer ruleFeat = new StringBuffer("    <features>\n");

            
		String linkStyle = sr.getLinkStyle();
		if ( linkStyle != null) {
		   ruleFeat.append("      <link style=\"" + linkStyle + "\"");
		   String directionStyle = sr.getDirectionStyle();
		   if (directionStyle != null) {
		     ruleFeat.append(" direction_style=\"" + directionStyle + "\"" +
				" direction_position=\"" + sr.getDirectionPosition() + "\"" +
				" direction_markersize=\"" + sr.getDirectionStyleSize() + "\"");
		   } 
		   ruleFeat.append("></link>\n");
		}
		     
		String nodeStyle = sr.getNodeStyle();
		if ( nodeStyle != null) {
		  ruleFeat.append("      <node style=\"" + nodeStyle + "\"" +
					" markersize=\"" + sr.getNodeStyleSize() + "\"></node>\n");
		}

		String pathStyles = sr.getPathStyles();
		String pathIds = sr.getPathIds();
		if ( pathStyles != null) {
		  ruleFeat.append("      <path ");
			if ( pathIds != null)
		    		ruleFeat.append(" ids=\"" + pathIds + "\"");
			ruleFeat.append(" styles=\"" + pathStyles + "\"></path>\n");
		}


		ruleFeat.append("    </features>\n");
  		
		return ruleFeat.toString();
    }

    /**
     * Returns an empty string for unlabelled rules. Each label element carries the text " 1 ",
     * matching the label function "1" set on topology rules.
     */
    public String getRuleLabel( StylingRule sr ) {
	
		if ( !sr.getLabeled() ) 
			return "";

		StringBuffer ruleLabel = new StringBuffer("    <label>\n");

		String linkLabelStyle = sr.getLinkLabelStyle();
		String linkLabelCol = sr.getLinkLabelColumn();
		if ( linkLabelStyle != null ) {
	   		ruleLabel.append("      <link");
	   		if (linkLabelCol != null)
	      			ruleLabel.append(" column=\"" + linkLabelCol + "\"");
	
        		ruleLabel.append(" style=\"" + linkLabelStyle + "\"> 1 </link>\n");
		}

		String nodeLabelStyle = sr.getNodeLabelStyle();
		String nodeLabelCol = sr.getNodeLabelColumn();
		if ( nodeLabelStyle != null ) {
	   		ruleLabel.append("      <node");
	   		if (nodeLabelCol != null)
	      			ruleLabel.append(" column=\"" + nodeLabelCol + "\"");
	
        		ruleLabel.append(" style=\"" + nodeLabelStyle + "\"> 1 </node>\n");
		}

		
		String pathLabelStyle = sr.getPathLabelStyle();
		String pathLabelCol = sr.getPathLabelColumn();
		if ( pathLabelStyle != null ) {
	   		ruleLabel.append("      <path");
	   		if (pathLabelCol != null)
	      			ruleLabel.append(" column=\"" + pathLabelCol + "\"");
	
        		ruleLabel.append(" style=\"" + pathLabelStyle + "\"> 1 </path>\n");
		}



		ruleLabel.append("    </label>\n");
  		
		return ruleLabel.toString();
    }

	public void setMultipleDirectionMarkers(boolean value) {
		multipleMarker = value;
		if (mSRule != null)
                    mSRule.setMultipleDirectionMarkers( value );
	
	} 	

	public boolean hasMultipleDirectionMarkers(){
	
		return multipleMarker;
	}
	
	public void setBiDirectionStyle(String name){
		
		bidirectionStyle =  name ;
		if ( mSRule != null )
			mSRule.setBiDirectionStyle( name );
	}
	
	public boolean hasBidirectionAttribute() {
		return bidirectionAttr;	
	}
	
	public String getConnectionUser() {
		return connectionUser;
	}	
		
	/**
	 * The link table and link geometry column represent the whole network theme.
	 */
	@Override
	public BasicThemeInfo getBasicThemeInfo() {
        	BasicThemeInfo ti = new BasicThemeInfo();
        	ti.setName(getName());
        	ti.setBaseTable(getLinkTableName());
        	ti.setType("NETWORK");
        	ti.setKeyColumn(getKeyColumn());
		ti.setSrid(getSrid());
        	ti.setSpatialColumn(getLinkGeometryColumn());
		return ti;
	}
	
  
	/**
	 * Returns upper-cased, duplicate-free style names in the order link, node, paths; for example,
	 * link "a", node "A" and paths ["b", null] give ["A", "B"]. It returns null when nothing is
	 * styled, including when every path style is null.
	 */
	@Override
	public String[]  getRenderingStyles() {
		
		if ( (linkStyle == null) && (nodeStyle== null) && (pathStyles == null))
			return null;	
		
		ArrayList<String> styleNames = new ArrayList<>();
		if (linkStyle != null) 
			styleNames.add(linkStyle.toUpperCase());
		
		if (nodeStyle != null) 
			if (!styleNames.contains(nodeStyle.toUpperCase()))
				styleNames.add(nodeStyle.toUpperCase());
		
		if ( pathStyles != null)
			for ( int i=0; i < pathStyles.length; i++)
				if ( pathStyles[i] != null && ! styleNames.contains(pathStyles[i].toUpperCase())  )
					styleNames.add(pathStyles[i].toUpperCase());
		if ( styleNames.size() < 1)
			return null;

	 	return styleNames.toArray(new String[styleNames.size()]);
	}

	/**
	 * Same rule as getRenderingStyles, applied to the three label styles.
	 */
	@Override
  	public String[]  getLabelingStyles() {
		
		if ( (linkLabelStyle == null) && (nodeLabelStyle== null) && (pathLabelStyle == null))
			return null;	
		
		ArrayList<String> styleNames = new ArrayList<>();
		if (linkLabelStyle != null) 
			styleNames.add(linkLabelStyle.toUpperCase());
		
		if (nodeLabelStyle != null) 
			if (!styleNames.contains(nodeLabelStyle.toUpperCase()))
				styleNames.add(nodeLabelStyle.toUpperCase());
		
		if (pathLabelStyle != null) 
			if (!styleNames.contains(pathLabelStyle.toUpperCase()))
				styleNames.add(pathLabelStyle.toUpperCase());
			
		
		if ( styleNames.size() < 1)
			return null;

	 	return styleNames.toArray(new String[styleNames.size()]);
	}

	/**
	 * Falls back to the theme key column, which is ROWID unless changed.
	 */
	public String  getNodeKeyColumn() {
		if (nodeKeyColumn == null)
			return getKeyColumn();
		return nodeKeyColumn;
	}

    	/**
    	 * Rebuilds the node query at once; the key only appears in it for predefined themes.
    	 */
    	public void setNodeKeyColumn(String key) {
		nodeKeyColumn=key;
		rewriteNodeQuery();
	}

	public String getLinkKeyColumn() {
		if (linkKeyColumn == null)
			return getKeyColumn();
		return linkKeyColumn;
	}		
	
    	/**
    	 * Rebuilds the link query so the new key is selected in predefined themes.
    	 */
    	public void setLinkKeyColumn(String key) {
		linkKeyColumn = key;
		rewriteLinkQuery();
	}


	@Override
	public String  [] getHighlightStyles() {
		return null;
	}

	/**
	 * Lists a label column only when its label style is also set, in the order link, node, path,
	 * keeping duplicates; it returns null when none qualify.
	 */
	@Override
        public String [] getLabelColumns() {
		ArrayList<String> columns = new ArrayList<>();	
		if ( (linkLabelStyle != null) && (linkLabelColumn != null) )
			columns.add(linkLabelColumn);
		if ((nodeLabelStyle !=null) && (nodeLabelColumn != null))
			columns.add(nodeLabelColumn);
		if ((pathLabelStyle != null) && (pathLabelColumn != null))
			columns.add(pathLabelColumn);
		
		if (columns.size() == 0) 
			return null;
		
		return columns.toArray(new String[columns.size()]);	
	}


	@Override
	public Field[] getDistinctAttrColumns() {
		return null;
	}

	/**
	 * Null unless the network is TOPO_GEOMETRY and a link style was set when the link query was
	 * last rebuilt.
	 */
	public TopologyTheme getLinkTopologyTheme() {
		return linkFeaturesTheme;
	}

	public TopologyTheme getNodeTopologyTheme() {
		return nodeFeaturesTheme;
	}
	
	public StylingRule getStylingRule() {
        	return mSRule;
    	}


}
