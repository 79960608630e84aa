// Stand-in for the outside geometry library's raster metadata: raster dimensions, blocking,
// pyramid, the cell to model mapping (an axis-aligned grid over the spatial extent) and the
// layers' NODATA, read from the metadata XML (replacement, see README).
package oracle.spatial.georaster;

import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class JGeoRasterMeta {

    /** Sizes, upper-left cell, blocking and pyramid of the raster. */
    public static class RasterInfo {
        Long rows, cols, bands;
        Long ultRow = 0L, ultCol = 0L;
        Long rowBlock, colBlock;
        Long pyramidMaxLevel;

        /** 0 = rows, 1 = columns, 2 = bands (null when absent). */
        public Long getDimensionSize(int i) {
            return i == 0 ? rows : i == 1 ? cols : bands;
        }

        /** 0 = row, 1 = column of the upper-left cell. */
        public Long getULTCoordinate(int i) {
            return i == 0 ? ultRow : ultCol;
        }

        public Long getPyramidMaxLevel() {
            return pyramidMaxLevel;
        }

        public long getRowBlockSize() {
            return rowBlock != null ? rowBlock : rows;
        }

        public long getColumnBlockSize() {
            return colBlock != null ? colBlock : cols;
        }
    }

    /** Polynomial coefficients of row and column in x and y: index 0 constant, 5 x, 6 y. */
    public static class FunctionalFittingModel {
        private final Vector<Double> rowNum = new Vector<>();
        private final Vector<Double> colNum = new Vector<>();

        FunctionalFittingModel(double r0, double rx, double ry, double c0, double cx, double cy) {
            for (int i = 0; i < 10; i++) {
                rowNum.add(i == 0 ? r0 : i == 5 ? rx : i == 6 ? ry : 0.0);
                colNum.add(i == 0 ? c0 : i == 5 ? cx : i == 6 ? cy : 0.0);
            }
        }

        public Vector<Double> getRowNumerator() {
            return rowNum;
        }

        public Vector<Double> getColNumerator() {
            return colNum;
        }
    }

    /** Model SRID and the mapping between cells and model coordinates. */
    public static class SpatialReferenceInfo {
        int srid;
        String location = "CENTER";
        double minX, maxY, resX = 1, resY = 1;
        long ultRow, ultCol;

        public int getModelSRID() {
            return srid;
        }

        public String getModelCoordinateLocation() {
            return location;
        }

        private double half() {
            return "CENTER".equalsIgnoreCase(location) ? 0.5 : 0;
        }

        /** Model x, y of a cell (row, column) at a pyramid level. */
        public double[] getModelCoordinate(long row, long col, long level) {
            double f = Math.pow(2, level);
            return new double[] {minX + ((col - ultCol) + half()) * resX * f, maxY - ((row - ultRow) + half()) * resY * f};
        }

        /** Cell (row, column), fractional, of a model point at a pyramid level. */
        public double[] getCellCoordinate(double x, double y, long level) {
            double f = Math.pow(2, level);
            return new double[] {(maxY - y) / (resY * f) - half() + ultRow, (x - minX) / (resX * f) - half() + ultCol};
        }

        public FunctionalFittingModel getFunctionalFittingModel() {
            // Only the constant and first-order x and y terms are set, and they are derived from
            // the grid, so the model is a scaling without rotation or higher-order terms. The
            // library instead reads the polynomial coefficients stored in the metadata.
            return new FunctionalFittingModel(maxY / resY - half() + ultRow, 0, -1 / resY,
                -minX / resX - half() + ultCol, 1 / resX, 0);
        }
    }

    final RasterInfo rasterInfo = new RasterInfo();
    final SpatialReferenceInfo srInfo = new SpatialReferenceInfo();
    LayerInfo layerInfo;

    public RasterInfo getRasterInfo() {
        return rasterInfo;
    }

    public SpatialReferenceInfo getSpatialReferenceInfo() {
        return srInfo;
    }

    public LayerInfo getLayerInfo() {
        return layerInfo;
    }

    /** Fills the grid from the extent {minX, minY, maxX, maxY} and the sizes. */
    void setExtent(double[] mbr) {
        // In this stub the cell-to-model mapping comes only from the extent and the raster sizes,
        // not from georeferencing stored in the metadata. For example, an extent 100 wide over 50
        // columns gives resX 2, a missing size counts as 1, and a zero or negative span falls back
        // to a resolution of 1.
        srInfo.minX = mbr[0];
        srInfo.maxY = mbr[3];
        long rows = rasterInfo.rows == null ? 1 : rasterInfo.rows;
        long cols = rasterInfo.cols == null ? 1 : rasterInfo.cols;
        srInfo.resX = (mbr[2] - mbr[0]) / cols;
        srInfo.resY = (mbr[3] - mbr[1]) / rows;
        srInfo.ultRow = rasterInfo.ultRow;
        srInfo.ultCol = rasterInfo.ultCol;
        if (srInfo.resX <= 0) srInfo.resX = 1;
        if (srInfo.resY <= 0) srInfo.resY = 1;
    }

    /** Reads the metadata XML (elements matched by local name). */
    static JGeoRasterMeta parse(String xml) throws Exception {
        JGeoRasterMeta m = new JGeoRasterMeta();
        if (xml == null || xml.trim().isEmpty()) return m;
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document d = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        for (Element e : all(d, "dimensionSize")) {
            Long size = num(first(e, "size"));
            String type = e.getAttribute("type");
            if ("ROW".equalsIgnoreCase(type)) m.rasterInfo.rows = size;
            else if ("COLUMN".equalsIgnoreCase(type)) m.rasterInfo.cols = size;
            else if ("BAND".equalsIgnoreCase(type)) m.rasterInfo.bands = size;
        }
        Element ult = first(d, "ULTCoordinate");
        if (ult != null) {
            if (num(first(ult, "row")) != null) m.rasterInfo.ultRow = num(first(ult, "row"));
            if (num(first(ult, "column")) != null) m.rasterInfo.ultCol = num(first(ult, "column"));
        }
        m.rasterInfo.rowBlock = num(first(d, "rowBlockSize"));
        m.rasterInfo.colBlock = num(first(d, "columnBlockSize"));
        m.rasterInfo.pyramidMaxLevel = num(first(d, "maxLevel"));
        Element sr = first(d, "spatialReferenceInfo");
        if (sr != null) {
            Long srid = num(first(sr, "SRID"));
            if (srid != null) m.srInfo.srid = srid.intValue();
            Element loc = first(sr, "modelCoordinateLocation");
            if (loc != null) m.srInfo.location = loc.getTextContent().trim();
        }
        Element li = first(d, "layerInfo");
        if (li != null) {
            m.layerInfo = new LayerInfo();
            Element obj = first(li, "objectLayer");
            if (obj != null) m.layerInfo.setObjectLayer(layer(obj));
            for (Element sl : all(li, "subLayer")) {
                Long n = num(first(sl, "layerNumber"));
                if (n != null) m.layerInfo.putSubLayer(n.intValue(), layer(sl));
            }
        }
        return m;
    }

    private static SubLayerInfo layer(Element e) {
        SubLayerInfo l = new SubLayerInfo();
        for (Element nd : all(e, "NODATA")) {
            Element min = first(nd, "min"), max = first(nd, "max");
            if (min != null && max != null) {
                l.getNODATARange().add(Double.valueOf(min.getTextContent().trim()));
                l.getNODATARange().add(Double.valueOf(max.getTextContent().trim()));
            } else if (!nd.getTextContent().trim().isEmpty()) {
                l.getNODATAValue().add(Double.valueOf(nd.getTextContent().trim()));
            }
        }
        return l;
    }

    private static String local(Node n) {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }

    private static java.util.List<Element> all(Node root, String name) {
        java.util.List<Element> r = new java.util.ArrayList<>();
        NodeList nl = root instanceof Document ? ((Document) root).getElementsByTagNameNS("*", "*")
            : ((Element) root).getElementsByTagNameNS("*", "*");
        for (int i = 0; i < nl.getLength(); i++) {
            if (local(nl.item(i)).equalsIgnoreCase(name)) r.add((Element) nl.item(i));
        }
        return r;
    }

    private static Element first(Node root, String name) {
        java.util.List<Element> l = all(root, name);
        return l.isEmpty() ? null : l.get(0);
    }

    private static Long num(Element e) {
        if (e == null) return null;
        try {
            return Long.valueOf(e.getTextContent().trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
