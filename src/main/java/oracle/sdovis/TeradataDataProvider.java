/*
 * Serves map data from a Teradata database through the SDataProvider interface. buildDataSet turns
 * an extent, a column list and a condition into one SQL select, runs it, parses each row's
 * geometry from WKT into a JGeometry, and pairs it with typed attribute fields. Connections come
 * first from a JNDI container data source named by "containerds", else from a
 * TeraConnectionPoolDataSource built from the "jdbcurl" string and kept in a static table keyed by
 * url, user and password. When SYSSPATIAL.tessellation has a row for the table and geometry
 * column, its grid parameters narrow the extent filter through a cell search on the companion _idx
 * table before the exact ST_INTERSECTS test. getAttributeList and getSpatialTables read the
 * dbc.columns catalog, most methods are synchronized on the instance while the caches are static,
 * and clearCache resets all three caches.
 */
package oracle.sdovis;

import com.teradata.jdbc.TeraConnectionPoolDataSource;

import java.awt.geom.Rectangle2D;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.sql.PooledConnection;

import oracle.mapviewer.share.ArrayParameter;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.ext.SDataProvider;
import oracle.mapviewer.share.ext.SDataSet;
import oracle.mapviewer.share.ext.SObject;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mapviewer.share.util.SharedUtils;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.WKT;

public class TeradataDataProvider  implements SDataProvider {

	private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
	/**
     * JDBC connection pool data sources cache. Each TeraConnectionPoolDataSource
     * object in the cache can be shared by requests that have the same set of
     * key parameters. This cache helps to avoid creating the same data source
     * object multiple times.
     * <p>
     * Key is the string "jdbcurl:user:password".
     * Value contains a TeraConnectionPoolDataSource object.
     */
	private static Hashtable<String, TeraConnectionPoolDataSource> dsrcPool = new Hashtable<String, TeraConnectionPoolDataSource>();
	
	/**
	 * Tessellation grid parameters keyed by upper-case "SCHEMA:TABLE:COLUMN". Null means not yet
	 * read, so the first buildDataSet call (or the first after clearCache) loads it from
	 * SYSSPATIAL.tessellation; an empty map means no table takes the tessellation path.
	 */
	private static Hashtable <String, TessellationMetaData> tessellationMetadata = null;
	/**
	 * Caches, under the same upper-case key as tessellationMetadata, the non-geometry column name
	 * found in the table's _IDX companion, which links base rows to index cells in the extent
	 * filter. Entries are added only when a name is found, so a failed lookup is tried again on
	 * later queries.
	 */
	private static Hashtable <String, String> tessellationKeys = new Hashtable <String, String> ();
	
	public TeradataDataProvider() {
		super();
	}

	@Override
	public synchronized boolean destroy() {
		clearCache();
		return true;
	}

	@Override
	public synchronized String[] getInitParameterNames() {
		// No init parameters are used; init ignores its argument and returns true.
		return null;
	}

	@Override
	public synchronized String[] getRuntimeParameterNames() {
		// Lists the keys buildDataSet reads from params; it also reads "nsdpkeycolumn" and
		// "nsdpkeyvalues", which are not listed here.
		return new String[]{"jdbcurl","user","password","containerds","basetable","geomcolumn","fetchsize"};
	}

	@Override
	public synchronized String getRuntimeParameterHintValue(String parameterName) {
		// Only jdbcurl gets a hint: a URL template in the comma-separated KEY=VALUE form that
		// getDatabaseName and addJDBCurlToConnectionPool parse.
		if(parameterName==null)return null;
		if(parameterName.equals("jdbcurl"))return "jdbc:teradata://<hostname>/DATABASE=<dbname>,DBS_PORT=1025,TMODE=ANSI,CHARSET=UTF8";
		return null;
	}

	@Override
	public synchronized boolean init(Properties initParams) {
		return true;
	}

	/**
	 * Builds one select over basetable, filters it by condition, key subset and extent, and
	 * returns one SObject per row whose geometry parses; rows whose geometry cannot be read are
	 * dropped. Returns null when a required parameter is missing, the bind counts differ, no
	 * connection is obtained, or no row yields a geometry, so an empty extent and a failure look
	 * the same. An exception during the fetch is logged and ends the loop, keeping the rows
	 * already read.
	 */
	@Override
	public synchronized SDataSet buildDataSet(Rectangle2D extent, String[] columns, String condition,
			Object[] bindValues, Properties params) {
		
		int i;
		Connection        conn      = null;
		PreparedStatement pstmt     = null;
		ResultSet         rset      = null;
		
		String jdbcurl = params.getProperty("jdbcurl"); 
		String connDsName = params.getProperty("containerds");
		// A blank value counts as missing. At least one connection source is needed, and only
		// jdbcurl also supplies the database name used for the tessellation lookup.
		if(  (jdbcurl==null || jdbcurl.trim().length()==0) && ( connDsName == null || connDsName.trim().length()==0 ) ){
			log.warning("\"jdbcurl\" and \"containerds\" parameter are null. At least one must be defined.");
		    return null;
		}
		
		// user and password are checked even when a container data source will supply the
		// connection, because the jdbcurl fallback uses them.
		String user = params.getProperty("user");
		if(user == null){
	        log.warning( "\"user\" parameter is null" );
		    return null;
		}
		
		String passwd = params.getProperty("password");
		if(passwd == null){
	        log.warning( "\"password\" parameter is null" );
	        return null;
		}
		
		String basetable = params.getProperty("basetable");
		if(basetable == null){
		    log.warning( "\"basetable\" parameter is null" );
	        return null;
		}
		
		String geomcol = params.getProperty("geomcolumn");
		if(geomcol == null){
    			log.warning( "\"geomcolumn\" parameter is null" );
	        return null;
		}
		
		// Fetch size defaults to 100, and a non-numeric, zero or negative value also falls back to
		// 100: "abc" or "0" give 100, while "500" gives 500.
		int fetchSize = 100;
		String fetchSizeStr = params.getProperty("fetchsize");
		if(fetchSizeStr != null){
			try{
				fetchSize = Integer.parseInt(fetchSizeStr);
				if(fetchSize < 1) fetchSize = 100;
			}catch(Exception e){
				fetchSize = 100;
			}
		}

		// A null extent, or one with any infinite or NaN bound, means no spatial filter at all and
		// also skips the tessellation path.
		boolean gotFullExtent = isFullExtent(extent);
		
		SDataSet dataSet = new SDataSet();

		// Each WHERE part is built separately. buildFinalQuery later joins the non-null ones with
		// "and", each wrapped in parentheses.
		String sqlString = null;
		String whereExtent = null;
		String whereCondition = null;
		String whereSubset = null;
		ArrayList fields = null;
		
		// geometry column plus an inline VARCHAR copy for geometries short enough to avoid CLOB access
		sqlString = 
			"select "
			+ "\""+ geomcol + "\" as "+ "\"" + geomcol + "\", "
			+ "CASE WHEN CHARACTERS(cast(" + "\""+ geomcol + "\""+ " as clob)) > 30000 THEN NULL ELSE CAST (" + "\"" + geomcol + "\"" + " as VARCHAR(30000)) END as " + "\"" + geomcol + "_inline" + "\"";
		// Requested columns are appended verbatim after the two geometry columns, and blank
		// entries are skipped. With no columns, only geometry is selected and every SObject gets
		// null fields.
		if ( columns != null && columns.length > 0) {
			for ( i=0; i<columns.length; i++) {
				if ( columns[i] == null || columns[i].trim().length() <= 0 )
					continue;
				sqlString += "," + columns[i]; 
			}
		}
		//check whether it is full extent
		
		if( !gotFullExtent ){
			// The extent becomes a closed five-point rectangle. For example, (0,0)-(10,5) gives
			// POLYGON ((0.0 0.0,10.0 0.0,10.0 5.0,0.0 5.0,0.0 0.0)), tested with ST_INTERSECTS on
			// the geometry column. The tessellation branch below may replace this filter.
			whereExtent = 
				geomcol + ".ST_INTERSECTS" + "(new ST_GEOMETRY('POLYGON ((" + extent.getMinX() +" "+extent.getMinY()
				+","+extent.getMaxX()+" "+extent.getMinY() 
				+","+extent.getMaxX()+" "+extent.getMaxY()
				+","+extent.getMinX()+" "+extent.getMaxY()
				+","+extent.getMinX()+" "+extent.getMinY()
				+"))')) = 1"
				;
			
		}
		// Named bind variables are substituted into the condition text as quoted literals. The
		// statement is prepared and run with no JDBC parameters set.
		if( condition != null ){
			whereCondition = condition;
			if(bindValues != null && bindValues.length > 0){
				String bindingVarNames[] = SharedUtils.getBindingVariablesNames( condition );
				if(bindingVarNames != null && bindingVarNames.length > 0){
					// Names and values are paired by position, so their counts must match exactly.
					if(bindValues.length != bindingVarNames.length){
						log.warning("Number of binding parameters not equal to binding parameters in query condition.");
						return null;
					}
					for( i=0; i<bindingVarNames.length; i++){
						String str = "";
						// An ArrayParameter becomes a comma-separated list of quoted values for
						// use inside an in (...) list, with single quotes doubled: values a and
						// O'Neil give 'a','O''Neil'.
						if(bindValues[i] instanceof ArrayParameter){
							Object values[] = (Object[]) ((ArrayParameter)bindValues[i]).getValue();
							for(int j=0; j<values.length; j++){
								if(j>0)str+=",";
								str += "'"+values[j].toString().replace("'", "''")+"'";
							}
						}else{
							str = "'"+bindValues[i].toString().replace("'", "''")+"'";
						}
						// Only the first match of ":name" is replaced for each name, in the order
						// the names were returned. quoteReplacement keeps any $ or backslash in a
						// value literal instead of treating it as a group reference.
						whereCondition = whereCondition.replaceFirst(":" + bindingVarNames[i], Matcher.quoteReplacement(str));
					}
				}
			}
		}

		// Optional key subset: when both are set, rows are limited to keycolumn in (values), with
		// the values inserted exactly as given.
		String nsdpkeycolumn = params.getProperty("nsdpkeycolumn");
		String nsdpkeyvalues = params.getProperty("nsdpkeyvalues");
		if(nsdpkeycolumn != null && nsdpkeyvalues != null){
			whereSubset = nsdpkeycolumn+" in ("+nsdpkeyvalues+")";
		}
		
		try{
			// The JNDI data source is tried first. If the lookup fails or getConnection returns
			// null and jdbcurl is non-null, the pooled jdbcurl connection is used instead; an
			// exception thrown by getConnection goes straight to the catch below.
			long t1 = System.currentTimeMillis();
			log.finest("Getting connection ...");
			if ( connDsName != null && connDsName.trim().length() > 0 ) {
				DataSource ds = getContainerDataSource(connDsName.trim());
				if ( ds != null )
					conn = ds.getConnection();
				if ( conn == null ) {
					if ( jdbcurl == null ) {
						log.warning("Unable to get JDBC connection from container data source [" + connDsName.trim() + "].");
						return null;
					} else {
						log.warning("Unable to get JDBC connection from container data source [" + connDsName.trim() + "]. "
								+"Will try from \"jdbcurl\" parameter."
								);
					}
				} else {
					log.finest("Got connection from container data source [" + connDsName.trim() + "].");
				}
			}
			if (conn == null)
				conn = getJDBCConnection(jdbcurl, user, passwd);
			if( conn == null ){
				log.warning("Unable to get JDBC connection.");
				return null;
			}
			long t2 = System.currentTimeMillis();
			log.finest("Got connection in "+(t2-t1)+"ms");
			
			// use tessellation index if tessellation is built
			if (tessellationMetadata == null)
				readTessellationTable(conn);
			// The tessellation path needs the database name parsed from jdbcurl, so a
			// container-only setup uses the plain ST_INTERSECTS filter. The lookup key
			// "DB:TABLE:COLUMN" is upper-cased to match how readTessellationTable builds keys from
			// F_TABLE_SCHEMA.
			String dbName = getDatabaseName(jdbcurl);
			if (dbName != null && !gotFullExtent ) {
				String dataSource = dbName + ":" + basetable + ":" + geomcol;
				 TessellationMetaData tMeta = tessellationMetadata.get( dataSource.toUpperCase());
				 if ( tMeta != null ) {
					 // The index key column name is looked up in dbc.columns once, then served
					 // from tessellationKeys.
					 String idxTabName = tessellationKeys.get( dataSource.toUpperCase() ); 
					 if ( idxTabName == null ) {
						 idxTabName = getTesselationIndexKey(conn, dbName, basetable, geomcol);
						 if ( idxTabName != null )
							 tessellationKeys.put(dataSource.toUpperCase(), idxTabName);
					 }
					 if ( idxTabName != null ) {
						 // Two-stage filter. A subquery asks SYSSPATIAL.tessellate_search for cell
						 // ids from the extent and the stored universe bounds, grid counts,
						 // levels, scale and shift (truncated to int). It joins those ids to
						 // basetable_geomcol_idx by cellid and keeps base rows whose key is among
						 // the matches. The exact ST_INTERSECTS test on the same rectangle then
						 // removes candidates that matched only by cell.
						 whereExtent = idxTabName + " in " + 
						               "(" +
						               "select distinct " + idxTabName + 
						               " from " + basetable + "_" + geomcol + "_idx t," +
						               " TABLE (SYSSPATIAL.tessellate_search(1," +
						                                extent.getMinX() +"," +
						                                extent.getMinY() +"," +
						                                extent.getMaxX() +"," +
						                                extent.getMaxY() +"," +
						                                tMeta.getUxMin()   + "," +
						                                tMeta.getUyMin()   + "," +
						                                tMeta.getUxMax()   + "," +
						                                tMeta.getUyMax()   + "," +
                                         tMeta.getG_nx()   + "," +
						                                tMeta.getG_ny()   + "," +
						                                tMeta.getLevels() + "," +  
						                                tMeta.getScale()  + "," +
						                                (  (int)tMeta.getShift() ) + ")" +
						               ") as i " +
						               "where t.cellid = i.cellid) and " +
						               geomcol + ".ST_INTERSECTS" + 
						               "(" +
						               "new ST_GEOMETRY('POLYGON ((" + 
						               extent.getMinX() +" "+ extent.getMinY()
						               +","+ extent.getMaxX()+" "+ extent.getMinY() 
						               +","+ extent.getMaxX()+" "+ extent.getMaxY()
						               +","+ extent.getMinX()+" "+ extent.getMaxY()
						               +","+ extent.getMinX()+" "+ extent.getMinY()
						               +"))')" + 
						               ") = 1" ;
					 }
				 }
			}
			
			// FROM is appended only now because buildFinalQuery adds the WHERE clause to the end
			// of the string it is given.
			sqlString += " from " + basetable;
			// Filters are passed in the order condition, subset, extent, which is the order they
			// appear in the WHERE clause.
			sqlString = buildFinalQuery( sqlString, whereCondition, whereSubset, whereExtent);
			log.finest("Preparing Query: "+ sqlString);
			
			pstmt = conn.prepareStatement(sqlString);
			pstmt.setFetchSize(fetchSize);
			log.finest("Executing query...");
			rset  = pstmt.executeQuery();
			ResultSetMetaData meta = rset.getMetaData();
			log.finest("Fetching records (fetch size="+fetchSize+")...");
			while( rset.next() ){
				
				JGeometry geom;
				try{
					// A failure to read or parse one row's geometry skips only that row.
					geom = loadGeometry(rset, geomcol);
				}catch(Exception e){
					geom = null;
				}

				if(geom == null)
					continue;
				
				fields = new ArrayList();
				// Attributes are read only when columns were requested. The geometry column and
				// its _inline copy are skipped by name, case-insensitively.
				if ( columns != null && columns.length > 0) {
					for (i=1; i<=meta.getColumnCount(); i++) {
						Field field = null;
						String colName = meta.getColumnName(i);
						if (colName.equalsIgnoreCase(geomcol) || colName.equalsIgnoreCase(geomcol + "_inline"))
							continue;
						
						// Column types not handled here, such as TIMESTAMP or CLOB, produce no
						// field, so an SObject may carry fewer fields than were requested. The
						// numeric getters return 0 for SQL NULL.
						switch(meta.getColumnType(i)){
	            			case Types.BIGINT:
                				field = new Field(rset.getLong(colName));
	            				break;
	            			case Types.INTEGER:
	            			case Types.SMALLINT:
	            				field = new Field(rset.getInt(colName));
	            				break;
	            			case Types.DECIMAL:
	            			case Types.DOUBLE:
	            			case Types.NUMERIC:
	            				field = new Field(rset.getDouble(colName));
	            				break;
	            			case Types.FLOAT:
	            			case Types.REAL:
	            				field = new Field(rset.getFloat(colName));
	            				break;
	            			case Types.VARCHAR:
	            			case Types.CHAR:
	            				field = new Field(rset.getString(colName));
	            				break;
	            			case Types.BOOLEAN:
	            				// BOOLEAN and DATE values are read as strings and passed to
	            				// Field.createField with a type name.
	            				field = Field.createField(rset.getString(colName), "boolean");
	            				break;
	            			case Types.DATE:
	            				field = Field.createField(rset.getString(colName), "date");
	            				break;

	                    }
						
						if ( field != null ) {
							field.setName(colName);
							fields.add(field);
						}
					}
				}
				// A row with no usable attributes gets null rather than an empty array.
				Field[] dataFields = null;
				if ( fields.size() > 0 )
					dataFields = (Field[])fields.toArray(new Field[fields.size()]);
				dataSet.addObject( new SObject(geom, dataFields) );
			}
		}catch(Exception e){
			log.warning("Exception: " + e.getMessage());
		}finally{
			// Resources are closed in reverse order of opening, and each close is guarded so that
			// one failure does not skip the others.
			if(rset != null){try{rset.close();}catch(Exception e){}}
			if(pstmt != null){try{pstmt.close();}catch(Exception e){}}
			if(conn != null){try{conn.close();}catch(Exception e){}}
		}
		
		if( dataSet.getSize() == 0 )
			return null;
		return dataSet;
	}

	/**
	 * Joins the non-null filters in argument order into one WHERE clause, each wrapped in
	 * parentheses. For example, where1 "a=1" and where3 "b>2" give " where (a=1) and (b>2)". With
	 * all three null, sql is returned unchanged.
	 */
	private synchronized String buildFinalQuery(String sql, String where1, String where2, String where3){
		if(sql == null)
			return null;
		
		String result = sql;
		String where = null;
		
		if(where1 != null)
			where = " where ("+where1+")";
		if(where2 != null){
			if(where != null)
				where += " and (" + where2 + ")";
			else
				where = " where ("+where2+")";
		}
		if(where3 != null){
			if(where != null)
				where += " and (" + where3 + ")";
			else
				where = " where ("+where3+")";
		}
		if(where == null)
			return result;
		
		result += where;
		return result;
	}
	
	/**
	 * Reads the geometry as WKT text: the _inline VARCHAR copy when it is non-null, else the full
	 * CLOB. The inline value is null for geometries over 30000 characters, and a missing inline
	 * column is tolerated by catching its SQLException. A null CLOB throws here, and buildDataSet
	 * then skips the row. The text is turned into bytes with the platform default charset and
	 * parsed by WKT.toJGeometry.
	 */
	private synchronized JGeometry loadGeometry( ResultSet rset, String geocol ) throws Exception{
		StringBuffer buf = null;
		Clob clob = null;
        WKT wkt = null;
        String inlineAscii = null;
    	try {
    		inlineAscii = rset.getString(geocol+"_inline");
    	} catch ( SQLException e ) {		
    	}
    	if ( inlineAscii != null )
    		buf = new StringBuffer(inlineAscii);
    	else {
    		clob = rset.getClob(geocol);
    		buf = new StringBuffer(
    				clob.getSubString(1, (int)clob.length()));
    	}
   
    	JGeometry geom = null;
    	if( buf != null ){
			wkt = new WKT();
			byte[] ori = buf.toString().getBytes();
			if(ori != null){
				geom = wkt.toJGeometry(ori);	
			}
		}
    	return geom;
	}
	
	/**
	 * Describes basetable's attribute columns from dbc.columns, getting a connection the same way
	 * as buildDataSet: container data source first, then the jdbcurl pool. Returns null on missing
	 * parameters, connection failure, any exception, or when no column has a mapped type. Columns
	 * are not filtered by name; a geometry column is left out only if its type code is unmapped.
	 */
	@Override
	public synchronized Field[] getAttributeList(Properties params) {
		String jdbcurl = params.getProperty("jdbcurl"); 
		String connDsName = params.getProperty("containerds");
		if(  (jdbcurl==null || jdbcurl.trim().length()==0) && ( connDsName == null || connDsName.trim().length()==0 ) ){
			log.warning("\"jdbcurl\" and \"containerds\" parameter are null. At least one must be defined.");
		    return null;
		}

		String user = params.getProperty("user");
		if(user == null){
	        log.warning( "\"user\" parameter is null" );
		    return null;
		}
		
		String passwd = params.getProperty("password");
		if(passwd == null){
	        log.warning( "\"password\" parameter is null" );
	        return null;
		}
		
		String basetable = params.getProperty("basetable");
		if(basetable == null){
		    log.warning( "\"basetable\" parameter is null" );
	        return null;
		}

		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		Vector<Field> fields = new Vector<Field>(); 
		String sql = null;
		String columnName = null;
		String columnType = null;
		Field field = null;
    	try{
    		// Get JDBC connection (connection pooling)
    		long t1 = System.currentTimeMillis();
			log.finest("Getting connection ...");
    		if ( connDsName != null && connDsName.trim().length() > 0 ) {
    			DataSource ds = getContainerDataSource(connDsName.trim());
    			if ( ds != null )
    				conn = ds.getConnection();
    			if ( conn == null ) {
    				if ( jdbcurl == null ) {
    					log.warning("Unable to get JDBC connection from container data source [" + connDsName.trim() + "].");
    					return null;
    				} 
    			} 
    		}
    		if (conn == null)
				conn = getJDBCConnection(jdbcurl, user, passwd);
    		if( conn == null ){
    			log.warning("Unable to get JDBC connection.");
    			return null;
    		}
    		long t2 = System.currentTimeMillis();
    		log.finest("Got connection in "+(t2-t1)+"ms");
    		// Get database name information from jdbcurl parameter
    		String dbName = getDatabaseName(jdbcurl);
    		// With DATABASE in jdbcurl the lookup is limited to that database. Otherwise,
    		// same-named tables from every database visible in dbc.columns are merged into one
    		// list.
    		if (dbName != null) {
    			sql = "select columnname, columntype from dbc.columns where  upper(databasename) = ? and upper(tablename) = ?";
    			pstmt = conn.prepareStatement(sql);
    			pstmt.setString(1, dbName.toUpperCase());
    			pstmt.setString(2, basetable.toUpperCase());
    		} else {
    			sql = "select columnname, columntype from dbc.columns where upper(tablename) = ?";
    			pstmt = conn.prepareStatement(sql);
    			pstmt.setString(1, basetable.toUpperCase());
    		}
    		log.finest("Table attribute query: "+ sql);
    		rset = pstmt.executeQuery();
    		while (rset.next()) {
    			columnName = rset.getString(1);
    			columnType = rset.getString(2);
    			// map Teradata column type codes to Field type codes
     			int type = 0;
    			// Codes are trimmed before comparison, so "I " matches "I". CF/CV, I2/I, F/D and
    			// DA map to numeric Field types; any other code keeps 0.
    			if (null != columnType) {
    				columnType = columnType.trim();
    				if (columnType.equalsIgnoreCase("CF") || columnType.equalsIgnoreCase("CV"))
    					type = 8;
    				else if (columnType.equalsIgnoreCase("I2") || columnType.equalsIgnoreCase("I"))
    					type = 3;
    				else if (columnType.equalsIgnoreCase("F") || columnType.equalsIgnoreCase("D"))	
        				type = 6;
     				else if (columnType.equalsIgnoreCase("DA"))
    					type = 10;
    			}
    			// Columns whose type stays 0 are skipped.
    			if (type != 0) {
					field = new Field();
					field.setName(columnName.trim());
					field.setType(type);
					fields.add(field);
    			}
    		}//while ends
    		log.finest("# of columns: " + fields.size());
	    } catch(Exception e){
	    	log.warning("Exception: " + e.getMessage());
	    	return null;
	    } finally{
	    	if(rset != null){try{rset.close();}catch(Exception e){}}
	    	if(pstmt != null){try{pstmt.close();}catch(Exception e){}}
	    	if(conn != null){try{conn.close();}catch(Exception e){}}
	    }

	    if( fields.size() == 0 )
	    	return null;
	    return fields.toArray(new Field[fields.size()]);
	    
	}

	@Override
	public synchronized Rectangle2D getDataExtents(Properties params) {
		// Extents are not computed; this always returns null.
		return null;
	}

	@Override
	public synchronized boolean buildSpatialIndex(Properties params) {
		// Does nothing and reports success, while canBuildSpatialIndex reports false.
		return true;
	}
	
	/**
	 * Treats null or any non-finite bound as the whole dataset, so minX = -Infinity gives true. A
	 * finite rectangle, however large, still gets a spatial filter.
	 */
	private synchronized boolean isFullExtent( Rectangle2D rect){
		if(rect == null)
			return true;
		double minX = rect.getMinX();
		double minY = rect.getMinY();
		double maxX = rect.getMaxX();
		double maxY = rect.getMaxY();
		return (Double.isInfinite(minX)||Double.isNaN(minX)||
				Double.isInfinite(minY)||Double.isNaN(minY)||
				Double.isInfinite(maxX)||Double.isNaN(maxX)||
				Double.isInfinite(maxY)||Double.isNaN(maxY));
	}

	/**
	 * Looks up name in the default JNDI context. Any lookup error, including a ClassCastException
	 * when the bound object is not a DataSource, returns null so the caller can fall back to
	 * jdbcurl.
	 */
	private synchronized DataSource getContainerDataSource( String name ) {
		try {
			InitialContext ctx = new InitialContext();
			return (DataSource)ctx.lookup(name);
		} catch ( Exception e ) {
			return null;
		}
	}
	
	/**
     * Get JDBC data source from the pool. Key for pool ditionary is
     * jdbcurl + user + password. Requests that have the same key
     * share the same data source object.
     * <p>
     * null is returned if no data source found for given key. 
     *
     * @return A TeraConnectionPoolDataSource that matches the key combination.
     *         null if no matched data source found.
     */
    private synchronized TeraConnectionPoolDataSource getJDBCurlFromConnectionPool(String jdbcurl,
                                                                                   String user,
                                                                                   String password) {
        // Uses the same colon-joined key that addJDBCurlToConnectionPool stores under. If any part
        // is null there is no lookup.
        if (jdbcurl == null || user == null || password ==null) return null;
        return dsrcPool.get(jdbcurl+":"+user+":"+password);
    }
    
    /**
     * Add JDBC data source to the pool. Key of the pool is
     * jdbcurl+user+password. If a source with the same key is already
     * in the pool, nothing is added. 
     *
     * @return TeraConnectionPoolDataSource object added. null if no object
     *         added to the pool. 
     */
    private synchronized TeraConnectionPoolDataSource addJDBCurlToConnectionPool(String jdbcurl,
                                                                                 String user,
                                                                                 String password) {
        if (jdbcurl == null || user == null || password ==null) return null;
        TeraConnectionPoolDataSource conds = getJDBCurlFromConnectionPool(jdbcurl, user, password);
        if ( conds != null ) 
            return null;
        
        /* Jdbc url looks like:
        
           jdbc:teradata://jserver/DATABASE=...,PORT=...,....
        */
        String dsName = null;
        int i;
        int i1 = jdbcurl.indexOf("//");  //this should be index of "//", e.g. index of / of ://
        if (i1 == -1 )
        	return null;
        int i2 = jdbcurl.indexOf("/", i1 + 2);
        if (i2 == -1)
        	return null;
        dsName = jdbcurl.substring(i1+2, i2);
        List parlist = SharedUtils.splitBy( jdbcurl.substring(i2+1), "," );
        if ( parlist == null || parlist.size()==0 )
            return null;
        String key, value;
        String DATABASE = null;
        String DBS_PORT = null;
        String TM_MODE = null;
        String CHARSET = null; 
        String FIELD_SEP = null;
        String LOB_TEMP_TABLE = null;
        String LOG = null;
        String TCP = null;
        String TNANO = null;
        String TSNANO = null;
        String TYPE = null;
        // Pairs without "=" are ignored, but a pair with an empty key or an empty value rejects
        // the whole URL.
        for ( i=0; i<parlist.size(); i++ ) {
        	String pair = parlist.get(i).toString();
            int idx = pair.indexOf("=");
            if ( idx == -1 ) continue;
            key = pair.substring(0, idx);
            value = pair.substring(idx+1);
            if ( key == null || key.length() == 0 || value == null || value.length() == 0 ) {
                return null;
            }
            // Keys are compared case-sensitively, and only these are recognised; any other key is
            // dropped without error.
            if ( key.equals("DATABASE") )
            	DATABASE = value;
            else if ( key.equals("DBS_PORT") )
            	DBS_PORT = value;
            else if ( key.equals("TMODE") )
            	TM_MODE = value;
            else if ( key.equals("CHARSET") )
            	CHARSET = value;
            else if ( key.equals("FIELD_SEP") )
            	FIELD_SEP = value;
            else if ( key.equals("LOB_TEMP_TABLE") )
            	LOB_TEMP_TABLE = value;
            else if ( key.equals("LOG") )
            	LOG = value;
            else if ( key.equals("TCP") )
            	TCP = value;
            else if ( key.equals("TNANO") )
            	TNANO = value;
            else if ( key.equals("TSNANO") )
            	TSNANO = value;
            else if ( key.equals("TYPE") )
            	TYPE = value;
                     
        }
        // A data source is built only when the URL names a DATABASE.
        if ( DATABASE == null ) {
        	return null;
        }
         
        conds = new TeraConnectionPoolDataSource();
        conds.setDSName(dsName);
        conds.setDatabaseName(DATABASE);
        conds.setUser(user);
        conds.setPassword(password);
        if ( DBS_PORT != null ) conds.setDBS_PORT(DBS_PORT);
        if ( TM_MODE != null ) conds.setTMODE(TM_MODE);
        if ( CHARSET != null ) conds.setCHARSET(CHARSET);
        if ( FIELD_SEP != null ) conds.setFIELD_SEP(FIELD_SEP);
        if ( LOB_TEMP_TABLE != null ) conds.setLOB_TEMP_TABLE(LOB_TEMP_TABLE);
        if ( LOG != null ) conds.setLOG(LOG);
        if ( TCP != null ) conds.setTCP(TCP);
        if ( TNANO != null ) conds.setTNANO(TNANO);
        if ( TSNANO != null ) conds.setTSNANO(TSNANO);
        if ( TYPE != null ) conds.setTYPE(TYPE);
        
        conds.setInitialPoolSize(3);
        conds.setMinPoolSize(3);

        // check if we can get connection from cache.
        Connection conn = null;
        // A test connection is opened and closed before caching, so a data source that cannot
        // connect is never stored. The error is logged and null is returned.
        try {
        	PooledConnection pconn;
        	pconn = conds.getPooledConnection();
            conn = pconn.getConnection();
        } catch ( Exception e) {
        	log.severe(e.getMessage());
        	return null;
        } finally{
	    	if(conn != null){try{conn.close();}catch(Exception e){}}
	    }

        dsrcPool.put(jdbcurl+":"+user+":"+password,conds);
        return conds;
    }

    /// Get database name information from JDBC URL parameter
    private synchronized String getDatabaseName(String strURL) {
    	// Takes the text after "DATABASE=" up to the next comma or the end of the string, where 9
    	// is the length of "DATABASE=". For example, ".../DATABASE=sales,TMODE=ANSI" gives
    	// "sales"; without that key the result is null.
    	String dbName = null;
    	if ( strURL != null ) {
    		int i = strURL.indexOf("DATABASE=");
    		if ( i > -1 ) {
    			int j = strURL.indexOf(",", i + 9);
    			if ( j > -1 )
    				dbName = strURL.substring(i + 9, j);
    			else
    				dbName = strURL.substring(i + 9);
    		}
    	}
    	return dbName;
    }
    
    /**
     * Clear dsrcPool and the tessellation caches.
     */
    @Override
    public synchronized void clearCache() {
        // For each cached data source, a pooled connection is requested and closed, with errors
        // ignored. In both branches the tessellation caches are reset, so the next buildDataSet
        // reads SYSSPATIAL.tessellation again.
        if ( dsrcPool.size() == 0 ) {
            tessellationMetadata = null;
            tessellationKeys.clear();
            return;
        }
        Enumeration enu = dsrcPool.elements();
        while ( enu.hasMoreElements() ) {
            TeraConnectionPoolDataSource datasource = (TeraConnectionPoolDataSource)enu.nextElement();
            try {
                PooledConnection pconn = datasource.getPooledConnection();
                pconn.close();
            } catch (Exception e) {
            }
        }
        dsrcPool.clear();
        tessellationMetadata = null;
        tessellationKeys.clear();
    }

	@Override
	public synchronized boolean canBuildSpatialIndex() {
		return false;
	}

	@Override
	public synchronized String[] getParametersToQuerySpatialMetadata() {
		// getSpatialTables reads only these three, since it connects through the jdbcurl pool and
		// never through a container data source.
		return new String[]{"jdbcurl","user","password"};
	}

	/**
	 * Lists {table, column} pairs for every ST_GEOMETRY column in the database named in jdbcurl,
	 * read from dbc.columns. Returns null when parameters or the database name are missing, no
	 * connection is obtained, any exception occurs, or nothing is found. A null column name leaves
	 * the second slot null.
	 */
	@Override
	public synchronized String[][] getSpatialTables(Properties initParams) {
		Connection        conn      = null;
		PreparedStatement pstmt     = null;
		ResultSet         rset      = null;
		
		String sql = null;
		ArrayList<String[]> list = new ArrayList<String[]>();
		
		String jdbcurl = initParams.getProperty("jdbcurl"); 
		if( jdbcurl==null ){
			log.warning("\"jdbcurl\" parameter is null");
		    return null;
		}
		String user = initParams.getProperty("user");
		if(user == null){
	        log.warning( "\"user\" parameter is null" );
		    return null;
		}
		String passwd = initParams.getProperty("password");
		if(passwd == null){
	        log.warning( "\"password\" parameter is null" );
	        return null;
		}
		try{
			
			// Get JDBC connection from pool (reuse possible).
			TeraConnectionPoolDataSource teracpds = getJDBCurlFromConnectionPool(jdbcurl, user, passwd);
            if ( teracpds == null )
            	teracpds = addJDBCurlToConnectionPool(jdbcurl, user, passwd);
            if ( teracpds != null ) {
                PooledConnection pconn = teracpds.getPooledConnection();
                conn = pconn.getConnection();
            }
            if( conn == null ){
    			log.warning("Unable to get database connection");
    			return null;
    		}

    		// Get database name information from jdbcurl parameter
    		String dbName = null;
    		// Parses DATABASE= the same way getDatabaseName does, but here a missing name ends the
    		// call.
    		String strURL = jdbcurl;
    		int i;
    		if ( strURL != null ) {
    			i = strURL.indexOf("DATABASE=");
    			if ( i > -1 ) {
    				int j = strURL.indexOf(",", i + 9);
    				if ( j > -1 )
    					dbName = strURL.substring(i + 9, j);
    				else
    					dbName = strURL.substring(i + 9);
    			}
    		}
    		if ( dbName == null ) {
    			log.warning("jdbcurl parameter must defined database name (...DATABASE=...)");
    			return null;
    		}
    		
			sql = "select tablename,columnname from dbc.columns where  upper(databasename) = ? and upper(columnudtname) = ?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, dbName.toUpperCase());
			// Matching on the user-defined type name selects only columns declared as ST_GEOMETRY.
			pstmt.setString(2, "ST_GEOMETRY");
			rset = pstmt.executeQuery();
			while( rset.next() ){
				String tabName = rset.getString(1);
				String colName = rset.getString(2);
				if ( tabName != null ) {
					String item[] = new String[2];
					item[0] = tabName.trim();
					if ( colName != null )
						item[1] = colName.trim();
					list.add(item);
				}
			}
		} catch(Exception e){
			log.warning("Exception; " + e.getMessage());
			return null;
		} finally{
			if(rset != null){try{rset.close();}catch(Exception e){}}
			if(pstmt != null){try{pstmt.close();}catch(Exception e){}}
			if(conn != null){try{conn.close();}catch(Exception e){}}
		}
		
		if( list.size() == 0 )
			return null;
		
		String results[][] = new String[list.size()][];
		for( int i=0; i<list.size(); i++ ){
			results[i] = list.get(i);
		}
		return results;
	}
    
    /**
     * Reuses the cached data source for this url, user and password, or creates and caches a new
     * one, then takes a connection from a pooled connection. Any failure, including an unparseable
     * URL, returns null.
     */
    private synchronized Connection getJDBCConnection( String jdbcurl, String user, String password ){
		Connection        conn      = null;
	
    	try{
			// Get JDBC connection from pool (reuse possible).
			TeraConnectionPoolDataSource teracpds = getJDBCurlFromConnectionPool(jdbcurl, user, password);
            if ( teracpds == null )
            	teracpds = addJDBCurlToConnectionPool(jdbcurl, user, password);
            if ( teracpds != null ) {
                PooledConnection pconn = teracpds.getPooledConnection();
                conn = pconn.getConnection();
            }
	    }catch(Exception e) {
	        conn = null;
	    }
    	
    	return conn;
    }

    /**
     * Reloads the whole SYSSPATIAL.tessellation table into tessellationMetadata, keyed by
     * upper-case schema:table:column. If the query fails, the map is left empty but non-null, so
     * buildDataSet does not read it again before clearCache, and the tessellation path stays off.
     * The connection is borrowed from the caller and not closed here.
     */
    private synchronized void readTessellationTable( Connection conn ) {
    	if ( tessellationMetadata == null )
    		tessellationMetadata = new Hashtable<String, TessellationMetaData>();
    	else
    		tessellationMetadata.clear();
		
		PreparedStatement pst = null;
		ResultSet rs = null;
		String sql = "select * from SYSSPATIAL.tessellation";
		
		try{
			pst = conn.prepareStatement(sql);
			rs = pst.executeQuery();
			TessellationMetaData item;
			while( rs.next() ){
				item = new TessellationMetaData();
				item.setF_Table_Schema(rs.getString("F_TABLE_SCHEMA"));
				item.setF_Table_Name(rs.getString("F_TABLE_NAME"));
				item.setF_Geometry_Column(rs.getString("F_GEOMETRY_COLUMN"));
				item.setUxMin( rs.getDouble("U_XMIN"));
				item.setUyMin( rs.getDouble("U_YMIN"));
				item.setUxMax( rs.getDouble("U_XMAX"));
				item.setUyMax( rs.getDouble("U_YMAX"));
				item.setG_nx(rs.getInt("G_NX"));
				item.setG_ny(rs.getInt("G_NY"));
				item.setLevels(rs.getInt("LEVELS"));
				item.setScale(rs.getDouble("SCALE"));
				item.setShift(rs.getDouble("SHIFT"));
				// The key format must match the one buildDataSet builds from the database name,
				// basetable and geomcol.
				String key = item.getF_Table_Schema() + ":" + item.getF_Table_Name() + ":" + item.getF_Geometry_Column();
				tessellationMetadata.put(key.toUpperCase(), item);
			}
		} catch(Exception e){
			if ( tessellationMetadata.size() > 0 )
				tessellationMetadata.clear();
		} finally{
			if(rs != null){try{rs.close();}catch(Exception e){}}
			if(pst != null){try{pst.close();}catch(Exception e){}}
		}
    }
    
    /**
     * Finds the key column of the companion table TABLE_GEOM_IDX in schemaName and returns the
     * first trimmed column name that differs from the geometry column; for table ROADS and column
     * SHAPE it reads ROADS_SHAPE_IDX. Returns null on any null argument, when no such column
     * exists, or on any error.
     */
    private synchronized String getTesselationIndexKey( Connection conn, String schemaName, String tableName, String geomName ) {
    	String colName = null;
    	if (  conn != null && schemaName != null && tableName != null && geomName != null ) {
    		PreparedStatement pstmt     = null;
    		ResultSet rset = null;
    		String sql = "select columnname from dbc.columns where  upper(databasename) = ? and upper(tablename) = ?";
    		try {
    			pstmt = conn.prepareStatement(sql);
    			pstmt.setString(1, schemaName.toUpperCase());
    			pstmt.setString(2, tableName.toUpperCase() + "_" + geomName.toUpperCase() + "_IDX");
     			rset = pstmt.executeQuery();
    			while (rset.next()) {
    				colName = rset.getString(1);
    				if ( ! colName.trim().equalsIgnoreCase(geomName))
    					return colName.trim();
    			}
    		} catch (Exception e) {
    			return null; 
	    	} finally {
	    		if(rset != null){try{rset.close();}catch(Exception e){}}
	    		if(pstmt != null){try{pstmt.close();}catch(Exception e){}}
	    	} 
    	}
    	return null;
    }
    
    /**
     * Holds one SYSSPATIAL.tessellation row: the owning schema, table and geometry column, then
     * the universe bounds, grid counts, levels, scale and shift that buildDataSet passes in that
     * order to tessellate_search.
     */
    private class TessellationMetaData {
    	private String f_table_schema;
    	private String f_table_name;
    	private String f_geometry_column;
    	private double uxMin;
    	private double uyMin;
    	private double uxMax;
    	private double uyMax;
    	private int g_nx;
    	private int g_ny;
    	private int levels;
    	private double scale;
    	private double shift; 
    	
    	int columnCount;
    	
  	
    	public TessellationMetaData() {
    	}
    	
    	public void setF_Table_Schema( String s) {
    		f_table_schema = s;
    	}
    	
    	public String getF_Table_Schema() {
    		return f_table_schema;
    	}

    	public void setF_Table_Name( String s) {
    		f_table_name = s;
    	}
    	
    	public String getF_Table_Name() {
    		return f_table_name;
    	}
    	
    	public void setF_Geometry_Column( String s) {
    		f_geometry_column = s;
    	}
    	
    	public String getF_Geometry_Column() {
    		return f_geometry_column;
    	}
    	
    	public void setUxMin( double d) {
    		uxMin = d;
    	}
    	
    	public double getUxMin() {
    		return uxMin;
    	}
    	
    	public void setUyMin( double d) {
    		uyMin = d;
    	}
    	
    	public double getUyMin() {
    		return uyMin;
    	}
    	
     	public void setUxMax( double d) {
    		uxMax = d;
    	}
    	
    	public double getUxMax() {
    		return uxMax;
    	}
   
     	public void setUyMax( double d) {
    		uyMax = d;
    	}
    	
    	public double getUyMax() {
    		return uyMax;
    	}
    	
    	public void setG_nx(int i) {
    		g_nx = i;
    	}
    	
    	public int getG_nx() { 
    		return g_nx; 
    	}
    	
     	public void setG_ny(int i) {
    		g_ny = i;
    	}
    	
    	public int getG_ny() { 
    		return g_ny; 
    	}
    	
    	public void setLevels(int i) {
    		levels = i;
    	}
    	
    	public int getLevels() { 
    		return levels; 
    	}
    	
     	public void setScale(double i) {
    		scale = i;
    	}
    	
    	public double getScale() { 
    		return scale; 
    	}
    	
    	public void setShift(double i) {
    		shift = i;
    	}
    	
    	public double getShift() { 
    		return shift; 
    	}
    }

	/**
	 * No global data directory is kept: the getter returns null and the setter ignores its
	 * argument.
	 */
	@Override
	public String getGlobalDataDirectory() {
		return null;
	}

	@Override
	public void setGlobalDataDirectory(String dir) {
	}
}
