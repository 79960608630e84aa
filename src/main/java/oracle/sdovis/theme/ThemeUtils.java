package oracle.sdovis.theme;

import java.sql.SQLException;
import java.util.logging.Logger;

import oracle.mapviewer.share.ThemeStyleInfo;
import oracle.mapviewer.share.theme.ThemeDecorator;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.MapMaker;
import oracle.sdovis.PredefinedGeometryTheme;
import oracle.sdovis.RSBundle;
import oracle.sdovis.Theme;
import oracle.sdovis.ThemeCache;
import oracle.sdovis.VisContext;
import oracle.sdovis.ds.AbstractDBDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.style.Style;
import oracle.sdovis.stylex.HeatMapStyle;

/**
 * Utility class providing some common functions for theme definitions and themes.
 * <p>
 */
public class ThemeUtils
{
     
  private static Logger log = LogFactory.getLogger( LogFactory.LoggerEnum.SDOVIS );
  
  /**
   * Load a simple predefined geometry theme.
   * @throws SQLException
   */  
  public static Theme loadPredefinedGeometryTheme( String themeName, String dataSrc, VisContext vc ) throws SQLException
  {
    // Definitions are looked up by upper-cased name; a null name throws.
    themeName = themeName.toUpperCase(); 
    
    Theme theme = null;
    ThemeDefinition themeDef = null;
    ThemeCache tCache = null;
    
    // The data source must be a database data source, or the cast throws.
    AbstractDBDataSource ads = (AbstractDBDataSource)DSManager.get( dataSrc );
    tCache = ads.getThemeCache();
    
    themeDef = tCache.getOrLoadThemeDefinition( themeName );
    if ( themeDef == null )
    {
      log.severe( RSBundle.getMsg( "MAPVIEWER-01002" ) + " [" + themeName + "]" );
      return null;
    }
    
    // Returned themes have labels switched off by default.
    ThemeDecorator mods = new ThemeDecorator();
    mods.setLabelAlwaysOn( false );
    
    String tt = themeDef.getThemeType();
    // Only simple predefined geometry themes are supported; any other type is logged and yields
    // null.
    if ( "GEOM_PREDEFINED".equals( tt ) )
    {
      PredGeomThemeDefinition pdef = (PredGeomThemeDefinition)themeDef;
      theme = new PredefinedGeometryTheme( themeName, pdef, null );
      theme.setDecorator( mods );
      
      return theme;
    }
    
    // incompatible theme definition
    log.severe( "Invalid theme type found. Requires simple predefined geometry theme " );
    return null;
  }
  
 
  /**
   * True if any rendering style of the theme resolves to a heat map style; non-rendering styles
   * are skipped.
   */
  public static boolean isHeatMapTheme(ThemeDefinition td,VisContext vc){
	  ThemeStyleInfo[] styles = td.getStyleList(vc);
	  if(styles==null)
		  return false;
	
	 for(int i=0;i<styles.length;i++){
		  ThemeStyleInfo si = styles[i];
		  if(si.isRendering()){
			  String styName = si.getName();
			  Style sty  = MapMaker.getStyleWithName(styName,td.getDataSourceName(),vc);
			  if(sty!=null && sty instanceof HeatMapStyle){
				  return true;
			  }
		  }
	 }
	 
	 return false;
  }
  
  /**
   * Returns the same style isHeatMapTheme detects: the first rendering heat map style, or null.
   */
  public static HeatMapStyle getHeatMapStyle(ThemeDefinition td,VisContext vc){
	  ThemeStyleInfo[] styles = td.getStyleList(vc);
	  if(styles==null)
		  return null;
	
	 for(int i=0;i<styles.length;i++){
		  ThemeStyleInfo si = styles[i];
		  if(si.isRendering()){
			  String styName = si.getName();
			  Style sty  = MapMaker.getStyleWithName(styName,td.getDataSourceName(),vc);
			  if(sty!=null && sty instanceof HeatMapStyle){
				  return (HeatMapStyle)sty;
			  }
		  }
	 }
	 
	 return null;  
  }
  
  ///////////////////////////////////////////////////////////////////////////////
  // Following are functions used with composite key support
  ///////////////////////////////////////////////////////////////////////////////
  
  /**
   ** delimiter character to connect key columns  
   **/
  public static char KEY_NAME_DELIMITER = ',';
  
  
  /**
   ** delimiter to connect key values  
   **/
  public static String KEY_VALUE_DELIMITER = ";;";
  
  /** 
   ** @param keyColumnName: Key column name which could be a composite key indicated by comma delimiter or just a name 
   **                       of one key column.
   ** @return true if keyColumnName is a composite key; false, otherwise.
   **/
  public static boolean isCompositeKey(String keyColumnName)
  {
	  // A delimiter at position 0 does not count: "A,B" is composite, ",A" is not.
	  return (keyColumnName!=null && keyColumnName.indexOf(KEY_NAME_DELIMITER)>0);
  }
  
  /**
   ** @param keyColumnName: Key column name which could be a composite key indicated by comma delimiter or just a name
   **                       of one key column.
   ** @return count of key columns composited into a composite key, or 1 for a single not composited key.
   **/
  public static int getCompositeKeyCount(String keyColumnName)
  {
	  // Counts every comma, trailing ones included: "A,B," gives 3. A null name throws.
	  int c = 1;
	  
	  for(char ch : keyColumnName.toCharArray()){
		  if(ch == ',')
			  c++;
	  }
	  
	  return c;
  }
  
  
  /**
   * @param keyColumnName: Key column name which could be a composite key indicated by comma delimiter or just a name
   *                       of one key column.
   * @return a String array of column names. If it is a single key, the array length is 1 and its unique element is keyColumnName.
   */
  public static String[] getCompositeKeyColumns(String keyColumnName)
  {
	  if(keyColumnName==null || keyColumnName.length()==0)
		  return new String[0];
	
	  // split drops trailing empty entries, so "var,abcd,," gives [VAR, ABCD], while
	  // getCompositeKeyCount gives 4.
	  return keyColumnName.toUpperCase().split("" + KEY_NAME_DELIMITER);
  }
  
  public static boolean isPartOfCompositeKey(String col, String keyColumnName)
  {
	  if(keyColumnName==null || keyColumnName.length()==0)
		  return false;
	  
	  String[] cs = getCompositeKeyColumns(keyColumnName);
	  for(String s: cs)
	  {
		  // Matches one component, ignoring case.
		  if(s.equalsIgnoreCase(col))
			  return true;
	  }
	  
	  return false;
  }
  
  
  /** 
   ** @param keyValue: key value which could be a string with delimiter (composite key value) or just a single key value
   **
   ** @return true if keyValue is a composite key value; false, otherwise.
   **/
  public static boolean isCompositeKeyValue(String keyValue)
  {
	  // A leading ";;" does not make a composite value: "a;;b" is composite, ";;b" is not.
	  return (keyValue!=null && keyValue.indexOf(KEY_VALUE_DELIMITER)>0);
  }
  
  
  /** 
   ** @param keyValue: 	key value which could be a string with delimiter (composite key value) or just a single key value
   **
   ** @return count of composite key values, i.e. one more than the number of ";;" delimiters found; 1 for an ordinary key value.
   **/
  public static int getCompositeKeyValueCount(String keyValue)
  {
	  // Counts delimiters after each match, so ";;;" counts once. Example: ";;abcd;;352af;;cc;"
	  // has 3 delimiters and gives 4. A null value throws.
	  int c = 1;
	  int idx = keyValue.indexOf(KEY_VALUE_DELIMITER);
	  
	  while(idx >= 0){
		  c++;
		  keyValue = keyValue.substring(idx + KEY_VALUE_DELIMITER.length());
	
		  idx = keyValue.indexOf(KEY_VALUE_DELIMITER);
	  }
	  
	  return c;
  }
  
  
  /**
   * Prints sample results of the key helpers.
   */
  public static void main(String[] args)
  {
	String[] columns = getCompositeKeyColumns("var,abcd,,");
	
	for(String s: columns)
	{
		System.out.println("s = " + s);
	}
	
	System.out.println("isComposite: " + isCompositeKey("var,aabb"));
	
	int c = getCompositeKeyValueCount(";;abcd;;352af;;cc;");
	System.out.println("composite value count;" + c);
  }
  
}
