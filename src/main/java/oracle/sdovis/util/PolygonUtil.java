package oracle.sdovis.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.spatial.geometry.JGeometry;

/**
 * Finds a label rectangle inside an area geometry by sampling it with 31 horizontal scan lines and
 * growing a box across neighbouring lines.
 */
public class PolygonUtil {
    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    public PolygonUtil() {
        super();
    }
    
    /**
     * Returns the Simplified components of a polygon. 
     * Components with size less than 1/ filteringFactor of the 
     * maximum element size are discarded, as are components that
     * are neither polygons nor curves.
     * @param simplyFactor how much to simplify the component
     * @param filteringFactor control how much areas are discarded
     */
    public static JGeometry[] getSimplifiedComponents(JGeometry geom, int simplyFactor, int filteringFactor) {
        if (geom == null) return null;
        // Works on 2D coordinates from here on, so each vertex is an (x, y) pair.
        geom = JGeometry.make_2d(geom, true, 0);
        JGeometry[] elements = geom.getElements();
        double maxSize = 0;
        for(int i = 0; i < elements.length; i++) {
            if(elements[i] != null && (elements[i].getType() == JGeometry.GTYPE_POLYGON || elements[i].getType() == JGeometry.GTYPE_CURVE )) {
                double[] mbr = elements[i].getMBR();
                // A component's size is the longer side of its MBR.
                double s = Math.max(mbr[2]-mbr[0], mbr[3]-mbr[1]);
                if(s > maxSize) maxSize = s;
            }
        }

        int count = 0;
        for(int i = 0; i < elements.length; i++) {
            if(elements[i] != null && (elements[i].getType() == JGeometry.GTYPE_POLYGON || elements[i].getType() == JGeometry.GTYPE_CURVE )) {
                double[] mbr = elements[i].getMBR();
                double s = Math.max(mbr[2]-mbr[0], mbr[3]-mbr[1]);
                // Drops components smaller than 1/filteringFactor of the largest. With factor 5
                // and largest size 100, size 19 is dropped and size 20 is kept.
                if(s *filteringFactor < maxSize){
                    elements[i] = null;
                    continue;
                }
                // Tolerance scales with the component, e.g. size 100 with simplyFactor 50 gives 2.
                double threshold = Math.max(mbr[2]-mbr[0], mbr[3]-mbr[1])/simplyFactor;
                try {
                    elements[i] = elements[i].simplify(threshold);
                } catch(Exception simplificationException) {}                
                count ++;
            } else
                elements[i] = null;
        }
        // When nothing was dropped, the input element array is returned as is.
        if(count == elements.length) return elements;
        JGeometry[] results = new JGeometry[count];
        int j = 0;
        for(int i = 0; i<elements.length; i++) {
            if(elements[i] != null) {
                results[j] = elements[i];
                j++;
            }
        }
        return results;
    }

    /**
     * Find the label box for geometry
     */
    public static double[] findLabelBox(JGeometry geom) {
        return findLabelBox(geom, 0.6, 4);
    }
    
    /**
     * Find the optimal rectangle for label fitting in an area polygon
     * Optimal is determined by the max area and centeredness criteria
     * controlled by hwRatio and centerWeight
     * @param hwRatio the box height must not exceed its width times this ratio
     * @param centerWeight area for centeredness rectangles, set to a higher value to prefer more centered boxes 
     * @return box[0-3] x1,y1,x2,y2 null of not found
     */
    @SuppressWarnings("unchecked")
    public static double[] findLabelBox(JGeometry geom, double hwRatio, double centerWeight) {
        // Keeps the middle 2/3 of the width and the middle half of the height. A 60 by 60 circle
        // gives a 40 by 30 box.
        if (geom.isCircle()) {
            double[] mbr = geom.getMBR(); //shrink the MBR to fit inside the circle
            double w = mbr[2] - mbr[0];
            double h = mbr[3] - mbr[1];
            mbr[0] += w/6;
            mbr[2] -= w/6;
            mbr[1] += h/4;
            mbr[3] -= h/4;
            return mbr;
        }
        
        if(geom.isRectangle())  {
            double[] mbr = geom.getMBR(); //don't bother
            return mbr;
        }
        
        // Simplifies each part to 1/50 of its size and ignores parts under 1/5 of the largest.
        JGeometry[] elements = getSimplifiedComponents(geom, 50, 5);

        if (elements == null) return null;

        try {
            double[] box = null;
            double[] center = null;
            for (int i = 0; i < elements.length; i++) {
                geom = elements[i];
                if (geom == null || !shouldFindLabelBox(elements[i])) continue;
                double[] mbr = geom.getMBR();
                // gridHeight splits the MBR into 32 bands, so the 31 lines lie strictly inside it
                // at mbr[1] + (k+1) * gridHeight.
                int hLineNum = 31;
                Double[][] hInters = findHorizontalIntersectionsForSimplePolygon(geom, mbr[1], mbr[3], hLineNum);
                double gridHeight = (mbr[3]-mbr[1])/(hLineNum +1);
                //Start from the center 
                int centerYIdx = hLineNum/2;
                // An empty centre line yields -1. The array access then throws, and the catch
                // below returns null for the whole geometry.
                int centerXIdx = findLongestSegment(hInters[centerYIdx]);
                double centerLen = hInters[centerYIdx][centerXIdx+1]- hInters[centerYIdx][centerXIdx]; 

                int startYIdx = centerYIdx;
                double width = centerLen;
                double minX = hInters[centerYIdx][centerXIdx];
                double maxX= hInters[centerYIdx][centerXIdx+1];
                double minY = mbr[1] + (centerYIdx+1)*gridHeight; 
                double maxY = minY;
                
                double[] box1 = getOptimalBox(hInters, mbr, gridHeight, hLineNum, minX, maxX, minY, startYIdx, hwRatio);

                //look at each h-line as a starting point
                for (int j = 0; j < hLineNum; j++) {
                    int xIdx = findLongestSegment(hInters[j]);
                    minX = hInters[j][xIdx];
                    maxX= hInters[j][xIdx+1];
                    minY = mbr[1] + (j + 1) * gridHeight; 
                    double[] box2 = getOptimalBox(hInters, mbr, gridHeight, hLineNum, minX, maxX, minY, j, hwRatio);
                    // Another start line replaces the current best only if its box is more than
                    // centerWeight times larger. With the default 4, a box must be over four times
                    // the area to win.
                    if (getRectangleArea(box1)*centerWeight < getRectangleArea(box2)) {
                        box1 = box2;
                    }
                }
                // Across components, the largest box is returned.
                if (box == null || getRectangleArea(box1) > getRectangleArea(box)) {
                    box = box1;
                }
            }
            return box;
        } catch(Throwable ex) {
            log.warning("Unable to compute label box: "+ ex.getMessage());
            return null;
        }
    }
    
    //Get the optimal box grown along the hLines from the starting line
    private static double[] getOptimalBox(Double[][] hInters, double[] mbr, double lineSpacing, int hLineNum, double minX, double maxX, double hy, int startYIdx, double hwRatio) {
        double[] box = new double[4];
        box[0] = minX;
        box[1] = hy;
        box[2] = maxX;
        box[3] = hy;
        double width = maxX-minX;
        //Greedily look upwards and downwards hLine for better intersections
        boolean goingUp = true, goingDown = true;
        int up = startYIdx+1, down = startYIdx-1;
        while(goingUp || goingDown) {
            if(up >= hLineNum) {
                goingUp = false;
            }
            if(down < 0) {
                goingDown = false;
            }
            double[] box1 = null, box2 = null;
            if(goingUp) {
                double y = mbr[1] + (up + 1) * lineSpacing; 
                box1 = expandBox(box, hInters[up], y);
            }
            if(goingDown) {
                double y = mbr[1] + (down + 1) * lineSpacing; 
                box2 = expandBox(box, hInters[down], y);
            }
            //prefer up
            double[] newBox = box1;
            // Ties go to the upward box. Pre-adjusting the index of the side not taken cancels the
            // up++ or down-- at the end of the loop, so only the chosen side advances.
            if(getRectangleArea(box1) < getRectangleArea(box2)) {
                newBox = box2;
                if(goingUp) up--;
            } else if(goingDown) down++;
            //no expansion
            if(newBox == null || getRectangleArea(newBox) < getRectangleArea(box)  || ( ( (newBox[2]-newBox[0]) * hwRatio) < (newBox[3]-newBox[1]) ) ) {
                break;
            }
            
            box = newBox;
            up++;
            down--;
        }
        return box;
    }
    

    /**
     * Expand the box to the nearest intersections at a higher or lower y value
     */
    private static double[] expandBox(double[] box, Double[] intersections, double y) {
        double minX = box[0], maxX = box[2];
        double tx1=minX, tx2 = maxX;
        double maxLen = 0;
        if (intersections == null)
            return null;
        if (intersections.length < 2)
            return null;
        for (int i = 1; i < intersections.length; i += 2) {
            double x1 = intersections[i - 1], x2 = intersections[i];
            // Rows are sorted, so later spans start even further right.
            if (x1 >= maxX)
                break;
            if (x2 <= minX)
                continue;
            x1 = Math.max(x1, minX);
            x2 = Math.min(x2, maxX);
            if (x2 > x1) {
                double len = x2 - x1;
                if (len > maxLen) {
                    maxLen = len;
                    tx1 = x1;
                    tx2 = x2;
                }
            }
        }
        if (maxLen<=0)
            return null;
        double[] newBox = new double[4];
        newBox[0] = tx1;
        newBox[1] = Math.min(box[1], y);
        newBox[2] = tx2;
        newBox[3] = Math.max(box[3], y);
        return newBox;
    }
    
    /**
     * Find the horizontal line segment that is
     * the longest in a map of of line-groups
     * 
     * @return [indexInSegmentArray, yIndex of the line-group] null if not found
     */
    private static int[] findLongestSegment(Double[][] segments) {
        int x = -1, y = -1;
        double maxLen = 0;
        if (segments == null)
            return null;
        for (int i = 0; i < segments.length; i++) {
            if (segments[i].length < 2)
                continue;
            for (int j = 1; j < segments[i].length; j += 2) {
                double l = segments[i][j] - segments[i][j - 1];
                if (l > maxLen) {
                    x = j - 1;
                    y = i;
                    maxLen = l;
                }
            }
        }
        if (x < 0)
            return null;
        int[] result = new int[2];
        result[0] = x;
        result[1] = y;
        return result;
    }
     
    /**
     * Find the horizontal line segment that is
     * the longest in the line-group.
     * 
     * @return indexInSegmentArray -1 if not found or zero length
     */
    private static int findLongestSegment(Double[] segments) {
        int x = -1;
        double maxLen = 0;
        if (segments == null)
            return -1;
        if (segments.length < 2){
            return -1;
        }
        for (int j = 1; j < segments.length; j += 2) {
            double l = segments[j] - segments[j - 1];
            if (l > maxLen) {
                x = j - 1;
                maxLen = l;
            }
        }
        return x;
    }
 
    /**
     * Rows hold sorted x crossings per scan line. Consecutive pairs are inside spans, and hole
     * crossings split them. A row with no crossings stays null.
     */
    private static Double[][] findHorizontalIntersectionsForSimplePolygon(JGeometry geom, double minY, double maxY, int hLineNum) {
        int[] elemInfoArray = geom.getElemInfo();
        int numElements = elemInfoArray.length/3;
        int dim = geom.getDimensions();
        double[] coords = geom.getOrdinatesArray();
        
        ArrayList[] intersections = new ArrayList[hLineNum];
        for(int j = 0; j<intersections.length;j++) {
            intersections[j] = new ArrayList(10);
        }
        
        //Polygon may have multiple rings (holes)
        for(int i = 0; i<numElements;i++) {
            // elemInfo holds triplets of 1-based offset, etype and interpretation. A ring ends
            // where the next one starts.
            int startIdx = elemInfoArray[i*3]-1;
            int endIdx = coords.length;
            if(elemInfoArray.length > i*3+3) endIdx = elemInfoArray[i*3+3]-1;
            // Only polygon rings (etype ending in 3) are scanned. Interpretation 3 is a rectangle
            // given by two corners.
            if((elemInfoArray[i*3+1] % 10) == 3) {
                if(elemInfoArray[i*3+2] == 3) {
                    addHorizontalIntersectionsForRectangle(intersections, minY, maxY, hLineNum, coords, dim, startIdx, endIdx);
                } else {
                    addHorizontalIntersectionsForRing(intersections, minY, maxY, hLineNum, coords, dim, startIdx, endIdx);
                }
            }
        }
        Double[][] result = new Double[intersections.length][];
        for(int j = 0; j<intersections.length;j++) {
            ArrayList array = intersections[j];
            if(array == null) continue;
            if(array.size() > 0) {
                result[j] = new Double[array.size()];
                result[j] = (Double[]) array.toArray(result[j]);
                Arrays.sort(result[j]);
            }
        }
        return result;
    }

    private static void addHorizontalIntersectionsForRectangle(ArrayList[] intersections, double minY, double maxY, int yNum, double[] coords, int dim, int startIdx, int endIdx) {
        double rectX1 = coords[startIdx];
        double rectY1 = coords[startIdx+1];
        double rectX2 = coords[startIdx+dim];
        double rectY2 = coords[startIdx+1+dim];
        
        // Corners may come in either order, so they are normalised to lower-left and upper-right.
        if(rectX1 > rectX2) {
            double tmp = rectX1; rectX1 = rectX2; rectX2 = tmp;
        }
        if(rectY1 > rectY2) {
            double tmp = rectY1; rectY1 = rectY2; rectY2 = tmp;
        }
        
        double step = (maxY - minY)/(yNum+1);
        int i;
        double y = minY + step;
        for(i = 0; i<yNum; i++) {
            if(y >=rectY1 && y <=rectY2) {
                intersections[i].add(new Double(rectX1));
                intersections[i].add(new Double(rectX2));
            }
            y+= step;
        }
    }
    
    private static void addHorizontalIntersectionsForRing(ArrayList[] intersections, double minY, double maxY, int yNum, double[] coords, int dim, int startIdx, int endIdx) {
        // Uses the same yNum+1 spacing as findLabelBox, so line j is at minY + (j+1) * step.
        double step = (maxY - minY)/(yNum+1);
        int idx = startIdx+dim;
        while(idx < endIdx) {
            double startX = coords[idx-dim];
            double startY = coords[idx-dim+1];
            double endX = coords[idx];
            double endY = coords[idx+1];
            int idx1 = findLowerYIdx(minY, maxY, yNum, step, startY);
            int idx2 = findLowerYIdx(minY, maxY, yNum, step, endY);
            idx += dim;
            
            // Skips an edge when no scan line falls between its ends, or when it lies wholly below
            // the first line or above the last.
            if(idx1 == idx2 || (idx1 <= 0 && idx2 <= 0) || (idx1 >= yNum && idx2 >= yNum)) continue;
            int syIdx = idx1;
            int eyIdx = idx2;
            if(syIdx > eyIdx) {
                int tmp = syIdx;
                syIdx = eyIdx;
                eyIdx = tmp;
            }
            if(syIdx < 0) syIdx = 0;
            if(eyIdx > yNum) eyIdx = yNum;
            // Visits only the lines the edge spans; the indices count lines at or below each end.
            for(int j = syIdx; j< eyIdx; j++) {
                double hy = minY + (j+1) * step;
                double intsectX = getHorizontalIntersection(startX, startY, endX, endY, hy);
                if(intsectX == Double.NEGATIVE_INFINITY) continue;
                intersections[j].add(new Double(intsectX));
                if(startY == endY) {
                    intersections[j].add(new Double(endX));
                }
                //Special handling if the next segment is going up/down again
                if(endY == hy && shouldDuplicateEndPoint(coords, dim, idx - dim + 1)) {
                    intersections[j].add(new Double(intsectX));
                }
            }
        }
        
    }
    
    /**
     * When expanding this endPoint's horizontal line, we should treat two
     * segments as overlapping if both segments' previous, and next vertices
     * are on the same direction (up/down) i.e. not a strictly touching case
     * 
     * @param idx index of the end point's y ordinate
     */
    private static boolean shouldDuplicateEndPoint(double[] coords, int dim, int idx) {
        double lastY = coords[idx-dim];
        double nextY = Double.NaN;
        double currentY = coords[idx];
        // Past the end of the array, the next vertex wraps to the first one. No duplicate is added
        // when the end point matches the first point in x or in y.
        if(coords.length > idx+dim) {
            nextY = coords[idx+dim];
        } else if(coords[0] == coords[idx-1]) {//last element
            return false;
        } else if(coords[1] == currentY) { //first element
            return false;
        } else {
            nextY = coords[1];
        }
        if( (lastY <= currentY && nextY <= currentY) || (lastY >= currentY && nextY >= currentY)) return true;
        return false;
    }
    
    private static double[] createPoint(double x, double y) {
        double[] point = new double[2];
        point[0] = x;
        point[1] = y;
        return point;
    }
    
    /**
     * Returns how many scan lines lie at or below y: -1 below the range, stepNumber+1 above it.
     * With minY 0 and step 1, y 2.5 gives 2, for the lines at 1 and 2.
     */
    private static int findLowerYIdx(double minY, double maxY, int stepNumber, double step, double y) {
        if(y < minY) return -1;
        if(y > maxY) return stepNumber+1;
        if(y == minY) return 0;
        if(y == maxY) return stepNumber;
        return (int) ((y-minY)/step);
    }
    
    /***
     * Compute the intersecting x value of the line segment with a
     * horizontal line at hy.
     * If the segment does not horizontally intersects hy the value Double.NEGATIVE_INFINITY
     * is returned  
     */
    private static double getHorizontalIntersection(double startX, double startY, double endX, double endY, double hy) {
        if((startY > hy && endY > hy) || (startY < hy && endY < hy)) return Double.NEGATIVE_INFINITY;
        if(startY == hy) return startX;
        if(endY == hy) return endX;

        // The earlier checks rule out startY == endY here, so the divisor is never zero. For
        // (0,0)-(10,10) and hy 4, this gives 4.
        return startX + (hy-startY)*(endX-startX)/(endY-startY);
    }


    /**
     * Return rectangle area, 0 if rect is null  
     */
    private static double getRectangleArea(double[] rect) {
        // Treating null as zero lets callers compare missing boxes without checks.
        if (rect == null)
            return 0;
        return (rect[2] - rect[0]) * (rect[3] - rect[1]);
    }
 
    /***
     * Compute the center of geometry
     */
    private static double[] getCenter(JGeometry geom) {
        double[] coords = geom.getOrdinatesArray();
        int dim = geom.getDimensions();
        double xSum = 0;
        double ySum = 0;
        for (int i = 0; i < coords.length; i += dim) {
            xSum += coords[i];
            ySum += coords[i + 1];
        }
        double[] center = new double[2];
        int cnum = coords.length / dim;
        center[0] = xSum / cnum;
        center[1] = ySum / cnum;
        return center;
    }


    /**
     * Should find label box for the component 
     */
    private static boolean shouldFindLabelBox(JGeometry geom) {
        // Only area components get a label box.
        if (geom.getType() == JGeometry.GTYPE_POINT ||
            geom.getType() == JGeometry.GTYPE_MULTIPOINT ||
            geom.getType() == JGeometry.GTYPE_CURVE ||
            geom.getType() == JGeometry.GTYPE_MULTICURVE)
            return false;
        return true;
    }
}
