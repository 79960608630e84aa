/*
 * Parses SVG markup from a reader, a string or a URL into a DOM document with Batik's SAX factory,
 * reads the width and height an svg element declares, and draws a document either into a
 * BufferedImage or straight onto a Graphics2D. The image renderers pass the target size to
 * SVGImageTranscoder as width and height hints, transcode with a null output, and then read back
 * the image the transcoder kept in memory. The Graphics2D renderers instead build a graphics node
 * tree and paint it. Nothing is shared between calls: each one makes its own factory, transcoder
 * or bridge context.
 */
package oracle.sdovis.svg;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.Reader;
import java.io.StringReader;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.DocumentLoader;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgent;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SVGDomUtil {

    /**
     * With no document URI, relative references inside the SVG have no base to resolve against.
     */
    public static Document parseSVGFromReader(Reader svgReader) throws Exception {
        String parser = XMLResourceDescriptor.getXMLParserClassName();
        SAXSVGDocumentFactory f = new SAXSVGDocumentFactory(parser);
        // no document URI is given
        return f.createDocument(null, svgReader);
    }

    public static Document parseSVGFromString(String svgContents) throws Exception {
        StringReader sreader = new StringReader(svgContents);
        return parseSVGFromReader(sreader);
    }
    
    public static Document parseSVGFromURL(String svgUrl) throws Exception {
        String parser = XMLResourceDescriptor.getXMLParserClassName();
        SAXSVGDocumentFactory f = new SAXSVGDocumentFactory(parser);

        return f.createDocument(svgUrl);
    }
    
    /**
     * Returns the size of the first svg element whose width and height both parse as numbers, or
     * null if none does.
     */
    public static double[] getSVGPreferredSize(Document svg){
        NodeList svgNodes = svg.getElementsByTagName("svg");
        for (int i=0; i<svgNodes.getLength(); i++)
        { 
          Node node = svgNodes.item(i);
          if ("svg".equalsIgnoreCase(node.getNodeName()))
          {
            NamedNodeMap attrs = node.getAttributes();
            String w = null;
            String h = null;
            if (attrs.getNamedItem("width") != null)
            {
              w = attrs.getNamedItem("width").getNodeValue();
            }
            if (attrs.getNamedItem("height") != null)
            {
              h = attrs.getNamedItem("height").getNodeValue();
            }
            // An element missing either attribute is skipped and the search moves on to the next
            // svg element.
            if ((w != null) && (h!= null))
            {
                try{
                    int wlastdigit = -1;
                    // Cuts a unit suffix at the first character that is neither a digit nor a dot.
                    // For example, with "120.5px" the scan stops at 'p' (j=5), so wlastdigit=4 and
                    // w becomes "120.5". With "100%" w becomes "100".
                    for (int j=0; j<w.length(); j++)
                    {
                      if (!Character.isDigit(w.charAt(j)) && w.charAt(j) != '.')
                      {
                        wlastdigit = j-1;
                        break;
                      }
                    }
                    // A value that starts with a non-digit leaves wlastdigit at -1, so it is not
                    // trimmed; parseDouble then throws, and the catch moves on to the next
                    // element.
                    if (wlastdigit > -1)
                    {
                      w = w.substring(0, wlastdigit + 1);
                    }
                    
                    int hlastdigit = -1;
                    for (int j=0; j<h.length(); j++)
                    {
                      if (!Character.isDigit(h.charAt(j)) && h.charAt(j) != '.')
                      {
                        hlastdigit = j-1;
                        break;
                      }
                    }
                    
                    if (hlastdigit > -1)
                    {
                      h = h.substring(0, hlastdigit + 1);
                    }
                    double[] dimension = {Double.parseDouble(w), 
                                          Double.parseDouble(h)};
                    return dimension;
                }catch(Exception ex){
                }
            }
          }
        }
        return null;
    }
    
    /**
     * Returns an Image object with the SVG transcoded to the specified width and
     * height, or null if the SVG can't be transcoded for some reason.
     */
    public static BufferedImage renderSVGDocument(Document svgDoc, int width,
                                        int height) {
        SVGImageTranscoder t = new SVGImageTranscoder();
        t.addTranscodingHint(ImageTranscoder.KEY_WIDTH, new Float(width));
        t.addTranscodingHint(ImageTranscoder.KEY_HEIGHT, new Float(height));
        TranscoderInput input = new TranscoderInput(svgDoc);

        try {
            // A null output is accepted here because SVGImageTranscoder.writeImage only stores the
            // image and never writes to the output.
            t.transcode(input, null);
        } catch (TranscoderException e) {
            return null;
        }
        return t.getRenderedImage();
    }


    public static BufferedImage renderSVGDocument(Document svgDoc, BufferedImage destImage){
        // createImage returns destImage when the size it is asked for matches destImage's own
        // size, so the drawing can land in the caller's buffer.
        SVGImageTranscoder t = new SVGImageTranscoder(destImage);
        t.addTranscodingHint(ImageTranscoder.KEY_WIDTH, new Float(destImage.getWidth()));
        t.addTranscodingHint(ImageTranscoder.KEY_HEIGHT, new Float(destImage.getHeight()));
        TranscoderInput input = new TranscoderInput(svgDoc);

        try {
            t.transcode(input, null);
        } catch (TranscoderException e) {
            e.printStackTrace();
            return null;
        }
        return t.getRenderedImage();
    }
    
    public static void renderSVGDocument(GraphicsNode rootNode, Graphics2D g2){
        rootNode.paint(g2);
    }
    

    /**
     * Each call makes a new user agent, loader and bridge context, so the returned tree is not
     * tied to any earlier call.
     */
    public static GraphicsNode getGraphicsRootNode(Document svgDoc){
        UserAgent userAgent = new UserAgentAdapter();
        DocumentLoader loader = new DocumentLoader(userAgent);
        BridgeContext ctx = new BridgeContext(userAgent, loader);
        ctx.setDynamicState(BridgeContext.DYNAMIC);
        GVTBuilder builder = new GVTBuilder();
        return builder.build(ctx, svgDoc);
    }
    
    public static void renderSVGDocument(Document svgDoc, Graphics2D g2){
        GraphicsNode root = getGraphicsRootNode(svgDoc);
        // If the build yields no root node, nothing is painted.
        if (root != null)
            root.paint(g2);
    }
}
