package oracle.sdovis.theme;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dms.instrument.PhaseEvent;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mapviewer.share.util.SensorCreator;
import oracle.sdovis.DataException;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.LocalTheme;
import oracle.sdovis.Proj;
import oracle.sdovis.RSBundle;
import oracle.sdovis.SRS;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.StyledFeatureI;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleText;
import oracle.sdovis.stylex.BucketStyle;
import oracle.sdovis.util.ShapeUtil;
import oracle.sdovis.util.Util;
import oracle.spatial.geometry.JGeometry;

/**
 * Data Producer Class for local themes.
 * 
 * Local Themes are defined locally by an array of StyledFeatures in memory.
 * Therefore the preparation logic is fairly simple. 
 */
public class LocalThemeDataProducer implements ThemeDataProducer {
    
    /**
     * Shared by every producer instance.
     */
    private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
    
    /**
     * One timing sensor shared by every producer instance. Each prepareData call starts it and
     * stops it in its finally block.
     */
    private static final PhaseEvent localThemeSensor = SensorCreator.createPhaseEvent(
            SensorCreator.NounsEnum.THEMEPRODUCER, "LocalTheme", "Producer", 
            "Time spent preparing data");

    /**
     * Stays null until a setter runs, and size() then reports 0. prepareData overwrites the
     * geometries of these features in place.
     */
    protected StyledFeatureI[] styledFeatures = null;
    /**
     * Holds the geometries as they were when the features were last set, at the same index as
     * styledFeatures. It is null when there are no features.
     */
    protected JSDOGeometry[] origGeometries = null;
    /**
     * Filled on the first call to getDataMBR as minX, minY, maxX, maxY, then returned as is on
     * later calls until the features are set again.
     */
    protected double[] dataMBR = null;
    protected Theme theme = null;
    /**
     * When false, setting the features records no original geometries to restore.
     */
    protected boolean backupNeeded = true;
    
    private LocalThemeDataProducer() {
        //a producer always needs a theme
    }
    
    /**
     * Create a local theme data producer
     * @param theme The theme object
     */
    public LocalThemeDataProducer(Theme theme) {
        this.theme = theme;
    }
    
    /**
     * @see ThemeDataProducer#getTheme()
     */
    @Override
    public Theme getTheme() {
        return theme;
    }
    
    /**
     * @see ThemeDataProducer#size()
     */
    @Override
    public int size() {
        return (styledFeatures != null) ? styledFeatures.length : 0;
    }

    /**
     * @see ThemeDataProducer#getStyledFeature(int)
     */
    @Override
    public StyledFeatureI getStyledFeature(int i) {
        // A missing array or an index outside 0..size()-1 gives null instead of an exception.
        if (styledFeatures == null) return null;
        try {
            return styledFeatures[i];
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }
    
    /**
     * @see ThemeDataProducer#getDataMBR()
     */
    @Override
    public double[] getDataMBR() {
        // Callers must handle null when no features are set or the array is empty.
        if (styledFeatures == null || styledFeatures.length == 0)
            return null;

        if (dataMBR != null)
            return dataMBR;
        
        // The box starts as a zero-size rectangle at the first feature's first corner and grows to
        // take in every corner. For example, feature boxes (0,0,2,3) and (5,-1,6,1) give
        // (0,-1,6,3).
        Rectangle2D mbr = null;
        for (int i = 0; i < styledFeatures.length; i++) {
            double[] geomMBR = getStyledFeature(i).getGeomMBR();
            if (mbr == null)
                mbr = new Rectangle2D.Double(geomMBR[0], geomMBR[1], 0, 0);
            else
                mbr.add(geomMBR[0], geomMBR[1]);
            // A 4-element MBR is minX, minY, maxX, maxY. Any other length takes the far corner
            // from indices 3 and 4.
            if (geomMBR.length == 4)
                mbr.add(geomMBR[2], geomMBR[3]);
            else
                mbr.add(geomMBR[3], geomMBR[4]);
        }
        dataMBR = new double[4];
        dataMBR[0] = mbr.getMinX();
        dataMBR[1] = mbr.getMinY();
        dataMBR[2] = mbr.getMaxX();
        dataMBR[3] = mbr.getMaxY();
        return dataMBR;
    }
    
    /**
     * @see ThemeDataProducer#getStyledFeatures()
     */
    @Override
    public StyledFeatureI[] getStyledFeatures() {
        return styledFeatures;
    }
    
    /**
     * @see ThemeDataProducer#setStyledFeatures(StyledFeatureI[])
     */
    @Override
    public void setStyledFeatures(StyledFeatureI[] styledFeatures) {
        // The caller's array is kept, not copied. Its current geometries are recorded at once so
        // that prepareData can restore them.
        this.styledFeatures = styledFeatures;
        dataMBR = null;
        backupOriginalGeometries();
    }
    
    /**
     * Set the styled features
     * @param styledFeatures The styled features
     */
    public void setStyledFeatures(List styledFeatures)
    {
        if(styledFeatures != null)
        {
            // Every element must be a StyledFeatureI, or toArray throws ArrayStoreException.
            this.styledFeatures = (StyledFeatureI[]) styledFeatures.toArray(new StyledFeatureI[styledFeatures.size()]); 
        }
        else
        {
            // A null list becomes an empty array, so size() is 0 and getDataMBR returns null.
            this.styledFeatures = new StyledFeature[0]; 
        }
        
        dataMBR = null;
        backupOriginalGeometries();
        
    }
    
    public void setBackupNeeded(boolean backupNeeded) {
        this.backupNeeded = backupNeeded;
    }

    /**
     * Records each feature's current geometry by index, for restoreOriginalGeometries.
     */
    private void backupOriginalGeometries() {
        origGeometries = null;
        if (!backupNeeded || styledFeatures == null || styledFeatures.length == 0)
            return;
        origGeometries = new JSDOGeometry[styledFeatures.length];
        for (int i = 0; i < styledFeatures.length; i++) {
            origGeometries[i] = styledFeatures[i].getGeometry();
        }
    }
        
    /**
     * Restore original geometries in renderable formats that are expected by the drawing routines
     */
    public void restoreOriginalGeometries() {
        if (origGeometries == null || styledFeatures == null || styledFeatures.length == 0)
            return;
        for (int i = 0; i < styledFeatures.length; i++) {
            // prepareData replaces each geometry with its shifted and projected form. Restoring
            // first means repeated calls never transform an already transformed geometry.
            styledFeatures[i].setGeometry(origGeometries[i]);
        }        
    }
    
    /**
     * @see ThemeDataProducer#prepareData(Rectangle2D, VisContext)
     */
    @Override
    public int prepareData(Rectangle2D extent, VisContext context) throws DataException {
        long id = 0;
        try {
            // The sensor is started before any early return, so the finally block always has an id
            // to stop.
            id = localThemeSensor.start();

            // Geometries are restored before transforming, so every call starts from the data as
            // it was set.
            if (styledFeatures == null) return 0;
            //prepare geometries

            restoreOriginalGeometries();
            
            Proj proj = context.getProjection();
            double scale = context.getCurrentScale();
            // Labels are switched on again on every call, because an earlier call may have turned
            // them off below.
            getTheme().setShowLabels(true);
            // For RATIO themes the context scale is converted to a ratio scale, taken at the
            // extent center when an extent is given. Only then is it compared with the theme's
            // scale limits.
            if ("RATIO".equals(getTheme().getScaleType())) {
                SRS srs = context.getSrs();
                if (srs == null) {
                    log.severe(RSBundle
                               .getMsg("MAPVIEWER-01025"));
                    return 0;
                }
                if (extent == null) {
                    scale = srs.getRatioScale(scale, null);
                } else {
                    double centerX = extent.getCenterX();
                    double centerY = extent.getCenterY();
                    scale= srs.getRatioScale(scale, new Point2D.Double(centerX, centerY));
                }
                log.finer("Ratio scale to compare: "+scale);
            }
            // Out of render range, nothing is transformed and 0 is returned. The features keep
            // their restored original geometries.
            if (!getTheme().withinRenderScaleLimits(scale)) {
                log.fine("Scale definition for theme "+getTheme().getName()+" is out of range.");
                return 0;
            }
            // Out of label range, the features are still prepared; only labels are suppressed.
            if (!getTheme().withinLabelScaleLimits(scale)) {
                log.info("Label Scale definition for theme "+getTheme().getName()+" is out of range. Labels will not be rendered.");
                getTheme().setShowLabels(false);
            }
            for (int i = 0; i < styledFeatures.length; i++) {
                JSDOGeometry geom = styledFeatures[i].getGeometry();
                if (geom == null)
                    continue;
                //apply SRID conversion, if needed and a data source is available
                if (geom.getSRID() > 0 && context.getMasterSRID() > 0
                    && geom.getSRID() != context.getMasterSRID()
                    && styledFeatures[i].getDataSource() != null) {
                    // Conversion runs only when both SRIDs are positive and differ and the feature
                    // has a data source. If it throws or returns null, the feature keeps its
                    // original geometry and skips rotation, shift and projection.
                    JGeometry jg = null;
                    try {
                        jg = Util.processSRIDConversion(styledFeatures[i].getDataSource(), geom, context.getMasterSRID());
                    } catch (Exception e) {
                        //something went wrong, this feature will be bypassed
                        //for the next operation
                        continue;
                    }
                    if (jg == null)
                        continue; //something went wrong, this feature will be bypassed
                    geom = JSDOGeometry.recast(jg);
                }
                //apply rotation as required
                if (context.getRotation() != 0) {
                    // Rotation is about the center of the requested extent.
                    JGeometry jg = Util.rotateGeometry(geom, extent.getCenterX(), extent.getCenterY(), context.getRotation());
                    if (jg == null)
                        continue; //something went wrong, do not draw this feature
                    geom = JSDOGeometry.recast(jg);
                }

                //shift
                JSDOGeometry rgeom = context.getSrs().shift(geom, context.getQueryWindow());
                // Only the write below stores a transformed geometry. Every earlier skip leaves
                // the restored original on the feature.
                if (rgeom != null) {
                    //project if needed
                    if (proj != null) {
                        rgeom = SRS.proj(rgeom, proj, 0);
                        if (rgeom == null)
                            continue;
                    }
                    styledFeatures[i].setGeometry(rgeom);
                }
                
            }
            // Runs for every feature, skipped ones included, so no shape built from an earlier
            // geometry is kept.
            for (int i = 0; i < styledFeatures.length; i++)
                styledFeatures[i].resetRenderableShape();
            // The count covers all features, including those with null geometry or a failed
            // transform.
            return styledFeatures.length;
        } finally {
            localThemeSensor.stop(id);
        }
    }
 
    @Override
    public void postPreparation(VisContext context) {
        // sortFeatures reads styledFeatures[0], so the non-empty check must stay.
        if (theme.getDecorator().isSortingNeeded() && styledFeatures != null && styledFeatures.length > 0) {
            sortFeatures(context);
        }
    }
    
    /**
     * Get a local theme instance hosting the user selected features. Used
     * mainly in conjunction with RenderFeatures by the client
     * @param area The user area
     * @param name The name of the output local theme
     * @return a local theme with the selected data limited to the area
     */
    @Override
    public LocalTheme getSelectedFeaturesAsTheme(Rectangle2D area, String name) {
        StyledFeatureI[] features = getSelectedFeatures(area);
        if (features != null && features.length > 0) {
            // Only the array is copied. The feature objects are shared with this producer.
            StyledFeatureI[] newFeatures = new StyledFeatureI[features.length];
            System.arraycopy(features, 0, newFeatures, 0, features.length);
            return new LocalTheme(name, newFeatures);
        }
        return null;
    }
    
    /**
     * Get the features selected by the user area. Used
     * mainly in conjunction with RenderFeatures by the client
     * 
     * @param area The user area
     * @return an array of selected features, or null if none is selected
     */
    @Override
    public StyledFeatureI[] getSelectedFeatures(Rectangle2D area) {
        ArrayList selected = new ArrayList();
        for (int i = 0; i < styledFeatures.length; i++) {
            
            if(styledFeatures[i].getShape()!= null ) {
                //use the shape to make the intersection test
                GeneralPath gp = new GeneralPath(styledFeatures[i].getShape());
                
                // Geometry types other than 2 and 6 are selected when their path intersects the
                // area.
                if (styledFeatures[i].getGeomType() != 2
                    && styledFeatures[i].getGeomType() != 6) 
                {
                    if(gp.intersects(area)) {
                        selected.add(styledFeatures[i]);
                    }
                } 
                else {
                    //for geometry types 2 and 6, test the bounds and the outline
                    Rectangle2D i_area = gp.getBounds2D();
                    // A shape with zero width and height is treated as a point. For example, one
                    // collapsed at (3,4) is selected by an area spanning (0,0) to (10,10).
                    double w = i_area.getWidth();
                    double h = i_area.getHeight();
                    if (w == 0 && h == 0 && area.contains(i_area.getCenterX(), i_area.getCenterY())) {
                        //degenerate shape: accept it if its location is in the area
                        selected.add(styledFeatures[i]);
                    } else if (area.contains(i_area) || ShapeUtil.intersects(gp, area)){
                        //if fully contained or if area intersects the geometry
                        selected.add(styledFeatures[i]);
                    }
                }
            } else {
                // Without a shape, the feature's point is tested. A feature with neither is never
                // selected.
                Point2D point = null;
                point  = styledFeatures[i].getPoint();
                if(point!=null)
                {
                    if( area.contains(point)) {
                        selected.add(styledFeatures[i]);
                    }
                }
            }
        }
        // Returns null, not an empty array, when nothing is selected.
        StyledFeatureI[] fstyledFeatures = null;
        if(  selected.size() > 0) {
            // The array's runtime type is StyledFeature, so storing any other StyledFeatureI
            // throws ArrayStoreException.
            fstyledFeatures = new StyledFeature[selected.size()];
            for(int i=0; i<selected.size();i++) {
                fstyledFeatures[i] = (StyledFeatureI)selected.get(i);
            }
        }
        
        return fstyledFeatures;
    }


    /**
     * Sort the features according to the bucket styles, if any.
     * The bucket style is taken from the first feature; each feature gets
     * the style of its bucket, and the features are reordered by bucket.
     * @param ve the visualization context, used to look up the feature style when it is not attached to the feature 
     */
    public void sortFeatures(VisContext ve) {
        //if featuresStyle is null, get it from the context or the cache, otherwise we can work with it.
        StyledFeatureI sfeature = styledFeatures[0];
        // The style is looked up on the feature first, then in the context's dynamic styles, then
        // in the data source's style cache. A style that is not a BucketStyle throws
        // ClassCastException, which is logged and leaves the order unchanged.
        BucketStyle dstyle = null;
        try {
            dstyle = (BucketStyle)sfeature.getFeatureStyle();
            if (dstyle == null) {
                dstyle = (BucketStyle)ve.getDynamicStyle(sfeature.getFeatureStyleName());
                if (dstyle == null) {
                    dstyle = (BucketStyle)DSManager.get(theme.getDataSourceName())
                        .getStyleCache().get(sfeature.getFeatureStyleName());
                }
            }
            if (dstyle == null) {
                log.warning("cannot find style in sortFeatures()");
                return;
            }
        } catch (Exception e1) {
            log.log(Level.WARNING, "Failure sorting features.", e1);
            return;
        }
        
        int nrows = styledFeatures.length;
        
        int num_buckets = dstyle.getNumBuckets();
        // With no buckets, the order and the styles are left as they are.
        if (num_buckets <= 0)
            return;
        String tname = (theme != null) ? theme.getName() : null;
        log.finest("Sorting features for theme "+tname+" by order of buckets...");
        java.util.ArrayList[] buckets = new ArrayList[num_buckets];
        // The initial capacity is an even share, e.g. 100 features in 4 buckets gives 25 each.
        for (int i = 0; i < num_buckets; i++)
            buckets[i] = new ArrayList(nrows/num_buckets);
        
        for (int i = 0; i < nrows; i++) {
            StyledFeatureI cFeature = styledFeatures[i];
            int bindex = -1;
            try {
                // The bucket is chosen from the feature's first renderable attribute.
                Field fld = cFeature.getRenderableAttribute(0);
                bindex = dstyle.getBucketIndex(fld);
                //for the specific feature, bind also the correct style
                cFeature.setFeatureStyle(dstyle.chooseStyle(fld));
                // The old name is read before it is cleared, so it can still be compared with the
                // label style name. Clearing it makes the style object bound above the one used.
                String fstname = cFeature.getFeatureStyleName();
                cFeature.setFeatureStyleName(null);
                // A bucket label style replaces the label's style. Otherwise, a label that used
                // the feature's own style, by name or as the same BucketStyle object, is removed
                // entirely.
                Style ls = dstyle.chooseLabelStyle(fld);
                if (ls != null) {
                    cFeature.setLabelStyle(ls);
                    cFeature.setLabelStyleName(null);
                } else if ((fstname != null && fstname.equalsIgnoreCase(cFeature.getLabelStyleName()))
                          || cFeature.getLabelStyle() == dstyle){
                    cFeature.setLabel(null);
                    cFeature.setLabelStyle(null);
                    cFeature.setLabelStyleName(null);
                    cFeature.setForceLabel(false);
                }
                // A bucket index outside the array throws, and the catch then puts the feature in
                // the last bucket.
                buckets[bindex].add(cFeature);
            } catch (Exception e) { //we failed to retrieve the target bucket
                //place the item on the last bucket...
                buckets[num_buckets-1].add(cFeature);
            }
        }
        //reload all sorted in the member attribute array...
        java.util.IdentityHashMap<StyledFeatureI, JSDOGeometry> origByFeature = new java.util.IdentityHashMap<StyledFeatureI, JSDOGeometry>();
        if (origGeometries != null)
            for (int i = 0; i < nrows; i++)
                origByFeature.put(styledFeatures[i], origGeometries[i]);
        styledFeatures = new StyledFeature[nrows];
        // Features are concatenated in bucket order. Within a bucket they keep their original
        // relative order.
        int cindex = 0;
        for (int i = 0; i < num_buckets; i++) {
            java.lang.System.arraycopy((StyledFeature[])buckets[i].toArray(new StyledFeature[buckets[i].size()]), 0, styledFeatures, cindex, buckets[i].size());
            cindex += buckets[i].size();
        }
        if (origGeometries != null)
            for (int i = 0; i < nrows; i++)
                origGeometries[i] = origByFeature.get(styledFeatures[i]);
    }
    
    /**
     * Check whether any feature has a label style name or a text label style
     * @return true if a text label is present
     */
    public boolean isTextLabelPresent() {
        if (styledFeatures == null)
            return false;
        for (int i = 0; i < styledFeatures.length; i++) {
            StyledFeatureI feature = styledFeatures[i];
            Style ls = feature.getLabelStyle();
            String ls_name = feature.getLabelStyleName();
            // A label counts only when a label style name is set or the label style is a
            // StyleText. A non-text style with no name is ignored.
            if ((ls == null && ls_name==null) || 
                (ls_name==null && (ls==null || !(ls instanceof StyleText))))
                continue;
            return true;
        }
        return false;
    }
    
    /**
     * @see ThemeDataProducer#setMaxFeaturesToBePrepared(long)
     */
    @Override
    public void setMaxFeaturesToBePrepared(long maxFeatures) {
    }

    /**
     * @see ThemeDataProducer#getMaxFeaturesToBePrepared()
     */
    @Override
    public long getMaxFeaturesToBePrepared() {
        return -1L;
    }

    /**
     * @see ThemeDataProducer#destroy()
     */
    @Override
    public void destroy() {
    }

    /**
     * @see ThemeDataProducer#abort()
     */
    @Override
    public void abort() {
    }

    @Override
    public StyledFeatureI getNewStyledFeatureInstance() {
        // Returns a new, empty StyledFeature.
        return new StyledFeature();
    }
}
