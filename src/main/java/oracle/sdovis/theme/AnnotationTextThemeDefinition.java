/*
 * Models an annotation text theme read from a database table, built either as a predefined theme
 * from a table, text column, key column and styling rules, or from a complete query that may alias
 * its text column. Each constructor except the no-argument one ends in readMetadata. readMetadata
 * takes the data source named in dataSource from DSManager, loads the text expression, attributes
 * and map base scale from all_annotation_text_metadata, records the table's column names and, when
 * srid is 0, reads srid from all_sdo_geom_metadata. getQuery either returns the supplied query or
 * builds one from the key column, text column, table and the first rule's condition. The first
 * styling rule is shared state: it seeds passThrough and the leader line style, and
 * setLeaderLineStyle writes back into it.
 */
package oracle.sdovis.theme;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.ds.AbstractDBDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.style.StylingRule;
import oracle.sdovis.util.Util;

import org.owasp.esapi.ESAPI;

/**
 * An AnnotationTextThemeDefinition defines an annotation text theme. 
 */
public class AnnotationTextThemeDefinition extends VectorThemeDefinition
{
    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
    /**
     * Either an unquoted name that starts with a letter and goes on with letters, digits, _, $ or
     * #, or a double-quoted name with at least one non-quote character.
     */
    private static final String IDENTIFIER = "(?:[A-Za-z][A-Za-z0-9_$#]*|\"[^\"]+\")";
    /**
     * Matches a whole table reference, optionally owner-qualified, with spaces allowed around the
     * dot and at both ends; for example " scott . \"My Tab\" " matches but "t where 1=1" does not.
     */
    private static final Pattern TABLE_NAME = Pattern.compile(
            "\\s*" + IDENTIFIER + "(?:\\s*\\.\\s*" + IDENTIFIER + ")?\\s*");
    protected String baseTable = null;
    protected String baseColumn = null;
    /**
     * Kept as ROWID when the predefined constructor receives a null key column.
     */
    protected String keyColumn = "ROWID";
    protected String query = null;
    
    protected StylingRule[] styleRules = null;
    protected boolean isPredefined = false;
    
    // metadata properties
    protected String metadataExpression = null;
    protected String metadataAttributes = null; 
    /**
     * NaN means unknown; it changes only through a non-null map_base_scale in the metadata row or
     * through setMapBaseScales.
     */
    protected double metadataMapBaseScale = Double.NaN;
    
    /**
     * Taken from the first rule's isQueryPassThrough or from useFilter, and returned by
     * getFilterUse.
     */
    protected boolean passThrough = false;
    
    // display/storing properties
    protected String leaderLineStyle = null;
    /**
     * Set only by the query constructor, and only when the text column contains a dot.
     */
    protected String baseColumnAlias = null;
    
    // table columns
    protected ArrayList<String> tableColumns = null;
    
    //default text expression column.
    protected String defaultTextExprColumn = null;
    
    /**
     * Creates an AnnotationTextThemeDefinition for the given table 
     * and text column. A styling rule can be specified to filter the data.
     */
    public AnnotationTextThemeDefinition(String name, String dataSrc, 
                                         String baseTable, String textColumn, 
                                         String keyColumn, StylingRule[] styleRules, int srid )
    {
        super();
        this.name = name;
        this.dataSource = dataSrc;
        this.baseTable = baseTable;
        this.baseColumn = textColumn;
        if (keyColumn != null)
            this.keyColumn = keyColumn;
        this.styleRules = styleRules;
        this.srid = srid;
        // Makes getQuery build its own SQL and makes getDefaultTextExpressionColumn return null.
        this.isPredefined = true;
        if (styleRules != null && styleRules.length > 0)
        {
            this.passThrough = styleRules[0].isQueryPassThrough();
            // Only rule 0 is consulted; setLeaderLineStyle also writes this same name back into
            // rule 0.
            setLeaderLineStyle(styleRules[0].getFeatureStyleName());
        }
        // The boolean result is not kept, so a failed lookup leaves the metadata fields at their
        // defaults and tableColumns null.
        readMetadata();
    }

    public AnnotationTextThemeDefinition(String name, String dataSrc, 
                                         String completeQuery, String baseTable, 
                                         String textCol, int srid, boolean useFilter)
    {
        super();
        this.name = name;
        this.dataSource = dataSrc;
        this.baseTable = baseTable;
        this.query = completeQuery;
        this.baseColumn = textCol;
        // This rewrite runs only when the text column is qualified with a dot. The column text is
        // found in the query without regard to case.
        if(query != null && this.baseColumn != null && this.baseColumn.indexOf('.') > -1)
        {
            // The lowercased, trimmed form is kept and later uppercased for the dictionary
            // lookups.
            baseColumn = baseColumn.toLowerCase().trim();
            
            // A space marks an alias after the column, e.g. "t.txt label" gives baseColumn "t.txt"
            // and baseColumnAlias "label".
            int index = baseColumn.indexOf(" ");

            if(index < 0)
            {
                baseColumnAlias = "mv_antext_alias";
                // The first match of the column gets an alias. For example, "select t.txt from t"
                // becomes "select t.txt mv_antext_alias from t". baseColumn is matched literally
                // and only as a whole name.
                query = Pattern.compile("(?<![A-Za-z0-9_$#])" + Pattern.quote(baseColumn) + "(?![A-Za-z0-9_$#])",
                        Pattern.CASE_INSENSITIVE).matcher(query).replaceFirst("$0 " + baseColumnAlias);
            }
            else
            {
                baseColumnAlias = baseColumn.substring(index+1, baseColumn.length()).trim();
                baseColumn = baseColumn.substring(0, index);
            } 
            
        }     
        this.srid = srid;
        this.passThrough = useFilter;
        readMetadata();
    }

    public AnnotationTextThemeDefinition(String name, String dataSrc, 
            String completeQuery, String baseTable, 
            String textCol, String defaultTextExpCol, int srid, boolean useFilter)
    {
        // readMetadata has already run inside the delegated constructor before the default text
        // column is set.
        this(name, dataSrc, completeQuery, baseTable, textCol, srid, useFilter);   
        this.defaultTextExprColumn = defaultTextExpCol;
    }
    
    public AnnotationTextThemeDefinition()
    {
        super();
    }
        
    /**
     * Get the default text expression column.
     * @return column, or null for a predefined theme or in case the attribute is not specified.
     */
    public String getDefaultTextExpressionColumn()
    {
        if(isPredefined)
            return null;
        else
            return defaultTextExprColumn;
    }
    
    public String getQuery()
    {
        if(!isPredefined)
            return query;
        else
        {
            // For keyColumn ROWID, baseColumn TXT, baseTable ROADS_AT and a first rule whose
            // condition is "id > 5", this yields "select ROWID,TXT from ROADS_AT where id > 5";
            // the pieces are concatenated as given.
            String sql = "select "+ keyColumn + "," + baseColumn + 
                          " from " + baseTable;
            // if exists, use the where clause of 1st rule.
            if (styleRules != null && styleRules.length > 0)
            {
                String cond = styleRules[0].getFeatureCond();
                if(cond != null)
                    sql += " where " + cond;
            }
            return sql;
        }
    }
    
    public String getBaseTable()
    {
        return baseTable;
    }
    public void setBaseTable(String table)
    {
        this.baseTable = table;
    }
    
    public String getTextColumn()
    {
        return baseColumn;
    }
    
    public void setTextColumn(String atColumn)
    {
        baseColumn = atColumn;
    }
    
    public String getXMLDefinition()
    {
        return null;
    }
    public void setKeyColumn(String keyCol)
    {
        keyColumn = keyCol;
    }
    public String getKeyColumn()
    {
        return keyColumn;
    }
    
    public String getMetadataExpression()
    {
        return metadataExpression; 
    }
    public void setMetadataExpression(String expression)
    {
        metadataExpression = expression;
    }
    
    public String getMetadataAttributes()
    {
        return metadataAttributes; 
    }
    public void setMetadataAtributes(String xml)
    {
        metadataAttributes = xml;
    }
    
    /**
     * Runs the lookups again; fields assigned before a later step fails keep their new values.
     */
    public boolean refreshMetadata()
    {
        return readMetadata();
    }
    
    // reads annotation metadata and table column metadata
    private boolean readMetadata()
    {
        // When any of the three is null, nothing is queried or changed and false is returned.
        if (dataSource != null && baseTable != null && baseColumn != null)
        {
            // A registered source of another type fails this cast with ClassCastException, which
            // is outside the try below.
            AbstractDBDataSource ds = (AbstractDBDataSource) DSManager
                    .get(dataSource);
            if (ds == null)
            {
                log.severe("Could not get data source: " + dataSource);
                return false;
            }
            
            String connectionUser = ds.getUser();
            
            Connection conn = null;
            String atName = baseTable;
            String atOwner = connectionUser;
            // Splits at the first dot, e.g. "SCOTT.ROADS" gives owner SCOTT and name ROADS;
            // without a dot the owner defaults to the connection user.
            int idx = atName.indexOf("."); 
            
            if (idx > -1) 
            {
                atOwner = atName.substring(0, idx);
                atName = atName.substring(idx+1, atName.length());
            }
            
            String atquery = "select * from " +
                             "all_annotation_text_metadata where " +
                             "table_name = ? " + " and column_name = ? " +
                             " and owner = ?";
            
            log.finest("[Annotation Text Metadata Query] " + atquery);
            
            PreparedStatement atStmt = null;
            ResultSet rs  = null;
            try
            {
                conn = ds.getConnection();
                // Without an explicit schema, the connection's current schema replaces the user
                // name as owner when it is known.
                if(idx < 0) // i.e. schema not explicitly defined in basetable name
                {
                    String currentSchema = Util.getCurrentSchema(conn, null);
                    if(currentSchema != null)
                        atOwner = currentSchema;
                }
                
                //Extract Annotation Text specific metadata
                atStmt = conn.prepareStatement(atquery);
                // All three values are bound uppercased so they compare equal to uppercase names
                // in the dictionary views.
                atStmt.setString(1, atName.toUpperCase());
                atStmt.setString(2, baseColumn.toUpperCase());
                atStmt.setString(3, atOwner.toUpperCase());
                
                rs = atStmt.executeQuery();
            
                // Only the first matching row is read; with no row the method returns false, the
                // finally block closes the resources, and tableColumns and srid stay as they were.
                if (rs.next())
                {
                    this.metadataExpression = rs.getString("text_expression");
                    this.metadataAttributes = rs.getString("text_attributes");
                    // The null check keeps NaN, since getDouble would report SQL NULL as 0.
                    if(rs.getObject("map_base_scale") != null)
                    {
                        metadataMapBaseScale = rs.getDouble("map_base_scale");
                    }
                }
                else
                {
                    log.severe("Unable to load Annotation metadata for "
                               +"Table Name " + atName +", "
                               +"Column Name " + this.baseColumn + ", "
                               +"Annotation Owner " + atOwner);
                    return false;
                }
                // Closed here because the same variables are reused for the next statement; the
                // finally block closes them again and ignores any error.
                rs.close();
                atStmt.close();
                
                //Extract table columns
                atquery = "select * from " + checkTableName(baseTable) + " where rownum < 1";
                // canonicalize decodes encoded forms in the text; with strict mode on, multiple or
                // mixed encoding raises an exception, which the catch below also turns into false.
                atquery = ESAPI.encoder().canonicalize(atquery, true);
                atStmt = conn.prepareStatement(atquery);
                rs = atStmt.executeQuery();
                
                ResultSetMetaData rsmeta = rs.getMetaData();
                int colCnt = rsmeta.getColumnCount();
                // A fresh list on each run, filled with names in the order and case the driver
                // reports.
                tableColumns = new ArrayList<String>();
                for(int i=1; i<=colCnt; i++)
                {
                    String colname = rsmeta.getColumnName(i);
                    tableColumns.add(colname);
                }
                
                // if srid is default i.e 0, read it.
                if(this.srid == 0)
                {
                    rs.close();
                    atStmt.close();
                    
                    atquery = "select srid from all_sdo_geom_metadata " +
                                "where table_name = ? " +
                                " and column_name = ? " + 
                                " and owner = ?";
                    atStmt = conn.prepareStatement(atquery);
                    atStmt.setString(1, atName.toUpperCase());
                    // The geometry metadata is keyed by the text column's PRIVATEENVELOPE
                    // attribute, e.g. "TXT.PRIVATEENVELOPE".
                    atStmt.setString(2, baseColumn.toUpperCase()+".PRIVATEENVELOPE");
                    atStmt.setString(3, atOwner.toUpperCase());
                    rs = atStmt.executeQuery();
                    
                    // With no row or a null srid, srid stays 0.
                    if(rs.next() && rs.getObject(1) != null)
                    {
                      this.srid = rs.getInt(1);
                    }
                }
            }
            catch (Exception ex)
            {
                // Any failure in the steps above is logged and reported as false, without undoing
                // fields that were already assigned.
                log.finest("Table name: " + atName.toUpperCase());
                log.finest("Column name: " + baseColumn.toUpperCase());
                log.info("Owner: " + atOwner.toUpperCase());
                log.severe("Annotation load metadata Exception: " 
                                  + ex.getMessage());
                return false;
            }
            finally
            {
                // Runs on every exit, including the early return false, closing result set,
                // statement and connection in that order.
                if (rs != null)
                {
                    try { rs.close(); } catch (Exception re) {/* ignore */}
                }
                if (atStmt != null)
                {
                    try { atStmt.close(); } catch (Exception re) {/* ignore */}
                }
                if (conn != null)
                {
                    try { conn.close(); } catch (Exception re) {/* ignore */}
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * Returns the name unchanged when the whole string matches TABLE_NAME; otherwise it throws
     * SQLException.
     */
    private static String checkTableName(String table) throws SQLException
    {
        if (!TABLE_NAME.matcher(table).matches())
            throw new SQLException("Invalid table name: " + table);
        return table;
    }
    
    public boolean getFilterUse()
    {
        return passThrough;
    }
    
    public StylingRule[] getStylingRules()
    {
      return styleRules;
    }
    public void setStylingRules(StylingRule rules[])
    {
        styleRules = rules;
    }
    
    public boolean isPredefined()
    {
        return isPredefined;
    }
    
    public String getLeaderLineStyle()
    {
        return leaderLineStyle;
    }
    public void setLeaderLineStyle(String style)
    {
        leaderLineStyle = style;
        // Keeps rule 0's feature style name in step with the theme's leader line style.
        if(styleRules !=null && styleRules.length > 0)
        {
            styleRules[0].setFeatureStyleName(style);
        }
    }
    
    public String getThemeType()
    {
        return "ANNOTATION";
    }
   
    /**
     * NaN unless metadata or setMapBaseScales supplied a value.
     */
    public double getMapBaseScale()
    {
        return this.metadataMapBaseScale;
    }
    public void setMapBaseScales(double baseScale)
    {
        this.metadataMapBaseScale = baseScale;
    }
    
    public String getBaseColumnAlias()
    {
        return baseColumnAlias;
    }
    public BasicThemeInfo getBasicThemeInfo()
    {
        BasicThemeInfo ti = new BasicThemeInfo();
        ti.setName(getName());
        ti.setBaseTable(baseTable);
        ti.setType("ANNOTATION");
        ti.setKeyColumn(getKeyColumn());
        ti.setSrid(getSrid());
        // The text column is reported as the spatial column.
        ti.setSpatialColumn(baseColumn);
        return ti;
    }

    public String[] getRenderingStyles()
    {
        // Gives a one-element array with the leader line style, or null when no style is set.
        if(leaderLineStyle != null)
        {
            String stys[] = new String[1];
            stys[0] = leaderLineStyle;
            return stys;
        }
        else 
            return null;
    }

    public String[] getLabelingStyles()
    {
        return null;
    }
    public ArrayList<String> getTableColumns()
    {
        return tableColumns;
    }
    
    public String[] getHighlightStyles()
    {
      return null;
    }

    public String[] getLabelColumns()
    {
      return null;
    }
}
