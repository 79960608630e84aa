package oracle.sdovis.charts.internal;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;

import oracle.sdovis.charts.types.ImageMapAreaDescSingle;

/**
 * Class to encapsulate common class features of various chart markers
 * @internal 
 */
public class LineMarker {

   private static final int LINE_SOLID = 1;
   private static final int LINE_DASHED = 2;
   private static final int LINE_DASHED2 = 3;

    // default strokes; LineStroke may be replaced by the constructor
    BasicStroke LineStroke = 
          new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
    BasicStroke DefaultStroke = 
          new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
    BasicStroke LineMarkerStroke = 
          new BasicStroke((float)1.5, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
    /**
     * Main Public constructor where lineStroke is the Stroke of interest.
     * @param lineStroke - The desired BasicStroke for line, e.g.linePlot
     *                     which is created elsewhere
     */
    public LineMarker(BasicStroke lineStroke) {
      LineStroke = lineStroke;
    }
    /**
     * Default constructor
     */
    public LineMarker() {
    }
    /**
     * getLineDelta - returns the delta value in questions
     * @return int - the rounded delta used for marker sizes
     */
    public int getLineDelta() {
      // LineDeltaD is fixed at field initialization, so this always returns 6.
      return (int) Math.round(LineDeltaD);
    }
    /**
     * Get line stroke for various line styles, enumerated internally
     * @param lineStyle
     * @param lineWidth
     * @return BasicStroke
     */
    public BasicStroke getLineStroke(int lineStyle, float lineWidth) {
      BasicStroke tempStroke = null;
      switch (lineStyle) {
         case LINE_SOLID:
            tempStroke = new BasicStroke(lineWidth, 
                  BasicStroke.CAP_BUTT,
                  BasicStroke.JOIN_BEVEL);
            break;
         // The dash is lineWidth long and the gap half that, so width 2 draws 2 on, 1 off.
         case LINE_DASHED:
            tempStroke = new BasicStroke(lineWidth, 
                  BasicStroke.CAP_BUTT,
                  BasicStroke.JOIN_BEVEL, 
                  1f,
                  new float[] {lineWidth, lineWidth / 2},
                  0
            );
            break;
         // Width 2 draws 4 on, 2 off.
         case LINE_DASHED2:
            tempStroke = new BasicStroke(lineWidth, 
                  BasicStroke.CAP_BUTT,
                  BasicStroke.JOIN_BEVEL, 
                  1f,
                  new float[] {lineWidth * 2, lineWidth },
                  0
            );
            break;
         // Unknown styles fall back to solid.
         default:
            tempStroke = new BasicStroke(lineWidth, 
                  BasicStroke.CAP_BUTT,
                  BasicStroke.JOIN_BEVEL);
      }
      return tempStroke;
    }
    // line delta - the basic unit of size (side of underlying triangle) for draw.
    // Computed from the default line stroke, before any constructor runs.
    final double LineDeltaD = 5.0*(double) LineStroke.getLineWidth()/2d + 1d;
    /**
     * 0.7854 is close to pi/4, so a square of side LineDeltaSquareD has the area of a circle of
     * diameter LineDeltaD: sqrt(36*0.7854) is about 5.32. This field must stay above the fields
     * that use it.
     */
    double QuarterPie = 0.7854;
    final double LineDeltaSquareD = 
          Math.sqrt(LineDeltaD*LineDeltaD*QuarterPie);
    /**
     * This is 1.7 times that area before the square root: sqrt(36*0.7854*1.7) is about 6.93.
     */
    final double LineDeltaDiamondD = 
          Math.sqrt(LineDeltaD*LineDeltaD*QuarterPie*1.7);
    /**
     * Getter for lineStroke
     * @return BasicStroke
     */
    public BasicStroke getLineStroke() {
      return LineStroke;
    }
    /**
     * An overload taking markerType as an argument and returning 
     * the appropriate line Stroke to be used
     * @param markerType
     * @return the stroke for the marker type
     */
    public BasicStroke getLineMarkerStroke(int markerType) {
        BasicStroke strokeToUse = DefaultStroke;
        // Only types 5 and 6 get the 1.5-wide stroke. Every other type gets the 1-wide default.
        switch (markerType) {
          // for the plus and x markers
          case 5:
          case 6:
            strokeToUse = LineMarkerStroke;
            break;
        }
      return strokeToUse;
    }
    /**
     * Draws the markers for a line/scatter plot
     * @param g2D - Java 2D Graphics
     * @param markerType  - Type of marker to draw
     * @param markerScaleFactor 
     *                    - Scaling factor for line - markers
     * @param x           - x value for drawing
     * @param y           - y value for drawing
     * @return ImageMapAreaDescSingle for the single marker created
     */
    public ImageMapAreaDescSingle drawMarker(Graphics2D g2D, 
                     int markerType, double markerScaleFactor,
                     int x, int y) {
      // Draw the various line markers
      ImageMapAreaDescSingle iMap1 = new ImageMapAreaDescSingle();
      int tempInt1, tempInt2;
      int[] drawPt = null;
      double tempValD;
      // image map shapes: 0 = rectangle, 1 = circle, 2 = polygon
      switch (markerType) {
        case 3: // diamond
          int[] diamond_x = new int[5];
          int[] diamond_y = new int[5];
          tempValD 
                    = LineDeltaDiamondD *  markerScaleFactor; 
          // At scale 1, round(6.93*0.5) = 3, so the vertices sit 3 px from the centre. The image
          // map gets all 5 pairs, including the closing point.
          tempInt1 = (int) Math.round(tempValD*0.5);
          diamond_x[0] = x;
          diamond_y[0] = y - tempInt1;
          diamond_x[1] = x - tempInt1;
          diamond_y[1] = y;
          diamond_x[2] = x;
          diamond_y[2] = y + tempInt1;
          diamond_x[3] = x + tempInt1;
          diamond_y[3] = y;
          diamond_x[4] = diamond_x[0];
          diamond_y[4] = diamond_y[0];
          g2D.fillPolygon(diamond_x, diamond_y, 5);
          iMap1.setShape(2);
          drawPt = new int[10];
          for (int i=0; i < 5; i++) {
            drawPt[i*2] = diamond_x[i];
            drawPt[i*2 + 1] = diamond_y[i];
          }
          iMap1.setCoords(drawPt);
          break;
        case 4: // triangle
          int[] triangle_x = new int[4];
          int[] triangle_y = new int[4];
          tempValD 
                    = LineDeltaDiamondD *  markerScaleFactor; 
          // The triangle uses the diamond size. At scale 1 the base lies at y+3, spanning x-3 to
          // x+3, and the apex is at y-3.
          tempInt1 = (int) Math.round(tempValD*0.5);
          triangle_x[0] = x - tempInt1;
          triangle_y[0] = y + tempInt1;
          triangle_x[1] = x + tempInt1;
          triangle_y[1] = y + tempInt1;
          triangle_x[2] = x;
          triangle_y[2] = y - tempInt1;
          triangle_x[3] = triangle_x[0];
          triangle_y[3] = triangle_y[0];
          // Only 3 vertices are filled, but the image map gets all 4 pairs, including the closing
          // one.
          g2D.fillPolygon(triangle_x, triangle_y, 3);
          // a triangle would be drawn
          iMap1.setShape(2);
          drawPt = new int[8];
          for (int i=0; i < 4; i++) {
            drawPt[i*2] = triangle_x[i];
            drawPt[i*2 + 1] = triangle_y[i];
          }
          iMap1.setCoords(drawPt);
          break;
        case 2: // square
          tempValD 
                    = LineDeltaSquareD *  markerScaleFactor;
          // At scale 1 the side is round(5.32) = 5 and the offset round(2.66) = 3, so the
          // rectangle covers x-3 to x+2. The coordinates are left, top, right, bottom.
          tempInt1 = (int)Math.round(tempValD);
          tempInt2 = (int)Math.round(tempValD*0.5);
          int tempX = x-tempInt2;
          int tempY = y-tempInt2;
          g2D.fillRect(tempX, tempY, tempInt1, tempInt1);
          drawPt = new int[4];
          drawPt[0] = tempX;
          drawPt[1] = tempY;
          drawPt[2] = tempX + tempInt1;
          drawPt[3] = tempY + tempInt1;
          iMap1.setCoords(drawPt);
          iMap1.setShape(0);
          break;
        case 5: // plus
          tempValD 
                    = LineDeltaD *  markerScaleFactor;
          tempInt1 = (int) Math.round(tempValD*0.5);
          int tempX1 = x - tempInt1;
          int tempY1 = y - tempInt1;
          // draw plus markers with line stroke
          g2D.setStroke(LineStroke);
          g2D.drawLine(x, y-tempInt1, x, y+tempInt1);
          g2D.drawLine(x-tempInt1, y, x+tempInt1, y);
          // revert back to default stroke
          g2D.setStroke(DefaultStroke);
          drawPt = new int[3];
          drawPt[0] = x;
          drawPt[1] = y;
          // The hit area is a circle whose radius equals the arm length, 3 at scale 1.
          drawPt[2] = tempInt1;
          iMap1.setCoords(drawPt);
          iMap1.setShape(1);
          break;        
        case 6: // x
          tempValD 
                    = LineDeltaSquareD *  markerScaleFactor;
          tempInt1 = (int) Math.round(tempValD*0.5);
          int minX = x - tempInt1;
          int minY = y - tempInt1;
          int maxX = x + tempInt1; 
          int maxY = y + tempInt1;
          // draw x markers
          g2D.drawLine(minX, minY, maxX, maxY);
          g2D.drawLine(minX, maxY, maxX, minY);
          drawPt = new int[4];
          // The hit rectangle is round(tempValD) wide from minX, so at scale 1 it spans x-3 to x+2
          // while the lines reach x+3.
          int drawWidth = (int) Math.round(tempValD);
          drawPt[0] = minX;
          drawPt[1] = minY;
          drawPt[2] = minX + drawWidth;
          drawPt[3] = minY + drawWidth;
          iMap1.setCoords(drawPt);
          iMap1.setShape(0);
          break;        
        case 10: // five point star
        case 11: // eight point star
          tempValD 
                    = LineDeltaD *  markerScaleFactor;
          tempInt1 = (int) Math.round(tempValD);
          tempInt2 = (int) Math.round(tempValD*0.5);
          drawPt = new int[3];
          drawPt[0] = x;
          drawPt[1] = y;
          // At scale 1 the hit circle has radius round(6/2) = 3, while the star's outer points
          // reach 6*0.78, about 4.68.
          drawPt[2] = tempInt2;
          iMap1.setCoords(drawPt);
          iMap1.setShape(1);
          if (markerType == 10) {
            drawStar(g2D, x, y, 5, markerScaleFactor);
          }
          if (markerType == 11) {
            drawStar(g2D, x, y, 8, markerScaleFactor);
          }
          break;        
        case 1: // circle
          tempValD 
                    = LineDeltaD *  markerScaleFactor;
          tempInt1 = (int) Math.round(tempValD);
          tempInt2 = (int) Math.round(tempValD*0.5);
          drawPt = new int[3];
          drawPt[0] = x;
          drawPt[1] = y;
          drawPt[2] = tempInt2;
          iMap1.setCoords(drawPt);
          iMap1.setShape(1);
          // At scale 1 the circle has diameter 6, with its top-left corner at x-3, y-3.
          Ellipse2D.Double e = new Ellipse2D.Double(x-tempInt2, y-tempInt2,
                               tempInt1, tempInt1);
          g2D.fill(e);
          break;
        // For other types the returned map gets no shape or coordinates from this method.
        default:
          // nothing is drawn for other marker types
      }
      return iMap1;
    }
    /**
     * Draws a star with the given number of points
     * @param g2D
     * @param x - x value for drawing
     * @param y - y value for drawing
     * @param points - number of points
     */
    private void drawStar(Graphics2D g2D, int x, int y, 
              int points, double markerScaleFactor) {
      // Draw a star given the number of points
      int[] star_x = new int[2*points + 1];  
      int[] star_y = new int[2*points + 1];
      double radiusHalf 
                = this.LineDeltaD * markerScaleFactor * 0.78;
      double radiusInner
                = this.LineDeltaD * markerScaleFactor * 0.3;
      // start at the top
      double theta = -90d;
      double degreeDelta = 360d/ (double) points;
      double xOffset, yOffset;
      // Even slots hold outer points and odd slots hold inner points half a step later. For 5
      // points the step is 72 degrees, so each inner point sits 36 degrees after its outer one.
      for (int i=0; i < 2*points; i += 2) {
        xOffset = Math.cos(Math.toRadians(theta))
                * radiusHalf;
        yOffset = Math.sin(Math.toRadians(theta))
                * radiusHalf;
        star_x[i] = x + (int) Math.round(xOffset);
        star_y[i] = y + (int) Math.round(yOffset);
        xOffset = Math.cos(Math.toRadians(theta + degreeDelta*0.5))
                * radiusInner;
        yOffset = Math.sin(Math.toRadians(theta + degreeDelta*0.5))
                * radiusInner;
        star_x[i+1] = x + (int) Math.round(xOffset);
        star_y[i+1] = y + (int) Math.round(yOffset);
        theta += degreeDelta;
      }
      // create a polygon
      star_x[2*points] = star_x[0];
      star_y[2*points] = star_y[0];
      g2D.fillPolygon(star_x, star_y, 2*points+1);
    }
}
