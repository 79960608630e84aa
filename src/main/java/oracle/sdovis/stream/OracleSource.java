/*
 * A SpatialSource backed by a database table with a geometry column, configured through a
 * Properties map. The keys datasource, geomtable and geomcolumn are required; without them the
 * query methods return null, or 0 for getSRID. Each query method opens its own connection through
 * DSUtil and closes it in finally. Each logs any exception and returns null or 0 instead of
 * throwing. getTheme turns the settings into a dynamic geometry theme driven by a generated
 * SELECT, and calls getSRID, which opens a second connection.
 */
package oracle.sdovis.stream;

import java.awt.geom.Rectangle2D;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.mapviewer.share.SpatialColumnExtent;
import oracle.mapviewer.share.SpatialTableMetadata;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.DynamicGeometryTheme;
import oracle.sdovis.Theme;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.theme.DynGeomThemeDefinition;
import oracle.sdovis.util.JDBCUtil;

public class OracleSource implements SpatialSource {
	private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
	
	private Properties properties = new Properties();
	/**
	 * When null, the generated query selects only the geometry column.
	 */
	private String[] attributesToSelect = null;

	public OracleSource() {
	}

	/**
	 * Clears first so that keys from an earlier call do not remain. Only the five known keys are
	 * copied and any others are ignored. A non-String value under one of them raises
	 * ClassCastException.
	 */
	public void initProperties(Properties params) {
		properties.clear();

		if (params == null)
			return;

		String dsrc = (String) params.get("datasource");

		if (dsrc != null)
			properties.put("datasource", dsrc);

		String table = (String) params.get("geomtable");

		if (table != null)
			properties.put("geomtable", table);

		String column = (String) params.get("geomcolumn");

		if (column != null)
			properties.put("geomcolumn", column);

		String workspace = (String) params.get("workspace");

		if (workspace != null)
			properties.put("workspace", workspace);

		String key = (String) params.get("keyattr");

		if (key != null)
			properties.put("keyattr", key);
	}

	/**
	 * Properties rejects null values, so a null value removes the key instead. A null property
	 * name is ignored.
	 */
	public void updateProperty(String property, String value) {
		if (property == null)
			return;

		if (value == null) {
			properties.remove(property);

			return;
		}

		properties.put(property, value);
	}
	
	public String getProperty(String property) {
		if (property == null)
			return null;

		return (String) properties.get(property);
	}

	/**
	 * The result always starts with ROWID, followed by the table's non-complex columns when the
	 * lookup returns any. Any failure returns null rather than a partial list.
	 */
	public String[] getAttributes() {
		if ( ! mandatoryPropertiesDefined() )
			return null;

		String dsrc = (String) properties.get("datasource");
		String table = (String) properties.get("geomtable");

		Connection conn = null;
		ArrayList<String> outAttrs = new ArrayList<String>();

		outAttrs.add("ROWID");
		
		try {
			conn = DSUtil.getDBConnection(dsrc, null);

			String[] attrs = JDBCUtil.getNonComplexAttributes(conn, table,
					false);

			if (attrs != null) {
				for (int i = 0; i < attrs.length; i++)
					outAttrs.add(attrs[i]);
			}
		} catch (Exception ex) {
			log.severe(ex.getMessage());

			return null;
		} finally {
			if (conn != null) {
				try {
					DSUtil.closeDBConnection(conn, dsrc);
				} catch (Exception re) {
				}
			}
		}

		return outAttrs.toArray(new String[outAttrs.size()]);
	}
	
	public void setSelectedAttributes(String[] attrs) {
		attributesToSelect = attrs; 
	}

	public Rectangle2D getSpatialExtent() {
		if ( ! mandatoryPropertiesDefined() )
			return null;

		String dsrc = (String) properties.get("datasource");
		String table = (String) properties.get("geomtable");
		String geomColumn = (String) properties.get("geomcolumn");

		Connection conn = null;

		try {
			conn = DSUtil.getDBConnection(dsrc, null);

			SpatialColumnExtent sext = JDBCUtil.getSpatialColumnExtent(conn,
					null, table, geomColumn, null);

			if (sext == null)
				return null;

			double[] mbr = sext.getExtent();

			if (mbr == null)
				return null;

			// The extent array is read as minx, miny, maxx, maxy. For example, {0, 0, 10, 5}
			// becomes origin (0,0), width 10 and height 5.
			return new Rectangle2D.Double(mbr[0], mbr[1], mbr[2] - mbr[0],
					mbr[3] - mbr[1]);
		} catch (Exception ex) {
			log.severe(ex.getMessage());

			return null;
		} finally {
			if (conn != null) {
				try {
					DSUtil.closeDBConnection(conn, dsrc);
				} catch (Exception re) {
				}
			}
		}
	}

	public Theme getTheme() {
		if ( ! mandatoryPropertiesDefined() )
			return null;

		String name = "dynamicTheme";
		String dsrc = (String) properties.get("datasource");
		String table = (String) properties.get("geomtable");
		String geomColumn = (String) properties.get("geomcolumn");
		String keyattr = (String) properties.get("keyattr");
		String workspace = (String) properties.get("workspace");

		// Names are inserted as they are. With geometry column GEOM, attributes ID and NAME, and
		// table ROADS, the result is "select GEOM, ID, NAME from ROADS".
		String completeQuery = "select " + geomColumn;
		
		// don't forget the geomcolumn ;-)

		if (attributesToSelect != null) {
			for (int i = 0; i < attributesToSelect.length; i++) {
				String attr = attributesToSelect[i];

				completeQuery += ", " + attr;
			}
		}

		completeQuery += " from " + table;

		// getSRID() opens a separate connection; if it fails, the definition gets SRID 0. keyattr
		// may be null here.
		DynGeomThemeDefinition tdef = new DynGeomThemeDefinition(name, dsrc,
				completeQuery, geomColumn, getSRID());

		tdef.setKeyColumn(keyattr);

		DynamicGeometryTheme theme = new DynamicGeometryTheme(tdef, null);

		if (workspace != null)
			theme.getDecorator().setWorkspaceName(workspace);

		return theme;
	}

	public int getSRID() {
		if ( ! mandatoryPropertiesDefined() )
			return 0;

		String dsrc = (String) properties.get("datasource");
		String table = (String) properties.get("geomtable");
		String geomColumn = (String) properties.get("geomcolumn");

		Connection conn = null;

		try {
			conn = DSUtil.getDBConnection(dsrc, null);

			// The SRID is narrowed to int. JsonExportTool rejects 0, the value returned on any
			// failure or missing property.
			return (int) JDBCUtil.getSRID(conn, table, geomColumn,
					SpatialTableMetadata.GEOMETRY_TYPE);
		} catch (Exception ex) {
			log.severe(ex.getMessage());

			return 0;
		} finally {
			if (conn != null) {
				try {
					DSUtil.closeDBConnection(conn, dsrc);
				} catch (Exception re) {
				}
			}
		}
	}
	
	/**
	 * Checks whether the critical, mandatory properties of the spatial
	 * source are defined.
	 * 
	 * @return true if mandatory properties are set, false otherwise
	 */
	private boolean mandatoryPropertiesDefined() {
		// keyattr and workspace are optional and are not checked here.
		String dsrc = (String) properties.get("datasource");
		
		if ( dsrc == null )
			return false; 
		
		String table = (String) properties.get("geomtable");

		if ( table == null )
			return false;

		String column = (String) properties.get("geomcolumn");

		if ( column == null )
			return false;
		
		return true;
	}
}
