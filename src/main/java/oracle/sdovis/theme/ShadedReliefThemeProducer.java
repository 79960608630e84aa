/*
 * Produces shaded-relief images for a raster theme. The GeoRaster superclass first prepares its
 * source images. Each image's samples are then copied into a per-row array that becomes the
 * texture of a single plane. A ray-tracing renderer, set up from the shaded-relief definition's
 * camera, background, ambient light and lights, draws that plane into a raster the size of the
 * device window. Results are stored in a map keyed by the image index as a decimal string, which
 * the getters read and destroy empties, so prepareData must run before the getters return
 * anything.
 */
package oracle.sdovis.theme;

import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.vecmath.Vector3d;

import oracle.dms.instrument.PhaseEvent;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mapviewer.share.util.SensorCreator;
import oracle.sdovis.DataException;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;
import oracle.sdovis.raytracing.Camera;
import oracle.sdovis.raytracing.Group;
import oracle.sdovis.raytracing.Material;
import oracle.sdovis.raytracing.Object3d;
import oracle.sdovis.raytracing.Plane;
import oracle.sdovis.raytracing.RTRenderer;
import oracle.sdovis.raytracing.TextureMap;

public class ShadedReliefThemeProducer extends GeoRasterThemeProducer {
    /**
     * Shaded-relief settings; the GeoRaster definition it wraps is what the superclass works from
     * through def.
     */
    protected ShadedReliefThemeDefinition srdef;
    /**
     * Created once in the static initializer; prepareData starts and stops it around each call.
     */
    private static final PhaseEvent shadedSensor;
    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
    /**
     * Values are RenderedImage results keyed by String.valueOf(index), so after prepareData the
     * keys run from "0" to "size-1".
     */
    HashMap srRenderedImages = new HashMap();

    /**
     * The owner's definition must be a ShadedReliefThemeDefinition or the cast throws
     * ClassCastException; def is set to the GeoRaster definition it wraps, so the superclass
     * fetches the raster data from that.
     */
    public ShadedReliefThemeProducer(Theme theme) {
        this.owner = theme;
        this.srdef = (ShadedReliefThemeDefinition) this.owner.getDefinition();
        this.def = (GeoRasterThemeDefinition) this.srdef.getGeorDef();
    }

    /**
     * Same as the other constructor, then passes the binding parameters to the superclass before
     * any data is prepared.
     */
    public ShadedReliefThemeProducer(Theme theme, Object[] bindingParameters) {
        this.owner = theme;
        this.srdef = (ShadedReliefThemeDefinition) this.owner.getDefinition();
        this.def = (GeoRasterThemeDefinition) this.srdef.getGeorDef();
        super.setBindingParameters(bindingParameters);
    }

    @Override
    public int prepareData(Rectangle2D rectangle2D, VisContext visContext) throws DataException {
        long j = 0;
        try {
            // Stopped in the finally block, so timing ends even when preparation throws.
            j = shadedSensor.start();
            Rectangle2D deviceWindow = visContext.getDeviceWindow();
            // The superclass fetches the source images; its count is both the loop bound and this
            // method's return value.
            int size = super.prepareData(rectangle2D, visContext);
            int width = (int) deviceWindow.getWidth();
            int height = (int) deviceWindow.getHeight();
            int bounces = this.srdef.getBounces();
            int weight = this.srdef.getWeight();
            Camera camera = this.srdef.getCamera();
            super.getMBRs();
            RTRenderer rTRenderer = new RTRenderer();
            // One renderer serves every image; only its materials and group are replaced on each
            // pass.
            rTRenderer.setCamera(camera);
            rTRenderer.setBackgroundColor((this.srdef.getBackgroundColor()));
            rTRenderer.setAmbientLight((this.srdef.getAmbientLight()));
            rTRenderer.setLights((this.srdef.getLights()));
            // Drops results from an earlier call, so indexes beyond the new size are not left
            // behind.
            this.srRenderedImages.clear();
            for (int i = 0; i < size; i++) {
                Raster data = getRenderedImage(i).getData();
                double[][] demData = getDEMData(data);
                Vector3d vector3d = new Vector3d(0.75d, 0.75d, 0.75d);
                Vector3d vector3d2 = new Vector3d(0.0d, 0.0d, 0.0d);
                Vector3d vector3d3 = new Vector3d(0.0d, 0.0d, 0.0d);
                Vector3d vector3d4 = new Vector3d(0.0d, 0.0d, 0.0d);
                TextureMap textureMap = new TextureMap(vector3d, vector3d2, 1.0d, vector3d4, vector3d3, 0.0d, demData, data.getNumBands(), data.getWidth(), data.getHeight());
                Material[] materialArr = new Material[1];
                materialArr[0] = textureMap;
                rTRenderer.setMaterials(materialArr);
                Object3d[] object3dArr = new Object3d[1];
                // A single plane with normal (0,1,0) and offset -1, carrying the texture built
                // from this image's samples.
                object3dArr[0] = new Plane(new Vector3d(0.0d, 1.0d, 0.0d), -1.0d, materialArr[0], camera);
                rTRenderer.setGroup(new Group(object3dArr));
                int[] iArr = new int[3];
                iArr[0] = 0;
                iArr[1] = 1;
                iArr[2] = 2;
                // The target raster uses data type 5, DataBuffer.TYPE_DOUBLE, with three
                // interleaved bands: pixel stride 3, scanline stride 3*width and band offsets 0,
                // 1, 2. Its origin is the device window's corner, and a 400-pixel-wide window
                // gives 1200 doubles per line.
                RenderedImage doRendering = rTRenderer.doRendering(WritableRaster.createWritableRaster(new ComponentSampleModel(5, width, height, 3, 3 * width, iArr), new Point((int) deviceWindow.getMinX(), (int) deviceWindow.getMinY())), bounces, weight, width, height);
                this.srRenderedImages.put(String.valueOf(i), doRendering);
            }
            return size;
        } finally {
            shadedSensor.stop(j);
        }
    }

    /**
     * Returns an array of height rows, each holding width*numBands doubles. For example, a 2x2
     * raster with 3 bands gives two rows of 6 values: row 0 holds pixel (0,0)'s three bands, then
     * pixel (1,0)'s.
     */
    public double[][] getDEMData(Raster raster) {
        int numBands = raster.getNumBands();
        int minX = raster.getMinX();
        int minY = raster.getMinY();
        int width = raster.getWidth();
        int height = raster.getHeight();
        int maxX = (minX + width) - 1;
        int maxY = (minY + height) - 1;
        int startRow = 0;
        int startCol = 0;
        int row = 0;
        int col = 0;
        int index = 0;
        // one row per raster line, bands interleaved per pixel
        double[][] dArr = new double[height][width * numBands];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                for (int band = 0; band < numBands; band++) {
                    dArr[row][col] = raster.getSampleDouble(x, y, band);
                    col++;
                }
            }
            // col restarts for each raster line while row moves on.
            col = 0;
            row++;
        }
        return dArr;
    }

    @Override
    public void destroy() {
        // Superclass resources are released first, then the shaded-relief results.
        super.destroy();
        if (this.srRenderedImages.size() > 0) {
            // Values are copied out before the map is cleared, so the loop can still reach them;
            // only BufferedImage results are flushed, and any other kind is simply dropped.
            Object[] array = this.srRenderedImages.values().toArray();
            this.srRenderedImages.clear();
            int length = array.length;
            for (int i = 0; i < length; i++) {
                if (array[i] instanceof BufferedImage) {
                    ((BufferedImage) array[i]).flush();
                }
                array[i] = null;
            }
            Object obj = null;
        }
    }

    @Override
    public void abort() {
    }

    /**
     * Returns the live map, not a copy, so callers see later clears and refills.
     */
    public HashMap getShadedReliefRenderedImages() {
        return this.srRenderedImages;
    }

    public RenderedImage getShadedReliefRenderedImage(int i) {
        if (this.srRenderedImages == null) {
            return null;
        }
        // Valid indexes run from 0 to size-1, matching the keys prepareData writes; any other
        // index returns null, and so does every index on an empty map.
        if (i < 0 || i > this.srRenderedImages.size() - 1) {
            return null;
        }
        RenderedImage renderedImage = (RenderedImage) this.srRenderedImages.get(String.valueOf(i));
        return renderedImage;
    }

    static {
        shadedSensor = SensorCreator.createPhaseEvent(SensorCreator.NounsEnum.THEMEPRODUCER, "ShadedRelief", "Producer", "Time spent preparing data");
    }
}
