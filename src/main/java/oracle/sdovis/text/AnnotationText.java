/*
 * Holds an annotation made of an optional envelope geometry and an array of text elements, and
 * converts it to and from three forms: Oracle object STRUCTs (load, and store fed by
 * getDBDescriptors), a hand-built XML string (toXML) and a DOM node (fromXMLNodeToAnnotationText).
 * In every form, element text attributes travel as XML marshalled by JAXB from the
 * oracle.sdovis.text.jaxb package. The extent methods build a ground rectangle per element from
 * its location, leader line and rendered text outline, then union them; updateEnvelope writes that
 * union back into the envelope field. Two parallel overload families size the text, one from a map
 * scale and the display DPI, the other from a given pixel resolution. addElement and removeElement
 * replace the element array rather than edit it.
 */
package oracle.sdovis.text;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import oracle.mapviewer.share.LabelingHints;
import oracle.mapviewer.share.XMLUtil;
import oracle.mapviewer.share.style.TextStyleModel;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mapviewer.share.util.SphereCG;
import oracle.sdovis.SRS;
import oracle.sdovis.style.StyleText;
import oracle.sdovis.text.jaxb.TextAttributesType;
import oracle.sdovis.theme.AnnotationTextThemeProducer;
import oracle.sdovis.util.GMLGeometryUtils;
import oracle.sdovis.util.StringOutputStream;
import oracle.sdovis.util.Util;
import oracle.sdovis.util.XMLDOMParser;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CHAR;
import oracle.sql.CharacterSet;
import oracle.sql.Datum;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

import org.w3c.dom.Node;

/**
 * Annotation text defines text elements.
 */
public class AnnotationText implements Cloneable
{
	private static Logger log = LogFactory
		.getLogger(LogFactory.LoggerEnum.SDOVIS);

	// annotation text envelope
	JGeometry envelope = null;
	// array of annotation text elements
	AnnotationTextElement [] elements = null;

	public AnnotationText()
	{
	    super();
	}

	/**
	 * Deep copy: the envelope is cloned and each element is cloned through its own clone, so the
	 * copy does not hold the original's element objects. Every slot of elements must be non-null,
	 * since each is dereferenced. The class implements Cloneable, so the catch only turns the
	 * checked exception into an unchecked error.
	 */
	public Object clone()
	{
	    try
	    {
		AnnotationText obj = (AnnotationText)super.clone();

		if(envelope != null)
		    obj.envelope = (JGeometry)envelope.clone();
		if(elements != null) {
		    obj.elements = new AnnotationTextElement[elements.length];
		    for (int i = 0; i < elements.length; i++) {
			obj.elements[i] = (AnnotationTextElement) elements[i].clone();
		    }
		}
		return obj;
	    }
	    catch (CloneNotSupportedException e)
	    {
		throw new InternalError(e.toString());
	    }
	}

    /**
     * Returns an AnnotationText from a adt st_annotation_text stored in the
     * database.
     * @param st
     * @return
     */
	public static final AnnotationText load(STRUCT st) throws SQLException
	{
	    if (st == null)
		return null;

	    AnnotationText atext = new AnnotationText();

	    // The st_annotation_text STRUCT is read by position. Attribute 0 is the envelope geometry,
	    // and attribute 1 is a wrapper STRUCT whose first attribute is the element ARRAY.
	    Datum[] attrs = st.getOracleAttributes();
	    // load envelope attribute
	    STRUCT extent = (STRUCT) attrs[0];
	    if (extent != null)
		atext.envelope = JGeometry.load(extent);

	    // load elements
	    STRUCT elemarray = (STRUCT) attrs[1];
	    Datum[] elemattrs = null;
	    if (elemarray != null)
		elemattrs = elemarray.getOracleAttributes();
	    if (elemattrs != null) {
		ARRAY elems = (ARRAY) elemattrs[0];
		if (elems != null) {
		    Datum[] delems = elems.getOracleArray();
		    if(delems != null)
		    {
			// The JAXB context and unmarshaller are created only when the first element with
			// attributes appears. They are then reused for the rest of this call.
			JAXBContext jc = null;
			Unmarshaller u = null;

			Vector aelems = new Vector();
			for (int i = 0; i<delems.length; i++) {
			    // Each element STRUCT carries four positional attributes: text value, location
			    // geometry, leader line geometry and the attributes XML as a string. A null one is
			    // simply left unset on the element.
			    STRUCT elem = (STRUCT) delems[i];
			    Datum [] elemdata = elem.getOracleAttributes();
			    // An element whose attribute array is null is skipped entirely, so the loaded
			    // element count can be smaller than the stored array length.
			    if (elemdata != null) {

			    	AnnotationTextElement aelem = new AnnotationTextElement();
				if(elemdata[0] != null)
				aelem.setValue( elemdata[0].stringValue());
			    	if(elemdata[1] != null)
			    	aelem.setLocation(JGeometry.load((STRUCT)elemdata[1]));
			    	if(elemdata[2] != null)
			    	aelem.setLeaderLine(JGeometry.load((STRUCT)elemdata[2]));
			    	if(elemdata[3] != null)
			    	{
				    	try
				    	{
					    	if(jc == null)
					    	{
					    		jc = JAXBContext.newInstance("oracle.sdovis.text.jaxb");
					    		u = jc.createUnmarshaller();
					    	}
					    	StringBuffer xmlStr = new StringBuffer(elemdata[3].stringValue());
					    	// External entity support is switched off on the StAX factory before
					    	// the stored attribute string is parsed, so entity references in it
					    	// are not resolved from outside sources.
					    	XMLInputFactory xif = XMLInputFactory.newFactory();
					    	xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES,false);
					    	XMLStreamReader xsr = xif.createXMLStreamReader(
								new StringReader(xmlStr.toString()));
					    	// The result is cast to a JAXBElement that wraps a TextAttributesType.
					    	// A parse error or a wrong type ends up in the catch below.
					    	JAXBElement jaxbEl = (JAXBElement )u.unmarshal(xsr);
				        	TextAttributesType txtattrs = (TextAttributesType) jaxbEl.getValue();
				        	aelem.setAttributes(txtattrs);
					    }
					    catch(Exception e)
					    {
				    		// A bad attributes document does not abort loading: the error is
				    		// logged and the element is still added, just without attributes.
				    		log.severe(e.getMessage()); 
				    		log.info("Attributes for text element " + i + " are ignored.");
					    }
			    	}
			    	aelems.add(aelem);
			    }
			}
			// setElements(Vector) turns an empty list into a null array, so a stored annotation
			// with no usable elements reports zero elements.
			atext.setElements(aelems);
		    }
		}
	    }
	    return atext;
	}

	/**
	 * store the AnnotationText to a database struct
	 * @param conn
	 * @param annotextDescriptors
	 *            an array containing descriptors for
	 *            st_annotation_text, st_annotationtextelement_array,
	 *            st_annot_textelement_array,
	 *            st_annotationtextelement objects
	 * @return a valid st_annotation_text structe containing appropriate
	 * attributes from the annotation text 
	 */
	public STRUCT store(Connection conn, Object[] annotextDescriptors)
			throws SQLException {
		StructDescriptor annotextDesc = null;
		StructDescriptor annotextElemArrayDesc = null;
		ArrayDescriptor annotTextElemArrayDesc = null;
		StructDescriptor annotextElemDesc = null;

		// Caller-supplied descriptors are used only when exactly four are passed, in the order
		// getDBDescriptors returns them. A null array or any other length makes the method look up
		// all four types by name on conn.
		if (annotextDescriptors != null && annotextDescriptors.length == 4) {
			annotextDesc = (StructDescriptor) annotextDescriptors[0];
			annotextElemArrayDesc = (StructDescriptor) annotextDescriptors[1];
			annotTextElemArrayDesc = (ArrayDescriptor) annotextDescriptors[2];
			annotextElemDesc = (StructDescriptor) annotextDescriptors[3];
		} else {
			annotextDesc = StructDescriptor.createDescriptor(
					"MDSYS.ST_ANNOTATION_TEXT", conn);
			annotextElemArrayDesc = StructDescriptor.createDescriptor(
					"MDSYS.ST_ANNOTATIONTEXTELEMENT_ARRAY", conn);
			annotTextElemArrayDesc = ArrayDescriptor.createDescriptor(
					"MDSYS.ST_ANNOT_TEXTELEMENT_ARRAY", conn);
			annotextElemDesc = StructDescriptor.createDescriptor(
					"MDSYS.ST_ANNOTATIONTEXTELEMENT", conn);
		}

		// A lookup or caller entry that produced null stops the store before any geometry is
		// converted.
		if (annotextDesc == null || annotextElemArrayDesc == null
				|| annotTextElemArrayDesc == null || annotextElemDesc == null) {
			throw new SQLException(
					"st_annotation_text descriptors are not defined.");
		}

		// store the envelope
		STRUCT envelopeStruct = null;
		// A missing envelope stays a null attribute in the resulting STRUCT.
		if (envelope != null)
			envelopeStruct = JGeometry.store(envelope, conn);

		// store the elements
		ARRAY elemArray = null;

		STRUCT[] elems = null;
		// With no elements, elems stays null and the element ARRAY below is built from that null.
		if ((elements != null) && (elements.length > 0)) {
			// The marshaller is created on the first element that has attributes and reused for
			// the remaining elements of this call.
			JAXBContext jc = null;
			Marshaller marsh = null;

			elems = new STRUCT[elements.length];
			CharacterSet cs = CharacterSet.make(-1);
			for (int i = 0; i<elements.length; i++) {
				// value
				CHAR valueChars = null;
				// The text is converted to a CHAR using the character set made once before the
				// loop.
				if (elements[i].getValue() != null)
					valueChars = new CHAR(elements[i].getValue(), cs);
				// location
				STRUCT locationStruct = null;
				if (elements[i].getLocation() != null)
					locationStruct = JGeometry.store(
							elements[i].getLocation(), conn);
				// leaderline
				STRUCT leaderLineStruct = null;
				if (elements[i].getLeaderLine() != null)
					leaderLineStruct = JGeometry.store(elements[i]
																		 .getLeaderLine(), conn);
				// attributes
				CHAR attrsChars = null;
				if (elements[i].getAttributes() != null) {
					try {
						if(jc == null)
						{
							jc = JAXBContext.newInstance("oracle.sdovis.text.jaxb");
							marsh = jc.createMarshaller();
							marsh.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT,true);
						}
						// The JAXBElement wrapper supplies the root element name textAttributes
						// with no namespace. The formatted XML is collected into a string that
						// becomes the attributes column.
						StringOutputStream attrstream = new StringOutputStream(null);
						marsh.marshal(new JAXBElement(new QName(null, "textAttributes"), 
								    TextAttributesType.class, elements[i].getAttributes()), 
						    		    attrstream);
						attrsChars = new CHAR(attrstream.getString(), cs);
					} catch (Exception e) {
						// If marshalling fails, the attributes column is null and the element is
						// still stored with its value and geometries.
						log.severe(e.getMessage()); 
						log.info("Unable to marshal attributes for text element " + i + ". Assigning null.");
					}
				}

				// This slot order must match the positional read in load: value, location, leader
				// line, attributes.
				Object[] attrs = new Object[4];
				attrs[0] = valueChars;
				attrs[1] = locationStruct;
				attrs[2] = leaderLineStruct;
				attrs[3] = attrsChars;

				elems[i] = new STRUCT(annotextElemDesc, conn, attrs);
			}
		}
		// The ARRAY is wrapped in a one-attribute STRUCT, which is the shape load expects when it
		// reads the array as attribute 0 of attribute 1.
		elemArray = new ARRAY(annotTextElemArrayDesc, conn, elems);

		Object[] elemArrayAttrs = new Object[1];
		elemArrayAttrs[0] = elemArray;
		STRUCT elemArrayStruct = new STRUCT(annotextElemArrayDesc, conn,
				elemArrayAttrs);

		// store the annotation_text

		Object[] result = new Object[2];
		// The top-level STRUCT has two attributes: the envelope first, then the element wrapper.
		result[0] = envelopeStruct;
		result[1] = elemArrayStruct;

		return new STRUCT(annotextDesc, conn, result);
	}

	/**
	 * Looks up the four MDSYS type descriptors in the order store expects. A caller storing many
	 * annotations can fetch them once and pass them to each store call. Returns null when there is
	 * no connection.
	 */
	public static Object[] getDBDescriptors(Connection conn) throws SQLException
	{
	    if(conn == null)
		return null;

	    Object[] objDesc = new Object[4];
	    objDesc[0] = StructDescriptor.createDescriptor("MDSYS.ST_ANNOTATION_TEXT", conn);
	    objDesc[1] = StructDescriptor.createDescriptor("MDSYS.ST_ANNOTATIONTEXTELEMENT_ARRAY", conn);
	    objDesc[2] = ArrayDescriptor.createDescriptor("MDSYS.ST_ANNOT_TEXTELEMENT_ARRAY", conn);
	    objDesc[3] = StructDescriptor.createDescriptor("MDSYS.ST_ANNOTATIONTEXTELEMENT", conn);

	    return objDesc;
	}

	public int getNumberOfElements()
	{
	    // A null array counts as zero elements. setElements(Vector) produces that state for empty
	    // input.
	    if (elements == null)
		return 0;
	    return elements.length;
	}

	/**
	 * Returns the live array, not a copy. Changes made through its elements affect this
	 * annotation. After addElement or removeElement the array is replaced, so an array obtained
	 * earlier no longer reflects the current elements.
	 */
	public AnnotationTextElement[] getElements()
	{
	    return elements;
	}

	public void setElements(AnnotationTextElement[] elems)
	{
	    elements = elems;
	}

	/**
	 * A null or empty Vector clears the array to null, never to a zero-length array. Otherwise the
	 * order of the Vector is kept.
	 */
	public void setElements(Vector elems)
	{
	    if(elems == null || elems.size() == 0)
		elements = null;
	    else
		elements = (AnnotationTextElement[])elems.toArray(new AnnotationTextElement[elems.size()]);
	}

	/**
	 * Appends by copying the current array into a Vector, adding etext and rebuilding the array. A
	 * null etext is rejected with false and leaves the elements unchanged.
	 */
	public boolean addElement(AnnotationTextElement etext)
	{
	    if(etext == null)
		return false;

	    Vector velems = new Vector();

	    if(elements != null)
	    {
		for(int i = 0; i<elements.length; i++)
		    velems.add(elements[i]);
	    }

	    velems.add(etext);

	    setElements(velems);

	    return true;
	}

	/**
	 * Rebuilds the array without the slot at index, so later elements shift down by one. Removing
	 * the only element leaves elements null. An index outside 0 to length minus 1 returns false
	 * with no change.
	 */
	public boolean removeElement(int index)
	{
	    if ((elements == null) || (elements.length == 0))
		return false;

	    if((index < 0) || (index >= elements.length))
		return false;

	    Vector velems = new Vector();
	    for(int i=0; i<elements.length; i++)
	    {
		if(index != i)
		    velems.add(elements[i]);
	    }

	    setElements(velems);

	    return true;
	}

	public JGeometry getEnvelope()
	{
	    return envelope;
	}

	public void setEnvelope(JGeometry geom)
	{
	    envelope = geom;
	}

	public Rectangle2D getMBR()
	{
	    // The envelope MBR is read as minX, minY, maxX, maxY and turned into x, y, width, height.
	    // For example, [10, 20, 30, 50] gives a 20 by 30 rectangle at (10, 20).
	    if(envelope == null || envelope.getMBR() == null)
		return null;

	    double[] mbr = envelope.getMBR();
	    return new Rectangle2D.Double(mbr[0], mbr[1], 
		mbr[2] - mbr[0], mbr[3] - mbr[1]);
	}

	public JGeometry getElementLocation(int index)
	{
	    if ((elements == null) || (elements.length == 0))
		return null;

	    if((index < 0) || (index >= elements.length))
		return null;

	    return elements[index].getLocation();
	}

	/**
	 * A null location is rejected. setElementLeaderLine, by contrast, accepts null, which clears
	 * the leader line.
	 */
	public boolean setElementLocation(int index, JGeometry location)
	{
	    if ((elements == null) || (elements.length == 0) || (location == null))
		return false;

	    if((index < 0) || (index >= elements.length))
		return false;

	    elements[index].setLocation(location);
	    return true;
	}

	public JGeometry getElementLeaderLine(int index)
	{
	    if ((elements == null) || (elements.length == 0))
		return null;

	    if((index < 0) || (index >= elements.length))
		return null;

	    return elements[index].getLeaderLine();
	}

	public boolean setElementLeaderLine(int index, JGeometry leaderline)
	{
	    if((elements == null) || (elements.length == 0))
		return false;

	    if((index < 0) || (index >= elements.length))
		return false;

	    elements[index].setLeaderLine(leaderline);
	    return true;
	}

	public TextAttributesType getElementAttributes(int index)
	{
	    if ((elements == null) || (elements.length == 0))
		return null;

	    if((index < 0) || (index >= elements.length))
		return null;

	    return elements[index].getAttributes();
	}

	public TextAttributesType getOGCElementAttributes(int index,
		TextAttributesType metaAttributes)
	{
	    // The element's own attributes win. Otherwise the caller's metaAttributes are used; unlike
	    // the value lookup, earlier elements are not searched.
	    TextAttributesType attrs = getElementAttributes(index);
	    if(attrs == null)
		return metaAttributes;
	    return attrs;
	}

	public boolean setElementAttributes(int index, TextAttributesType attrs)
	{
	    if((elements == null) || (elements.length == 0))
		return false;

	    if((index < 0) || (index >= elements.length))
		return false;

	    elements[index].setAttributes(attrs);
	    return true;
	}

	public String getElementValue(int index)
	{
	    if ((elements == null) || (elements.length == 0))
		return null;

	    if((index < 0) || (index >= elements.length))
		return null;

	    return elements[index].getValue();
	}

	/**
	 * An element without its own value inherits the nearest earlier element's value, searching
	 * backwards. metaValue is returned only when neither the element nor any predecessor has a
	 * value. For example, with values [A, null, B, null], index 1 gives A and index 3 gives B.
	 */
	public String getOGCElementValue(int index, String metaValue)
	{
	    String value = getElementValue(index);
	    if(value == null)
	    {
		// we will check the previous elements for a valid value
		for(int i = index-1; i>-1; i--)
		{
		    value = getElementValue(i);
		    if(value != null)
			break;
		}
	    }
	    if(value == null)
		return metaValue;
	    return value;
	}
	public boolean setElementValue(int index, String value)
	{
	    if((elements == null) || (elements.length == 0))
		return false;

	    if((index < 0) || (index >= elements.length))
		return false;

	    elements[index].setValue(value);
	    return true;
	}

	public AnnotationTextElement getElement(int index)
	{
	    if ((elements == null) || (elements.length == 0))
		return null;

	    if((index < 0) || (index >= elements.length))
		return null;

	    return elements[index];
	}

	/**
	 * Update the envelope of this AnnotationText from the elements. 
	 * @param metaValue
	 * @param metaScale
	 * @param metaAttributes
	 * @param isGeodetic
	 * @return
	 */
	public JGeometry updateEnvelope(String metaValue, double metaScale, TextAttributesType metaAttributes,
					boolean isGeodetic, int Srid)
	{
	    // this will return the mbr of the annotation text geom from its
	    // elements

	    Rectangle2D mbr = getElementsMBR(metaValue, metaScale, metaAttributes, isGeodetic);
	    // Replaces the stored envelope. When no element yields an extent, the envelope is cleared
	    // to null; otherwise it becomes a rectangle geometry in Srid spanning the union.
	    if(mbr == null)
		envelope = null;
	    else
	    {
		double minX = mbr.getMinX();
		double maxX = mbr.getMaxX();
		double minY = mbr.getMinY();
		double maxY = mbr.getMaxY();

		// create a temp envelope 
		envelope = new JGeometry(minX, minY, maxX, maxY, Srid);
	    }
	    return envelope;
	}

	/**
	 * Calculates the extent of the all annotation text elements.
	 * @param metaValue
	 * @param metaScale
	 * @param metaAttributes
	 * @param isGeodetic
	 * @return
	 */
	public Rectangle2D getElementsMBR(String metaValue, double metaScale,
		TextAttributesType metaAttributes, boolean isGeodetic)
	{
	    // The bounds start inverted at plus and minus infinity. An element with a null extent
	    // therefore leaves them untouched, and later extents still take over through min and max
	    // even when element 0 had none.
	    double xmin = Double.POSITIVE_INFINITY;
	    double xmax = Double.NEGATIVE_INFINITY;
	    double ymin = Double.POSITIVE_INFINITY;;
	    double ymax = Double.NEGATIVE_INFINITY;;

	    if(elements == null || elements.length == 0)
		return null;

	    for(int i = 0; i<elements.length; i++)
	    {
		Rectangle2D embr = getElementMBR(i, metaValue, metaScale, metaAttributes,
			isGeodetic);
		if(embr != null)
		{
		    // When element 0 has an extent, it seeds the bounds directly; the result equals the
		    // min and max taken against the infinities.
		    if(i == 0)
		    {
			xmin = embr.getMinX();
			xmax = embr.getMaxX();
			ymin = embr.getMinY();
			ymax = embr.getMaxY();
		    }
		    else
		    {
			xmin = Math.min(xmin, embr.getMinX());
			xmax = Math.max(xmax, embr.getMaxX());
			ymin = Math.min(ymin, embr.getMinY());
			ymax = Math.max(ymax, embr.getMaxY());
		    }
		}
	    }
	    // The bounds are still inverted only if no element contributed an extent, and then the
	    // union is null.
	    if(xmin > xmax || ymin > ymax)
		return null;

	    return new Rectangle2D.Double(xmin, ymin, 
		xmax-xmin,ymax - ymin);
	}

	/**
	 * Calculates the envelope of the specified annotation text element.
	 * @param index Index of the annotation text element.
	 * @param metaValue
	 * @param metaAttributes
	 * @param isGeodetic
	 * @return
	 */
	public Rectangle2D getElementMBR(int index, String metaValue, 
		double metaScale, TextAttributesType metaAttributes,
		boolean isGeodetic)
	{
	    double xmin = Double.POSITIVE_INFINITY;
	    double xmax = Double.NEGATIVE_INFINITY;
	    double ymin = Double.POSITIVE_INFINITY;
	    double ymax = Double.NEGATIVE_INFINITY;

	    if(elements == null || elements.length == 0)
		return null;

	    if((index < 0) || (index >= elements.length))
		return null;

	    // mbr from location
	    JGeometry location = elements[index].getLocation();
	    // An element without a location has no extent at all, even if it has a leader line.
	    if(location == null)
		return null;

	    double locx = 0, locy = 0;
	    double [] locMBR = location.getMBR();
	    // The location MBR seeds the bounds. For a point location, min and max coincide, giving a
	    // zero-size box at the point.
	    if(locMBR != null)
	    {
		xmin=locMBR[0];
		xmax=locMBR[2];
		ymin=locMBR[1];
		ymax=locMBR[3];

		locx = xmin + (xmax - xmin)/2.0;
		locy = ymin + (ymax - ymin)/2.0;
	    }

	    // mbr from leaderline
	    JGeometry leaderline = elements[index].getLeaderLine();
	    // The leader line only widens the box. A leader line without an MBR is ignored.
	    if(leaderline != null)
	    {
		double [] llMBR = leaderline.getMBR();
		if(llMBR != null)
		{
		    xmin=Math.min(xmin,llMBR[0]);
		    xmax=Math.max(xmax,llMBR[2]);
		    ymin=Math.min(ymin,llMBR[1]);
		    ymax=Math.max(ymax,llMBR[3]);
		}
	    }

	    // The rendered text box is added last. It is null when the scale is below 1, or when there
	    // is no value, attributes or font; the extent then covers only the location and leader
	    // line.
	    Rectangle2D elemRect = getElementValueMBR(index, metaValue, 
		metaScale, metaAttributes, isGeodetic);
	    if(elemRect != null)
	    {
		xmin = Math.min(xmin, elemRect.getMinX());
		xmax = Math.max(xmax, elemRect.getMaxX());
		ymin = Math.min(ymin, elemRect.getMinY());
		ymax = Math.max(ymax, elemRect.getMaxY());
	    }

	    // The bounds remain inverted only when the location had no MBR and nothing else
	    // contributed.
	    if(xmin > xmax || ymin > ymax)
		return null;

	    return new Rectangle2D.Double(xmin, ymin, 
		xmax-xmin, ymax-ymin);
	}

	
	/**
	 * Calculates the definitive envelope of the annotation text value. This 
	 * value is affected by the width and height of actual annotation text value.
	 * Additionally, by some other factors such as text halign, valign and rotation.
	 * 
	 * @param index Annotation text element index.
	 * @param metaValue
	 * @param metaAttributes
	 * @param isGeodetic
	 * @return
	 */
	public Rectangle2D getElementValueMBR(int index, String metaValue, double metaScale, 
		TextAttributesType metaAttributes, boolean isGeodetic)
	{
	    Rectangle2D mbr = null;

	    // A NaN scale or one below 1.0 gives no text box, because the text's ground size is
	    // derived from the scale.
	    if(Double.isNaN(metaScale) || metaScale < 1.0)
		return mbr;

	    JGeometry location = getElementLocation(index);
	    // The value may come from an earlier element or from metaValue through the fallback in
	    // getOGCElementValue.
	    String value = getOGCElementValue(index, metaValue);
	    if(value == null || location == null)
		return mbr;

	    double locx = 0.0, locy = 0.0;
	    if(location != null)
	    {
		double [] locMBR = location.getMBR();
		if(locMBR != null)
		{
		    // The anchor is the center of the location MBR, which for a point is the point itself.
		    locx = locMBR[0] + (locMBR[2] - locMBR[0])/2;
		    locy = locMBR[1] + (locMBR[3] - locMBR[1])/2;
		}
	    }

	    TextAttributesType elemAttrs = getOGCElementAttributes(index,
		metaAttributes);

	    if(elemAttrs == null)
		return mbr;

	    // we can calculate the extent of the annotation value
	    StyleText elemStyle = AnnotationTextThemeProducer.getTextStyle(elemAttrs);
	    if((elemStyle == null) || elemStyle.getFont() == null)
		return mbr;

	    Shape shp = StyleText.getStringOutline(value, 
					(TextStyleModel)elemStyle.getModel(), null);
	    Rectangle2D textRect = shp.getBounds2D();

	    // value width and height in meters
	    // calculate pixel value in meters
	    double inmeter = metaScale * 0.0254 / SRS.getDPI();
	    double pxsize = inmeter;

	    // For geodetic data, the meter size is passed through SphereCG.convertRadius at (0, 0). w
	    // and h are then in the units that call returns.
	    if(isGeodetic)
		pxsize = SphereCG.convertRadius(0.0, 0.0, inmeter);

	    // value is still middle_x, middle_y 
	    // as not rotated. should be shifted according to halign and valign.
	    double sx = locx, sy = locy;

	    // Alignment comes from the style's labeling hints. A missing halign or valign defaults to
	    // center or middle, leaving the box centered on the anchor.
	    LabelingHints hints = ( (TextStyleModel) elemStyle.getModel()).
		getLabelingHints();
	    Object halign = hints.get(LabelingHints.KEY_OPOINT_HALIGN);
	    Object valign = hints.get(LabelingHints.KEY_OPOINT_VALIGN);

	    if(halign == null)
		halign = LabelingHints.VALUE_OPOINT_HALIGN_CENTER;
	    if(valign == null)
		valign = LabelingHints.VALUE_OPOINT_VALIGN_MIDDLE;

	    double w = textRect.getWidth() * pxsize;
	    double h = textRect.getHeight() * pxsize;

	    double cx = 0.0, cy = 0.0;

	    // Alignments are compared by reference, so only the LabelingHints constants themselves
	    // match; any other halign is treated like the last branch. START moves the center right by
	    // half the width so the text begins at the anchor. For example, anchor x 1000 and w 265
	    // give cx 1132.5 and a box from 1000 to 1265.
	    if(LabelingHints.VALUE_OPOINT_HALIGN_CENTER == halign)
		cx = sx;
	    else if(LabelingHints.VALUE_OPOINT_HALIGN_START == halign)
		cx = sx + (w/2.0);
	    else 
		cx = sx - (w/2.0);

	    // TOP gives a box spanning sy minus h to sy. The last branch, reached for any other
	    // valign, gives a box spanning sy to sy plus h.
	    if(LabelingHints.VALUE_OPOINT_VALIGN_MIDDLE == valign)
		cy = sy;
	    else if(LabelingHints.VALUE_OPOINT_VALIGN_TOP == valign)
		cy = sy - (h/2.0);
	    else 
		cy = sy + (h/2.0);

	    // This is the aligned, unrotated box. It is the result unless the location is an oriented
	    // point.
	    mbr = new Rectangle2D.Double(cx - w/2.0,cy - h/2.0, w, h);

	    // check if the locatipn is rotated
	    if(location.isOrientedPoint())
	    {
		// we will continue with the translated and unrotated mbr;
		JGeometry mbrGeom = new JGeometry(cx - w/2.0, cy - h/2.0, 
		    cx + w/2.0, cy + h/2.0, location.getSRID());

		// rotation angle in degrees;
		double [] oords = location.getOrdinatesArray();
		// For an oriented point, the ordinates after the first dim values hold the orientation
		// vector. atan2 of its second and first parts gives the angle, converted to degrees; for
		// example, (0, 1) gives 90 and (1, 1) gives 45.
		int dim = location.getDimensions();

		double angle = Math.atan2(oords[dim + 1], oords[dim]);
		angle = angle * 180.0/Math.PI;

		// The aligned box is rotated about the anchor (sx, sy), not about its own center, and then
		// replaced by the MBR of the rotated shape. For example, a 265 by 53 box at 45 degrees
		// becomes about 225 by 225.
		JGeometry rotGeom = Util.rotateGeometry(mbrGeom, sx, sy, 
		    angle);

		// we will take the mbr of the this rotated geom
		if(rotGeom != null)
		{
		    // If the rotation returns nothing or has no MBR, the unrotated aligned box is kept.
		    double [] rotmbr = rotGeom.getMBR();
		    if(rotmbr != null)
		    {
			// use it for the extent
			mbr = new Rectangle2D.Double(rotmbr[0], rotmbr[1], 
			    rotmbr[2]-rotmbr[0], rotmbr[3]-rotmbr[1]);
		    }
		}
	    }
	    return mbr;
	}

	/**
	 * Same union as the scale-based overload, but each element is sized with a pixel resolution
	 * already given in ground units per pixel.
	 */
	public Rectangle2D getElementsMBR(String metaValue, 
		TextAttributesType metaAttributes, double pixelResolution)
	{
	    double xmin = Double.POSITIVE_INFINITY;
	    double xmax = Double.NEGATIVE_INFINITY;
	    double ymin = Double.POSITIVE_INFINITY;;
	    double ymax = Double.NEGATIVE_INFINITY;;

	    if(elements == null || elements.length == 0)
		return null;

	    for(int i = 0; i<elements.length; i++)
	    {
		Rectangle2D embr = getElementMBR(i, metaValue, metaAttributes, 
		    pixelResolution);
		if(embr != null)
		{
		    if(i == 0)
		    {
			xmin = embr.getMinX();
			xmax = embr.getMaxX();
			ymin = embr.getMinY();
			ymax = embr.getMaxY();
		    }
		    else
		    {
			xmin = Math.min(xmin, embr.getMinX());
			xmax = Math.max(xmax, embr.getMaxX());
			ymin = Math.min(ymin, embr.getMinY());
			ymax = Math.max(ymax, embr.getMaxY());
		    }
		}
	    }
	    if(xmin > xmax || ymin > ymax)
		return null;

	    return new Rectangle2D.Double(xmin, ymin, 
		xmax-xmin,ymax - ymin);
	}

	/**
	 * Same combination of location, leader line and text box as the scale-based overload, with the
	 * text sized from pixelResolution.
	 */
	public Rectangle2D getElementMBR(int index, String metaValue, 
		TextAttributesType metaAttributes, double pixelResolution)
	{
	    double xmin = Double.POSITIVE_INFINITY;
	    double xmax = Double.NEGATIVE_INFINITY;
	    double ymin = Double.POSITIVE_INFINITY;
	    double ymax = Double.NEGATIVE_INFINITY;

	    if(elements == null || elements.length == 0)
		return null;

	    if((index < 0) || (index >= elements.length))
		return null;

	    // mbr from location
	    JGeometry location = elements[index].getLocation();
	    if(location == null)
		return null;

	    double locx = 0, locy = 0;
	    double [] locMBR = location.getMBR();
	    if(locMBR != null)
	    {
		xmin=locMBR[0];
		xmax=locMBR[2];
		ymin=locMBR[1];
		ymax=locMBR[3];

		locx = xmin + (xmax - xmin)/2.0;
		locy = ymin + (ymax - ymin)/2.0;
	    }

	    // mbr from leaderline
	    JGeometry leaderline = elements[index].getLeaderLine();
	    if(leaderline != null)
	    {
		double [] llMBR = leaderline.getMBR();
		if(llMBR != null)
		{
		    xmin=Math.min(xmin,llMBR[0]);
		    xmax=Math.max(xmax,llMBR[2]);
		    ymin=Math.min(ymin,llMBR[1]);
		    ymax=Math.max(ymax,llMBR[3]);
		}
	    }

	    Rectangle2D elemRect = getElementValueMBR(index, metaValue, 
		metaAttributes, pixelResolution);
	    if(elemRect != null)
	    {
		xmin = Math.min(xmin, elemRect.getMinX());
		xmax = Math.max(xmax, elemRect.getMaxX());
		ymin = Math.min(ymin, elemRect.getMinY());
		ymax = Math.max(ymax, elemRect.getMaxY());
	    }

	    if(xmin > xmax || ymin > ymax)
		return null;

	    return new Rectangle2D.Double(xmin, ymin, 
		xmax-xmin, ymax-ymin);
	}

	/**
	 * Same algorithm as the scale-based getElementValueMBR, except that the text outline is scaled
	 * by pixelResolution directly, with no DPI or geodetic conversion. A NaN, zero or negative
	 * resolution yields null.
	 */
	public Rectangle2D getElementValueMBR(int index, String metaValue, 
				TextAttributesType metaAttributes,
				double pixelResolution)
	{
	    Rectangle2D mbr = null;

	    if(Double.isNaN(pixelResolution) || pixelResolution <= 0.0)
		return mbr;

	    JGeometry location = getElementLocation(index);
	    String value = getOGCElementValue(index, metaValue);
	    if(value == null || location == null)
		return mbr;

	    double locx = 0.0, locy = 0.0;
	    if(location != null)
	    {
		double [] locMBR = location.getMBR();
		if(locMBR != null)
		{
		    locx = locMBR[0] + (locMBR[2] - locMBR[0])/2;
		    locy = locMBR[1] + (locMBR[3] - locMBR[1])/2;
		}
	    }

	    TextAttributesType elemAttrs = getOGCElementAttributes(index,
		metaAttributes);

	    if(elemAttrs == null)
		return mbr;

	    // we can calculate the extent of the annotation value
	    StyleText elemStyle = 
		AnnotationTextThemeProducer.getTextStyle(elemAttrs);
	    if((elemStyle == null) || elemStyle.getFont() == null)
		return mbr;

	    Shape shp = StyleText.getStringOutline(value, 
					(TextStyleModel)elemStyle.getModel(), null);
	    Rectangle2D textRect = shp.getBounds2D();

	    // value width and height in pixels
	    // pixel value is already in meters
	    double pxsize = pixelResolution;

	    // value is still middle_x, middle_y 
	    // as not rotated. should be shifted according to halign and valign.
	    double sx = locx, sy = locy;

	    LabelingHints hints = ( (TextStyleModel) elemStyle.getModel()).
		getLabelingHints();
	    Object halign = hints.get(LabelingHints.KEY_OPOINT_HALIGN);
	    Object valign = hints.get(LabelingHints.KEY_OPOINT_VALIGN);

	    if(halign == null)
		halign = LabelingHints.VALUE_OPOINT_HALIGN_CENTER;
	    if(valign == null)
		valign = LabelingHints.VALUE_OPOINT_VALIGN_MIDDLE;

	    // For example, resolution 0.5 and a 100 by 20 pixel outline give a 50 by 10 box.
	    double w = textRect.getWidth() * pxsize;
	    double h = textRect.getHeight() * pxsize;

	    double cx = 0.0, cy = 0.0;

	    // Same reference-based alignment rule as the scale-based overload: START puts the box to
	    // the right of the anchor, and any unmatched value to the left.
	    if(LabelingHints.VALUE_OPOINT_HALIGN_CENTER == halign)
		cx = sx;
	    else if(LabelingHints.VALUE_OPOINT_HALIGN_START == halign)
		cx = sx + (w/2.0);
	    else 
		cx = sx - (w/2.0);

	    if(LabelingHints.VALUE_OPOINT_VALIGN_MIDDLE == valign)
		cy = sy;
	    else if(LabelingHints.VALUE_OPOINT_VALIGN_TOP == valign)
		cy = sy - (h/2.0);
	    else 
		cy = sy + (h/2.0);

	    mbr = new Rectangle2D.Double(cx - w/2.0,cy - h/2.0, w, h);

	    // check if the locatipn is rotated
	    if (location.isOrientedPoint()) {
		// we will continue with the translated and unrotated mbr;
		JGeometry mbrGeom =
				new JGeometry(cx - w/2.0, cy - h/2.0,
						cx + w/2.0, cy + h/2.0, location.getSRID());

		// rotation angle in degrees;
		double [] oords = location.getOrdinatesArray();
		int dim = location.getDimensions();

		// The angle comes from the orientation vector stored after the point's own ordinates,
		// converted from radians to degrees.
		double angle = Math.atan2(oords[dim + 1], oords[dim]);
		angle = angle * 180.0/Math.PI;

		JGeometry rotGeom = Util.rotateGeometry(mbrGeom, sx, sy, angle);

		// we will take the mbr of the this rotated geom
		if(rotGeom != null)
		{
		    double [] rotmbr = rotGeom.getMBR();
		    if(rotmbr != null)
		    {
			// use it for the extent
			mbr = new Rectangle2D.Double(rotmbr[0], rotmbr[1], 
			    rotmbr[2]-rotmbr[0], rotmbr[3]-rotmbr[1]);
		    }
		}
	    }
	    return mbr;
	}

	/**
	 * Builds the annotation_text XML by string concatenation with tab indentation. The envelope,
	 * locations and leader lines are written as GML, the value entity-escaped, and the attributes
	 * as marshalled XML inside CDATA. A geometry that fails to convert, or converts to an empty
	 * string, is left out and its stack trace printed, so the output can lack parts without any
	 * exception reaching the caller.
	 */
	public String toXML() {
		StringBuilder xml = new StringBuilder("<annotation_text>\n");
		if (getEnvelope() != null) {
			try {
				String envelopeGML = GMLGeometryUtils.toGML(getEnvelope());
			if (envelopeGML != null && !envelopeGML.isEmpty()) {
				xml.append("\t<envelope>\n");
				xml.append("\t\t" + envelopeGML + "\n");
				xml.append("\t</envelope>\n");
			}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		if (getNumberOfElements() > 0) {
			// The marshaller is built on the first element with attributes and reused for the
			// rest.
			JAXBContext jc = null;						
			Marshaller marsh = null;
	        
			xml.append("\t<elements>\n");
			for (AnnotationTextElement element: getElements()) {
				xml.append("\t\t<element>\n");
				if (element.getLocation() != null) {
					try {
						String gml = GMLGeometryUtils 
							.toGML(element.getLocation());
						if (gml != null && !gml.isEmpty()) {
							xml.append("\t\t\t<location>\n");
							xml.append("\t\t\t\t" + gml + "\n");
							xml.append("\t\t\t</location>\n");
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				if (element.getValue() != null) {
					// The value is escaped with XMLUtil.replaceXMLEntities so characters such as <
					// and & do not break the surrounding markup.
					xml.append("\t\t\t<text_value>" + XMLUtil.replaceXMLEntities(element.getValue()) + "</text_value>\n");
				}
				if (element.getLeaderLine() != null) {
					try {
						String gml = GMLGeometryUtils.toGML(element.getLeaderLine());
						if (gml != null && !gml.isEmpty()) {
							xml.append("\t\t\t<leader_line>\n");
							xml.append("\t\t\t\t" + gml + "\n");
							xml.append("\t\t\t</leader_line>\n");
						}
					}
					catch(Exception ex) {
						ex.printStackTrace();
					}
				}
				if (element.getAttributes() != null) {
					try {
						if(jc == null)
					    {
					        jc = JAXBContext.newInstance("oracle.sdovis.text.jaxb");
					        marsh = jc.createMarshaller();
					        marsh.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
					    }
					    StringOutputStream attrstream = new StringOutputStream(null);
						marsh.marshal(new JAXBElement(new QName(null, "textAttributes"), 
														TextAttributesType.class, 
														element.getAttributes()), 
													attrstream);
						String textAttrs = attrstream.getString();
						if (textAttrs != null && !textAttrs.isEmpty()) {
							xml.append("\t\t\t<text_attributes>\n");
							// CDATA keeps the attribute markup as plain text.
							// fromXMLNodeToAnnotationText can then read it as a node value and
							// unmarshal it separately.
							xml.append("\t\t\t\t<![CDATA[" + textAttrs + "]]>\n");
							xml.append("\t\t\t</text_attributes>\n");
						}
					}
					catch(JAXBException ex) {
						// Only JAXBException is caught here. A marshalling failure drops just this
						// element's attributes block.
						ex.printStackTrace();
					}
				}
				xml.append("\t\t</element>\n");
			}
			xml.append("\t</elements>\n");
		}
		xml.append("</annotation_text>");
		return xml.toString();
	}
	
	/**
	 * Reads the layout that toXML writes. The root name must be annotation_text, ignoring case and
	 * any prefix up to the first colon; for example, ns:ANNOTATION_TEXT is accepted. Any other
	 * node, or null, returns null.
	 */
	public static AnnotationText fromXMLNodeToAnnotationText(Node atextNode) throws Exception {
		JAXBContext jc = null;
		Unmarshaller u = null;
		
		if (atextNode == null) return null;
		String nodeName = atextNode.getNodeName();
		if (nodeName == null) return null;
		if (nodeName.indexOf(":") >= 0) {
			nodeName = nodeName.substring(nodeName.indexOf(":") + 1);
		}
		if (!nodeName.equalsIgnoreCase("annotation_text"))
			return null;

		AnnotationText atext = new AnnotationText();
		Node envelopeNode = XMLDOMParser.getSubElement(atextNode, "envelope");
		// An envelope element with no children is ignored, leaving the envelope null.
		if (envelopeNode != null) {
			JGeometry envelope = null;
			if (envelopeNode.getFirstChild() != null) {
				envelope = GMLGeometryUtils.parseGML(envelopeNode);
				atext.setEnvelope(envelope);
			}
		}
		Node elementsNode = XMLDOMParser.getSubElement(atextNode, "elements");
		// Without an elements node, the result carries only the envelope and has zero elements.
		if (elementsNode == null) return atext;
		ArrayList childElements = XMLDOMParser.getSubElements(elementsNode, "element");
		if (childElements != null && childElements.size() > 0) {
			for (int i = 0; i < childElements.size(); i++) {
				Node child = (Node) childElements.get(i);
				AnnotationTextElement elem = new AnnotationTextElement();
				Node locationNode = XMLDOMParser.getSubElement(child, "location");
				// As with the envelope, an empty location element leaves the location unset.
				if (locationNode != null) {
					JGeometry geom = null;
					if (locationNode.getFirstChild() != null) {						
						geom = GMLGeometryUtils.parseGML(locationNode);
						elem.setLocation(geom);
					}
				}				
				Node textvalueNode = XMLDOMParser.getSubElement(child, "text_value");
				if (textvalueNode != null && textvalueNode.getFirstChild() != null) {
					// Only the first child node's value is taken as the text, so the value must
					// arrive as a single leading text node.
					elem.setValue(textvalueNode.getFirstChild().getNodeValue());
				}
				Node leaderlineNode = XMLDOMParser.getSubElement(child, "leader_line");
				if (leaderlineNode != null) {
					JGeometry geom = null;
					if (leaderlineNode.getFirstChild() != null) {
						geom = GMLGeometryUtils.parseGML(leaderlineNode);
						elem.setLeaderLine(geom);
					}
				}
				Node textattrsNode = XMLDOMParser.getSubElement(child, "text_attributes");
				String textAttrs = null;
				if (textattrsNode != null && textattrsNode.getFirstChild() != null) {
					// The first child's value holds the attributes markup. It is trimmed below to
					// strip whitespace around it before parsing.
					textAttrs = textattrsNode.getFirstChild().getNodeValue();
				}
				if (textAttrs != null) {
					textAttrs = textAttrs.trim();
					try {
				    	if(jc == null) {
				    		jc = JAXBContext.newInstance("oracle.sdovis.text.jaxb");
				    		u = jc.createUnmarshaller();
				    	}
				    	StringBuffer xmlStr = new StringBuffer(textAttrs);
				    	XMLInputFactory xif = XMLInputFactory.newFactory();
				    	// External entities are switched off here too, as in load.
				    	xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES,false);
				    	XMLStreamReader xsr = xif.createXMLStreamReader(
							new StringReader(xmlStr.toString()));
				    	JAXBElement jaxbEl = (JAXBElement)u.unmarshal(xsr);
				    	if (jaxbEl != null) {
				        	TextAttributesType txtattrs = (TextAttributesType)jaxbEl.getValue();
				        	elem.setAttributes(txtattrs);
				    	}
				    }
				    catch(Exception e) {
				    	// A parse failure is logged as a warning. The element is still added,
				    	// without attributes.
				    	log.warning("Text attributes of element [" + i + "]. " + e.getMessage());
				    }				
				}
				// Elements are appended in document order. Each addElement call copies the array
				// built so far into a new one.
				atext.addElement(elem);
			}
		}
		return atext;
	}
}
