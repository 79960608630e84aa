/*
 * Builds a bucketed pie-chart style from an XML document. The constructor parses the buckets, the
 * start radius and increment, and the slices into a VariablePieChartStyleModel. It then calls
 * reset(), which gives each bucket that lacks a style of its own a generated PieChartStyle.
 * Drawing at a bare point is refused. The rectangle form of apply draws a legend of stacked pies
 * whose radii can be overridden per bucket through modifiers keyed "PIECHART_" plus the bucket
 * index. setModel swaps the model without calling reset, so buckets keep whatever styles they
 * already hold.
 */
package oracle.sdovis.stylex;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.logging.Logger;

import oracle.mapviewer.share.SizeDefinition;
import oracle.mapviewer.share.SizeDefinition2D;
import oracle.mapviewer.share.style.StyleModel;
import oracle.mapviewer.share.stylex.Bucket;
import oracle.mapviewer.share.stylex.BucketSeries;
import oracle.mapviewer.share.stylex.PieChartStyleModel;
import oracle.mapviewer.share.stylex.VariablePieChartStyleModel;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.VisContext;
import oracle.sdovis.style.StyleException;
import oracle.sdovis.style.StyleModifiers;
import oracle.sdovis.style.StyleNotApplicableException;
import oracle.sdovis.util.XMLDOMParser;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Pie charts whose size shows the sum of the slice values: the buckets take that sum, and each
 * bucket draws a pie chart with the common slices and a radius growing by an increment from
 * bucket to bucket (unless the bucket names a style of its own).
 */
public class VariablePieChartStyle extends BucketStyle
{
    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    /**
     * Reads an AdvancedStyle/VariablePieChartStyle definition: startradius and increment
     * attributes (sizes with a unit), PieSlice elements and the Buckets element.
     */
    public VariablePieChartStyle(Document doc) throws StyleException
    {
        bean = new VariablePieChartStyleModel();
        try
        {
            Node elem = XMLDOMParser.getSubElement(doc, "AdvancedStyle");
            Node elemVPC = XMLDOMParser.getSubElement(elem, "VariablePieChartStyle");
            elem = XMLDOMParser.getSubElement(elemVPC, "Buckets");
            BucketStyle.fetchBuckets(elem, bean.getBucketSeries());
            // SizeDefinition2D.parse reads both attributes together, and a null result is treated
            // as invalid radii.
            SizeDefinition2D radii = SizeDefinition2D.parse(XMLDOMParser.getAttribute(elemVPC, "startradius"),
                                                            XMLDOMParser.getAttribute(elemVPC, "increment"));
            // The catch below also catches this exception and wraps it again, so the caller sees
            // the generic message with this one as its cause.
            if (radii == null)
                throw new StyleException("Invalid radii in VariablePieChart style definition.");
            ((VariablePieChartStyleModel) bean).setRadii(radii);
            ((VariablePieChartStyleModel) bean).setSlices(PieChartStyle.readSlices(elemVPC));
        }
        catch (Exception e)
        {
            throw new StyleException("Invalid VariablePieChart style definition.", e);
        }
        // reset must run only after the model is complete, because it reads the start radius, the
        // increment and the slices.
        reset();
    }

    public void setModel(StyleModel model)
    {
        if (!(model instanceof VariablePieChartStyleModel))
            throw new IllegalArgumentException("Not a VariablePieChartStyleModel instance.");
        bean = (VariablePieChartStyleModel) model;
    }

    /**
     * Gives each bucket without a style of its own a pie chart of the next radius.
     */
    public void reset()
    {
        VariablePieChartStyleModel m = (VariablePieChartStyleModel) bean;
        // The radius advances only for buckets that get a generated style. For example, start 10,
        // increment 5 and buckets [plain, user styled, plain] give radii 10 and 15, and the
        // user-styled bucket uses up no step.
        double radius = m.getStartRadius();
        BucketSeries buckets = bean.getBucketSeries();
        for (int i = 0; i < buckets.size(); i++)
        {
            Bucket b = buckets.getBucket(i);
            // A bucket keeps its own style whether it is given as an object or only by name.
            if (b.getRenderStyle() == null && b.getRenderStyleName() == null)
            {
                PieChartStyleModel pm = new PieChartStyleModel();
                // Each pie takes the model's radius unit, so the increment is counted in that unit
                // too.
                pm.setPieRadiusSize(new SizeDefinition(radius, m.getRadiusUnit()));
                // Every generated pie shares the same slice definitions from the model.
                pm.setSlices(m.getSlices());
                b.setRenderStyle(new PieChartStyle(pm));
                radius += m.getIncrement();
            }
            else
                log.finest("using user specified style.");
        }
    }

    public void apply(VisContext vc, Graphics2D g, float x, float y, StyleModifiers stymods)
            throws StyleNotApplicableException
    {
        // This form always throws; only the rectangle form below draws anything.
        throw new StyleNotApplicableException("Cannot apply VariablePieChartStyle to a point without attribute.");
    }

    /**
     * Legend: the pie of each bucket with its label, one row per bucket.
     */
    public void apply(VisContext vc, Graphics2D g, Rectangle2D rect, StyleModifiers stymods)
            throws StyleNotApplicableException
    {
        BucketSeries buckets = bean.getBucketSeries();
        // Rows start 2 below the rectangle top, and each row advances by its diameter plus 2. For
        // example, radii 10 and 15 give a row at minY+2 of height 20, then a row at minY+24 of
        // height 30.
        double sy = rect.getMinY() + 2.0;
        // One rectangle object is reused for every row.
        Rectangle2D sr = new Rectangle2D.Float();
        for (int i = 0; i < buckets.size(); i++)
        {
            Bucket bucket = buckets.getBucket(i);
            // Buckets whose style is not a PieChartStyle are skipped and take no row space.
            if (!(bucket.getRenderStyle() instanceof PieChartStyle))
                continue;
            int d = ((PieChartStyle) bucket.getRenderStyle()).getPieRadius() * 2;
            StyleModifiers smods = null;
            if (stymods instanceof AdvancedStyleModifiers)
            {
                // Overrides are looked up by bucket index, so the third bucket uses the key
                // PIECHART_2.
                smods = ((AdvancedStyleModifiers) stymods).getStyleModifiers("PIECHART_" + i);
                // A negative radius, such as the default -1, keeps the style's own radius.
                if (smods instanceof PieChartStyleModifiers && ((PieChartStyleModifiers) smods).getPieRadius() >= 0)
                    d = ((PieChartStyleModifiers) smods).getPieRadius() * 2;
            }
            sr.setRect(rect.getMinX(), sy, rect.getWidth(), d);
            // The fraction passed is the diameter divided by the legend width. smods stays null
            // when no advanced modifiers were supplied.
            drawBucketWithLabel(g, bucket, sr, (float) (d / rect.getWidth()), 0f, smods);
            sy += d + 2;
        }
    }
}
