package oracle.sdovis.theme;

import java.util.logging.Logger;

import javax.vecmath.Vector3d;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.raytracing.Camera;
import oracle.sdovis.raytracing.DirectionalLight;
import oracle.sdovis.raytracing.Group;
import oracle.sdovis.raytracing.LightSource;
import oracle.sdovis.raytracing.Material;
import oracle.sdovis.raytracing.PerspectiveCamera;

/**
 * Theme definition for a shaded relief image ray-traced over an underlying GeoRaster theme. It
 * carries camera, light and background settings and has no styles, so the style and column getters
 * return null.
 */
public class ShadedReliefThemeDefinition extends ThemeDefinition {

  private static final Logger log 
  = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  private GeoRasterThemeDefinition grdef;

  /**
   * Zero unless a constructor taking dispW and dispH is used.
   */
  private int dispW,dispH;
  private int bounces;
  private int weight;

  private String rtParams;

  private Camera cam;
  private Group gr;

  private Vector3d camDirection;
  private Vector3d camUp;

  private Vector3d bkgColor;
  private Vector3d bkgAmbientLight;

  private LightSource[] lights;
  private Material[] materials;

  /**
   * Constructor for the shaded relief theme definition. ThemeDefinitions should
   * be created with a camera position, an angle of view and the GeoRasterThemeDefinition
   * of the underlying georaster.
   *
   * @param name the name of this theme
   * @param grdef the underlying georaster theme
   * @param camPosition position of the ray tracer
   * @param angl the angle of view
   */
  public ShadedReliefThemeDefinition(String name, GeoRasterThemeDefinition grdef,
      Vector3d camPosition, double angl, int bounces, int weight) {
  this.name = name;
  this.grdef = grdef;
  this.bounces = bounces;
  this.weight = weight;


  // Must run before the camera is built, since it sets the camDirection and camUp that
  // PerspectiveCamera receives.
  setStandardRTParams();
  cam = new PerspectiveCamera(camPosition, camDirection, camUp, angl);
  // Materials and group stay null: getMaterial throws NullPointerException and getGroup returns
  // null until they are set.
  materials = null;

  gr = null;
}

/**
 * Fully parametrized constructor for the shaded relief theme definition. ThemeDefinitions should
 * be created with a camera position, an angle of view, display-size of the underlying images,
 * and the GeoRasterThemeDefinition of the underlying georaster.
 *
 * @param name the name of this theme
 * @param grdef the underlying georaster theme
 * @param camPosition position of the ray tracer
 * @param angl the angle of view
 * @param dispW width of the display image
 * @param dispH height of the display image
 */
  public ShadedReliefThemeDefinition(String name, GeoRasterThemeDefinition grdef,
         Vector3d camPosition, double angl, int dispW, int dispH,
         int bounces, int weight) {
    this.name = name;
    this.grdef = grdef;
    this.dispW = dispW;
    this.dispH = dispH;
    this.bounces = bounces;
    this.weight = weight;
    
    setStandardRTParams();
    cam = new PerspectiveCamera(camPosition, camDirection, camUp, angl);
    materials = null;
    
    gr = null;
  }


  /**
   * Full detailed constructor for the shaded relief theme definition. ThemeDefinitions should
   * be created with a camera position, an angle of view, display-size of the underlying images,
   * and the names needed to define the underlying georaster theme.
   *
   * A standard GeoRasterThemeDefinition will be created during construction.
   *
   * @param name the name of this theme
   * @param camPosition position of the ray tracer
   * @param angl the angle of view
   * @param dispW width of the display image
   * @param dispH height of the display image
   */
  public ShadedReliefThemeDefinition(String name,
      String tablename, String columnname, String rastertable, String rastercolumn,
      String objTable, String objColumn, String keyColumn,
      Vector3d camPosition, double angl, int dispW, int dispH,
      int bounces, int weight) {

    this.name = name;
    // The GeoRaster definition takes this theme's name.
    grdef = new GeoRasterThemeDefinition(name, tablename, columnname, rastertable, rastercolumn, objTable, objColumn, keyColumn);
    this.dispW = dispW;
    this.dispH = dispH;
    this.bounces = bounces;
    this.weight = weight;
    setStandardRTParams();
    
    // default camera/projection
    cam = new PerspectiveCamera(camPosition, camDirection, camUp, angl);
    materials = null;
    gr = null;
  }


  /**
   * Sets a few standard Rt-Params.
   */
  public void setStandardRTParams() {
    // The camera looks along -Y with +Z as up. Calling this after construction resets background
    // and lights but does not rebuild cam.
    camDirection = new Vector3d(0.0, -1.0, 0.0);
    camUp = new Vector3d(0.0, 0.0, 1.0);
    
    // Medium gray background, with ambient light at 0.3 per RGB channel.
    bkgColor = new Vector3d(0.5, 0.5, 0.5);
    bkgAmbientLight = new Vector3d(0.3, 0.3, 0.3);
    
    // default light
    lights = new LightSource[1];
    // One gray light at 0.3 per channel, shining along (0,-1,-1), i.e. 45 degrees between -Y and
    // -Z. With these defaults getLight accepts only index 0.
    Vector3d ldir = new Vector3d(0.0, -1.0, -1.0);
    Vector3d lcol = new Vector3d(0.3, 0.3, 0.3);
    lights[0] = new DirectionalLight(ldir, lcol);
  }

  /**
   * Returns the weight parameter of this relief-theme.
   *
   * @return the weight of this theme
   */
  public int getWeight() { return weight; }

  /**
  * Returns the specified dimension of the output RI.
  * @return the display width of the final raster image
  */
  public int getDispW() { return dispW; }

  /**
   * Returns the specified dimension of the output RI.
   * @return the display height of the final raster image
   */
  public int getDispH() { return dispH; }

  /**
   * Returns the number of bounces for the ray-tracing.
   * @return the number of bounces to be run
   */
  public int getBounces() { return this.bounces; }

  /**
   * Returns the camera/raytracer used for the scene.
   * @return the camera used in ray-tracing
   */
  public Camera getCamera() { return this.cam; }

  /**
   * Returns the group filled with primitive ray-tracing geometries.
   * @return a group of geometries to be included in ray-tracing
   */
  public Group getGroup() { return this.gr; }

  /**
   * Returns the background color for the ray-tracer
   * @return the RGB background color for ray-tracing
   */
  public Vector3d getBackgroundColor() { return bkgColor; }
  
  /**
   * Returns the theme type
   * @return the theme type string
   */
  @Override
  public String getThemeType() {
    return "SHADED_RELIEF";
  }

  /**
   * Returns the ambient light for the ray-tracer.
   * @return the background/ambient light for ray-tracing
   */
  public Vector3d getAmbientLight() { return bkgAmbientLight; }

  /**
   * Returns an array of light sources for the ray-tracer.
   * @return an array of light sources
   */
  public LightSource[] getLights() { return lights; }

  /**
   * Returns a specific light source, referred by its array-index.
   * @param index the index of a specific light source
   * @return a light-source for ray-tracing
   */
  public LightSource getLight(int index) { return lights[index]; }

  /**
   * Returns an array of materials for the ray-tracer.
   * @return an array of materials for ray-tracing
   */
  public Material[] getMaterials() { return materials; }

  /**
   * Returns a specific material, referred by its array-index.
   * @param index the index of a specific material
   * @return a material-definition for ray-tracing
   */
  public Material getMaterial(int index) { return materials[index]; }


  /**
   * Returns the GeoRasterThemeDefinition.
   * @return the underlying raster-theme
   */
  public ThemeDefinition getGeorDef() {
    return grdef;
  }
  
  /**
   * Return an empty string for now, since we create our own GeoRaster theme definition internally.
   * @return an empty string no matter what
   *
   */
  @Override
  public String getXMLDefinition() {
      return "";
  }

 /**
  * Return basic information about the theme.
  * @return ThemeInfo.
  */
  @Override
  public BasicThemeInfo getBasicThemeInfo() {    
    BasicThemeInfo info = new BasicThemeInfo();
    info.setName(getName());
    info.setBaseTable(grdef.getBaseTable());
    // Same type string as getThemeType.
    info.setType("SHADED_RELIEF");
    // The key column is read straight from grdef's field, while the SRID comes from this theme,
    // not from grdef.
    info.setKeyColumn(grdef.mKeyColumn);
    info.setSrid(this.getSrid());
    info.setSpatialColumn(grdef.getGeoRasterColumn());
    return info;
  }
  
  /**
   * Returns an array of rendering styles.
   * @return null since there is no style in the theme.
   */
  @Override
  public String[] getRenderingStyles() {
      return null;
      
  }

  /**
   * Returns an array of labeling styles.
   * @return null since there is no style in the theme.
   */
   @Override
   public String[] getLabelingStyles() {
      return null;
      
   }

   /**
    * Returns an array of highlighting styles.
    * @return null since there is no style in the theme.
    */
    @Override
    public String[] getHighlightStyles() {
        return null;
        
    }
 
    /**
     * Returns an array of label columns.
     * @return null since there is no style in the theme.
     */
    @Override
    public String[] getLabelColumns() {
        return null;
        
    }

    /**
     * Returns array of distinct values in attribute columns
     * @return null since there is no distinct attributes in RT theme.
     */
    @Override
    public Field[] getDistinctAttrColumns() {
      return null;
      
    }
}
