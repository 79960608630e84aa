/*
 * Provides an editable map layer backed by an OGC Web Feature Service, using 1.0.0 request
 * documents. It reads the feature type's capabilities through the producer installed by
 * setThemeProducer and builds an in-memory geometry set keyed by the fid attribute. It writes
 * edits back in save: modified and removed features are first locked with a LockFeature request,
 * then one Transaction carries the inserts, one delete and the updates, and finally inserted
 * features are re-keyed with the ids the server returned. The static helpers build the request
 * elements, convert geometries to GML, post documents over HTTP, and turn responses into a status,
 * ids or a WfsException.
 */
package oracle.mdeditor.wfs.layer;

import java.awt.Component;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.JPanel;

import oracle.maps.core.MapCanvas;
import oracle.maps.geoobject.AbstractFeature;
import oracle.mapviewer.share.Field;
import oracle.mdeditor.resources.icons.Icons;
import oracle.mdeditor.ui.ErrorDialog;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.mdeditor.wfs.WfsException;
import oracle.mdeditor.wfs.producer.WFSLayerProducer;
import oracle.sdovis.SRS;
import oracle.sdovis.theme.WFSThemeDefinition;
import oracle.sdovis.theme.WFSThemeProducer;
import oracle.sdovis.util.GMLGeometryUtils;
import oracle.sdovis.util.HttpConnection;
import oracle.sdovis.util.Util;
import oracle.sdovis.util.WfsCapabilities;
import oracle.sdovis.util.WfsFeatureType;
import oracle.spatial.edit.index.geometry.IndexedGeometrySet;
import oracle.spatial.edit.layer.GeometrySetLayer;
import oracle.spatial.edit.model.AbstractDataAccessObject;
import oracle.spatial.edit.model.AbstractDataSet;
import oracle.spatial.edit.model.AbstractDataSource;
import oracle.spatial.edit.model.MDSException;
import oracle.spatial.edit.model.geometry.GeometrySet;
import oracle.spatial.edit.ui.WFSLayerPropertyPanel;
import oracle.spatial.geometry.JGeometry;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Most read paths depend on liveProducer, which setThemeProducer sets. Until then, capabilities,
 * feature type, extent and attribute lists all come back null.
 */
public class WFSLayer extends GeometrySetLayer {

    // counter for temporary keys of newly created features
    private int tmpCounter = 0;

    /**
     * Produces temporary keys for new features and ignores the sequence name. The number is padded
     * to at least four digits without grouping: counter 7 gives "TEMP.0007" and counter 12345
     * gives "TEMP.12345". save later replaces these keys with server-issued fids.
     */
    @Override
    protected String getNextKeyValueForDataset(String sequence) {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMinimumIntegerDigits(4);
        nf.setGroupingUsed(false);
        return "TEMP." + nf.format(tmpCounter++);
    } 
    
    /**
     * Name of the WFS feature identifier attribute. It serves as the layer's key column and the
     * geometry set's non-null string key.
     */
    protected final String KEYATTR = "fid";

    /**
     * Property keys under which the layer stores its WFS connection and feature-type settings.
     * save reads the feature type name, namespace alias and namespace URI from them.
     */
    public static final String PROPERTY_SERVERURL = "oracle.mdeditor.wfs.layer.WFSLayer.serverURL";
    public static final String PROPERTY_FEATURETYPE_NAME = "oracle.mdeditor.wfs.layer.WFSLayer.featureTypeName";
    public static final String PROPERTY_FEATURETYPE_NSALIAS = "oracle.mdeditor.wfs.layer.WFSLayer.featureTypeNSAlias";
    public static final String PROPERTY_FEATURETYPE_NSURI = "oracle.mdeditor.wfs.layer.WFSLayer.featureTypeNSURI";
    public static final String PROPERTY_AUTHENTICATION_USER = "oracle.mdeditor.wfs.layer.WFSLayer.authenticationUser";
    public static final String PROPERTY_AUTHENTICATION_PASSWORD = "oracle.mdeditor.wfs.layer.WFSLayer.authenticationPassword";
    public static final String PROPERTY_VERSION = "oracle.mdeditor.wfs.layer.WFSLayer.version";

    

    public WFSLayer() {
        this(null);
    }

    /**
     * Seeds defaults that later reads fall back to: no rendering through the map server, fid as
     * key column, geometry-operation optimisation off, and request version 1.0.0.
     */
    public WFSLayer(MapCanvas mapCanvas) {
        super(mapCanvas);
        properties.setDefaultProperty(
                "oracle.spatial.edit.layer.AbstractDataSetLayer.renderOnMapviewer",
                Boolean.toString(false));
        properties.setDefaultProperty(
                "oracle.spatial.edit.layer.AbstractDataSetLayer.keyColumn",
                KEYATTR);
        properties.setDefaultProperty(
                "oracle.spatial.edit.layer.AbstractDataSetLayer.optimizeGeometryOperation",
                Boolean.toString(false));
        properties.setDefaultProperty(
                PROPERTY_VERSION,
                "1.0.0");
    }

    @Override
    public Icon getIcon() {
    	return Icons.getIcon("earth16.gif");
    }

    /**
     * Wraps the theme producer in a layer producer stored as liveProducer. getWfsCapabilities and
     * getNonComplexAttributes navigate through it to the theme definition.
     */
    public void setThemeProducer(WFSThemeProducer themeProducer) {
        liveProducer = new WFSLayerProducer(this, themeProducer);
    }

    /**
     * Looks up the feature type named by PROPERTY_FEATURETYPE_NAME in the capabilities. Returns
     * null when there are no capabilities or no type with that name.
     */
    public WfsFeatureType getWfsFeatureType() {
        WfsFeatureType type = null;
        WfsCapabilities cap = getWfsCapabilities();
        if (cap != null) {
            type = cap.getFeatureType(getProperty(PROPERTY_FEATURETYPE_NAME));
        }
        return type;
    }


    /**
     * Follows producer, theme, then definition to the capabilities. Any exception along the chain,
     * such as a missing theme or a definition of another class, is swallowed and yields null.
     */
    public WfsCapabilities getWfsCapabilities() {
        WfsCapabilities cap = null;
        if (liveProducer != null) {
            try {
                cap = ((WFSThemeDefinition) ((WFSLayerProducer) liveProducer).getThemeProd().getTheme().getDefinition()).getCapabilities();
            } catch (Exception ex) {
            }
        }
        return cap;
    }

    /**
     * The capabilities' lat/long bounding box is read as minX, minY, maxX, maxY. For example, -10,
     * 40, 20, 60 gives a rectangle at (-10, 40) that is 30 wide and 20 high.
     */
    @Override
    public Rectangle2D getFullExtent() {
        Rectangle2D extent = null;

        WfsFeatureType featureType = getWfsFeatureType();
        if (featureType != null) {
            double[] mbr = featureType.getLatLongBoundingBox();
            if (mbr != null && mbr.length >= 4) {
                extent = new Rectangle2D.Double(mbr[0], mbr[1], mbr[2] - mbr[0], mbr[3] - mbr[1]);
            } else {
                extent = new Rectangle2D.Double(0, 0, 100, 100);
            }
        }
        return extent;
    }
    
    /**
     * Resolves the SRID once and caches it in the layer property. Later calls return early while
     * the cached value is positive; a stored 0 or the text "null" forces resolution again.
     */
    @Override
    public int getSRID() {
        int srid = 0;

        String propSrid = getProperty("oracle.maps.core.Layer.srid");
        if (propSrid != null && !propSrid.equalsIgnoreCase("null")) {
            srid = Integer.parseInt(propSrid);
            if (srid > 0) {
                return srid;
            }
        }

        // The feature type's SRS string is split on ':' and the second part is parsed, so
        // "EPSG:4326" yields 4326. When a data source exists, its data access object is asked
        // first to map the SRS name to an SRID, and any failure falls back to that parsing.
        WfsFeatureType featureType = getWfsFeatureType();
        String srs = featureType.getSRS();
        AbstractDataSource dsrc = this.getDataSource();
        if (dsrc == null) {
           String[] s = srs.split(":");
           srid = Integer.parseInt(s[1]);
        } else {
            AbstractDataAccessObject dao = null;
            try {
                dao = dsrc.getDataAccessObject();
                dao.openConnection();
                SRS srsData = dao.getSRS(srs);
                if (srsData == null) {
                    String[] s = srs.split(":");
                    srid = Integer.parseInt(s[1]);
                } else {
                    srid = srsData.getSRID();
                }
            } catch (MDSException ex) {
                String[] s = srs.split(":");
                srid = Integer.parseInt(s[1]);
            } catch (Exception e) {
                String[] s = srs.split(":");
                srid = Integer.parseInt(s[1]);
            } finally {
                try {
                    dao.closeConnection();
                } catch (Exception e) {
                    e.printStackTrace();
                } 
            }
        }
        // Stores the result so the property check at the top returns it next time.
        setProperty("oracle.maps.core.Layer.srid", "" + srid);
        return srid;    
    }
    
    @Override
    public boolean isVersionEnabled(){
        return false;
    }
    
    /**
     * These overrides have empty bodies, so the inherited data-source update and key-column lookup
     * and check do not run for this layer.
     */
    @Override
    protected void updateDataSource(){
        return;
    }
    
    @Override
    public void getTableKeyColumn() {
        return;
    }
    
    @Override
    protected void checkTableKeyExists(String table, String attr, String value, String workspace) 
       throws Exception{
        return;
    }
    
    /**
     * Editing needs the capabilities to advertise a transaction POST URL.
     */
    @Override
    public void checkEditReady() throws Exception{
        String txnPostURL = getWfsCapabilities().getTransactionPostURL();
        if (txnPostURL == null){
            throw new Exception("Editing not possible");
        }
    }
    
    /**
     * Rebuilds the layer's data set from scratch. It drops pending new and deleted objects,
     * selection, hover state, cached images, the last view transform and data window, and the
     * cached non-complex attribute list, so getNonComplexAttributes reloads it. The new set has
     * fid as its non-null string key column.
     */
    @Override
    public void buildDataSet() {
        myNewObjects.clear();
        myDeleteObjects.clear();
        selectionManager.clear();
        hoverManager.clear();
        liveImg = null;
        mvImg = null;
        lastViewXFM = null;
        lastDataWindow = null;
        nonComplexAttrs = null;
        GeometrySet geomSet = new GeometrySet();
        geomSet.setName(getName());
        geomSet.setSpatialInfo(null, KEYATTR, null);
        geomSet.addToNonNullAttributes(KEYATTR);
        geomSet.setAttributeJavaType(KEYATTR, "string");
        geomSet.setSequenceName("something");
        // register attribute types; attributes not declared nillable are marked non-null
        WfsFeatureType type = getWfsFeatureType();
        if (type != null) {
            Hashtable nullable = type.getAttributeNullable();
            Hashtable attrTypes = type.getAttributeTypes();
            String geomAttr = this.getProperty(
                    "oracle.spatial.edit.layer.AbstractDataSetLayer.spatialColumn");
            String[] attrs = type.getAttributeNames();
            String attrType;
            if (attrs != null) {
                for (String attr : attrs) {
                    if (attr.equalsIgnoreCase(geomAttr)) continue;
                    attrType = (String) attrTypes.get(attr);
                    geomSet.setAttributeJavaType(attr, attrType);
                    String nillable = (String) nullable.get(attr);
                    if(nillable == null || "false".equalsIgnoreCase(nillable)) {
                        geomSet.addToNonNullAttributes(attr);
                    }
                }
            }  
        }  
        // The indexed set wraps the fresh geometry set and is tied back to this layer before
        // mapRegionChanged runs on it.
        indexedSet = new IndexedGeometrySet(geomSet);
        indexedSet.setDataSetLayer(this);
        mapRegionChanged(null);
    }

    
    /**
     * Returns true only when the whole sequence succeeds and pending changes are cleared. A
     * non-SUCCESS transaction status returns false with changes still pending. Any exception shows
     * an error dialog and also returns false.
     */
    @Override
    public boolean save() {
        try {
            AbstractDataSet set = getDataSet();
            if (set == null) {
                throw new Exception("DataSet is null");
            }

            String featureName = getProperty(WFSLayer.PROPERTY_FEATURETYPE_NAME);
            String spatialColumn = this.getProperty(
                    "oracle.spatial.edit.layer.AbstractDataSetLayer.spatialColumn");
            if (featureName == null || featureName.trim().isEmpty() || spatialColumn == null || spatialColumn.trim().isEmpty()) {
                throw new Exception("Undefined spatial column or featureTypeName");
            }

            String nsAlias = getProperty(WFSLayer.PROPERTY_FEATURETYPE_NSALIAS);
            String nsURI = getProperty(WFSLayer.PROPERTY_FEATURETYPE_NSURI);
            if (nsAlias == null || nsAlias.trim().isEmpty() || nsURI == null || nsURI.trim().isEmpty()) {
                throw new Exception("Undefined namespace alias or URI");
            }

            WfsCapabilities capabilities = getWfsCapabilities();
            if (capabilities == null) {
                throw new Exception("WfsCapabilities is null");  
            }

            String srsName = getWfsFeatureType().getSRS();
            if (srsName == null) {
                throw new Exception("Undefined SRS Name");  
            }

            // WFS type name of the geometry attribute, such as a GML property type. getNewGTYPE
            // matches geometries against it when building GML.
            String wfsTypeName = getWfsFeatureType().getAttributeTypes().get(spatialColumn).toString();

            XMLDocument doc = null;

            String[] newFeatures = set.getNewFeatures();
            String[] modFeatures = set.getModifiedFeatures();
            String[] remFeatures = set.getRemovedFeatures();
            String lockId = null;

            // Only modified and removed features need locking; new features do not exist on the
            // server yet.
            ArrayList<String> lockList = new ArrayList<>();
            if (modFeatures != null && modFeatures.length > 0) {
                for (String s : modFeatures) {
                    lockList.add(s);
                }
            }

            if (remFeatures != null && remFeatures.length > 0) {
                for (String s : remFeatures) {
                    lockList.add(s);
                }
            }

            // All listed features must be locked ("ALL"), and expiry -1 leaves out the expiry
            // attribute. A response without a lock id aborts the save before any transaction is
            // sent.
            if (lockList.size() > 0) {
                doc = createXMLDocument();
                String[] lockFeats = lockList.toArray(new String[lockList.size()]);
                Element lockElem = createLockFeatureElement100(lockFeats, nsAlias, nsURI, featureName, "ALL", -1, doc);
                doc.appendChild(lockElem);
                lockId = issueLockFeatureRequest(doc, capabilities);
                if (lockId == null) {
                    throw new Exception("Could not lock all features");
                }
            }


            if (newFeatures != null || remFeatures != null || modFeatures != null) {
                doc = createXMLDocument();

                // The lock id, when present, is added inside the Transaction before any operation
                // is appended. releaseAction "ALL" is passed as the release mode.
                Element txnElem = createTransactionElement100(nsAlias, nsURI, lockId, "ALL", doc);
                doc.appendChild(txnElem);
                
                ArrayList<String> newFeaturesList = new ArrayList<>();
                // add the inserts first
                if (newFeatures != null) {
                    Element insertElem = doc.createElement("wfs:Insert");
                    // A feature whose geometry cannot be converted yields a null element and is
                    // left out of the request and of newFeaturesList. The list therefore holds
                    // only the keys actually sent, in send order.
                    for (String fn : newFeatures) {
                        AbstractFeature gf = set.getFeature(fn);
                        Element featInsertElem = createInsertElement100(gf, set.getKeyColumn(), nsAlias, nsURI, featureName, spatialColumn, srsName, wfsTypeName, doc);
                        if (featInsertElem != null) {
                            insertElem.appendChild(featInsertElem);
                            newFeaturesList.add(fn);// add the id of the successfully added feature                        
                        }
                    }
                    txnElem.appendChild(insertElem);
                }

                // then add deletes
                if (remFeatures != null) {
                    Element deleteElem = createDeleteElement100(remFeatures, nsAlias, featureName, doc);
                    txnElem.appendChild(deleteElem);
                }

                // then add the modified ones
                if (modFeatures != null) {
                    for (String fn : modFeatures) {
                        Element updateElem = createUpdateElement100(fn, set, nsAlias, featureName, spatialColumn, srsName, wfsTypeName, doc);
                        txnElem.appendChild(updateElem);
                    }
                }

                // issueWFSRequest already converts a ServiceExceptionReport into a WfsException,
                // so this response is a normal transaction response.
                XMLDocument respDoc = issueTransactionRequest(doc, capabilities);

                String status = parseTransactionResultStatus(respDoc);
                if (!status.equalsIgnoreCase("SUCCESS")) {
                    return false;
                }
                // the tran response returns a list of ids that were inserted.
                String[] newIds = null;
                // The returned ids are matched by position to newFeaturesList, so the i-th
                // InsertResult fid replaces the i-th inserted temporary key.
                if (newFeatures != null) {
                    newIds = parseTransactionInsertResult(respDoc);
                    if (newIds != null) {
                        // update the features in the set with the new ids that were generated
                        AbstractFeature gf;
                        String fid;
                        for (int i = 0; i < newIds.length; i++) {
                            gf = set.getFeature(newFeaturesList.get(i));
                            if (gf == null) {
                                continue;
                            }
                            fid = newIds[i];
                            // The feature is removed under its temporary key and appended again
                            // under the server fid. A failure here is only printed and the
                            // remaining features are still processed.
                            try {
                                set.deleteFeature(newFeaturesList.get(i));// delete the old 'temp' id feature
                                gf.setKey(fid);
                                set.appendFeature(gf);// re-add feature with new actual id
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
            // Runs only after a successful transaction, or when there was nothing to send, so the
            // data set stops reporting the saved features as new, modified or removed.
            getDataSet().clearChanges();
            return true;
        } catch (Exception ex) {
            ErrorDialog.showErrorDialog(ex, canvas.getFrameForDialog(),
                    MessagesBundle.getFormattedMessage("Unable_tosave_data_set", getName()),
                    "Error",
                    2);
        }
        return false;
    }

    /**
     * Parses a response string into a DOM with validation mode 0 and whitespace not preserved.
     * Dropping whitespace means parseTransactionInsertResult can treat every child of InsertResult
     * as an element. Any parse error becomes a generic "Could not parse server response."
     * exception.
     */
    private static XMLDocument parse(
            String s) throws Exception {
        DOMParser parser;
        StringReader reader;

        parser = new DOMParser();
        parser.setValidationMode(0);
        parser.setPreserveWhitespace(false);

        XMLDocument doc = null;
        reader = new StringReader(s);
        try {
            parser.parse(reader);
            doc = parser.getDocument();
        } catch (Exception e) {
            throw new Exception("Could not parse server response.");
        } finally {
            reader.close();
        }
        return doc;
    }

    /**
     * Appends a wfs:Property with wfs:Name and wfs:Value to root. A String value becomes text, and
     * a JGeometry becomes a GML element adopted into doc. A null value, or a value of any other
     * class, leaves wfs:Value empty.
     */
    public static void createFieldPropertyNode(XMLDocument doc, Element root, String name, Object value, String srsName, String typeName) {
        Element propElem = doc.createElement("wfs:Property");
        root.appendChild(propElem);

        Element propName = doc.createElement("wfs:Name");
        propElem.appendChild(propName);
        Text propNameTxt = doc.createTextNode(name);
        propName.appendChild(propNameTxt);

        Element propValue = doc.createElement("wfs:Value");
        propElem.appendChild(propValue);

        if (value instanceof String) {
            Text propValueTxt = doc.createTextNode((String) value);
            propValue.appendChild(propValueTxt);
        } else if (value instanceof JGeometry) {
            Element gmlElem = toGMLXMLElem((JGeometry) value, srsName, typeName);
            propValue.appendChild(doc.adoptNode(gmlElem));

        }
    }

    /**
     * Each request starts from a new empty document declared as XML 1.0 in UTF-8.
     */
    private static XMLDocument createXMLDocument() {
        XMLDocument doc = new XMLDocument();
        doc.setXmlVersion("1.0");
        doc.setEncoding("UTF-8");

        return doc;
    }

    /**
     * Builds but does not append the wfs:Transaction root. When doc is null, a private document is
     * created only to own the element. Both the default namespace and nsAlias are bound to nsURI,
     * so unprefixed and prefixed feature names resolve to the same namespace.
     */
    public static Element createTransactionElement100(String nsAlias, String nsURI, String lockId, String releaseAction, XMLDocument doc) {
        if (doc == null) {
            doc = createXMLDocument();
        }
        Element txnElem = doc.createElement("wfs:Transaction");
        txnElem.setAttribute("version", "1.0.0");
        txnElem.setAttribute("service", "WFS");
        txnElem.setAttribute("releaseAction", releaseAction);

        txnElem.setAttribute("xmlns", nsURI);
        txnElem.setAttribute("xmlns:" + nsAlias, nsURI);
        txnElem.setAttribute("xmlns:gml", "http://www.opengis.net/gml");
        txnElem.setAttribute("xmlns:ogc", "http://www.opengis.net/ogc");
        txnElem.setAttribute("xmlns:wfs", "http://www.opengis.net/wfs");
        txnElem.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");

        if (lockId != null) {
            Element lockIdElem = doc.createElement("wfs:LockId");
            txnElem.appendChild(lockIdElem);
            Text idTxt = doc.createTextNode(lockId);
            lockIdElem.appendChild(idTxt);
        }
        return txnElem;
    }

    /**
     * Builds one feature element named nsAlias:featureName, with the geometry child first and then
     * one child per attribute. The key column and null-valued attributes are left out, so the
     * server assigns the fid.
     */
    public static Element createInsertElement100(AbstractFeature feature, String keyColumn, String nsAlias, String nsURI, String featureName, String geometryColumn, String srsName, String typeName, XMLDocument doc) {
        if (doc == null) {
            doc = createXMLDocument();
        }

        Element featureInsertElem = doc.createElement(nsAlias + ":" + featureName);
        featureInsertElem.setAttribute("xmlns:" + nsAlias, nsURI);

        Element geomAttrElem = doc.createElement(nsAlias + ":" + geometryColumn);
        featureInsertElem.appendChild(geomAttrElem);

        // Returns null, without a partial element, when the geometry does not fit the WFS type
        // name.
        Element gmlElem = toGMLXMLElem((JGeometry) feature.getSpatialAttribute(), srsName, typeName);
        if (gmlElem == null){
            return null;
        }
        geomAttrElem.appendChild(doc.adoptNode(gmlElem));

        Field[] attrs = feature.getAttributes();

        for (Field attr : attrs) {

            if (attr.getName().equalsIgnoreCase(keyColumn) || attr.getValue() == null) {
                continue;
            }

            Element featureAttrElem = doc.createElement(nsAlias + ":" + attr.getName());
            featureInsertElem.appendChild(featureAttrElem);

            Text attrTxt = doc.createTextNode(attr.getValue().toString());
            featureAttrElem.appendChild(attrTxt);
        }


        return featureInsertElem;
    }

    /**
     * One wfs:Delete covers all removed features through a single ogc:Filter with one
     * ogc:FeatureId per fid. An empty array yields a filter with no ids.
     */
    public static Element createDeleteElement100(String[] remFeatures, String nsAlias, String featureName, XMLDocument doc) {
        if (doc == null) {
            doc = createXMLDocument();
        }

        Element deleteElem = doc.createElement("wfs:Delete");
        deleteElem.setAttribute("handle", "DELETE1");
        deleteElem.setAttribute("typeName", nsAlias + ":" + featureName);

        Element deleteFilter = doc.createElement("ogc:Filter");
        deleteElem.appendChild(deleteFilter);

        Element featDeleteElem;
        for (String fn : remFeatures) {
            featDeleteElem = doc.createElement("ogc:FeatureId");
            featDeleteElem.setAttribute("fid", fn);
            deleteFilter.appendChild(featDeleteElem);
        }
        return deleteElem;
    }

    /**
     * Returns null when the key is not in the set. Otherwise it builds a wfs:Update holding only
     * the changed attributes plus the geometry when it changed, filtered to the single fid.
     */
    public static Element createUpdateElement100(String featureKey, AbstractDataSet set, String nsAlias, String featureName, String geometryColumn, String srsName, String typeName, XMLDocument doc) {
        if (doc == null) {
            doc = createXMLDocument();
        }
        
        AbstractFeature gf = set.getFeature(featureKey);
        if (gf == null){
            return null;
        }
        Element updateElem = doc.createElement("wfs:Update");
        updateElem.setAttribute("handle", "UPDATE_" + featureKey);
        updateElem.setAttribute("typeName", nsAlias + ":" + featureName);

        Field[] attrs = gf.getAttributes();
        // Changed attribute names are upper-cased so that the comparison below ignores case. For
        // example, a changed "name" matches a field called "NAME".
        String[] modAttrs = set.getChangedAttributesOfModifiedFeature(featureKey);
        ArrayList<String> modifiedAttrs = new ArrayList<>();
        if (modAttrs != null) {
            for (String ma : modAttrs) {
                modifiedAttrs.add(ma.toUpperCase());
            }
        }

        // add properties for the attributes that have been modified
        for (Field attrField : attrs) {
            if (modifiedAttrs.contains(attrField.getName().toUpperCase())) {
                createFieldPropertyNode(doc, updateElem, nsAlias + ":" + attrField.getName(),
                        attrField.getValue() == null ? null : attrField.getValue().toString(), srsName, typeName);
            }
        }

        // add the property for the geometry attribute (ignore other spatial attributes)
        if (set.hasSpatialAttributeChanged(featureKey) && geometryColumn != null) {
            createFieldPropertyNode(doc, updateElem, nsAlias + ":" + geometryColumn,
                    gf.getSpatialAttribute(), srsName, typeName);
        }

        // add the filter
        Element filterElem = doc.createElement("ogc:Filter");
        updateElem.appendChild(filterElem);

        Element filterFeatureID = doc.createElement("ogc:FeatureId");
        filterFeatureID.setAttribute("fid", featureKey);
        filterElem.appendChild(filterFeatureID);

        return updateElem;
    }

    /**
     * Builds a LockFeature request with one wfs:Lock whose filter lists every fid. The expiry
     * attribute is written only when expiry is positive, so 0 or -1 leave it to the server.
     */
    public static Element createLockFeatureElement100(String[] features, String nsAlias, String nsURI, String featureName, String lockAction, int expiry, XMLDocument doc) {
        if (doc == null) {
            doc = createXMLDocument();
        }

        Element lockFeatureElem = doc.createElement("wfs:LockFeature");
        lockFeatureElem.setAttribute("version", "1.0.0");
        lockFeatureElem.setAttribute("service", "WFS");
        lockFeatureElem.setAttribute("lockAction", lockAction);
        if (expiry > 0) {
            lockFeatureElem.setAttribute("expiry", "" + expiry);
        }
        lockFeatureElem.setAttribute("xmlns", nsURI);
        lockFeatureElem.setAttribute("xmlns:" + nsAlias, nsURI);
        lockFeatureElem.setAttribute("xmlns:ogc", "http://www.opengis.net/ogc");
        lockFeatureElem.setAttribute("xmlns:wfs", "http://www.opengis.net/wfs");
        lockFeatureElem.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");

        Element lockElem = doc.createElement("wfs:Lock");
        lockElem.setAttribute("typeName", nsAlias + ":" + featureName);

        lockFeatureElem.appendChild(lockElem);

        Element filterElem = doc.createElement("ogc:Filter");
        lockElem.appendChild(filterElem);


        Element featIdElem;
        for (String fn : features) {
            featIdElem = doc.createElement("ogc:FeatureId");
            featIdElem.setAttribute("fid", fn);
            filterElem.appendChild(featIdElem);
        }

        return lockFeatureElem;
    }

    /**
     * The GET URL is passed along, but issueWFSRequest sends only to the POST URL.
     */
    public static XMLDocument issueTransactionRequest(XMLDocument doc, WfsCapabilities capabilities) throws Exception {
        return issueWFSRequest(doc, capabilities.getTransactionPostURL(), capabilities.getTransactionGetURL());
    }

    /**
     * Returns the text of the first LockId child when the response root, after Util.normalize, is
     * WFS_LockFeatureResponse. Otherwise it returns null, which save treats as a failed lock.
     */
    public static String issueLockFeatureRequest(XMLDocument doc, WfsCapabilities capabilities) throws Exception {
        XMLDocument respDoc = issueWFSRequest(doc, capabilities.getLocFeaturePostURL(), capabilities.getLockFeatureGetURL());
        String id = null;

        Node rootNode = respDoc.getDocumentElement();
        if (rootNode == null || !Util.normalize(rootNode.getNodeName()).equalsIgnoreCase("WFS_LockFeatureResponse")) {
            return id;
        }

        NodeList children = rootNode.getChildNodes();
        Node child;
        for (int i = 0; i < children.getLength(); i++) {
            child = children.item(i);
            if (child == null) {
                continue;
            }
            if (Util.normalize(child.getNodeName()).equalsIgnoreCase("LockId")) {
                id = child.getTextContent();
                break;
            }
        }
        return id;
    }

    /**
     * Serialises doc, posts it to postURL and parses the reply. The connection is disconnected in
     * finally whether or not the exchange throws. A parsed ServiceExceptionReport is then raised
     * as a WfsException, so callers receive only non-exception documents.
     */
    public static XMLDocument issueWFSRequest(XMLDocument doc, String postURL, String getURL) throws Exception {

        if (postURL == null) {
            throw new NullPointerException("Both post and get URLs are null");
        }

        StringWriter sw = new StringWriter();
        doc.print(sw);
        String request = sw.toString();
        HttpConnection conn = new HttpConnection();
        conn.connect(postURL);
        XMLDocument respDoc = null;
        try {

            conn.sendXMLRequest("", request);
            String response;
            response = conn.getXMLResponse();
            respDoc = parse(response);

        } catch (Exception ex) {
            throw ex;
        } finally {
            if (conn != null) {
                conn.disConnect();
            }
        }

        if (respDoc != null) {
            parseAndThrowWFSException(respDoc);
        }

        return respDoc;
    }

    /**
     * Defaults to "FAILED". The root element resolves the wfs prefix in the XPath, so the response
     * must bind wfs on its root. The status is the local name of the first child of wfs:Status, so
     * <wfs:SUCCESS/> yields "SUCCESS". An XPath error is printed and "FAILED" is returned.
     */
    public static String parseTransactionResultStatus(XMLDocument doc) {
        String status = "FAILED";
        try {
            XMLElement nsResolver = (XMLElement) doc.getDocumentElement();
            // the status is the name of the first child of wfs:Status
            Node statusNode = doc.selectSingleNode(
                    "/wfs:WFS_TransactionResponse/wfs:TransactionResult/"
                    + "wfs:Status/*[1]", nsResolver);

            if (statusNode != null) {
                status = statusNode.getLocalName();
            }

        } catch (XSLException ex) {
            ex.printStackTrace();
        }
        return status;
    }

    /**
     * Returns null when the response has no wfs:InsertResult. Otherwise it reads the fid attribute
     * of each child in document order, and save relies on that order to pair ids with inserted
     * features.
     */
    public static String[] parseTransactionInsertResult(XMLDocument doc) {
        String[] result = null;

        try {
            Node insertNode = doc.selectSingleNode(
                    "/wfs:WFS_TransactionResponse/wfs:InsertResult",
                    (XMLElement) doc.getDocumentElement());
            if (insertNode == null) {
                return result;
            }
            NodeList idNodes = insertNode.getChildNodes();
            Node idNode;
            ArrayList<String> list = new ArrayList<>();
            for (int i = 0; i < idNodes.getLength(); i++) {
                idNode = idNodes.item(i);
                String fid = idNode.getAttributes().getNamedItem("fid").getNodeValue();
                list.add(fid);
            }
            result = list.toArray(new String[list.size()]);
        } catch (XSLException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Acts only when the root's local name is ServiceExceptionReport and its first child is a
     * ServiceException. The optional code and locator attributes stay null when absent, and the
     * trimmed text becomes the exception message.
     */
    public static void parseAndThrowWFSException(XMLDocument doc) throws WfsException {
        Node rootNode = doc.getDocumentElement();
        // server returned an exception report
        if (rootNode != null && rootNode.getLocalName().equalsIgnoreCase("ServiceExceptionReport")) {
            Node seNode = rootNode.getFirstChild();
            if (seNode == null || !seNode.getLocalName().equalsIgnoreCase("ServiceException")) {
                return;
            }

            String code = null;
            Node codeN = seNode.getAttributes().getNamedItem("code");
            if (codeN != null) {
                code = codeN.getNodeValue();
            }

            String locator = null;
            Node locatorN = seNode.getAttributes().getNamedItem("locator");
            if (locatorN != null) {
                locator = locatorN.getNodeValue();
            }

            String message = seNode.getTextContent().trim();
            throw new WfsException(message, code, locator);
        }
    }

    /**
     * Returns the gtype the given geometry should get to match the
     * given WFS geometry type name.
     *
     * @param geom the geometry
     * @param typeName the WFS type name of the geometry attribute
     * @return the matching gtype, or -1 if the geometry does not match
     */
    public static int getNewGTYPE(JGeometry geom, String typeName) {
        int result = -1;
        try {
            typeName = typeName.toUpperCase();
            // A type name containing GEOMETRY accepts the geometry's own type unchanged.
            if (typeName.indexOf("GEOMETRY") > -1) {
                return geom.getType();
            }

            // A type name containing MEMBER also keeps the geometry's own type.
            if (typeName.indexOf("member".toUpperCase()) > -1) {
                result = geom.getType();
            } else {

                // Otherwise the first element's type must equal the type named in the type name.
                // For "gml:MultiPolygonPropertyType" the target is 3; a polygon element matches,
                // and MULTI raises the target to 7. A non-multi name with more than one element
                // throws and the method returns -1.
                int targetType = -1;
                if (typeName.indexOf("POINT") > -1) {
                    targetType = 1;
                } else if (typeName.indexOf("LINESTRING") > -1) {
                    targetType = 2;
                } else if (typeName.indexOf("POLYGON") > -1) {
                    targetType = 3;
                }

                JGeometry[] elems = geom.getElements();
                if (targetType == elems[0].getType()) {
                    if (typeName.indexOf("MULTI") > -1) {
                        targetType += 4;
                    } else if (elems.length > 1) {
                        throw new Exception("Single geometry type expected");
                    }
                    result = targetType;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Converts a geometry to a standalone GML element with srsName set when given. Callers adopt
     * it into their own document. A -1 from getNewGTYPE, or any conversion or parse error, returns
     * null.
     */
    public static Element toGMLXMLElem(JGeometry geom, String srsName, String typeName) {
        StringReader reader = null;
        String gml = null;
        try {
            int newGtype = WFSLayer.getNewGTYPE(geom, typeName);
            if (newGtype == -1){
                return null;
            }
            // A single point sent to a multi-point attribute is rebuilt as a new geometry with one
            // point element holding its X and Y. The caller's point object is left untouched.
            if (newGtype == JGeometry.GTYPE_MULTIPOINT && geom.getType() == JGeometry.GTYPE_POINT) {

                Point2D pt = geom.getJavaPoint();
                int[] elemInfo = {1, 1, 1};
                double[] oords = {pt.getX(), pt.getY()};

                JGeometry g = new JGeometry(2005, geom.getSRID(), elemInfo, oords);
                gml = GMLGeometryUtils.toGML(g);
            } else {
                // Sets the matched type on the passed geometry object itself before converting it
                // to GML.
                geom.setType(newGtype);
                gml = GMLGeometryUtils.toGML(geom);
            }
            DOMParser parser = new DOMParser();
            parser.setValidationMode(0);
            parser.setPreserveWhitespace(false);

            reader = new StringReader(gml);
            parser.parse(reader);
            Element gmlElem = parser.getDocument().getDocumentElement();
            if (srsName != null) {
                gmlElem.setAttribute("srsName", srsName);
            }

            return gmlElem;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return null;
    }

    /**
     * Cached in nonComplexAttrs until buildDataSet clears it. When the producer, theme or
     * definition is missing, null is returned without caching, so a later call tries again.
     */
    @Override
    public String[] getNonComplexAttributes() {
        if (nonComplexAttrs == null) {

            if (liveProducer == null) {
                return null;
            }

            WFSThemeProducer tprod = ((WFSLayerProducer) liveProducer).getThemeProd();

            if (tprod == null || tprod.getTheme() == null) {
                return null;
            }

            WFSThemeDefinition tdef = (WFSThemeDefinition) tprod.getTheme().getDefinition();

            if (tdef == null) {
                return null;
            }

            nonComplexAttrs = tdef.getFeatureAttributes();
        }

        return nonComplexAttrs;
    }
    
    @Override
    public JPanel getConfigurationPanel(Component parent) {
    	return new WFSLayerPropertyPanel(this);
	}
    
}
