/*
 * Edits annotation text attributes in a tabbed panel with Style, Layout and XML tabs. updateUI
 * parses XML (or a built-in default when given null) through JAXB into a TextAttributesType, and
 * updateAttributes pushes its values into the Style and Layout panels. In the other direction,
 * getCurrentAttributes reads the panels back into a new object, and getCurrentXML marshals that
 * object to formatted XML. The JAXB context, unmarshaller and marshaller are created lazily and
 * kept in fields that both directions share. Clicking the tab strip while the XML tab is selected
 * rebuilds the XML text from the current panel values.
 */
package oracle.mdeditor.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.StringReader;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import oracle.mapviewer.share.style.StyleUtils;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.sdovis.text.jaxb.FontStyle;
import oracle.sdovis.text.jaxb.TextAttributesType;
import oracle.sdovis.text.jaxb.TextDecoration;
import oracle.sdovis.text.jaxb.TextStyle;
import oracle.sdovis.text.jaxb.Textlayout;
import oracle.sdovis.util.StringOutputStream;

public class AnnotationTextMetadataAttrsPanel extends JPanel {

  private static Logger log =
    LogFactory.getLogger(LogFactory.LoggerEnum.MAPBUILDER);

  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private JTabbedPane tabPane = new JTabbedPane();
  private TextAttributesPanel style = new TextAttributesPanel();
  private AnnotationTextLayoutPanel layout = new AnnotationTextLayoutPanel();

  private XMLPanel xmlPanel = new XMLPanel();
  private JScrollPane xmlscrollPane = new JScrollPane(xmlPanel);
  /**
   * Used by updateUI when it is given null: a red 14-point Serif text style with an empty layout
   * element.
   */
  private String defaultXML =
"<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" +
"<textAttributes xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
"                xsi:noNamespaceSchemaLocation=\"../../annotation_text.xsd\">\n" +
"  <textStyle fontFamily=\"Serif\" fontSize=\"14\" fill=\"#ff0000\"/>\n" +
"  <textlayout/>\n" +
"</textAttributes>";

  /**
   * Created on first use by whichever of updateUI or getCurrentXML runs first; unmarsh is only
   * created together with jc in updateUI, while marsh is created on demand in getCurrentXML.
   */
  private JAXBContext jc = null;
  private Unmarshaller unmarsh = null;
  private Marshaller marsh = null;

  boolean modified = false;

  /**
   * The layout is built before updateUI so parsed values land in panels already placed in their
   * tabs; a failure in jbInit is only printed, and construction continues.
   */
  public AnnotationTextMetadataAttrsPanel(String xml) {
    try {
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }
    updateUI(xml);
  }

  private void jbInit() throws Exception {
    this.setLayout(gridBagLayout1);
    this.setSize(new Dimension(354, 203));
    this.setPreferredSize(new Dimension(275, 335));


    tabPane.add(MessagesBundle.getMessage("Style"), style);
    tabPane.add(MessagesBundle.getMessage("Layout"), layout);
    tabPane.add(MessagesBundle.getMessage("XML"), xmlscrollPane);
    // A single grid cell that takes all spare space in both directions and fills it with the tab
    // pane, inside a 5-pixel margin.
    this.add(tabPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                                             GridBagConstraints.NORTHWEST,
                                             GridBagConstraints.BOTH,
                                             new Insets(5, 5, 5, 5), 0, 0));
    // Reacts to mouse clicks on the tab strip rather than to selection changes, so the XML refresh
    // happens only on a click.
    tabPane.addMouseListener(new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
          tabPane_mouseClicked(e);
        }
      });
  }

  /**
   * Enables or disables the tab pane and the editing controls of the Style and Layout panels
   * together.
   */
  public void allowChanges(boolean enable) {
    tabPane.setEnabled(enable);
    style.allowChanges(enable);
    layout.allowChanges(enable);
  }

  /**
   * The XML panel shows the raw text even if parsing then fails; on failure the error is logged
   * and the Style and Layout panels keep their previous values.
   */
  public void updateUI(String xml) {
    TextAttributesType txtattrs = null;
    String xmlattrs = xml;
    if (xml == null) {
      xmlattrs = defaultXML;
    }
    xmlPanel.setText(xmlattrs);
    try {
      // Built once; later calls reuse the same context and unmarshaller.
      if (jc == null) {
        jc = JAXBContext.newInstance("oracle.sdovis.text.jaxb");
        unmarsh = jc.createUnmarshaller();
      }
      StringBuffer xmlStr = new StringBuffer(xmlattrs);
      // parse without DTDs or external entities
      XMLInputFactory xif = XMLInputFactory.newInstance();
      xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
      xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
      XMLStreamReader reader =
        xif.createXMLStreamReader(new StringReader(xmlStr.toString()));
      // Unmarshalling from a stream reader yields a JAXBElement wrapping the root, so the
      // attributes are taken from its value.
      JAXBElement jaxbEl =
        (JAXBElement)unmarsh.unmarshal(reader);
      txtattrs = (TextAttributesType)jaxbEl.getValue();
      updateAttributes(txtattrs);
    } catch (Exception e) {
      log.severe(e.getMessage());
      e.printStackTrace();
      log.info(MessagesBundle.getMessage("Unable_tounmarshal_attributes"));
    }
  }

  /**
   * Copies each value of a parsed attribute set into its matching control; null input leaves every
   * panel unchanged.
   */
  public void updateAttributes(TextAttributesType txtattrs) {
    if (txtattrs == null) {
      return;
    }

    // Text Style
    style.getFontPanel().setStyleFontName(txtattrs.getTextStyle().getFontFamily());
    style.getFontPanel().setStyleFontSize(txtattrs.getTextStyle().getFontSize());
    // Either the keyword "bold" or the numeric weight "700", in any case, turns bold on; every
    // other weight turns it off.
    if (txtattrs.getTextStyle().getFontWeight().equalsIgnoreCase("bold") ||
        txtattrs.getTextStyle().getFontWeight().equalsIgnoreCase("700")) {
      style.getFontPanel().setBoldSelected(true); // Font weight
    } else {
      style.getFontPanel().setBoldSelected(false); // Font weight
    }
    // Compares the enum constant's name, so only the ITALICS constant selects italic.
    if (txtattrs.getTextStyle().getFontStyle().name().equalsIgnoreCase("italics")) {
      style.getFontPanel().setItalicSelected(true); // Font style
    } else {
      style.getFontPanel().setItalicSelected(false); // Font style
    }
    String fillColor = txtattrs.getTextStyle().getFill();
    Color fcolor = StyleUtils.getColor(fillColor); // look for hard-coded colors
    if (fcolor == null) { //try RGB hexidecimal color string
      fcolor = StyleUtils.getColorFromRGB(fillColor);
      if (fcolor == null) {
        // Falls back to black when the fill matches neither a named color nor a hex string.
        fcolor = Color.black;
      }
    }
    style.getColorPanel().setColor(fcolor);
    // Opacity is stored as a 0 to 1 fraction and is scaled to 0 to 255 with truncation, e.g. 0.5
    // gives 127.
    style.getColorPanel().setColorOpacity(
      (int)(txtattrs.getTextStyle().getFillOpacity() * 255.0f));

    // Stroke
    String strokeColor = txtattrs.getTextStyle().getStroke();
    Color scolor = StyleUtils.getColor(strokeColor); // look for hard-coded colors
    if (scolor == null) { //try RGB hexidecimal color string
      scolor = StyleUtils.getColorFromRGB(strokeColor);
    }
    style.getStrokePanel().getColorPanel().setColor(scolor);
    style.getStrokePanel().getColorPanel().setColorOpacity((int)(txtattrs.getTextStyle().getStrokeOpacity() * 255.0f));
    style.getStrokePanel().setStrokeWidth(
      txtattrs.getTextStyle().getStrokeWidth());

    // Other attributes
    style.getOtherAttrPanel().setTextDecoration(txtattrs.getTextStyle().getTextDecoration().name().toUpperCase().replaceAll("_",""));
    // Spacing is held as text; anything Float.parseFloat rejects, including null, sets the spacing
    // to 0.
    try {
      float ltspc = Float.parseFloat(txtattrs.getTextStyle().getLetterSpacing());
      style.getOtherAttrPanel().setLetterSpacing(ltspc);
    } catch (Exception e) {
      style.getOtherAttrPanel().setLetterSpacing(0 );
    }
    try {
      float wdspc = Float.parseFloat(txtattrs.getTextStyle().getWordSpacing());
      style.getOtherAttrPanel().setWordSpacing(wdspc );
    } catch (Exception e) {
      style.getOtherAttrPanel().setWordSpacing(0 );
    }

    // Text Layout
    if (txtattrs.getTextlayout().getHorizontalAlignment() != null) {
      layout.setHorizontalAllignment(txtattrs.getTextlayout().getHorizontalAlignment().toUpperCase());
    }
    if (txtattrs.getTextlayout().getVerticalAlignment() != null) {
      layout.setVerticalAllignment(txtattrs.getTextlayout().getVerticalAlignment().toUpperCase());
    }
    if (txtattrs.getTextlayout().getMultilineJustification() != null) {
      layout.setMultilineJustification(txtattrs.getTextlayout().getMultilineJustification().toUpperCase());
    }
    layout.setMultilineSpacing(txtattrs.getTextlayout().getMultilineSpacing());
  }

  /**
   * Builds a new attribute object from the controls, creating fresh textStyle and textlayout
   * children first so every setter below has a target.
   */
  public TextAttributesType getCurrentAttributes() {
    TextAttributesType txtattrs = new TextAttributesType();
    // add textStyle and textlayout parameters
    txtattrs.setTextStyle(new TextStyle());
    txtattrs.setTextlayout(new Textlayout());

    // Text Style
    // Set Font name and size
    txtattrs.getTextStyle().setFontFamily(style.getFontPanel().getStyleFontName());
    txtattrs.getTextStyle().setFontSize(style.getFontPanel().getStyleFontSize());
    if (style.getFontPanel().isBoldSelected()) {
      txtattrs.getTextStyle().setFontWeight("bold");
    } // normal is default
    // When italic is not selected, the font style is left unset.
    if (style.getFontPanel().isItalicSelected()) {
      txtattrs.getTextStyle().setFontStyle(FontStyle.ITALICS);
    }
    // Set fill value
    Color fc = style.getColorPanel().getColor();
    if (fc == null) {
      txtattrs.getTextStyle().setFill("black"); // fill is required...
    } else {
      txtattrs.getTextStyle().setFill(StyleUtils.getHexidecimalString(fc));
    }
    // Reverses the scaling in updateAttributes: an opacity of 127 becomes about 0.498.
    txtattrs.getTextStyle().setFillOpacity(style.getColorPanel().getColorOpacity() / 255.0f);
    // Set stroke values
    Color sc = style.getStrokePanel().getColorPanel().getColor();
    // Without a stroke color the stroke is written as "none", and stroke opacity and width are
    // left unset.
    if (sc == null) {
      txtattrs.getTextStyle().setStroke("none");
    } else {
      txtattrs.getTextStyle().setStroke(StyleUtils.getHexidecimalString(sc));
      txtattrs.getTextStyle().setStrokeOpacity(style.getStrokePanel().getColorPanel().getColorOpacity() / 255.0f);
      txtattrs.getTextStyle().setStrokeWidth(style.getStrokePanel().getStrokeWidth());
    }
    // Set the text decoration and spacing parameters
    txtattrs.getTextStyle().setTextDecoration(getDecoration(style.getOtherAttrPanel().getTextDecoration()) );
    txtattrs.getTextStyle().setLetterSpacing(String.valueOf(style.getOtherAttrPanel().getLetterSpacing()));
    txtattrs.getTextStyle().setWordSpacing(String.valueOf(style.getOtherAttrPanel().getWordSpacing() ));

    // Text Layout
    txtattrs.getTextlayout().setHorizontalAlignment(layout.getHorizontalAllignment().toUpperCase());
    txtattrs.getTextlayout().setVerticalAlignment(layout.getVerticalAllignment().toUpperCase());
    txtattrs.getTextlayout().setMultilineJustification(layout.getMultilineJustification().toUpperCase());
    txtattrs.getTextlayout().setMultilineSpacing(layout.getMultilineSpacing());

    return txtattrs;
  }

  /**
   * Marshals the current panel values as formatted XML; returns an empty string if marshalling
   * fails.
   */
  public String getCurrentXML() {
    TextAttributesType txtattrs = getCurrentAttributes();
    String xml = "";
    try {
      // Either this method creates the context first, or updateUI already created it and only the
      // marshaller is missing; both branches end with a marshaller set to formatted output.
      if (jc == null) {
        jc = JAXBContext.newInstance("oracle.sdovis.text.jaxb");
        marsh = jc.createMarshaller();
        marsh.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT,
                          new Boolean(true));
      } else {
        if (marsh == null) {
          marsh = jc.createMarshaller();
          marsh.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT,
                            new Boolean(true));
        }
      }
      StringOutputStream attrstream = new StringOutputStream(null);
      // The root element name is given explicitly with no namespace, matching the textAttributes
      // root of the default XML.
      marsh.marshal(new JAXBElement(new QName(null, "textAttributes"),
                                    TextAttributesType.class,
                                    txtattrs), attrstream);
      xml = attrstream.getString();
    } catch (Exception ex) {
      ex.printStackTrace();
      log.info(MessagesBundle.getMessage("Unable_tomarshal_attributes"));
    }
    return xml;
  }

  private void tabPane_mouseClicked(MouseEvent e) {
    // refresh the XML view when its tab is selected
    int index = tabPane.getSelectedIndex();
    // The XML tab was added third, so it sits at index 2; its text is replaced with XML rebuilt
    // from the Style and Layout panels.
    if (index == 2) {
      xmlPanel.setText(getCurrentXML());
    }
  }

  /**
   * Maps the panel's decoration text case-insensitively, e.g. "linethrough" to LINE_THROUGH; null
   * stays null and unrecognised text becomes NONE.
   */
  private TextDecoration getDecoration(String decor) {
    if (decor == null) {
      return null;
    }
    if (decor.equalsIgnoreCase("Underline")) {
      return TextDecoration.UNDERLINE;
    }
    if (decor.equalsIgnoreCase("LineThrough")) {
      return TextDecoration.LINE_THROUGH;
    }
    if (decor.equalsIgnoreCase("OverLine")) {
      return TextDecoration.OVERLINE;
    }
    return TextDecoration.NONE;
  }
}
