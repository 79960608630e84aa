/*
 * Implements the data-access operations of an editing client against a remote HTTP data server by
 * sending XML edit requests and reading XML or JSON replies. Most operations follow one path:
 * createGenericRequest wraps a request tag, its attributes and an optional child body into an
 * edit_request document, the shared conn opened by openConnection sends it under the xml_request
 * name, and validateEditResponse and parse check and load the reply. The success attribute under
 * edit_response then selects between reading the result and parseErrorAndThrowException. Feature
 * and topology loading instead issue GET requests whose JSON replies are streamed through Jackson
 * into features or topology primitives, with httpRequest adding the session cookie, gzip decoding,
 * interrupt checks and progress events. Catalog queries for themes, tile layers and base maps open
 * their own short-lived connection to the /omserver endpoint, while openConnection must succeed
 * before any method that uses the conn field.
 */
package oracle.spatial.edit.model;

import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeSupport;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import oracle.maps.geoobject.AbstractFeature;
import oracle.maps.geoobject.WorkSpace;
import oracle.maps.util.GeoJsonParser;
import oracle.mapviewer.share.Sequence;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.sdovis.util.HttpConnection;
import oracle.sdovis.util.SSLUtil;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLNode;
import org.apache.commons.codec.binary.Base64;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import oracle.mapviewer.share.NetworkMetadata;
import oracle.mapviewer.share.TopologyEdge;
import oracle.mapviewer.share.TopologyFace;
import oracle.mapviewer.share.TopologyMetadata;
import oracle.mapviewer.share.TopologyNode;
import oracle.mapviewer.share.TopologyPrimitives;
import oracle.sdovis.util.Util;
import oracle.spatial.edit.model.topology.TopologyFeature;
import oracle.mapviewer.share.AnnotationTextMetadata;
import oracle.mapviewer.share.TopologyRelation;
import org.w3c.dom.Node;
import oracle.mapviewer.share.Field;
import oracle.xml.parser.v2.XSLException;
import java.util.Enumeration;
import oracle.spatial.edit.model.topology.TopologyModel;
import oracle.spatial.edit.model.topology.TopologySet;
import oracle.spatial.topo.Edge;
import oracle.spatial.topo.Face;
import java.io.StringReader;
import oracle.mapviewer.share.XMLUtil;
import oracle.sdovis.util.GMLGeometryUtils;
import oracle.spatial.edit.layer.AbstractDataSetLayer;
import oracle.spatial.geometry.JGeometry;
import oracle.xml.parser.v2.DOMParser;
import oracle.mapviewer.share.FeatureConflictDescriptor;
import oracle.sdovis.text.AnnotationText;
import java.io.PrintWriter;
import java.io.StringWriter;
import oracle.mapviewer.share.MVThemeMetadata;
import oracle.mapviewer.share.MVTileLayerMetadata;
import oracle.mapviewer.share.SpatialTableMetadata;
import oracle.mdeditor.session.SessionXMLUtils;
import oracle.spatial.edit.session.MDSEditSession;
import java.io.FilterInputStream;
import oracle.mapviewer.share.DimensionInfo;
import oracle.mapviewer.share.SpatialColumnExtent;
import oracle.mapviewer.share.TopoChildFeatureDescriptor;
import oracle.mapviewer.share.TopoPrimitiveDescriptor;
import oracle.sdovis.SRS;
import oracle.spatial.edit.model.topology.TopologyGeometry;
import oracle.spatial.edit.util.TableAttributesMetadata;
import oracle.spatial.util.GML2;

public class XMLDataAccessObject extends AbstractDataAccessObject {

    /**
     * Used only by validateEditResponse, which writes the full text of a reply that lacks the
     * edit_response element here and keeps the thrown message short.
     */
    private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.MAPEDITOR);
    /*
     * Active http connection, could be closed and reopen for each data access
     * operation
     */
    private HttpConnection conn = null;
    /**
     * Root element name of every edit reply. The sequence methods build their XPath expressions
     * from this field, while the later methods spell the same root out literally, so renaming it
     * alone would not change them.
     */
    private final String editResponseTag = "edit_response";

    /**
     * Construct an XMLDataAccessObject for use with the data Source specified
     */
    public XMLDataAccessObject(XMLDataSource dsrc) {
        super(dsrc);
    }

    /**
     * Replaces the shared connection on every call, so calling it twice abandons the first
     * HttpConnection object. The target is serverURL, then /dataserver/, then the dataSource
     * property; for serverURL S and dataSource D the connection goes to S/dataserver/D, which is
     * the same base URL the GET loaders build by hand.
     */
    @Override
    public boolean openConnection() throws Exception {
        this.conn = new HttpConnection();
        boolean status = conn.connect(this.dataSource.getConnectionProperties().getProperty("serverURL")
                + "/dataserver/"
                + this.dataSource.getConnectionProperties().getProperty("dataSource"));
        if (status) {
            // Headers are set only after a successful connect. The form content type matches the
            // way each request is sent as a named xml_request field rather than as a raw XML body.
            conn.setContentTypeProperty("application/x-www-form-urlencoded");

            // The cookie is added only when the jsessionID property is present and not blank, so a
            // server-side HTTP session can be reused; httpRequest applies the same rule to its own
            // one-off connections.
            String jsessionid =
                this.dataSource.getConnectionProperties().getProperty("jsessionID");
            if (jsessionid != null && !jsessionid.trim().isEmpty()) {
             conn.setRequestProperty("Cookie","JSESSIONID="+jsessionid);
            }
        }
        // The caller must check this result: on false the conn field still holds the unconnected
        // object, and every later request method would use it.
        return status;
    }

    /**
     * Returns false only when openConnection was never called. The field keeps its reference after
     * disconnecting, so a second call disconnects the same object again and still returns true.
     */
    @Override
    public boolean closeConnection() throws Exception {
        if (this.conn != null) {
            conn.disConnect();
            return true;
        }
        return false;
    }

    /**
     * Asks the server for the next value of the named sequence. The request is a self-closing
     * get_sequence_next_value element carrying data_source, editor and sequence attributes, and
     * the value comes back as the text of a next_value child.
     */
    @Override
    public long getSequenceNextValue(String sequence) throws Exception, MDSException {
        String requestTag = "get_sequence_next_value";
        Hashtable<String, String> reqAttrs = new Hashtable<String, String>(1);
        reqAttrs.put("sequence", sequence);
        String request = this.createGenericRequest(requestTag, false, reqAttrs, null);
        // Sending and reading are separate calls on the shared connection, so they must stay in
        // this order and no other request may run on conn between them.
        conn.sendXMLRequest("xml_request", request);
        String response = conn.getXMLResponse();
        // Runs before parsing so that a null reply or one that does not mention edit_response at
        // all, such as a server error page, fails with a clear message instead of a parser or
        // XPath error.
        validateEditResponse(requestTag, response);
        XMLDocument doc = parse(response);
        // The success attribute is required in every reply; only the text true, in any letter
        // case, counts as success and every other value goes to the error branch.
        String status = doc.selectSingleNode("/" + editResponseTag + "/" + requestTag + "/@success").getNodeValue();
        if (status.equalsIgnoreCase("true")) {
            XMLNode reqNode = (XMLNode) doc.selectSingleNode("/" + editResponseTag + "/" + requestTag);
            XMLNode nvNode = (XMLNode) reqNode.selectSingleNode("next_value");
            if (nvNode != null) {
                try {
                    // The text must be a plain long: 42 gives 42, while 42.0 or an empty string
                    // raises NumberFormatException, which is printed and rethrown as a plain
                    // Exception carrying the same message.
                    return Long.parseLong(nvNode.getTextContent());
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                    throw new Exception(ex.getMessage());
                }
            } else {
                // A reply that reports success but has no next_value child is still treated as a
                // failure.
                throw new Exception("next value returned null");
            }

        } else {
            // parseErrorAndThrowException always throws, so the generic exception after this block
            // is reached only when the failure reply carries no error element at all.
            XMLNode errorNode = (XMLNode) doc.selectSingleNode("/" + editResponseTag + "/" + requestTag + "/error");
            if (errorNode != null) {
                this.parseErrorAndThrowException(errorNode);
            }
            throw new Exception(requestTag + " operation failed, no error message returned");
        }
    }

    /**
     * Same exchange as getSequenceNextValue, but with the get_sequence_current_value tag and a
     * current_value child in the reply.
     */
    @Override
    public long getSequenceCurrentValue(String sequence) throws Exception, MDSException {
        String requestTag = "get_sequence_current_value";
        Hashtable<String, String> reqAttrs = new Hashtable<String, String>(1);
        reqAttrs.put("sequence", sequence);
        String request = this.createGenericRequest(requestTag, false, reqAttrs, null);
        conn.sendXMLRequest("xml_request", request);
        String response = conn.getXMLResponse();

        validateEditResponse(requestTag, response);

        XMLDocument doc = parse(response);
        String status = doc.selectSingleNode("/" + editResponseTag + "/" + requestTag + "/@success").getNodeValue();

        if (status.equalsIgnoreCase("true")) {
            XMLNode reqNode = (XMLNode) doc.selectSingleNode("/" + editResponseTag + "/" + requestTag);
            XMLNode nvNode = (XMLNode) reqNode.selectSingleNode("current_value");
            if (nvNode != null) {
                try {
                    return Long.parseLong(nvNode.getTextContent());
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                    throw new Exception(ex.getMessage());
                }
            } else {
                throw new Exception("current value returned null");
            }
        } else {
            XMLNode errorNode = (XMLNode) doc.selectSingleNode("/" + editResponseTag + "/" + requestTag + "/error");
            if (errorNode != null) {
                this.parseErrorAndThrowException(errorNode);
            }
            throw new Exception(requestTag + " operation failed, no error message returned");
        }
    }

    /**
     * Same exchange shape, reading a value child. Boolean.parseBoolean returns true only for the
     * text true in any case, so any other text, including yes or 1, answers false rather than
     * failing.
     */
    @Override
    public boolean sequenceExists(String sequence) throws Exception, MDSException {
        String requestTag = "sequence_exists";
        Hashtable<String, String> reqAttrs = new Hashtable<String, String>(1);
        reqAttrs.put("sequence", sequence);
        String request = this.createGenericRequest(requestTag, false, reqAttrs, null);
        conn.sendXMLRequest("xml_request", request);
        String response = conn.getXMLResponse();

        validateEditResponse(requestTag, response);

        XMLDocument doc = parse(response);
        String status = doc.selectSingleNode("/" + editResponseTag + "/" + requestTag + "/@success").getNodeValue();

        if (status.equalsIgnoreCase("true")) {
            XMLNode reqNode = (XMLNode) doc.selectSingleNode("/" + editResponseTag + "/" + requestTag);
            XMLNode nvNode = (XMLNode) reqNode.selectSingleNode("value");
            if (nvNode != null) {
                try {
                    return Boolean.parseBoolean(nvNode.getTextContent());
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                    throw new Exception(ex.getMessage());
                }
            } else {
                throw new Exception("value returned null");
            }
        } else {
            XMLNode errorNode = (XMLNode) doc.selectSingleNode("/" + editResponseTag + "/" + requestTag + "/error");
            if (errorNode != null) {
                this.parseErrorAndThrowException(errorNode);
            }
            throw new Exception(requestTag + " operation failed, no error message returned");
        }
    }

    /**
     * Creates a sequence on the server. Success is the only possible return value; every failure
     * path throws.
     */
    @Override
    public boolean createSequence(String sequence, long startWith) throws Exception, MDSException {
        String requestTag = "create_sequence";
        Hashtable<String, String> reqAttrs = new Hashtable<String, String>(2);
        reqAttrs.put("sequence", sequence);
        // The long start value is turned into text by concatenation, so 100 becomes the attribute
        // starts_with="100".
        reqAttrs.put("starts_with", startWith + "");
        String request = this.createGenericRequest(requestTag, false, reqAttrs, null);
        conn.sendXMLRequest("xml_request", request);
        String response = conn.getXMLResponse();
        validateEditResponse(requestTag, response);

        XMLDocument doc = parse(response);
        String status = doc.selectSingleNode("/" + editResponseTag + "/" + requestTag + "/@success").getNodeValue();
        if (status.equalsIgnoreCase("true")) {
            return true;
        } else {
            XMLNode errorNode = (XMLNode) doc.selectSingleNode("/" + editResponseTag + "/" + requestTag + "/error");
            if (errorNode != null) {
                this.parseErrorAndThrowException(errorNode);
            }
            throw new Exception(requestTag + " operation failed, no error message returned");
        }
    }

    /**
     * Lists every sequence the server reports. No request attributes are sent, so
     * createGenericRequest emits only data_source and editor.
     */
    @Override
    public Vector<Sequence> getSequences() throws Exception, MDSException {
        String requestTag = "get_sequences";
        String request = this.createGenericRequest(requestTag, false, null, null);
        conn.sendXMLRequest("xml_request", request);
        String response = conn.getXMLResponse();

        validateEditResponse(requestTag, response);

        XMLDocument doc = parse(response);
        String status = doc.selectSingleNode("/" + editResponseTag + "/" + requestTag + "/@success").getNodeValue();

        if (status.equalsIgnoreCase("true")) {
            NodeList seqList = doc.selectNodes("/" + editResponseTag + "/" + requestTag + "/sequence");
            // The vector is sized to the number of sequence elements; each element produces
            // exactly one Sequence, even when its attributes are missing or malformed.
            Vector<Sequence> seqVec = new Vector<Sequence>(seqList.getLength());
            for (int i = 0; i < seqList.getLength(); i++) {
                XMLNode seqNode = (XMLNode) seqList.item(i);
                NamedNodeMap map = seqNode.getAttributes();
                // A sequence element without a name attribute still yields a Sequence whose name
                // is null.
                String name = null;
                if (map.getNamedItem("name") != null) {
                    name = map.getNamedItem("name").getNodeValue();
                }
                // Each numeric attribute keeps its default when it is absent or does not parse:
                // minimum 1, maximum Double.MAX_VALUE, increment 1. Parse errors are swallowed so
                // one bad attribute does not drop the whole sequence.
                double minValue = 1L;
                if (map.getNamedItem("min_value") != null) {
                    try {
                        String v = map.getNamedItem("min_value").getNodeValue();
                        minValue = Double.parseDouble(v);
                    } catch (Exception ex) {
                    }
                }
                double maxValue = Double.MAX_VALUE;
                if (map.getNamedItem("max_value") != null) {
                    try {
                        String v = map.getNamedItem("max_value").getNodeValue();
                        maxValue = Double.parseDouble(v);
                    } catch (Exception ex) {
                    }
                }
                // The increment must parse as an int, so a value such as 10.0 or one beyond the
                // int range leaves the default of 1.
                int incrementBy = 1;
                if (map.getNamedItem("increment_by") != null) {
                    try {
                        String iby = map.getNamedItem("increment_by").getNodeValue();
                        incrementBy = Integer.parseInt(iby);
                    } catch (Exception ex) {
                    }
                }
                Sequence seq = new Sequence();
                seq.setName(name);
                seq.setMinValue(minValue);
                seq.setMaxValue(maxValue);
                seq.setIncrementBy(incrementBy);
                seqVec.add(seq);
            }
            return seqVec;
        } else {
            XMLNode errorNode = (XMLNode) doc.selectSingleNode("/" + editResponseTag + "/" + requestTag + "/error");
            if (errorNode != null) {
                this.parseErrorAndThrowException(errorNode);
            }
            throw new Exception(requestTag + " operation failed, no error message returned");
        }
    }

    /**
     * Does nothing when no PropertyChangeSupport was passed. The old value is null, so the event
     * is delivered every time, even when the same message text is sent twice in a row.
     */
    private void updateProgressStatus(PropertyChangeSupport prop, String string) {
        if (prop != null) {
            prop.firePropertyChange("progressString", null, string);
        }
    }

    /**
     * Opens a one-off HttpURLConnection, separate from the shared conn field, sends params in the
     * query string for GET or in the body for POST, and returns the reply body. The stream is
     * wrapped for progress reporting and, when the server declares gzip, for decompression. The
     * caller owns the returned stream and must close it; any failure before returning closes the
     * stream and disconnects here. The timeout is the read timeout in milliseconds.
     */
    public InputStream httpRequest(PropertyChangeSupport propSupport,
                                   String method,
                                   String urlString,
                                   Map<Object, Object> params,
                                   String username,
                                   String password,
                                   int timeout) throws MalformedURLException,
                                                       UnsupportedEncodingException,
                                                       ProtocolException, IOException, InterruptedException {
        boolean debugPrint = false;
        StringBuilder paramSB = new StringBuilder();

        // Each key and value is URL-encoded as UTF-8 and pairs are joined with &, so {sql=a b,
        // dadp=10} becomes sql=a+b&dadp=10 or dadp=10&sql=a+b, following the map's iteration
        // order, which for Properties is not the insertion order.
        if (params != null) {
            boolean first = true;
            for (Map.Entry entry : params.entrySet()) {
                if (first)
                    first = false;
                else
                    paramSB.append("&");

                paramSB.append(URLEncoder.encode(entry.getKey().toString(), "UTF-8") + "=" +
                               URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
            }
        }


        // For GET the encoded pairs become the query string, and the ? is added only when at least
        // one pair exists; for POST the URL stays bare and the pairs go into the body below.
        URL url = null;
        if ("GET".equalsIgnoreCase(method) && paramSB.length() > 0)
            url = new URL(urlString + "?" + paramSB.toString());
        else
            url = new URL(urlString);


        // This local variable shadows the conn field, so nothing in this method touches the shared
        // data-server connection.
        HttpURLConnection conn = null;
        try {
            // The progress message names the plain URL string, not the one with the query string
            // appended.
            updateProgressStatus(propSupport,
                                 MessagesBundle.getFormattedMessage("Progressbar_connectingto",
                                                                    urlString));
            // openConnection only creates the connection object; no network traffic happens until
            // the output stream or the response code is requested further down.
            conn = (HttpURLConnection) url.openConnection();
            // Same cookie rule as openConnection: only a non-blank jsessionID property is sent.
            String jsessionid =
                this.dataSource.getConnectionProperties().getProperty("jsessionID");
            if (jsessionid != null && !jsessionid.trim().isEmpty()) {
                 conn.setRequestProperty("Cookie","JSESSIONID="+jsessionid);
                }
            if (debugPrint)
                System.out.println("Connecting to:" + urlString);
        } catch (IOException ex) {
            // A null Closeable makes close only disconnect the connection, if one was created.
            close(null, conn);
            throw ex;
        }

        // For HTTPS a host-specific socket factory from SSLUtil replaces the default one when it
        // returns non-null; otherwise the JVM default SSL settings apply. The cast is valid
        // because an https URL opens an HttpsURLConnection.
        if (url.getProtocol().equalsIgnoreCase("HTTPS")) {
            SSLSocketFactory sf =
                SSLUtil.getSSLSocketFactory(url.getHost());
            if (sf != null)
                ((HttpsURLConnection) conn).setSSLSocketFactory(sf);
        }

        // Only the read timeout is set; connecting uses the JVM default timeout. loadDataInto
        // passes 30000, that is 30 seconds between bytes of the reply.
        conn.setReadTimeout(timeout);

        // Request method and headers must all be set before the output stream or the response code
        // is requested, because both commit the request.
        conn.setRequestMethod(method);
        // Connection close asks the server not to keep the socket open, matching this connection's
        // one-request lifetime. Accepting gzip lets the server compress the reply; the gzip branch
        // at the end decodes it.
        conn.setRequestProperty("Connection", "close");
        conn.setRequestProperty("Accept-Encoding", "gzip");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The Authorization header is sent only when both username and password are non-null; its
        // value is Basic followed by the Base64 of username;password taken as UTF-8 bytes.
        if (username != null && password != null) {
            String auth = username + ";" + password;
            String authString =
                new String(Base64.encodeBase64(auth.getBytes("UTF-8")), "UTF-8");
            conn.setRequestProperty("Authorization", "Basic " + authString);
        }


        // A body is written only for POST with at least one parameter; GET parameters are already
        // part of the URL.
        if ("POST".equalsIgnoreCase(method) && paramSB.length() > 0) {
            updateProgressStatus(propSupport,
                                 MessagesBundle.getMessage("Progressbar_sendingrequest"));
            // setDoOutput must be called before getOutputStream, otherwise the connection refuses
            // to provide an output stream.
            conn.setDoOutput(true);

            OutputStream os = null;

            try {
                os = conn.getOutputStream();
            } catch (IOException ex) {
                close(os, conn);
                throw ex;
            }
            // The writer uses the platform default charset, which is harmless here because
            // URL-encoded text contains only ASCII characters.
            OutputStreamWriter osw = new OutputStreamWriter(os);

            try {
                osw.write(paramSB.toString());
                // flush pushes the buffered body to the connection before the response is
                // requested below.
                osw.flush();

                if (debugPrint) { //debug printing of non-encoded parameters
                    StringBuilder nonEncoded = new StringBuilder();

                    if (params != null) {
                        boolean first = true;
                        for (Map.Entry entry : params.entrySet()) {
                            if (first)
                                first = false;
                            else
                                nonEncoded.append("&");
                            nonEncoded.append(entry.getKey().toString() + "=" +
                                              entry.getValue().toString());
                        }
                    }

                    System.out.println("Writing:" + nonEncoded.toString());
                }
            } catch (IOException ex) {
                close(osw, conn);
                throw ex;
            }

        }

        //check interrupt
        if (Thread.interrupted()) {
            // Thread.interrupted clears the interrupt flag, so a cancellation requested while
            // sending is reported once, as InterruptedException, after the connection is released.
            close(null, conn);
            throw new InterruptedException();
        }


        InputStream is = null;
        try {
            // The bar is switched to indeterminate while waiting for the first response bytes,
            // because no size is known yet.
            if (propSupport != null)
                propSupport.firePropertyChange("progressIndeterminate", null, true);
            // getResponseCode blocks until the status line arrives. Status 200 gives the normal
            // body; any other status gives the error stream, so the caller reads the server's
            // error document through the same path, and that stream is null when the server sent
            // no body.
            updateProgressStatus(propSupport,
                                 MessagesBundle.getMessage("Progressbar_waitingresponse"));

            is = conn.getResponseCode() == 200 ? conn.getInputStream() : conn.getErrorStream();
            // After the wait ends the bar returns to determinate mode, and the stream is wrapped
            // so each read reports a percentage through the same PropertyChangeSupport.
            if (propSupport != null)
                propSupport.firePropertyChange("progressIndeterminate", null, false);

            is = new ProgressInputStream(propSupport, is);

        } catch (IOException ex) {
            // The URL, including any query string, is written to standard error before the stream
            // and the connection are released and the IOException is passed on.
            String exurl = conn.getURL().toString();
            System.err.println("Exception loading:\n" + exurl);
            close(is, conn);
            
            throw ex;
        }

        // A second cancellation check once the reply has started, so a request cancelled while
        // waiting does not go on into parsing.
        if (Thread.interrupted()) {
            close(is, conn);
            throw new InterruptedException();
        }


        // The Content-Encoding header decides whether the body must be decompressed; it is null
        // when the server sent the body uncompressed.
        String encoding = conn.getContentEncoding();

        if (debugPrint)
            System.out.println("Response is in " + encoding + " encoding");

        // The content length is -1 when the server does not send it, and it is only used for the
        // debug output.
        int contentLength = conn.getContentLength();

        if (debugPrint)
            System.out.println("Content length is:" + contentLength);

        // The comparison ignores case. GZIPInputStream reads the gzip header in its constructor,
        // which is why wrapping can itself raise IOException.
        if ("gzip".equalsIgnoreCase(encoding))
            try {
                is = new GZIPInputStream(is);
            } catch (IOException ex) {
                close(is, conn);
                throw ex;
            }

        // The returned chain is gzip decoder, then progress wrapper, then raw socket stream, so
        // progress counts compressed bytes.
        return is;
    }


    /**
     * Closes the provided object and the http connection, if not null; logs any
     * IOException; does not throw an exception
     */
    private static void close(Closeable obj, HttpURLConnection conn) {
        // The connection is disconnected in the finally block, so it is released even when closing
        // the stream fails.
        try {
            if (obj != null)
                obj.close();
        } catch (IOException ex) {
            //Log the exception - it is just being closed so it is not important as such
            ex.printStackTrace();
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Loads features from the data server with one GET request whose parameters describe the
     * query, streams the JSON reply into the caller's vector and returns how many features were
     * added. The callable runs after every feature and propSupport receives progress; both may be
     * null.
     */
    @Override
    public int loadDataInto(Vector<AbstractFeature> into, Callable callable, PropertyChangeSupport propSupport,
                     Rectangle2D mbr, WorkSpace workspace, String dataType,
                     String query, String baseTable, String spatialColumn,
           long srid, boolean isGeodeticSRID) throws Exception, MDSException {
        // Same base URL as openConnection, but the request goes through httpRequest on its own
        // connection rather than the shared conn.
        String url = dataSource.getConnectionProperties().getProperty("serverURL")
                    + "/dataserver/"
                    + dataSource.getConnectionProperties().getProperty("dataSource");
        Properties props = new Properties();
        // Each optional parameter is sent only when it is non-null and non-empty; the server
        // receives no parameter at all rather than an empty value.
        if (query != null && !query.isEmpty()) {
            props.setProperty("sql", query);
        }
        if (baseTable != null && !baseTable.isEmpty()) {
            props.setProperty("base_table", baseTable);
        }
        if (spatialColumn != null && !spatialColumn.isEmpty()) {
            props.setProperty("geom_col", spatialColumn);
        }
        {
            // Any data type other than the geometry-set constant is sent as geom_type; a null data
            // type or the geometry-set constant sends t=THEME instead, and never both.
            if (dataType != null &&
                !dataType.equals(AbstractDataSet.GEOMETRY_SET)) {
                props.setProperty("geom_type", dataType);
            } else {
                props.setProperty("t", "THEME");
            }
        }

        String topology =
            null;
        if (topology != null && !topology.isEmpty()) {
            props.setProperty("topology", topology);
        }
        // The workspace parameter is sent only when the workspace has a non-empty name.
        if (workspace != null && !workspace.getName().isEmpty()) {
            props.setProperty("workspace", workspace.getName());
        }
        // to_srid is sent only for a positive SRID, so 0 or -1 leave the coordinates in whatever
        // system the server returns.
        if (srid > 0) {
            props.setProperty("to_srid", Long.toString(srid));
        }

        // The box is written as minX,minY,maxX,maxY; a rectangle at (0,0) of width 10 and height 5
        // gives bbox=0.0,0.0,10.0,5.0.
        if (mbr != null) {
            props.setProperty("bbox",
                              mbr.getMinX() + "," + mbr.getMinY() + "," +
                              mbr.getMaxX() + "," + mbr.getMaxY());
        }
        props.setProperty("dadp",
                          "10");

        // GET with no credentials and a 30 second read timeout.
        InputStream is = httpRequest(propSupport, "GET", url, props, null, null, 30000);
        // A cancellation that arrives after the reply opened but before parsing closes the stream
        // before throwing.
        if (Thread.interrupted()) {
            close(is, null);
            throw new InterruptedException();
        }
        updateProgressStatus(propSupport,
                             MessagesBundle.getMessage("Progressbar_parsingdata"));
        // Parsing happens on the live stream, so a slow or huge reply is processed feature by
        // feature without being buffered whole.
        return parseJSONDataInto(into, callable, is);
    }

    /**
     * Reads one JSON object from the stream and appends a feature to into for each element of its
     * features array, returning the count added. The fields srs, attr_names and attr_types must
     * appear before features; other fields are skipped, and an error or mds_error field aborts
     * with an MDSException carrying code, message and details.
     */
    private int parseJSONDataInto(Vector<AbstractFeature> into, Callable callable, InputStream is) throws Exception, MDSException {

        int counter = 0;
        JsonParser jp = null;
        try {
            JsonFactory f = new JsonFactory();
            jp = f.createJsonParser(is);

            // Anything other than an object at the top level, such as an array or an empty stream,
            // is rejected at once.
            if (jp.nextToken() != JsonToken.START_OBJECT) {
                throw new Exception("Malformed JSON: Invalid start of data");
            }

            // srid and sridRead record whether srs has been seen; attrs holds names in order and
            // attrtypes maps each name to its type string once attr_types has been read.
            int srid = -1;
            boolean sridRead = false;
            Hashtable<String,String> attrtypes = null;
            ArrayList<String> attrs = null;

            //Parse fields
            while (jp.nextToken() !=
                   JsonToken.END_OBJECT) { //end object if buggy the JSON parser will handle it
                // Each loop turn starts on a field name; the nextToken that follows moves onto its
                // value, so getText, getIntValue and skipChildren below all act on that value.
                String fieldName = jp.getCurrentName();
                jp.nextToken(); // move to value, or  START_OBJECT/START_ARRAY
                // The error object is read field by field; only code, message and details are
                // kept, and any other field is read past. Features already appended to into before
                // this point remain there when the exception is thrown.
                if ("error".equalsIgnoreCase(fieldName) || "mds_error".equalsIgnoreCase(fieldName)) {
                    String code = null;
                    String message = null;
                    String details = null;
                    while (jp.nextToken() !=
                           JsonToken.END_OBJECT) { //error parsing
                        String errorField = jp.getCurrentName();
                        jp.nextToken();
                        
                        if("code".equalsIgnoreCase(errorField))
                            code = jp.getText();
                        else if("message".equalsIgnoreCase(errorField))
                            message = jp.getText();
                        else if("details".equalsIgnoreCase(errorField))                        
                            details = jp.getText();
                    }
                    MDSException ex = new MDSException(message);
                    ex.setCode(code);
                    ex.setDetails(details);
                    throw ex;
                } else if ("srs".equalsIgnoreCase(fieldName)) {
                    // srs must be an integer token; getIntValue fails on a string such as "8307"
                    // in quotes.
                    srid = jp.getIntValue(); //read the srid
                    sridRead = true;
                } else if ("attr_names".equalsIgnoreCase(fieldName)) {
                    // A fresh list is created for every attr_names field, and a null or empty name
                    // is rejected with its 1-based position, so ["ID",""] fails at position 2.
                    attrs = new ArrayList<>();
                    //Properties in the order they appear
                    while (jp.nextToken() !=
                           JsonToken.END_ARRAY) { //read properties
                        String attrName = jp.getText();
                        if(attrName == null || attrName.isEmpty()){
                            throw new Exception("Invalid 'attr_names' item in position "+(attrs.size()+1));
                        }                        
                        attrs.add(attrName);
                    }
                } else if ("attr_types".equalsIgnoreCase(fieldName)) {
                    // Types are matched to names by position, so attr_names must already have been
                    // read.
                    if(attrs==null){
                    throw new Exception("Wrong order: Define 'attr_names' before 'attr_types'");
                    }
                    attrtypes  = new Hashtable<>();
                    //Types in the order they appear
                    int i=0;
                    while (jp.nextToken() !=
                           JsonToken.END_ARRAY) { //read types
                        String attrType = jp.getText();
                        if(attrType == null || attrType.isEmpty()){
                            throw new Exception("Invalid 'attr_types' item in position "+(i+1));
                        }
                        String attrName = null;
                        try{
                        // A type with no name at its index means the types array is longer than
                        // the names array.
                        attrName = attrs.get(i);
                        }
                        catch(IndexOutOfBoundsException ex){
                            throw new Exception("Size mismatch: 'attr_types' has more elements than 'attr_names'");
                        }
                        
                        attrtypes.put(attrName, attrType);
                        i++;
                    }
                    // A shorter types array leaves the map smaller than the name list. Repeated
                    // names also collapse into one key, so names [A, A] with two types leave one
                    // entry and fail here with the same message.
                    if(attrtypes.size()!=attrs.size()){
                        throw new Exception("Size mismatch: 'attr_names' has more elements than 'attr_types'");
                    }
                } else if ("features".equalsIgnoreCase(fieldName)) {
                    // Features are decoded with the SRID and attribute types, so both must be
                    // known before the array starts.
                    if (sridRead == false) {
                        throw new Exception("Wrong order: Define 'srs' before 'features'");
                    }
                    if (attrtypes == null) {
                        throw new Exception("Wrong order: Define 'attr_names' and 'attr_types' before 'features'");
                    }
                    // move from [ (JsonToken.START_ARRAY) to first token --->{ features
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        // Each array element is one feature decoded by GeoJsonParser; checking for
                        // interruption between features lets a loading thread be cancelled in the
                        // middle of a large reply, leaving the features read so far in into.
                        if (Thread.interrupted())
                            throw new InterruptedException();
                        into.add(GeoJsonParser.GeoJson2Feature(jp, srid, attrtypes));
                        ++counter;
                        // The callable runs after every appended feature and its return value is
                        // ignored, so it can only be used for side effects such as refreshing a
                        // view.
                        if (callable != null) {
                            callable.call();
                        }
                    }

                } else {
                    // skipChildren passes over a whole nested object or array of an unknown field;
                    // on a plain value it does nothing, which is also correct because that value
                    // is already consumed.
                    jp.skipChildren();
                }
            }
        } catch (IOException ex) {
            // IOExceptions are passed on unchanged; the finally block still closes the parser.
            throw ex;
        } finally {
            // Runs on every exit, including the MDSException and order errors above, and a failure
            // while closing is only printed.
            if (jp != null) //JsonParser has to be closed explicitly:
                try {
                    jp.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
        }
        // The count of features appended by this call, not the size of into, which may have held
        // entries already.
        return counter;
    }

    /**
     * Collects everything into a new vector with no progress listener and no per-feature callback.
     */
    @Override
    public Vector<AbstractFeature> loadData(Rectangle2D mbr, WorkSpace workspace, String dataType, String query, String baseTable, String spatialColumn,
                                            long srid, boolean isGeodeticSRID) throws Exception, MDSException {
        Vector<AbstractFeature> vec = new Vector<AbstractFeature>();
        this.loadDataInto(vec, null, null, mbr, workspace, dataType, query, baseTable, spatialColumn, srid, isGeodeticSRID);
        return vec;
    }

    /**
     * Parses a JSON reply held in a string into nodes, edges and faces. srs must come before
     * primitives, unknown fields are skipped, and an error or mds_error field becomes an
     * MDSException. Returns null when the reply has no primitives field.
     */
    private TopologyPrimitives parseJSONTopoPrimitives(String data) throws Exception, MDSException {
        JsonParser jp = null;
        TopologyPrimitives primitives = null;
        try {
            JsonFactory f = new JsonFactory();
            jp = f.createJsonParser(data);
            if (jp.nextToken() != JsonToken.START_OBJECT) {
                throw new Exception("Malformed JSON: Invalid start of data");
            }
            int srid = -1;
            boolean sridRead = false;
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();
                jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

                if ("error".equalsIgnoreCase(fieldName) || "mds_error".equalsIgnoreCase(fieldName)) {
                    String code = null;
                    String message = null;
                    String details = null;
                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                        fieldName = jp.getCurrentName();
                        jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
                        if ("code".equalsIgnoreCase(fieldName)) {
                            code = jp.getText();
                        } else if ("message".equalsIgnoreCase(fieldName)) {
                            message = jp.getText();
                        } else if ("details".equalsIgnoreCase(fieldName)) {
                            details = jp.getText();
                        }
                    }
                    MDSException ex = new MDSException(message);
                    ex.setCode(code);
                    ex.setDetails(details);
                    throw ex;
                } else if ("srs".equalsIgnoreCase(fieldName)) {
                    srid = jp.getIntValue();
                    sridRead = true;
                } else if ("primitives".equalsIgnoreCase(fieldName)) {
                    if (!sridRead) {
                        throw new Exception("Wrong order: Define 'srs' before 'primitives'");
                    }
                    // The container is created only when the primitives field appears, which is
                    // why a reply without it yields null rather than an empty object.
                    primitives = new TopologyPrimitives();
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        // GeoJsonParser decides the kind of each element; the instanceof chain
                        // files it into the matching list of the container.
                        Object prim = GeoJsonParser.GeoJson2TopoPrimitive(jp, srid);
                        if (prim instanceof TopologyNode) {
                            TopologyNode node = (TopologyNode)prim;
                            primitives.addNode(node);
                        } else if (prim instanceof TopologyEdge) {
                            TopologyEdge edge = (TopologyEdge)prim;
                            primitives.addEdge(edge);
                        } else if (prim instanceof TopologyFace) {
                            TopologyFace face = (TopologyFace)prim;
                            primitives.addFace(face);
                        } else {
                            // An element that decodes to anything other than a node, edge or face
                            // stops the whole parse.
                            throw new Exception("Undefined primitive type");
                        }
                    }
                } else {
                    // ignore unrecognized fields: also skips over array/object valued fields
                    jp.skipChildren();
                }
            }
        } catch (IOException ex) {
            // On an IOException the trace is printed and the exception is passed on to the caller.
            ex.printStackTrace();
            throw ex;
        } finally {
            if (jp != null) {
                try {
                    jp.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return primitives;
    }

    /**
     * Parses a JSON reply held in a string into topology features. No srs field is required:
     * features are decoded with SRID 0 and no attribute type map. Returns an empty vector when the
     * reply has no features field.
     */
    private Vector<AbstractFeature> parseJSONTopoFeatures(String data) throws Exception, MDSException {
        Vector<AbstractFeature> result = new Vector<AbstractFeature>();
        JsonParser jp = null;
        try {
            JsonFactory f = new JsonFactory();
            jp = f.createJsonParser(data);
            if (jp.nextToken() != JsonToken.START_OBJECT) {
                throw new Exception("Malformed JSON: Invalid start of data");
            }
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();
                jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

                if ("error".equalsIgnoreCase(fieldName) || "mds_error".equalsIgnoreCase(fieldName)) {
                    String code = null;
                    String message = null;
                    String details = null;
                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                        fieldName = jp.getCurrentName();
                        jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
                        if ("code".equalsIgnoreCase(fieldName)) {
                            code = jp.getText();
                        } else if ("message".equalsIgnoreCase(fieldName)) {
                            message = jp.getText();
                        } else if ("details".equalsIgnoreCase(fieldName)) {
                            details = jp.getText();
                        }
                    }
                    MDSException ex = new MDSException(message);
                    ex.setCode(code);
                    ex.setDetails(details);
                    throw ex;
                } else if ("features".equalsIgnoreCase(fieldName)) {
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        // The cast requires GeoJsonParser to return a TopologyFeature for every
                        // element of this reply; any other feature type ends with a
                        // ClassCastException.
                        TopologyFeature feat = (TopologyFeature)GeoJsonParser.GeoJson2Feature(jp, 0, null);
                        result.add(feat);
                    }
                } else {
                    // ignore unrecognized fields: also skips over array/object valued fields
                    jp.skipChildren();
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            if (jp != null) {
                try {
                    jp.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return result;
    }

    @Override
    public Vector<AbstractFeature> loadFeatures(String[] keys, String table, String keyColumn, String spatialColumn, WorkSpace workspace,
                                                int accessMode) throws Exception {
        throw new Exception("To be implemented");
    }

    /**
     * Sends the network name and builds the result from it; of the reply only the optional owner
     * child is read, so all other fields keep their defaults.
     */
    @Override
    public NetworkMetadata loadNetworkMetadata(String network) throws Exception, MDSException {
        String requestTag = "get_network_metadata";
        Hashtable<String, String> reqAttrs = new Hashtable<String, String>(1);
        reqAttrs.put("network", network);

        String request = createGenericRequest(requestTag, false, reqAttrs, null);
        conn.sendXMLRequest("xml_request", request);
        String response = conn.getXMLResponse();
        validateEditResponse(requestTag, response);

        XMLDocument doc = parse(response);
        String status = doc.selectSingleNode("/edit_response/" + requestTag + "/@success").getNodeValue();
        if (status.equalsIgnoreCase("true")) {
            NetworkMetadata nmd = new NetworkMetadata();
            nmd.setNetworkName(network);
            // The metadata element is found by its fixed path, which is the same element as the
            // request tag.
            XMLNode mdNode = (XMLNode)doc.selectSingleNode("/edit_response/get_network_metadata");
            XMLNode ownerNode = (XMLNode)mdNode.selectSingleNode("owner");
            if (ownerNode != null) {
                nmd.setNetworkOwner(ownerNode.getTextContent());
            }
            return nmd;
        } else {
            XMLNode errorNode = (XMLNode)doc.selectSingleNode("/edit_response/" + requestTag + "/error");
            if (errorNode != null) {
                parseErrorAndThrowException(errorNode);
            }
            throw new Exception(requestTag + " operation failed, no error message returned");
        }
    }

    /**
     * Sends the topology name, and the feature table and column only as a pair, then fills a
     * TopologyMetadata from optional children of the reply. Numeric children are parsed strictly,
     * so a malformed number ends the call with NumberFormatException.
     */
    @Override
    public TopologyMetadata loadTopologyMetadata(String topology, String featureTable, String topoColumn) throws Exception, MDSException {
        String requestTag = "get_topology_metadata";
        Hashtable<String, String> reqAttrs = new Hashtable<String, String>(3);
        reqAttrs.put("topology", topology);
        // Table and column are sent only when both are given; with either one null the
        // layer-specific part of the reply is not read either.
        if (featureTable != null && topoColumn != null) {
            reqAttrs.put("topo_table", featureTable);
            reqAttrs.put("topo_column", topoColumn);
        }

        String request = createGenericRequest(requestTag, false, reqAttrs, null);
        conn.sendXMLRequest("xml_request", request);
        String response = conn.getXMLResponse();
        validateEditResponse(requestTag, response);

        XMLDocument doc = parse(response);
        String status = doc.selectSingleNode("/edit_response/" + requestTag + "/@success").getNodeValue();
        if (status.equalsIgnoreCase("true")) {
            TopologyMetadata tmd = new TopologyMetadata();
            XMLNode mdNode = (XMLNode)doc.selectSingleNode("/edit_response/get_topology_metadata");
            XMLNode node = (XMLNode)mdNode.selectSingleNode("topology");
            // When the server omits a name, the argument is used in upper case, so roads becomes
            // ROADS.
            if (node != null) {
                tmd.setTopology(node.getTextContent());
            } else {
                tmd.setTopology(topology.toUpperCase());
            }
            node = (XMLNode)mdNode.selectSingleNode("owner");
            if (node != null) {
                tmd.setTopologyOwner(node.getTextContent());
            }
            node = (XMLNode)mdNode.selectSingleNode("topology_id");
            if (node != null) {
                tmd.setTopologyId(Integer.parseInt(node.getTextContent()));
            }
            node = (XMLNode)mdNode.selectSingleNode("tolerance");
            if (node != null) {
                tmd.setTolerance(Double.parseDouble(node.getTextContent()));
            }
            node = (XMLNode)mdNode.selectSingleNode("srid");
            if (node != null) {
                tmd.setSrid(Long.parseLong(node.getTextContent()));
            }
            node = (XMLNode)mdNode.selectSingleNode("node_sequence");
            if (node != null) {
                tmd.setNodeSequence(node.getTextContent());
            }
            node = (XMLNode)mdNode.selectSingleNode("edge_sequence");
            if (node != null) {
                tmd.setEdgeSequence(node.getTextContent());
            }
            node = (XMLNode)mdNode.selectSingleNode("face_sequence");
            if (node != null) {
                tmd.setFaceSequence(node.getTextContent());
            }
            node = (XMLNode)mdNode.selectSingleNode("tg_sequence");
            if (node != null) {
                tmd.setTopoGeometrySequence(node.getTextContent());
            }
            node = (XMLNode)mdNode.selectSingleNode("digits_right_of_decimal");
            if (node != null) {
                tmd.setDigitsRightOfDecimal(Integer.parseInt(node.getTextContent()));
            }

            // The layer fields are read only for the table and column case, matching the
            // attributes sent in the request.
            if (featureTable != null && topoColumn != null) {
                node = (XMLNode)mdNode.selectSingleNode("table_name");
                if (node != null) {
                    tmd.setFeatureTable(node.getTextContent());
                } else {
                    tmd.setFeatureTable(featureTable.toUpperCase());
                }
                node = (XMLNode)mdNode.selectSingleNode("column_name");
                if (node != null) {
                    tmd.setTopoColumn(node.getTextContent());
                } else {
                    tmd.setTopoColumn(topoColumn.toUpperCase());
                }
                node = (XMLNode)mdNode.selectSingleNode("table_owner");
                if (node != null) {
                    tmd.setFeatureTableOwner(node.getTextContent());
                }
                node = (XMLNode)mdNode.selectSingleNode("tg_layer_id");
                if (node != null) {
                    tmd.setTopoLayerId(Integer.parseInt(node.getTextContent()));
                }
                node = (XMLNode)mdNode.selectSingleNode("tg_layer_type");
                if (node != null) {
                    tmd.setTopoLayerType(node.getTextContent());
                }
                node = (XMLNode)mdNode.selectSingleNode("tg_layer_level");
                if (node != null) {
                    tmd.setTopoLayerLevel(Integer.parseInt(node.getTextContent()));
                }
                node = (XMLNode)mdNode.selectSingleNode("child_layer_id");
                if (node != null) {
                    tmd.setChildLayerId(Integer.parseInt(node.getTextContent()));
                }
            }

            return tmd;
        } else {
            XMLNode errorNode = (XMLNode)doc.selectSingleNode("/edit_response/" + requestTag + "/error");
            if (errorNode != null) {
                parseErrorAndThrowException(errorNode);
            }
            throw new Exception(requestTag + " operation failed, no error message returned");
        }
    }

    /**
     * Returns one TopologyMetadata per layer element of the reply, or null when there are none.
     * Unlike loadTopologyMetadata, a missing table or column name leaves the field unset instead
     * of falling back to an upper-cased argument.
     */
    @Override
    public TopologyMetadata[] loadTopologyLayersMetadata(String topology) throws Exception, MDSException {
        String requestTag = "get_topology_layers_metadata";
        Hashtable<String, String> reqAttrs = new Hashtable<String, String>(3);
        reqAttrs.put("topology", topology);

        String request = createGenericRequest(requestTag, false, reqAttrs, null);
        conn.sendXMLRequest("xml_request", request);
        String response = conn.getXMLResponse();
        validateEditResponse(requestTag, response);

        XMLDocument doc = parse(response);
        String status = doc.selectSingleNode("/edit_response/" + requestTag + "/@success").getNodeValue();
        if (status.equalsIgnoreCase("true")) {
            ArrayList<TopologyMetadata> metadatas = new ArrayList<TopologyMetadata>();
            NodeList layerNodes = doc.selectNodes("/edit_response/get_topology_layers_metadata/layer");
            if (layerNodes != null && layerNodes.getLength() > 0) {
                for (int i = 0; i < layerNodes.getLength(); i++) {
                    TopologyMetadata tmd = new TopologyMetadata();
                    // Each layer element is queried with relative paths, so its children are read
                    // independently of the other layers.
                    XMLNode mdNode = (XMLNode)layerNodes.item(i);
                    XMLNode node = (XMLNode)mdNode.selectSingleNode("topology");
                    if (node != null) {
                        tmd.setTopology(node.getTextContent());
                    } else {
                        tmd.setTopology(topology.toUpperCase());
                    }
                    node = (XMLNode)mdNode.selectSingleNode("owner");
                    if (node != null) {
                        tmd.setTopologyOwner(node.getTextContent());
                    }
                    node = (XMLNode)mdNode.selectSingleNode("topology_id");
                    if (node != null) {
                        tmd.setTopologyId(Integer.parseInt(node.getTextContent()));
                    }
                    node = (XMLNode)mdNode.selectSingleNode("tolerance");
                    if (node != null) {
                        tmd.setTolerance(Double.parseDouble(node.getTextContent()));
                    }
                    node = (XMLNode)mdNode.selectSingleNode("srid");
                    if (node != null) {
                        tmd.setSrid(Long.parseLong(node.getTextContent()));
                    }
                    node = (XMLNode)mdNode.selectSingleNode("node_sequence");
                    if (node != null) {
                        tmd.setNodeSequence(node.getTextContent());
                    }
                    node = (XMLNode)mdNode.selectSingleNode("edge_sequence");
                    if (node != null) {
                        tmd.setEdgeSequence(node.getTextContent());
                    }
                    node = (XMLNode)mdNode.selectSingleNode("face_sequence");
                    if (node != null) {
                        tmd.setFaceSequence(node.getTextContent());
                    }
                    node = (XMLNode)mdNode.selectSingleNode("tg_sequence");
                    if (node != null) {
                        tmd.setTopoGeometrySequence(node.getTextContent());
                    }
                    node = (XMLNode)mdNode.selectSingleNode("digits_right_of_decimal");
                    if (node != null) {
                        tmd.setDigitsRightOfDecimal(Integer.parseInt(node.getTextContent()));
                    }

                    node = (XMLNode)mdNode.selectSingleNode("table_name");
                    if (node != null) {
                        tmd.setFeatureTable(node.getTextContent());
                    }
                    node = (XMLNode)mdNode.selectSingleNode("column_name");
                    if (node != null) {
                        tmd.setTopoColumn(node.getTextContent());
                    }
                    node = (XMLNode)mdNode.selectSingleNode("table_owner");
                    if (node != null) {
                        tmd.setFeatureTableOwner(node.getTextContent());
                    }
                    node = (XMLNode)mdNode.selectSingleNode("tg_layer_id");
                    if (node != null) {
                        tmd.setTopoLayerId(Integer.parseInt(node.getTextContent()));
                    }
                    node = (XMLNode)mdNode.selectSingleNode("tg_layer_type");
                    if (node != null) {
                        tmd.setTopoLayerType(node.getTextContent());
                    }
                    node = (XMLNode)mdNode.selectSingleNode("tg_layer_level");
                    if (node != null) {
                        tmd.setTopoLayerLevel(Integer.parseInt(node.getTextContent()));
                    }
                    node = (XMLNode)mdNode.selectSingleNode("child_layer_id");
                    if (node != null) {
                        tmd.setChildLayerId(Integer.parseInt(node.getTextContent()));
                    }

                    metadatas.add(tmd);
                }
            }

            // An empty result is reported as null rather than as an empty array, so callers must
            // check for null.
            if (metadatas.size() == 0) {
                return null;
            } else {
                return metadatas.toArray(new TopologyMetadata[metadatas.size()]);
            }
        } else {
            XMLNode errorNode = (XMLNode)doc.selectSingleNode("/edit_response/" + requestTag + "/error");
            if (errorNode != null) {
                parseErrorAndThrowException(errorNode);
            }
            throw new Exception(requestTag + " operation failed, no error message returned");
        }
    }

    /**
     * Loads the topology primitives inside an optional box and workspace. The GET URL is built by
     * hand and fetched with Util.issueGZIPHttpGetRequest, and the whole reply text is then parsed
     * by parseJSONTopoPrimitives.
     */
    @Override
    public TopologyPrimitives loadTopologyPrimitives(String topology, Rectangle2D mbr, WorkSpace workspace)  throws Exception, MDSException {
        // A blank topology is rejected before any request, since the topology parameter is what
        // selects this kind of reply.
        if (topology == null || topology.isEmpty()) {
            throw new Exception("Topology name is null or empty");
        }

        StringBuilder urlSB = new StringBuilder(dataSource.getConnectionProperties().getProperty("serverURL")
                + "/dataserver/" + dataSource.getConnectionProperties().getProperty("dataSource"));
        // The name is URL-encoded as UTF-8 because it is placed straight into the query string.
        urlSB.append("?topology=" + URLEncoder.encode(topology, "UTF-8"));
        if (mbr != null) {
            // The box needs no encoding: it contains only numbers, dots, signs and commas.
            urlSB.append("&bbox=" + mbr.getMinX() + "," + mbr.getMinY() + "," + mbr.getMaxX() + "," + mbr.getMaxY());
        }
        if (workspace != null && !workspace.getName().isEmpty()) {
            urlSB.append("&workspace=" + URLEncoder.encode(workspace.getName(), "UTF-8"));
        }
        String response = Util.issueGZIPHttpGetRequest(urlSB.toString());
        return parseJSONTopoPrimitives(response);
    }

    /**
     * Loads the listed faces, edges and nodes of a topology. Each id list is sent as one
     * comma-joined parameter, and a null or empty array omits that parameter.
     */
    @Override
    public TopologyPrimitives loadTopologyPrimitives(String topology, int[] faceIds, int[] edgeIds, int[] nodeIds, WorkSpace workspace) throws Exception, MDSException {
        if (topology == null || topology.isEmpty()) {
            throw new Exception("Topology name is null or empty");
        }

        StringBuilder urlSB = new StringBuilder(dataSource.getConnectionProperties().getProperty("serverURL")
                + "/dataserver/" + dataSource.getConnectionProperties().getProperty("dataSource"));
        urlSB.append("?topology=" + topology);
        if (workspace != null && !workspace.getName().isEmpty()) {
            urlSB.append("&workspace=" + workspace.getName());
        }
        // The first id is written without a comma, so faceIds {3, 7} give face_ids=3,7.
        if (faceIds != null && faceIds.length > 0) {
            urlSB.append("&face_ids=");
            for (int i = 0; i < faceIds.length; i++) {
                if (i != 0) {
                    urlSB.append(",");
                }
                urlSB.append(faceIds[i]);
            }
        }
        if (edgeIds != null && edgeIds.length > 0) {
            urlSB.append("&edge_ids=");
            for (int i = 0; i < edgeIds.length; i++) {
                if (i != 0) {
                    urlSB.append(",");
                }
                urlSB.append(edgeIds[i]);
            }
        }
        if (nodeIds != null && nodeIds.length > 0) {
            urlSB.append("&node_ids=");
            for (int i = 0; i < nodeIds.length; i++) {
                if (i != 0) {
                    urlSB.append(",");
                }
                urlSB.append(nodeIds[i]);
            }
        }

        String response = Util.issueGZIPHttpGetRequest(urlSB.toString());
        return parseJSONTopoPrimitives(response);
    }

	/**
	 * Loads all topology features for the given topology in the given feature
	 * table, topology column and window.
	 * 
	 * @param topology String the topology to load.
	 * @param featureTable String the top level featue table to load
	 * @param topoColumn String the name of the column in the top level feature
	 *            table
	 * @param mbr Rectangle2D the rectangle to load
	 * @return Vector a vector of AbstractFeature objects.
	 * @throws java.lang.Exception
	 */
	@Override
	public Vector<AbstractFeature> loadTopologyFeatures(String topology,
														String featureTable,
														String topoColumn,
														Rectangle2D mbr,
														WorkSpace workspace) throws Exception, MDSException {
		// All three names are required; a missing one fails here before any request is made.
		if (topology == null || topology.isEmpty()) {
			throw new Exception("Topology name is null or empty");
		}
		if (featureTable == null || featureTable.isEmpty()) {
			throw new Exception("Feature table name is null or empty");
		}
		if (topoColumn == null || topoColumn.isEmpty()) {
			throw new Exception("Topology column name is null or empty");
		}
		
		// Same base URL as the other loaders; topology, table and column are URL-encoded, and the
		// box and workspace are optional.
		StringBuilder urlSB = new StringBuilder(dataSource.getConnectionProperties().getProperty("serverURL") + "/dataserver/" + dataSource.getConnectionProperties().getProperty("dataSource"));
		urlSB.append("?topology=" + URLEncoder.encode(topology, "UTF-8"));
		urlSB.append("&base_table=" + URLEncoder.encode(featureTable, "UTF-8"));
		urlSB.append("&geom_col=" + URLEncoder.encode(topoColumn, "UTF-8"));
		
		if (mbr != null) {
			urlSB.append("&bbox=" + mbr.getMinX() + "," + mbr.getMinY() + "," + mbr.getMaxX() + "," + mbr.getMaxY());
		}
		if (workspace != null && !workspace.getName().isEmpty()) {
			urlSB.append("&workspace=" + workspace.getName());
		}

		// The whole reply is read into a string before parsing, unlike loadDataInto, which parses
		// the stream.
		String response = Util.issueGZIPHttpGetRequest(urlSB.toString());
		return parseJSONTopoFeatures(response);
	}

	/**
	 * Gets the feature tables which contain the topo geometry columns of the
	 * given topology.
	 * 
	 * @param topology String the name of the topolgoy
	 * @return String[] the list of the feature tables.
	 * @throws java.lang.Exception
	 */
	@Override
	public String[] getTopologyFeatureTables(String topology) throws Exception,
																 MDSException {
		// Returns the feature tables registered with a topology, taken from the comma-separated
		// text of the tables child, or null when there are none.
		String requestTag = "get_topology_feature_tables";

		Hashtable<String, String> reqAttrs =
			new Hashtable<String, String>(2);
		reqAttrs.put("topology_name", topology);

		String request = createGenericRequest("get_topology_feature_tables",
											  false, reqAttrs, null);

		conn.sendXMLRequest("xml_request", request);

		String response = conn.getXMLResponse();
		validateEditResponse("get_topology_feature_tables", response);
		XMLDocument doc = parse(response);

		String status = doc.selectSingleNode("/edit_response/get_topology_feature_tables/@success").getNodeValue();

		if (status.equalsIgnoreCase("true")) {
			Node tablesNode =
				doc.selectSingleNode("/edit_response/get_topology_feature_tables/tables");

			// getFirstChild is null when the tables element is present but empty, which is
			// reported as no tables rather than as an error.
			if (tablesNode == null || tablesNode.getFirstChild() == null) {
				return null;
			}
			String tables = tablesNode.getFirstChild().getNodeValue();

			if (tables == null)
				return null;
			// The list is split on commas by Util.splitBy; an empty or null split result also
			// means no tables.
			ArrayList tbs = Util.splitBy(tables, ",");
			if (tbs == null || tbs.size() == 0)
				return null;
			return (String[])tbs.toArray(new String[tbs.size()]);
		} else {
			XMLNode errorNode =
				(XMLNode)doc.selectSingleNode("/edit_response/get_topology_feature_tables/error");
			if (errorNode != null) {
				parseErrorAndThrowException(errorNode);
			}
			throw new Exception("get_topology_feature_tables operation failed, " +
								"no error message returned");
		}
	}

	/**
	 * Retrieves all topolog names associated to the specified feature table.
	 * @param featureTable String the name of the feature table.
	 * @param topoColumn String the name of the topolgoy geometry column in the
	 * feature table.
	 * @return String[] the list of the topolgoy names.
	 * @throws java.lang.Exception
	 */
	@Override
	public String[] getFeatureTableTopologies(String featureTable,
											  String topoColumn) throws Exception,
																		MDSException {
		// Returns the topologies associated with a feature table and column, read the same way as
		// getTopologyFeatureTables from a comma-separated topologies child, or null.
		String requestTag = "get_feature_table_topologies";

		Hashtable<String, String> reqAttrs =
			new Hashtable<String, String>(2);
		reqAttrs.put("table_name", featureTable);
		reqAttrs.put("column_name", topoColumn);

		String request =
			createGenericRequest("get_feature_table_topologies", false, reqAttrs,
								 null);

		conn.sendXMLRequest("xml_request", request);

		String response = conn.getXMLResponse();
		validateEditResponse("get_feature_table_topologies", response);
		XMLDocument doc = parse(response);

		String status =
			doc.selectSingleNode("/edit_response/get_feature_table_topologies/@success").getNodeValue();

		if (status.equalsIgnoreCase("true")) {
			Node tablesNode =
				doc.selectSingleNode("/edit_response/get_feature_table_topologies/topologies");

			if (tablesNode == null || tablesNode.getFirstChild() == null) {
				return null;
			}
			String topologies = tablesNode.getFirstChild().getNodeValue();

			if (topologies == null)
				return null;
			ArrayList tbs = Util.splitBy(topologies, ",");
			if (tbs == null || tbs.size() == 0)
				return null;
			return (String[])tbs.toArray(new String[tbs.size()]);
		} else {
			XMLNode errorNode =
				(XMLNode)doc.selectSingleNode("/edit_response/get_feature_table_topologies/error");
			if (errorNode != null) {
				parseErrorAndThrowException(errorNode);
			}
			throw new Exception("get_feature_table_topologies operation failed, " +
								"no error message returned");
		}

	}

	/**
	 * Retrieves all TopologyRelation objects for the specifed topology
	 * primitive.
	 * @param topology String the name of the topology.
	 * @param topo_id int the unique id of the topology primitive.
	 * @param topo_type int the topology type.
	 * @return TopologyRelation[] the list of TopologyRelation objects.
	 * @throws java.lang.Exception
	 */
	@Override
	public TopologyRelation[] getRelationsForTopologyPrimitive(String topology,
															   int topo_id,
															   int topo_type,
															   WorkSpace workspace) throws Exception,
																						   MDSException {
		// Returns every relation that links topology geometries to one primitive, optionally
		// within a workspace, or null when the reply lists none.
		String requestTag = "get_relations_for_topo_primitive";

		Hashtable<String, String> reqAttrs =
			new Hashtable<String, String>(2);
		reqAttrs.put("topology_name", topology);
		reqAttrs.put("topo_id", "" + topo_id);
		reqAttrs.put("topo_type", "" + topo_type);
		
		// The workspace attribute is sent only for a workspace with a non-empty name.
		if (workspace != null && !workspace.getName().isEmpty()) {
			reqAttrs.put("workspace_name", workspace.getName());
		}

		String request =
			createGenericRequest("get_relations_for_topo_primitive", false,
								 reqAttrs, null);

		conn.sendXMLRequest("xml_request", request);

		String response = conn.getXMLResponse();
		validateEditResponse("get_relations_for_topo_primitive", response);
		XMLDocument doc = parse(response);

		String status =
			doc.selectSingleNode("/edit_response/get_relations_for_topo_primitive/@success").getNodeValue();

		if (status.equalsIgnoreCase("true")) {
			NodeList relationNodes =
				doc.selectNodes("/edit_response/get_relations_for_topo_primitive/relations/relation");
			if (relationNodes != null && relationNodes.getLength() > 0) {
				ArrayList<TopologyRelation> relations =
					new ArrayList<TopologyRelation>();

				for (int i = 0; i < relationNodes.getLength(); i++) {
					Node relNode = relationNodes.item(i);

					// All four attributes must be present on every relation element and must parse
					// as ints; a missing one or a non-numeric value ends the call with an
					// exception.
					String tgLayerId =
						relNode.getAttributes().getNamedItem("tg_layer_id").getNodeValue();
					String tgId =
						relNode.getAttributes().getNamedItem("tg_id").getNodeValue();
					String topoId =
						relNode.getAttributes().getNamedItem("topo_id").getNodeValue();
					String topoType =
						relNode.getAttributes().getNamedItem("topo_type").getNodeValue();

					TopologyRelation relation =
						new TopologyRelation(Integer.parseInt(tgLayerId),
											 Integer.parseInt(tgId),
											 Integer.parseInt(topoId),
											 Integer.parseInt(topoType));
					relations.add(relation);
				}

				if (relations.size() == 0) {
					return null;
				}

				return relations.toArray(new TopologyRelation[relations.size()]);
			}
			return null;
		} else {
			XMLNode errorNode =
				(XMLNode)doc.selectSingleNode("/edit_response/get_relations_for_topo_primitive/error");
			if (errorNode != null) {
				parseErrorAndThrowException(errorNode);
			}
			throw new Exception("get_relations_for_topo_primitive operation failed, " +
								"no error message returned");
		}
	}

	/**
	 * Retrieves all TopologyRelation objects for a given topology child feature.
	 * 
	 * @param topology String the name of the topology associated to the child
	 * feature.
	 * @param child_layer_id int the layer id of the child feature
	 * @param feature_id the feature id of the child feature
	 * @return TopologyRelation[] the list of TopologyRelation objects.
	 * @throws java.lang.Exception
	 */
	@Override
	public TopologyRelation[] getRelationsForTopologyChildFeature(String topology,
																  int child_layer_id,
																  int feature_id,
																  WorkSpace workspace) throws Exception,
																							  MDSException {
		// Same exchange as getRelationsForTopologyPrimitive, but the relations are selected by
		// child layer id and feature id.
		String requestTag = "get_relations_for_topo_child_feature";

		Hashtable<String, String> reqAttrs =
			new Hashtable<String, String>(2);
		reqAttrs.put("topology_name", topology);
		reqAttrs.put("child_layer_id", "" + child_layer_id);
		reqAttrs.put("feature_id", "" + feature_id);
		
		if (workspace != null && !workspace.getName().isEmpty()) {
			reqAttrs.put("workspace_name", workspace.getName());
		}

		String request =
			createGenericRequest("get_relations_for_topo_child_feature", false,
								 reqAttrs, null);

		conn.sendXMLRequest("xml_request", request);

		String response = conn.getXMLResponse();
		validateEditResponse("get_relations_for_topo_child_feature", response);
		XMLDocument doc = parse(response);

		String status =
			doc.selectSingleNode("/edit_response/get_relations_for_topo_child_feature/@success").getNodeValue();

		if (status.equalsIgnoreCase("true")) {
			NodeList relationNodes =
				doc.selectNodes("/edit_response/get_relations_for_topo_child_feature/relations/relation");
			if (relationNodes != null && relationNodes.getLength() > 0) {
				ArrayList<TopologyRelation> relations =
					new ArrayList<TopologyRelation>();

				for (int i = 0; i < relationNodes.getLength(); i++) {
					Node relNode = relationNodes.item(i);

					String tgLayerId =
						relNode.getAttributes().getNamedItem("tg_layer_id").getNodeValue();
					String tgId =
						relNode.getAttributes().getNamedItem("tg_id").getNodeValue();
					String topoId =
						relNode.getAttributes().getNamedItem("topo_id").getNodeValue();
					String topoType =
						relNode.getAttributes().getNamedItem("topo_type").getNodeValue();

					TopologyRelation relation =
						new TopologyRelation(Integer.parseInt(tgLayerId),
											 Integer.parseInt(tgId),
											 Integer.parseInt(topoId),
											 Integer.parseInt(topoType));
					relations.add(relation);
				}

				if (relations.size() == 0) {
					return null;
				}

				return relations.toArray(new TopologyRelation[relations.size()]);
			}
			return null;
		} else {
			XMLNode errorNode =
				(XMLNode)doc.selectSingleNode("/edit_response/get_relations_for_topo_child_feature/error");
			if (errorNode != null) {
				parseErrorAndThrowException(errorNode);
			}
			throw new Exception("get_relations_for_topo_child_feature operation failed, " +
								"no error message returned");
		}
	}

	/**
	 * Gets all topology names in the current schema.
	 * @return String[] the list of topology names
	 * @throws java.lang.Exception
	 */
	@Override
	public String[] getTopologyNames() throws Exception, MDSException {
		// No request attributes beyond data_source and editor; the empty table adds nothing to the
		// request element.
		String requestTag = "get_topology_names";

		Hashtable<String, String> reqAttrs =
			new Hashtable<String, String>(2);
		// no attributes

		String request =
			createGenericRequest("get_topology_names", false, reqAttrs, null);

		conn.sendXMLRequest("xml_request", request);

		String response = conn.getXMLResponse();
		validateEditResponse("get_topology_names", response);
		XMLDocument doc = parse(response);

		String status =
			doc.selectSingleNode("/edit_response/get_topology_names/@success").getNodeValue();

		if (status.equalsIgnoreCase("true")) {
			Node tablesNode =
				doc.selectSingleNode("/edit_response/get_topology_names/topologies");

			// An absent or empty topologies element gives null rather than an empty array.
			if (tablesNode == null || tablesNode.getFirstChild() == null) {
				return null;
			}
			String topologies = tablesNode.getFirstChild().getNodeValue();

			if (topologies == null)
				return null;
			ArrayList tbs = Util.splitBy(topologies, ",");
			if (tbs == null || tbs.size() == 0)
				return null;
			return (String[])tbs.toArray(new String[tbs.size()]);
		} else {
			XMLNode errorNode =
				(XMLNode)doc.selectSingleNode("/edit_response/get_topology_names/error");
			if (errorNode != null) {
				parseErrorAndThrowException(errorNode);
			}
			throw new Exception("get_topology_names operation failed, " +
								"no error message returned");
		}

	}

	/**
	 * Gets all network names in the current schema.
	 * @return String[] the list of network names
	 * @throws java.lang.Exception
	 */
	@Override
	public String[] getNetworkNames() throws Exception, MDSException {
		// Same shape as getTopologyNames, reading a networks child.
		String requestTag = "get_network_names";

		Hashtable<String, String> reqAttrs =
			new Hashtable<String, String>(2);
		// no attrs

		String request =
			createGenericRequest("get_network_names", false, reqAttrs, null);

		conn.sendXMLRequest("xml_request", request);

		String response = conn.getXMLResponse();
		validateEditResponse("get_network_names", response);
		XMLDocument doc = parse(response);

		String status =
			doc.selectSingleNode("/edit_response/get_network_names/@success").getNodeValue();

		if (status.equalsIgnoreCase("true")) {
			Node tablesNode =
				doc.selectSingleNode("/edit_response/get_network_names/networks");

			if (tablesNode == null || tablesNode.getFirstChild() == null) {
				return null;
			}
			String networks = tablesNode.getFirstChild().getNodeValue();

			if (networks == null)
				return null;
			ArrayList tbs = Util.splitBy(networks, ",");
			if (tbs == null || tbs.size() == 0)
				return null;
			return (String[])tbs.toArray(new String[tbs.size()]);
		} else {
			XMLNode errorNode =
				(XMLNode)doc.selectSingleNode("/edit_response/get_network_names/error");
			if (errorNode != null) {
				parseErrorAndThrowException(errorNode);
			}
			throw new Exception("get_network_names operation failed, " +
								"no error message returned");
		}

	}

	/**
	 * Loads the annotation text metadata for the given feature table and column.
	 * @param table String the feature table name.
	 * @param column String the spatial column name.
	 * @return AnnotationTextMetadata the annotation text metadata object.
	 * @throws java.lang.Exception
	 */
	@Override
	public AnnotationTextMetadata loadAnnotationTextMetadata(String table,
															 String column) throws Exception,
																				   MDSException {
		// Builds annotation text metadata for a table and column. The name and column come from
		// the arguments; scale, expression and text attributes come from optional children of the
		// reply.
		String requestTag = "get_annotation_text_metadata";

		Hashtable<String, String> reqAttrs =
			new Hashtable<String, String>(2);
		reqAttrs.put("table", table);
		reqAttrs.put("column", column);

		String request =
			createGenericRequest("get_annotation_text_metadata", false,
								 reqAttrs, null);

		conn.sendXMLRequest("xml_request", request);

		String response = conn.getXMLResponse();
		validateEditResponse("get_annotation_text_metadata", response);
		XMLDocument doc = parse(response);

		String status =
			doc.selectSingleNode("/edit_response/get_annotation_text_metadata/@success").getNodeValue();

		if (status.equalsIgnoreCase("true")) {
			AnnotationTextMetadata atmd =
				new AnnotationTextMetadata();
			atmd.setName(table);
			atmd.setSpatialColumn(column);
			XMLNode mdNode =
				(XMLNode)doc.selectSingleNode("/edit_response/get_annotation_text_metadata");
			XMLNode baseScaleNode =
				(XMLNode)mdNode.selectSingleNode("base_scale");
			if (baseScaleNode != null) {
				try {
					// A base scale that does not parse is printed and skipped, so the metadata
					// keeps its default scale instead of the call failing.
					atmd.setMapBaseScale(Double.parseDouble(baseScaleNode.getTextContent()));
				} catch (NumberFormatException ex) {
					ex.printStackTrace();
				}
			}
			XMLNode textExpressionNode =
				(XMLNode)mdNode.selectSingleNode("text_expression");
			if (textExpressionNode != null) {
				atmd.setTextExpression(textExpressionNode.getTextContent());
			}
			XMLNode textAttributesNode =
				(XMLNode)mdNode.selectSingleNode("text_attributes");
			if (textAttributesNode != null) {
				atmd.setTextAttributes(textAttributesNode.getTextContent());
			}

			return atmd;
		} else {
			XMLNode errorNode =
				(XMLNode)doc.selectSingleNode("/edit_response/get_annotation_text_metadata/error");
			if (errorNode != null) {
				parseErrorAndThrowException(errorNode);
			}
			throw new Exception("get_annotation_text_metadata operation failed, " +
								"no error message returned");
		}
	}

	/**
	 * Creates an annotation text metadata entry for the given table and column.
	 * @param table String the feature table name.
	 * @param column String the spatial column name.
	 * @param baseScale Double the map base scale.
	 * @param textExpression String the text expression.
	 * @param textAttributes String the text attributes.
	 * @return true if the metadata has been created successfully. Otherwise,
	 * an exception will be thrown.
	 * @throws java.lang.Exception
	 */
	@Override
	public boolean createAnnotationTextMetadata(String table, String column,
												Double baseScale,
												String textExpression,
												String textAttributes) throws Exception,
																			  MDSException {

		// Sends a create request whose body holds base scale, text expression and text attributes
		// as child elements. Returns true on success and otherwise throws.
		String requestTag = "create_annotation_text_metadata";

		Hashtable<String, String> reqAttrs =
			new Hashtable<String, String>(1);
		reqAttrs.put("table", table);
		reqAttrs.put("column", column);

		StringBuilder rB = new StringBuilder("");

		// baseScale is unboxed, so it must not be null; passing NaN leaves the base_scale element
		// out.
		if (!Double.isNaN(baseScale.doubleValue())) {
			rB.append("\t\t\t<base_scale>" + baseScale + "</base_scale>\n");
		}

		// The expression is escaped because it is placed as element text.
		if (textExpression != null) {
			rB.append("\t\t\t<text_expression>" + xmlEscapeValue(textExpression) +
					  "</text_expression>\n");
		}

		// Used only when no text attributes are given: a default style of 14 point red serif text
		// with an empty layout.
		String textAttrDefault =
			"<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" +
			"<textAttributes xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
			"                xsi:noNamespaceSchemaLocation=\"../../annotation_text.xsd\">\n" +
			"  <textStyle fontFamily=\"Serif\" fontSize=\"14\" fill=\"#ff0000\"/>\n" +
			"  <textlayout/>\n" + "</textAttributes>";

		// The text attributes are wrapped in CDATA, so they may contain markup of their own; the
		// CDATA section ends at the first ]]> in the text.
		if (textAttributes == null) {
			rB.append("\t\t\t<text_attributes> <![CDATA[" + textAttrDefault +
					  "]]></text_attributes>\n");
		} else {
			rB.append("\t\t\t<text_attributes> <![CDATA[" + textAttributes +
					  "]]></text_attributes>\n");
		}

		String request =
			createGenericRequest("create_annotation_text_metadata", false,
								 reqAttrs, rB);

		conn.sendXMLRequest("xml_request", request);

		String response = conn.getXMLResponse();
		validateEditResponse("create_annotation_text_metadata", response);
		XMLDocument doc = parse(response);

		String status =
			doc.selectSingleNode("/edit_response/create_annotation_text_metadata/@success").getNodeValue();

		if (status.equalsIgnoreCase("true")) {
			return true;
		} else {
			XMLNode errorNode =
				(XMLNode)doc.selectSingleNode("/edit_response/create_annotation_text_metadata/error");
			if (errorNode != null) {
				parseErrorAndThrowException(errorNode);
			}
			throw new Exception("create_annotation_text_metadata operation failed, " +
								"no error message returned");
		}
	}

	/**
	 * Updates an annotation text metadata entry for the given feature table
	 * name and column.
	 * @param table String the feature table name.
	 * @param column String the spatial column name.
	 * @param baseScale Double the base scale of the map.
	 * @param textExpression String the text expression.
	 * @param textAttributes String the text attributes.
	 * @return true if the annotation text metadata has been updated
	 * successfully. Otherwise, an exception will be thrown.
	 * @throws java.lang.Exception
	 */
	@Override
	public boolean updateAnnotationTextMetadata(String table, String column,
												Double baseScale,
												String textExpression,
												String textAttributes) throws Exception,
																			  MDSException {

		// Sends only the parts that are set: a non-NaN scale, a non-null expression and non-null
		// text attributes. With none of them the body is empty and the request element is
		// self-closing.
		String requestTag = "update_annotation_text_metadata";

		Hashtable<String, String> reqAttrs =
			new Hashtable<String, String>(1);
		reqAttrs.put("table", table);
		reqAttrs.put("column", column);

		StringBuilder rB = new StringBuilder("");
		if (!Double.isNaN(baseScale.doubleValue())) {
			rB.append("\t\t\t<base_scale>" + baseScale + "</base_scale>\n");
		}

		if (textExpression != null) {
			rB.append("\t\t\t<text_expression>" + textExpression +
					  "</text_expression>\n");
		}

		if (textAttributes != null) {
			rB.append("\t\t\t<text_attributes> <![CDATA[" + textAttributes +
					  "]]></text_attributes>\n");
		}

		String request =
			createGenericRequest("update_annotation_text_metadata", false,
								 reqAttrs, rB);

		conn.sendXMLRequest("xml_request", request);

		String response = conn.getXMLResponse();
		validateEditResponse("update_annotation_text_metadata", response);
		XMLDocument doc = parse(response);

		String status =
			doc.selectSingleNode("/edit_response/update_annotation_text_metadata/@success").getNodeValue();

		if (status.equalsIgnoreCase("true")) {
			return true;
		} else {
			XMLNode errorNode =
				(XMLNode)doc.selectSingleNode("/edit_response/update_annotation_text_metadata/error");
			if (errorNode != null) {
				parseErrorAndThrowException(errorNode);
			}
			throw new Exception("update_annotation_text_metadata operation failed, " +
								"no error message returned");
		}
	}

	/**
	 * The tolerance and SRID are sent as text by concatenation, so 0.005 becomes "0.005". The body
	 * builder stays empty, which makes the request element self-closing.
	 */
	@Override
	public boolean createTopology(String topology, double tolerance, int srid)
		throws Exception, MDSException {

		String requestTag = "create_topology";

		Hashtable<String, String> reqAttrs =
			new Hashtable<String, String>(1);
		reqAttrs.put("topology_name", topology);
		reqAttrs.put("tolerance", "" + tolerance);
		reqAttrs.put("srid", "" + srid);

		StringBuilder rB = new StringBuilder("");

		String request = createGenericRequest("create_topology", false,
											  reqAttrs, rB);

		conn.sendXMLRequest("xml_request", request);

		String response = conn.getXMLResponse();
		validateEditResponse("create_topology", response);
		XMLDocument doc = parse(response);

		String status =
			doc.selectSingleNode("/edit_response/create_topology/@success").getNodeValue();

		if (status.equalsIgnoreCase("true")) {
			return true;
		} else {
			XMLNode errorNode =
				(XMLNode)doc.selectSingleNode("/edit_response/create_topology/error");
			if (errorNode != null) {
				parseErrorAndThrowException(errorNode);
			}
			throw new Exception("create_topology operation failed, " +
								"no error message returned");
		}
	}

	/**
	 * The empty-string concatenation turns a null table, column or feature type into the text
	 * "null" rather than failing.
	 */
	@Override
	public boolean relateFeatureTableWithTopology(String topology,
												  String featureTable,
												  String topoColumn,
												  String topoFeatureType,
												  int childLayerId) throws Exception,
																		   MDSException {
		String requestTag = "relate_topotable_with_topology";

		Hashtable<String, String> reqAttrs =
			new Hashtable<String, String>(1);
		reqAttrs.put("topology_name", topology);
		reqAttrs.put("topo_table_name", "" + featureTable);
		reqAttrs.put("topo_column_name", "" + topoColumn);
		reqAttrs.put("topo_feature_type", "" + topoFeatureType);
		reqAttrs.put("child_layer_id", "" + childLayerId);

		StringBuilder rB = new StringBuilder("");

		String request = createGenericRequest("relate_topotable_with_topology", false,
											  reqAttrs, rB);

		conn.sendXMLRequest("xml_request", request);

		String response = conn.getXMLResponse();
		validateEditResponse("relate_topotable_with_topology", response);
		XMLDocument doc = parse(response);

		String status =
			doc.selectSingleNode("/edit_response/relate_topotable_with_topology/@success").getNodeValue();

		if (status.equalsIgnoreCase("true")) {
			return true;
		} else {
			XMLNode errorNode =
				(XMLNode)doc.selectSingleNode("/edit_response/relate_topotable_with_topology/error");
			if (errorNode != null) {
				parseErrorAndThrowException(errorNode);
			}
			throw new Exception("relate_topotable_with_topology operation failed, " +
								"no error message returned");
		}
	}

	/**
	 * Sends one save_session_layer request holding all pending changes of a data set: new features
	 * with every attribute and the geometry, modified features with only changed attributes plus
	 * the key column and, if changed, the geometry, and removed features by key only. Returns true
	 * on success; every failure throws.
	 */
	@Override
	public boolean saveDataSet(AbstractDataSet dataSet) throws Exception, MDSException 
	{
		String requestTag = "save_session_layer";
		String insertFeaturesTag = "insert_features";
		String updateFeaturesTag = "update_features";
		String deleteFeaturesTag = "delete_features";
		if(dataSet == null)
			throw new Exception("Data set is null.");
		// Read-only sets and a missing connection are rejected before any XML is built.
		if(dataSet.getMode() == AbstractDataSet.READ_ONLY_SET)
			throw new Exception("Data set is read only.");
		if(conn == null)
			throw new Exception("Connection is null.");
		// The layer element names the base table, key column, geometry column, spatial type and
		// workspace, each escaped for use inside quotes.
		StringBuilder sbRequest = new StringBuilder("		<layer ");
		sbRequest.append("base_table=\""+ xmlEscapeAttribute(dataSet.getBaseTable()) + "\" ");
		sbRequest.append("key_column=\"" + xmlEscapeAttribute(dataSet.getKeyColumn()) + "\" ");
		sbRequest.append("spatial_column=\"" + xmlEscapeAttribute(dataSet.getGeometryColumn()) + "\" ");
		sbRequest.append("spatial_type=\"" + xmlEscapeAttribute(dataSet.getType()) + "\" ");
		sbRequest.append("workspace=\"" + xmlEscapeAttribute(dataSet.getWorkspace()) + "\">\n");
		sbRequest.append("			<" + insertFeaturesTag + ">\n");
		String newFeatures[] = dataSet.getNewFeatures();

		// The insert section is always written, even when empty, so the server always receives all
		// three sections.
		if(newFeatures != null && newFeatures.length > 0) {
			for( int i = 0; i < newFeatures.length; i++) {
				AbstractFeature gf = dataSet.getFeature(newFeatures[i]);
				// A key with no feature in the data set is skipped silently rather than aborting
				// the save.
				if(gf == null)
					continue;
				sbRequest.append("				<feature key=\"" + xmlEscapeAttribute(newFeatures[i]) + "\">\n");
				Field[] attrs = gf.getAttributes();
				for (int j = 0; j < attrs.length; j++) 
				{
					// Every non-spatial attribute of a new feature is sent with its short Java
					// type name, and its value is escaped as element text.
					sbRequest.append("					<attribute name=\"" + xmlEscapeAttribute(attrs[j].getName()) +
							"\" type=\"" + xmlEscapeAttribute(attrs[j].getShortJavaTypeName()) + "\">\n");
					sbRequest.append("						<value>" + xmlEscapeValue(attrs[j].getValue()) + "</value>\n");
					sbRequest.append("					</attribute>\n");
				}
				// The geometry is sent as an extra attribute named after the geometry column, with
				// the data set type in lower case as its type.
				sbRequest.append("					<attribute name=\"" + xmlEscapeAttribute(dataSet.getGeometryColumn()) + "\" type=\"" + xmlEscapeAttribute(dataSet.getType().toLowerCase()) + "\">\n");
				// toGML picks the encoding from the runtime type of the spatial attribute: GML for
				// geometries, XML for annotation text, topo_geometry for topology geometries, and
				// an empty value for anything else.
				sbRequest.append("						<value>" + toGML(gf.getSpatialAttribute()) + "</value>\n");
				sbRequest.append("					</attribute>\n");
				sbRequest.append("				</feature>\n");
			}
		}
		sbRequest.append("			</" + insertFeaturesTag + ">\n");
		sbRequest.append("			<" + updateFeaturesTag + ">\n");
		String modFeatures[] = dataSet.getModifiedFeatures();
		if(modFeatures != null && modFeatures.length > 0) {
			for( int i = 0; i < modFeatures.length; i++) {
				AbstractFeature gf = dataSet.getFeature(modFeatures[i]);
				if(gf == null)
					continue;
				sbRequest.append("				<feature key=\"" + xmlEscapeAttribute(modFeatures[i]) + "\">\n");

				Field[] attrs = gf.getAttributes();
				// Changed attribute names are upper-cased so the match below ignores case.
				String modAttrs[] = dataSet.getChangedAttributesOfModifiedFeature(modFeatures[i]);
				ArrayList<String> modifiedAttrs = new ArrayList<String>();
				String keyColumn = dataSet.getKeyColumn();
				if(modAttrs != null && modAttrs.length > 0) {
					for (int j = 0; j < modAttrs.length; j++) {
						modifiedAttrs.add(modAttrs[j].toUpperCase());
					}
				}
				for (int j = 0; j < attrs.length; j++) 
				{
					// Only changed attributes and the key column are sent; with changed attributes
					// [name], key ID and attributes ID, NAME and AREA, the feature carries ID and
					// NAME.
					if(modifiedAttrs.contains(attrs[j].getName().toUpperCase()) || attrs[j].getName().equalsIgnoreCase(keyColumn)) {
						sbRequest.append("					<attribute name=\"" + xmlEscapeAttribute(attrs[j].getName()) +
								"\" type=\"" + xmlEscapeAttribute(attrs[j].getShortJavaTypeName()) + "\">\n");
						sbRequest.append("						<value>" + xmlEscapeValue(attrs[j].getValue()) + "</value>\n");
						sbRequest.append("					</attribute>\n");
					}
				}
				// The geometry is sent only when the data set recorded a spatial change, so an
				// attribute-only edit leaves the stored geometry untouched.
				if(dataSet.hasSpatialAttributeChanged(modFeatures[i])) {
					sbRequest.append("					<attribute name=\"" + xmlEscapeAttribute(dataSet.getGeometryColumn()) + "\" type=\"" + xmlEscapeAttribute(dataSet.getType().toLowerCase()) + "\">\n");
					sbRequest.append("						<value>" + toGML(gf.getSpatialAttribute()) + "</value>\n");
					sbRequest.append("					</attribute>\n");
				}
				sbRequest.append("				</feature>\n");
			}
		}
		sbRequest.append("			</" + updateFeaturesTag + ">\n");
		sbRequest.append("			<" + deleteFeaturesTag + ">\n");
		String remFeatures[] = dataSet.getRemovedFeatures();
		if(remFeatures != null && remFeatures.length > 0) {
			for( int i = 0; i < remFeatures.length; i++) {
				// Deleted features are identified by key alone, with no attributes.
				sbRequest.append("				<feature key=\"" + xmlEscapeAttribute(remFeatures[i]) + "\"/>\n");
			}
		}
		sbRequest.append("			</" + deleteFeaturesTag + ">\n");
		sbRequest.append("		</layer>\n");
		// No request attributes are passed; all information sits in the layer body.
		String request = createGenericRequest(requestTag, false, null, sbRequest);
		conn.sendXMLRequest("xml_request", request);
		String response = conn.getXMLResponse();
		validateEditResponse(requestTag, response);
		XMLDocument doc = parse(response);
		String status = doc.selectSingleNode("/edit_response/" + requestTag + "/@success").getNodeValue();
		// Success ends the call; otherwise the error element, if any, is turned into an
		// MDSException.
		if (status.equalsIgnoreCase("true"))
			return true;
		XMLNode errorNode = (XMLNode) doc.selectSingleNode("/edit_response/" + requestTag + "/error");
		if(errorNode != null) 
			parseErrorAndThrowException(errorNode);
		throw new Exception(requestTag + " operation failed, no error message returned");
	}

	/**
	 * Escapes an attribute value so it can be embedded as XML text content.
	 */
	private static String xmlEscapeValue(Object value) {
		// Ampersands must be replaced first: otherwise the "&" in "&lt;" would become "&amp;lt;".
		// A null value is written as the text "null".
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Escapes a value so it can be embedded inside a quoted XML attribute.
	 */
	private static String xmlEscapeAttribute(Object value) {
		// Quotes are escaped on top of the text escaping, so "a<\"b" becomes "a&lt;&quot;b".
		return xmlEscapeValue(value).replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * Creates an MDSException from the error node of the server response and throws it
	 * @param errorNode
	 * @throws MDSException
	 */
	private void parseErrorAndThrowException(XMLNode errorNode) throws MDSException {

		// Always throws. message, code and details are each optional children; without a message
		// the exception is built with no text.
		MDSException ex = null;
		try {
			if(errorNode.selectSingleNode("message") != null) {
				String message = errorNode.selectSingleNode("message").getTextContent();
				ex = new MDSException(message);
			}
			else
				ex = new MDSException();

			if(errorNode.selectSingleNode("code") != null) {
				String code = errorNode.selectSingleNode("code").getTextContent();
				ex.setCode(code);
			}
			if(errorNode.selectSingleNode("details") != null) {
				String details = errorNode.selectSingleNode("details").getTextContent();
				ex.setDetails(details);
			}
		} catch (XSLException e) {
			// A failure while querying the error element itself is replaced by a fixed message,
			// and the server's text is lost.
			throw new MDSException("Error in the error message");
		}
		throw ex;
	}

  /**
   * Save topology model to server. Build the XML request and analyze the response from server.
   *
   * @param model
   * @return true if model is saved successfully.
   * @throws Exception
   */
  @Override
  public boolean saveDataModel (AbstractDataModel model)
    throws Exception, MDSException
  {
    // Saves a topology model in one save_session_model request: a model element holding
    // topo_primitives, with sections for nodes, edges and faces that each list inserts, updates
    // and deletes, followed by a layers element for every modified registered feature set. The
    // layer_name request attribute names the model's layer. Returns true on success; every failure
    // throws.
    String requestTag = "save_session_model";
    String insertFeaturesTag = "insert_features";
    String updateFeaturesTag = "update_features";
    String deleteFeaturesTag = "delete_features";
    if(model==null)
    {
      throw new Exception ("Data model is null.");
    }
    if(model.getMode()==AbstractDataSet.READ_ONLY_SET)
    {
      throw new Exception ("Data mode is read only.");
    }
    // Only topology models are serialized; any other model type is rejected before building the
    // request.
    if(model.getType()!= AbstractDataModel.TOPOLOGY_MODEL)
    {
      throw new Exception ("Model type ["+model.getType()+"] is not supported.");
    }
    if(conn==null)
    {
      throw new Exception ("Connection is null.");
    }
    // The model name is escaped while the type is an int and needs no escaping.
    StringBuilder sbRequest = new StringBuilder ("\t\t<model name=\""+xmlText(model.getName())+"\" type=\""+model.getType()+"\">\n");
    //insert primitives
    sbRequest.append ("\t\t\t<topo_primitives>\n");
    // The cast is valid because the type check above allows only topology models.
    TopologyModel topoModel = (TopologyModel) model;
    Hashtable<String, oracle.spatial.topo.Node> addedNodes = topoModel.getAddedNodes ();
    Hashtable<String, Edge> addedEdges = topoModel.getAddedEdges ();
    Hashtable<String, Face> addedFaces = topoModel.getAddedFaces ();
    Hashtable<String, oracle.spatial.topo.Node> changedNodes = topoModel.getChangedNodes ();
    Hashtable<String, Edge> changedEdges = topoModel.getChangedEdges ();
    Hashtable<String, Face> changedFaces = topoModel.getChangedFaces ();
    Hashtable<String, Integer> deletedNodes = topoModel.getDeletedNodes ();
    Hashtable<String,Integer> deletedEdges = topoModel.getDeletedEdges ();
    Hashtable<String, Integer> deletedFaces = topoModel.getDeletedFaces ();
    // A nodes section is written only when at least one node was added, changed or deleted; the
    // same rule applies to the edge and face sections.
    if ((addedNodes != null && addedNodes.size () > 0)
      || (changedNodes != null && changedNodes.size () > 0)
      || (deletedNodes != null && deletedNodes.size() > 0))
    {
      sbRequest.append ("\t\t\t\t<nodes>\n");
      if (addedNodes != null && addedNodes.size () > 0)
      {
        sbRequest.append ("\t\t\t\t\t<" + insertFeaturesTag + ">\n");
        // Only the Node values are used, not the keys; Hashtable enumeration order is unspecified,
        // so the order of features in the request can vary from call to call.
        Enumeration enumer = addedNodes.elements ();
        while(enumer.hasMoreElements ())
        {
          oracle.spatial.topo.Node nd = (oracle.spatial.topo.Node) enumer.nextElement ();
          // A node is sent as its id, start edge id and containing face id, followed by its
          // geometry looked up from the model by id.
          sbRequest.append ("\t\t\t\t\t\t<feature key=\""+nd.getId ()+"\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"node_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+nd.getId ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"edge_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+nd.getStartEdge ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"face_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+nd.getContainFace ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t<attribute name=\"geometry\" type=\"geometry\">\n");
          sbRequest.append ("\t\t\t\t\t\t<value>"+toGML (topoModel.getNodeGeometry (nd.getId ()))+"</value>\n");
          sbRequest.append ("\t\t\t\t\t</attribute>\n");
          sbRequest.append ("\t\t\t\t</feature>\n");
        }
        sbRequest.append ("\t\t\t\t\t</"+insertFeaturesTag+">\n");
      }
      if (changedNodes != null && changedNodes.size () > 0)
      {
        sbRequest.append ("\t\t\t\t\t<"+updateFeaturesTag+">\n");
        Enumeration enumer = changedNodes.elements ();
        while(enumer.hasMoreElements ())
        {
          // Changed nodes carry the same full set of fields as inserted ones, not only the changed
          // parts.
          oracle.spatial.topo.Node nd = (oracle.spatial.topo.Node) enumer.nextElement ();
          sbRequest.append ("\t\t\t\t\t\t<feature key=\""+nd.getId ()+"\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"node_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+nd.getId ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"edge_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+nd.getStartEdge ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"face_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+nd.getContainFace ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t<attribute name=\"geometry\" type=\"geometry\">\n");
          sbRequest.append ("\t\t\t\t\t\t<value>"+toGML (topoModel.getNodeGeometry (nd.getId ()))+"</value>\n");
          sbRequest.append ("\t\t\t\t\t</attribute>\n");
          sbRequest.append ("\t\t\t\t</feature>\n");
        }
        sbRequest.append ("\t\t\t\t\t</"+updateFeaturesTag+">\n");
      }
      if(deletedNodes != null && deletedNodes.size() > 0)
      {
        sbRequest.append ("\t\t\t\t\t<"+deleteFeaturesTag+">\n");
        Enumeration enumer = deletedNodes.elements ();
        while(enumer.hasMoreElements ())
        {
          Integer nd = (Integer) enumer.nextElement ();
          // Deleted nodes are listed by the Integer id stored as the map value, with no
          // attributes.
          sbRequest.append ("\t\t\t\t\t\t<feature key=\""+nd.intValue ()+"\">\n");
          sbRequest.append("\t\t\t\t</feature>\n");
        }
        sbRequest.append ("\t\t\t\t\t</"+deleteFeaturesTag+">\n");
      }
      sbRequest.append ("\t\t\t\t</nodes>\n");
    }
    if ((addedEdges != null && addedEdges.size () > 0)
      || (changedEdges != null && changedEdges.size () > 0)
      || (deletedEdges != null && deletedEdges.size() > 0))
    {
      sbRequest.append ("\t\t\t\t<edges>\n");
      if(addedEdges != null && addedEdges.size () > 0)
      {
        sbRequest.append ("\t\t\t\t\t<" + insertFeaturesTag + ">\n");
        Enumeration enumer = addedEdges.elements ();
        while(enumer.hasMoreElements ())
        {
          // An edge is sent with its id, start and end node, the next and previous edges on both
          // sides, the faces on both sides and its geometry looked up from the model.
          Edge ed = (Edge) enumer.nextElement ();
          sbRequest.append ("\t\t\t\t\t\t<feature key=\""+ed.getId ()+"\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"edge_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+ed.getId ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"start_node_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+ed.getOriginNode ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"end_node_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+ed.getEndNode ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"next_left_edge_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+ed.getNextEdgeL ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"prev_left_edge_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+ed.getPrevEdgeL ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"next_right_edge_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+ed.getNextEdgeR ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"prev_right_edge_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+ed.getPrevEdgeR ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"left_face_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+ed.getBoundedFaceL ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"right_face_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+ed.getBoundedFaceR ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t<attribute name=\"geometry\" type=\"geometry\">\n");
          sbRequest.append ("\t\t\t\t\t\t<value>"+toGML (topoModel.getEdgeGeometry (ed.getId ()))+"</value>\n");
          sbRequest.append ("\t\t\t\t\t</attribute>\n");
          sbRequest.append ("\t\t\t\t</feature>\n");
        }
        sbRequest.append ("\t\t\t\t\t</" + insertFeaturesTag + ">\n");
      }
      if(changedEdges != null && changedEdges.size () > 0)
      {
        sbRequest.append ("\t\t\t\t\t<" + updateFeaturesTag + ">\n");
        Enumeration enumer = changedEdges.elements ();
        while(enumer.hasMoreElements ())
        {
          // Changed edges carry the same full set of fields as inserted ones.
          Edge ed = (Edge) enumer.nextElement ();
          sbRequest.append ("\t\t\t\t\t\t<feature key=\""+ed.getId ()+"\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"edge_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+ed.getId ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"start_node_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+ed.getOriginNode ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"end_node_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+ed.getEndNode ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"next_left_edge_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+ed.getNextEdgeL ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"prev_left_edge_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+ed.getPrevEdgeL ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"next_right_edge_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+ed.getNextEdgeR ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"prev_right_edge_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+ed.getPrevEdgeR()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"left_face_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+ed.getBoundedFaceL ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"right_face_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+ed.getBoundedFaceR ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t<attribute name=\"geometry\" type=\"geometry\">\n");
          sbRequest.append ("\t\t\t\t\t\t<value>"+toGML (topoModel.getEdgeGeometry (ed.getId ()))+"</value>\n");
          sbRequest.append ("\t\t\t\t\t</attribute>\n");
          sbRequest.append ("\t\t\t\t</feature>\n");
        }
        sbRequest.append ("\t\t\t\t\t</" + updateFeaturesTag + ">\n");
      }
      if(deletedEdges != null && deletedEdges.size() > 0)
      {
        sbRequest.append ("\t\t\t\t\t<"+deleteFeaturesTag+">\n");
        Enumeration enumer = deletedEdges.elements ();
        while(enumer.hasMoreElements ())
        {
          // Deleted edges, like deleted nodes, are listed by the Integer id held as the map value.
          Integer ed = (Integer) enumer.nextElement ();
          sbRequest.append ("\t\t\t\t\t\t<feature key=\""+ed.intValue ()+"\">\n");
          sbRequest.append("\t\t\t\t</feature>\n");
        }
        sbRequest.append ("\t\t\t\t\t</"+deleteFeaturesTag+">\n");
      }
      sbRequest.append ("\t\t\t\t</edges>\n");
    }
    if ((addedFaces != null && addedFaces.size () > 0)
      || (changedFaces != null && changedFaces.size () > 0)
      || (deletedFaces != null && deletedFaces.size() > 0))
    {
      sbRequest.append ("\t\t\t\t<faces>\n");
      if(addedFaces != null && addedFaces.size () > 0)
      {
        sbRequest.append ("\t\t\t\t\t<"+insertFeaturesTag+">\n");
        Enumeration enumer = addedFaces.elements ();
        while(enumer.hasMoreElements ())
        {
          Face fc = (Face) enumer.nextElement ();
          // A face is sent with its id, boundary edge, island edge and island node id lists and,
          // for most ids, an MBR geometry.
          sbRequest.append ("\t\t\t\t\t\t<feature key=\""+fc.getID ()+"\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"face_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+fc.getID ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"boundary_edge_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+fc.getBoundaryEdge ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"island_edge_id_list\" type=\"MDSYS.SDO_LIST_TYPE\">\n");
          int[] islandEdges = fc.getIslandEdges ();
          // Island ids are joined with commas, so {4, 9, 12} becomes 4,9,12; a null or empty array
          // gives an empty value element.
          if(islandEdges!=null && islandEdges.length!=0)
          {
            String isledge = ""+islandEdges[0];
            for(int i=1;i<islandEdges.length;i++)
            {
              isledge += ("," + islandEdges[i]);
            }
            sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+isledge+"</value>\n");
          }
          else sbRequest.append ("\t\t\t\t\t\t\t\t<value></value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"island_node_id_list\" type=\"MDSYS.SDO_LIST_TYPE\">\n");
          int[] islandNodes = fc.getIslandNodes ();
          if(islandNodes!=null && islandNodes.length!=0)
          {
            String islnode = ""+islandNodes[0];
            for(int i=1;i<islandNodes.length;i++)
            {
              islnode += ("," + islandNodes[i]);
            }
            sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+islnode+"</value>\n");
          }
          else sbRequest.append ("\t\t\t\t\t\t\t\t<value></value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");
          // The MBR geometry is looked up and sent only when the face id is not -1.
          if (fc.getID() != -1) {
            sbRequest.append("\t\t\t\t\t<attribute name=\"mbr_geometry\" type=\"geometry\">\n");
            sbRequest.append("\t\t\t\t\t\t<value>" + toGML(topoModel.getFaceMBRGeometry(fc.getID())) + "</value>\n");
            sbRequest.append("\t\t\t\t\t</attribute>\n");
          }
          sbRequest.append ("\t\t\t\t</feature>\n");
        }
        sbRequest.append ("\t\t\t\t\t</"+insertFeaturesTag+">\n");
      }
      if(changedFaces != null && changedFaces.size () > 0)
      {
        sbRequest.append ("\t\t\t\t\t<" + updateFeaturesTag + ">\n");
        Enumeration enumer = changedFaces.elements ();
        while(enumer.hasMoreElements ())
        {
          // Changed faces are written exactly like added faces, including the island lists and the
          // MBR rule.
          Face fc = (Face) enumer.nextElement ();
          sbRequest.append ("\t\t\t\t\t\t<feature key=\""+fc.getID ()+"\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"face_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+fc.getID ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"boundary_edge_id\" type=\"int\">\n");
          sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+fc.getBoundaryEdge ()+"</value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"island_edge_id_list\" type=\"MDSYS.SDO_LIST_TYPE\">\n");
          int[] islandEdges = fc.getIslandEdges ();
          if(islandEdges!=null && islandEdges.length!=0)
          {
            String isledge = ""+islandEdges[0];
            for(int i=1;i<islandEdges.length;i++)
            {
              isledge += ("," + islandEdges[i]);
            }
            sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+isledge+"</value>\n");
          }
          else sbRequest.append ("\t\t\t\t\t\t\t\t<value></value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

          sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\"island_node_id_list\" type=\"MDSYS.SDO_LIST_TYPE\">\n");
          int[] islandNodes = fc.getIslandNodes ();
          if(islandNodes!=null && islandNodes.length!=0)
          {
            String islnode = ""+islandNodes[0];
            for(int i=1;i<islandNodes.length;i++)
            {
              islnode += ("," + islandNodes[i]);
            }
            sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+islnode+"</value>\n");
          }
          else sbRequest.append ("\t\t\t\t\t\t\t\t<value></value>\n");
          sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");
          if (fc.getID() != -1) {
            sbRequest.append("\t\t\t\t\t<attribute name=\"mbr_geometry\" type=\"geometry\">\n");
            sbRequest.append("\t\t\t\t\t\t<value>" + toGML(topoModel.getFaceMBRGeometry(fc.getID())) + "</value>\n");
            sbRequest.append("\t\t\t\t\t</attribute>\n");
          }
          sbRequest.append ("\t\t\t\t</feature>\n");
        }
        sbRequest.append ("\t\t\t\t\t</" + updateFeaturesTag + ">\n");
      }
      if(deletedFaces != null && deletedFaces.size() > 0)
      {
        sbRequest.append ("\t\t\t\t\t<"+deleteFeaturesTag+">\n");
        Enumeration enumer = deletedFaces.elements ();
        while(enumer.hasMoreElements ())
        {
          // Deleted faces are listed by their Integer id with no attributes.
          Integer nd = (Integer) enumer.nextElement ();
          sbRequest.append ("\t\t\t\t\t\t<feature key=\""+nd.intValue ()+"\">\n");
          sbRequest.append("\t\t\t\t</feature>\n");
        }
        sbRequest.append ("\t\t\t\t\t</"+deleteFeaturesTag+">\n");
      }
      sbRequest.append ("\t\t\t\t</faces>\n");
    }
    sbRequest.append ("\t\t\t</topo_primitives>\n");
    //insert layers info
    TopologySet[] sets = topoModel.getRegisteredSets ();
    // The layers element is written only when the model has registered sets, and inside it only
    // sets that report a modification get a layer element.
    if(sets!=null && sets.length>0)
    {
      sbRequest.append ("\t\t\t<layers>\n");
      for(int k=0;k<sets.length;k++)
      {
        if(!sets[k].isModified ())
        {
          continue;
        }
        // Each layer is written with the same insert, update and delete sections as saveDataSet,
        // escaping names, keys and values with xmlText.
        sbRequest.append ("\t\t\t\t<layer name=\""+xmlText(sets[k].getName ())+"\">\n");
        sbRequest.append ("\t\t\t\t\t<"+insertFeaturesTag+">\n");
        //insert new features
        String[] newFeatures = sets[k].getNewFeatures ();
        if (newFeatures != null && newFeatures.length > 0) {
          for (int i = 0; i < newFeatures.length; i++) {
            AbstractFeature gf = sets[k].getFeature (newFeatures[i]);
            // A new-feature key with no feature in the set is skipped.
            if(gf == null)
            {
              continue;
            }
            sbRequest.append ("\t\t\t\t\t\t<feature key=\""+xmlText(newFeatures[i])+"\">\n");
            Field[] attrs = gf.getAttributes ();
            for (int j = 0; j < attrs.length; j++) {
              sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\""+xmlText(attrs[j].getName ())
                +"\" type=\""+xmlText(attrs[j].getShortJavaTypeName ())+"\">\n");
              sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+xmlText(attrs[j].getValue ())+"</value>\n");
              sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");
            }
            sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\""+xmlText(sets[k].getGeometryColumn ())
              +"\" type=\""+sets[k].getType ().toLowerCase ()+"\">\n");
            sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+toGML (gf.getSpatialAttribute ())+"</value>\n");
            sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");

            sbRequest.append ("\t\t\t\t\t\t</feature>\n");
          }
        }
        sbRequest.append ("\t\t\t\t\t</"+insertFeaturesTag+">\n");
        // End of inserting new features.
        //
        // update modified features
        sbRequest.append ("\t\t\t\t\t<"+updateFeaturesTag+">\n");
        String[] modFeatures = sets[k].getModifiedFeatures ();
        if(modFeatures != null && modFeatures.length > 0)
        {
          for(int i=0;i<modFeatures.length;i++)
          {
            AbstractFeature gf = sets[k].getFeature (modFeatures[i]);
            if(gf==null)
            {
              continue;
            }
            sbRequest.append ("\t\t\t\t\t\t<feature key=\""+xmlText(modFeatures[i])+"\">\n");
            Field[] attrs = gf.getAttributes ();
            //only add attributes which have changes
            String[] modAttrs = sets[k].getChangedAttributesOfModifiedFeature (modFeatures[i]);
            // As in saveDataSet, the names are upper-cased so that changed attributes match
            // regardless of case, and the key column is always included.
            ArrayList<String> modifiedAttrs = new ArrayList<String>();
            String keyColumn = sets[k].getKeyColumn();
            if(modAttrs!=null && modAttrs.length>0)
            {
              for(int j=0;j<modAttrs.length;j++)
              {
                modifiedAttrs.add (modAttrs[j].toUpperCase ());
              }
            }
            for(int j=0;j<attrs.length;j++)
            {
              if( modifiedAttrs.contains(attrs[j].getName().toUpperCase()) 
                || attrs[j].getName().equalsIgnoreCase (keyColumn))
              {
                sbRequest.append ("\t\t\t\t\t\t\t<attribute name=\""+xmlText(attrs[j].getName ())
                  +"\" type=\""+xmlText(attrs[j].getShortJavaTypeName ())+"\">\n");
                sbRequest.append ("\t\t\t\t\t\t\t\t<value>"+xmlText(attrs[j].getValue ())+"</value>\n");
                sbRequest.append ("\t\t\t\t\t\t\t</attribute>\n");
              }
            }
            //spatial attribute
            if (sets[k].hasSpatialAttributeChanged(modFeatures[i])) {
              // The geometry attribute is sent only when the set recorded a spatial change for
              // this feature.
              sbRequest.append("\t\t\t\t\t\t\t<attribute name=\"" + xmlText(sets[k].getGeometryColumn())
                  + "\" type=\"" + sets[k].getType().toLowerCase() + "\">\n");
              sbRequest.append("\t\t\t\t\t\t\t\t<value>" + toGML(gf.getSpatialAttribute()) + "</value>\n");
              sbRequest.append("\t\t\t\t\t\t\t</attribute>\n");
            }
            sbRequest.append ("\t\t\t\t\t\t</feature>\n");
          }
        }
        sbRequest.append ("\t\t\t\t\t</" + updateFeaturesTag + ">\n");
        // End of update modified features
        //
        // delete removed features
        sbRequest.append ("\t\t\t\t\t<"+deleteFeaturesTag+">\n");
        String[] remFeatures = sets[k].getRemovedFeatures ();
        if(remFeatures != null && remFeatures.length > 0)
        {
          for (int i = 0; i < remFeatures.length; i++) {
            // Removed features are sent by key only.
            sbRequest.append ("\t\t\t\t\t\t<feature key=\""+xmlText(remFeatures[i])+"\"/>\n");
          }
        }
        sbRequest.append ("\t\t\t\t\t</"+deleteFeaturesTag+">\n");
        // End of delete removed features.
        sbRequest.append("\t\t\t\t\t\t</layer>\n");
      }
      sbRequest.append ("\t\t\t</layers>\n");
    }
    sbRequest.append ("\t\t</model>\n");
    // The model's layer must be present, because its name is sent as the request attribute.
    Hashtable<String, String> attrs = new Hashtable<String, String>(1);
    attrs.put("layer_name", model.getLayer().getName());
    String request = createGenericRequest(requestTag, false, attrs, sbRequest);
    conn.sendXMLRequest ("xml_request", request);
    String response = conn.getXMLResponse ();
    validateEditResponse(requestTag, response);
    //check the success flag
    XMLDocument doc = parse (response);
    // As in every other request, only success="true" in any case returns normally.
    String status = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();
    if(status.equalsIgnoreCase("true"))
    {
      return true;
    }
    //error occurs
    XMLNode errorNode = (XMLNode) doc.selectSingleNode("/edit_response/"+requestTag+"/error");
    if (errorNode != null) {
      parseErrorAndThrowException(errorNode);
    }
    throw new Exception(requestTag + " operation failed, no error message returned");
  }

  /**
   * Escapes the five XML special characters so names, keys and values can sit inside attribute
   * quotes or element text. The argument goes through String.valueOf, so null comes out as the
   * text "null" instead of failing. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
   */
  private static String xmlText(Object value)
  {
    // Characters other than the five special ones are copied unchanged, one by one, so the result
    // is never shorter than the input.
    String s = String.valueOf(value);
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  @Override
  public boolean goToWorkspace(WorkSpace workspace) throws Exception {
     return true;
  }

  /**
   * Asks for the highest id in use for one entity of a network; the answer must be the long text
   * of a value child.
   */
  @Override
  public long getNetworkMaxId(String network,String netEntity) throws Exception, MDSException {
      String requestTag   ="get_network_entity_max_id";
      Hashtable<String, String> reqAttrs  = new Hashtable<String, String>(2);
      reqAttrs.put("network",network);
      reqAttrs.put("entity",netEntity);
      String request      = createGenericRequest(requestTag, false, reqAttrs, null);
      conn.sendXMLRequest("xml_request", request);
      String response     = conn.getXMLResponse();
      validateEditResponse(requestTag,response);
      XMLDocument doc     = parse(response);
      String status       = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();
      if(status.equalsIgnoreCase("true")){
          XMLNode  reqNode= (XMLNode)doc.selectSingleNode("/edit_response/"+requestTag);
          XMLNode nvNode  = (XMLNode)reqNode.selectSingleNode("value");
          if(nvNode!=null){
              try {
                  // A value that is not a plain long, such as 12.5, is printed and rethrown as a
                  // plain Exception with the same message.
                  return Long.parseLong(nvNode.getTextContent());
              }catch(NumberFormatException ex){
                  ex.printStackTrace();
                  throw new Exception(ex.getMessage());
              }              
          }
          throw new Exception("value returned null");
      }
      XMLNode errorNode=(XMLNode)doc.selectSingleNode("/edit_response/"+requestTag+"/error");
      if(errorNode!=null){
        parseErrorAndThrowException(errorNode);
      }
      throw new Exception(requestTag + " operation failed, no error message returned");        
  }

  @Override
  public boolean dataTableExists(String table) throws Exception{
     return true;
  }

  @Override
  public long getRecordCount(String table, String whereClause) throws Exception {
     return 1;
  }

  @Override
  public boolean topoFacesHaveMismatchOfFeatures(String topoModel, long faceLeft, long faceRight) throws Exception {
     return true;
  }

  @Override
  public boolean topoEdgesHaveMismatchOfFeatures(String topoModel, long firstEdge, long secondEdge) throws Exception {
     return true;
  }

  /**
   * Asks whether the table has a row whose column equals the value, optionally in a workspace. The
   * workspace attribute is sent only when it is non-null.
   */
  @Override
  public boolean tableHasAttributeWithValue(String table, String attr, String value, String workspace) throws Exception, MDSException {
      String requestTag       = "table_value_exists";
      Hashtable<String, String> reqAttrs  = new Hashtable<String, String>(3);
      reqAttrs.put("table",table);
      reqAttrs.put("column",attr);
      reqAttrs.put("value",value);
      if(workspace!=null){
          reqAttrs.put("workspace",workspace);
      }
      String request    = createGenericRequest(requestTag, false, reqAttrs, null);
      conn.sendXMLRequest("xml_request", request);
      String response   = conn.getXMLResponse();
      validateEditResponse(requestTag,response);
      XMLDocument doc   = parse(response);
      String status     = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();
      if(status.equalsIgnoreCase("true")){
          // getTextContent joins the text of all descendants of the request element, so the answer
          // is true only when that whole text is exactly true, ignoring case.
          String tableVal = doc.selectSingleNode("/edit_response/"+requestTag).getTextContent();
          return "true".equalsIgnoreCase(tableVal);
      }
      XMLNode errorNode=(XMLNode)doc.selectSingleNode("/edit_response/"+requestTag+"/error");
      if(errorNode!=null){
        parseErrorAndThrowException(errorNode);
      }
      throw new Exception(requestTag + " operation failed, no error message returned");        
  }

  /**
   * Parse an xml string and returns an XMLDocument object
   * @param text String
   * @return XMLDocument
   * @throws Exception
   */
  private XMLDocument parse(String text) throws Exception{
      // Parses with a new DOMParser on every call, so it keeps no state between replies;
      // whitespace-only text between elements is not kept, which leaves element text as the first
      // child where the readers below expect it.
      DOMParser parser    =new DOMParser();
      parser.setValidationMode(0);
      parser.setPreserveWhitespace(false);
      XMLDocument doc     = null;
      StringReader reader = new StringReader(text);
      try{
      parser.parse(reader);
          doc = parser.getDocument();
      } catch (Exception ex) {
           // Any parse failure is replaced by one fixed message, and the original cause is not
           // attached.
           throw new Exception("Could not parse server response.");
      }finally{
          reader.close();
      }
      return doc;
  }

  /**
   * Create a specific request by type
   * @param type String
   * @param includeSessionName boolean
   * @param attrs Hashtable<String, String>
   * @param xmlChild StringBuilder
   * @return String
   */
  private String createGenericRequest(String type,boolean includeSessionName, Hashtable<String, String> attrs, StringBuilder xmlChild){
    // Produces the request envelope; for type get_sequences, data source D and editor E it yields
    // an XML declaration, then edit_request holding a tab-indented get_sequences element with
    // data_source="D" and editor="E", self-closing because no body was given.
    StringBuilder request=new StringBuilder("<?xml version=\"1.0\" standalone=\"yes\"?>\n");
    request.append("<edit_request>\n");
    request.append("\t<" + type);
    request.append(" data_source=\"" + escapeXml(dataSource.getConnectionProperties().getProperty("dataSource")) + "\"");
    request.append(" editor=\"" + escapeXml(dataSource.getConnectionProperties().getProperty("editor")) + "\"");
    // session_name comes from the props properties inherited from the base class; none of the
    // calls here pass true, so it is never added by them.
    if(includeSessionName){
        request.append(" session_name=\"" + escapeXml(props.getProperty("sessionName")) + "\"");
    }
    // Attribute names are written as given and only their values are escaped; because the
    // attributes come from a Hashtable their order varies, which XML readers ignore.
    if(attrs!=null &&  attrs.size() > 0){
        Enumeration keys=attrs.keys();
        while(keys.hasMoreElements()){
            String key=(String)keys.nextElement();
            request.append(" " + key + "=\""+escapeXml(attrs.get(key))+"\"");
        }
    }
    // A null or empty body makes the element self-closing; otherwise the body is inserted verbatim
    // between the tags, so the caller must already have escaped it.
    if(xmlChild!=null && xmlChild.length()!=0){
        request.append(">\n");
        request.append(xmlChild);
        request.append("\t</"+type+">\n");
    }else{
        request.append("/>\n");
    }
    request.append("</edit_request>\n");
    return request.toString();
  }

  /**
   * Escape a value for use as XML attribute or element text
   * @param value Object
   * @return String
   */
  private static String escapeXml(Object value){
    // String.valueOf turns a null value into the text null before escaping, so a missing property
    // is sent as that text rather than failing.
    return XMLUtil.doXMLescape(String.valueOf(value));
  }

  /**
   * Append to a stringbuilder an XML segment that describes a JGeometry object.
   * @param sb StringBuilder
   * @param tag String
   * @param geom JGeometry
   * @throws Exception
   */
  private void encodeGeomFull(StringBuilder sb,String tag,JGeometry geom) throws Exception{
    // A null builder is ignored. The geometry is placed inline as GML between the tags, indented
    // for readability.
    if(sb==null){
        return;
    }
    sb.append("\t\t<"+tag+">\n");
    sb.append("\t\t\t" + toGML(geom)+"\n");
    sb.append("\t\t</"+tag+">\n");
  }

  /**
   * Append to a stringbuilder an XML segment that references a geometry
   * by its table, spatial attribute, key attribute and workspace.
   * The key value element and the tag are left open; the caller closes them.
   * @param sb StringBuilder
   * @param tag String
   * @param geom AbstractFeature
   * @throws Exception
   */
  private void encodeGeomReference(StringBuilder sb,String tag,AbstractFeature geom) throws Exception{
      // Writes a reference to a stored geometry, read from the feature's layer properties and
      // workspace, so the server can load it itself. For other_geom the child becomes key_values,
      // since several keys may share one reference. The key text and the open tags are left for
      // the caller to close.
      if(sb==null){
          return;
      }
      AbstractDataSetLayer layer=(AbstractDataSetLayer)geom.getLayer();
      String tableName=layer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.baseTable");
      String spatialAttr=layer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.spatialColumn");
      String keyAttr=layer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.keyColumn");
      String workSpace=layer.getWorkspace().getName();
      sb.append("\t\t<"+tag);
      sb.append(" table_name=\""+escapeXml(tableName)+"\"");
      sb.append(" spatial_attribute=\""+escapeXml(spatialAttr)+"\"");
      sb.append(" key_attribute=\""+escapeXml(keyAttr)+"\"");
      sb.append(" workspace_name=\""+escapeXml(workSpace)+"\"");
      sb.append(">\n");
      //append the key value or rowid
      sb.append("\t\t\t<key_value");
      if(tag.equalsIgnoreCase("other_geom")){
          sb.append("s");
      }
      if(keyAttr!=null && keyAttr.equalsIgnoreCase("ROWID")){
          sb.append(">" + XMLUtil.doXMLescape(geom.getKey().toString()));
      }else{
          sb.append(">" + escapeXml(geom.getKey().toString()));
      }
  }

  /**
   * Perform the geometry operation
   * @param type String
   * @param tolerance double
   * @param sourceGeom Object
   * @param otherGeoms Object[]
   * @return JGeometry
   * @throws Exception
   * @throws MDSException
   */
  private  JGeometry performGeometryOperation(String type, double tolerance,Object sourceGeom,Object[] otherGeoms) throws Exception, MDSException {
      // Runs a union, difference or intersection on the server. The source and each other geometry
      // are sent either inline as GML or, when allowed, as a reference to their stored row; the
      // result is the decoded output_geom, or null when it is empty. The tolerance is passed
      // through as text.
      String requestTag="geometry_operation";
      if(conn==null){
          throw new Exception("Connection is null.");
      }
      if(sourceGeom==null){
          throw new Exception("Source geometry is null");
      }
      if(otherGeoms==null || otherGeoms.length==0){
          throw new Exception("At least one other geometry must be defined.");
      }
      StringBuilder rB=new StringBuilder();
      //add the source geometry
      if(sourceGeom instanceof  JGeometry){
          // A bare JGeometry has no stored row, so it is always sent inline.
          encodeGeomFull(rB, "source_geom", (JGeometry)sourceGeom);
      }else{
          AbstractFeature geom=(AbstractFeature)sourceGeom;
          AbstractDataSet ds=((AbstractDataSetLayer)geom.getLayer()).getIndexedDataSet().getDataSet();
          String key=geom.getKey().toString();
          boolean optimizeGeom=false;
          try{
              // The optimization flag is read from the layer; a missing property or an error while
              // reading leaves it off, so the geometry is sent inline.
              String val=geom.getLayer().getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.optimizeGeometryOperation");
              if(val!=null){
                  optimizeGeom=Boolean.parseBoolean(val);
              }
          }catch(Exception ex){
              //do nothing
          }
          // A reference is used only when the flag is on and the feature is neither new nor
          // spatially changed, because in those cases the stored row does not hold the current
          // geometry.
          if(!optimizeGeom || ds.isNewFeature(key) || ds.hasSpatialAttributeChanged(key)){
              encodeGeomFull(rB, "source_geom",(JGeometry)geom.getSpatialAttribute());
          }else{//reference case
              encodeGeomReference(rB,"source_geom",(AbstractFeature)sourceGeom);
              // Closes the key_value element and source_geom tag that encodeGeomReference leaves
              // open.
              rB.append("</key_value>\n");
              rB.append("\t\t</source_geom>\n");
          }
      }
      //add the other geometries
      StringBuilder otherFullBuilder= new StringBuilder();
      // References are grouped by key column, spatial column, table and workspace, so features
      // from one layer share a single other_geom element; keys 5 and 9 from the same layer give
      // key_values 5,9.
      Hashtable<String,StringBuilder> otherGeomBuilders=new Hashtable<String,StringBuilder>();
      for(Object other:otherGeoms){
          if(other instanceof  JGeometry){
              encodeGeomFull(otherFullBuilder, "other_geom", (JGeometry)other);
          }else if(other instanceof  AbstractFeature){
            AbstractFeature geom                  = (AbstractFeature)other;
            AbstractDataSet ds                    = ((AbstractDataSetLayer)geom.getLayer()).getIndexedDataSet().getDataSet();
            String key                            = geom.getKey().toString();
            boolean optimizeGeom                  = false;
            try{
                String val=geom.getLayer().getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.optimizeGeometryOperation");
                if(val!=null){
                    optimizeGeom                  = Boolean.parseBoolean(val);
                }
            }catch(Exception ex){
                //do nothing
            }
            if( !optimizeGeom ||  ds.isNewFeature(key) || ds.hasSpatialAttributeChanged(key)){
                encodeGeomFull(otherFullBuilder, "other_geom", (JGeometry)geom.getSpatialAttribute());
            }else{//reference case
                AbstractDataSetLayer layer=(AbstractDataSetLayer)geom.getLayer();
                String tableName=layer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.baseTable");
                String spatialAttr=layer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.spatialColumn");
                String keyAttr=layer.getProperty("oracle.spatial.edit.layer.AbstractDataSetLayer.keyColumn");
                String workSpace=layer.getWorkspace().getName();
                StringBuilder bldr=otherGeomBuilders.get(keyAttr+"@"+spatialAttr+"@"+tableName+"@"+workSpace);
                // The first feature of a group writes the reference header with its own key; later
                // ones only append a comma and their key.
                if(bldr==null){
                    bldr=new StringBuilder();
                    encodeGeomReference(bldr, "other_geom", geom);
                    otherGeomBuilders.put(keyAttr+"@"+spatialAttr+"@"+tableName+"@"+workSpace, bldr);
                }else{
                    bldr.append(",");
                    bldr.append(escapeXml(geom.getKey().toString()));
                }
            }
          }
      }
      // Inline geometries come first, then one element per reference group in Hashtable order.
      rB.append("\t\t<other_geoms>\n");
      //add the inline full geoms
      if(otherFullBuilder.length()>0){
          rB.append(otherFullBuilder);
      }
      //add the references geoms
      for(StringBuilder bldr:otherGeomBuilders.values()){
          // Closes the key_values element and other_geom tag left open by encodeGeomReference.
          bldr.append("</key_values>\n");
          bldr.append("\t\t</other_geom>\n");
          rB.append(bldr);
      }
      rB.append("\t\t</other_geoms>\n");
      Hashtable<String, String> reqAttrs    = new Hashtable<String, String>(2);
      reqAttrs.put("type",type);
      // The tolerance goes through Double.toString, so 0.05 becomes "0.05".
      reqAttrs.put("tolerance",Double.toString(tolerance));
      String request = createGenericRequest(requestTag, false, reqAttrs, rB);
      conn.sendXMLRequest("xml_request", request);
      String response = conn.getXMLResponse();
      validateEditResponse(requestTag,response);
      XMLDocument doc = parse(response);
      String status   = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();
      if(status.equalsIgnoreCase("true")){
          Node outGeom=doc.selectSingleNode("/edit_response/"+requestTag+"/output_geom");
          // An output_geom with no children means an empty result, returned as null rather than as
          // an empty geometry.
          if(outGeom.hasChildNodes()){
              return GMLGeometryUtils.parseGML(outGeom);
          }
          return null;
      }
      XMLNode errorNode=(XMLNode)doc.selectSingleNode("/edit_response/"+requestTag+"/error");
      if(errorNode!=null){
          parseErrorAndThrowException(errorNode);
      }
      throw new Exception(requestTag + " operation failed, no error message returned");
  }

  /**
   * All six public geometry operations delegate to performGeometryOperation, which treats
   * JGeometry arguments and feature arguments per element.
   */
  @Override
  public JGeometry union(JGeometry sourceGeom, JGeometry[] otherGeoms, double tolerance) throws Exception, MDSException {
      return performGeometryOperation("union", tolerance, sourceGeom, otherGeoms);
  }

  @Override
  public JGeometry difference(JGeometry sourceGeom, JGeometry[] otherGeoms, double tolerance) throws Exception, MDSException {
      return performGeometryOperation("difference", tolerance, sourceGeom, otherGeoms);
  }

  @Override
  public JGeometry intersection(JGeometry sourceGeom, JGeometry[] otherGeoms, double tolerance) throws Exception, MDSException {
      return performGeometryOperation("intersection", tolerance, sourceGeom, otherGeoms);
  }

  @Override
  public JGeometry union(AbstractFeature sourceGeom, AbstractFeature[] otherGeoms, double tolerance) throws Exception, MDSException {
      return performGeometryOperation("union", tolerance, sourceGeom, otherGeoms);
  }

  @Override
  public JGeometry difference(AbstractFeature sourceGeom, AbstractFeature[] otherGeoms, double tolerance) throws Exception, MDSException {
      return performGeometryOperation("difference", tolerance, sourceGeom, otherGeoms);
  }

  @Override
  public JGeometry intersection(AbstractFeature sourceGeom, AbstractFeature[] otherGeoms, double tolerance) throws Exception, MDSException {
      return performGeometryOperation("intersection", tolerance, sourceGeom, otherGeoms);
  }

  /**
   * Asks the server to validate each feature's geometry and returns a map from key value to the
   * server's validation text for that feature.
   */
  @Override
  public Hashtable<String, String> validateFeatureGeometries(String keyAttribute, AbstractFeature[] features, double tolerance) throws Exception, MDSException {
      String requestTag     = "validate_geometry";
      if(conn == null){
          throw new Exception("Connection is null.");
      }
      if(keyAttribute==null){
          throw new Exception("key attribute name must be defined.");
      }
      if(features==null || features.length==0){
          throw new Exception("At least one feature must be defined.");
      }
      StringBuilder rB=new StringBuilder("\t\t<features>\n");
      String key=null;
      for(int i=0;i<features.length;i++){
        // The key attribute must exist on every feature; a null key value is rejected before any
        // request is sent.
        Object keyValue=features[i].getAttribute(keyAttribute).getValue();
        key=keyValue==null?null:keyValue.toString();
        // A null key value is rejected here.
        if(key==null){
            throw new Exception("There is a feature with null key value.");
        }
        // The key is escaped for the quoted attribute, and the geometry follows as GML inside the
        // feature element.
        rB.append("\t\t\t<feature key_value=\""+escapeXml(key)+"\">\n");
        rB.append("\t\t\t\t"+toGML(features[i].getSpatialAttribute())+"\n");
        rB.append("\t\t\t</feature>\n");
      }
      rB.append("\t\t</features>\n");
      Hashtable<String, String> reqAttrs=new Hashtable<String, String>(1);
      reqAttrs.put("tolerance",Double.toString(tolerance));
      String request        = createGenericRequest(requestTag, false, reqAttrs, rB);
      conn.sendXMLRequest("xml_request", request);
      String response       = conn.getXMLResponse();
      validateEditResponse(requestTag,response);
      XMLDocument doc       = parse(response);
      String status         = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();
      if(status.equalsIgnoreCase("true")){
          NodeList featuresList = doc.selectNodes("/edit_response/"+requestTag+"/features/feature");
          Hashtable<String,String> validation=new Hashtable<String,String>(featuresList.getLength());
          for(int i=0;i<featuresList.getLength();i++){
              Node feat=featuresList.item(i);
              // Results are keyed by the key_value returned by the server, so keys that repeat in
              // the input collapse to a single entry.
              String nodeKey=feat.getAttributes().getNamedItem("key_value").getNodeValue();
              validation.put(nodeKey, feat.getFirstChild().getNodeValue());
          }
          return validation;
      }
      XMLNode errorNode=(XMLNode)doc.selectSingleNode("/edit_response/"+requestTag+"/error");
      if(errorNode!=null){
          parseErrorAndThrowException(errorNode);
      }
      throw new Exception(requestTag + " operation failed, no error message returned");
  }

  /**
   * Returns the primary key column named by the text of the reply element, or null when that
   * element is empty.
   */
  @Override
  public String getTablePrimaryKey(String table) throws Exception, MDSException {
      String requestTag  ="get_table_primary_key";
      Hashtable<String, String> reqAttrs  = new Hashtable<String, String>(2);
      reqAttrs.put("table_name",table);
      String request    = createGenericRequest(requestTag, false, reqAttrs, null);
      conn.sendXMLRequest("xml_request", request);
      String response   = conn.getXMLResponse();
      validateEditResponse(requestTag,response);
      XMLDocument doc   = parse(response);
      String status     = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();
      if(status.equalsIgnoreCase("true")){
          //check first if key exists
          String exists=doc.selectSingleNode("/edit_response/"+requestTag).getFirstChild()!=null?
                        doc.selectSingleNode("/edit_response/"+requestTag).getFirstChild().getNodeValue():null;
          // null here means the table has no primary key, not that the call failed; failures
          // throw.
          return exists;
      }
      XMLNode errorNode=(XMLNode)doc.selectSingleNode("/edit_response/"+requestTag+"/error");
      if(errorNode!=null){
        parseErrorAndThrowException(errorNode);
      }
      throw new Exception(requestTag + " operation failed, no error message returned");
  }

  /**
   * Sets the primary key of a table to the named attribute; true on success, an exception
   * otherwise.
   */
  @Override
  public boolean setTablePrimaryKey(String table, String keyAttribute) throws Exception, MDSException {
      String requestTag     ="set_table_primary_key";
      Hashtable<String,String> reqAttrs=new Hashtable<String, String>(2);
      reqAttrs.put("table_name",table);
      reqAttrs.put("key_attribute",keyAttribute);
      String request    = createGenericRequest(requestTag, false, reqAttrs, null);
      conn.sendXMLRequest("xml_request", request);
      String response   = conn.getXMLResponse();
      validateEditResponse(requestTag,response);
      XMLDocument doc   = parse(response);
      String status     = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();
      if(status.equalsIgnoreCase("true")){
          return true;
      }
      XMLNode errorNode=(XMLNode)doc.selectSingleNode("/edit_response/"+requestTag+"/error");
      if(errorNode!=null){
        parseErrorAndThrowException(errorNode);
      }
      throw new Exception(requestTag + " operation failed, no error message returned");
  }

  /**
   * A null or blank workspace returns false without contacting the server. The name is sent as
   * table_name or topology_name depending on isTopology, and history mode and undo space only when
   * given.
   */
  @Override
  public boolean enableVersioning(String dataName, String workspace, boolean isTopology, String historyMode, String undoSpace) throws Exception, MDSException {
      String requestTag         = "enable_versioning";
      if(workspace==null || workspace.trim().isEmpty()){
          return false;
      }
      Hashtable<String,String> reqAttrs   =new Hashtable<String,String>(1);
      if(!isTopology){
          reqAttrs.put("table_name",dataName);
      }else{
          reqAttrs.put("topology_name",dataName);
      }
      reqAttrs.put("workspace",workspace);
      if(historyMode!=null){
        reqAttrs.put("history_mode",historyMode);
      }
      if(undoSpace!=null){
        reqAttrs.put("undo_space",undoSpace);
      }
      String request  = createGenericRequest(requestTag, false, reqAttrs, null);
      conn.sendXMLRequest("xml_request", request);
      String response = conn.getXMLResponse();
      validateEditResponse(requestTag,response);
      XMLDocument doc = parse(response);
      String status   = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();
      if(status.equalsIgnoreCase("true")){
          return true;
      }
      XMLNode errorNode=(XMLNode)doc.selectSingleNode("/edit_response/"+requestTag+"/error");
      if(errorNode!=null){
        parseErrorAndThrowException(errorNode);
      }
      throw new Exception(requestTag + " operation failed, no error message returned");
  }

  /**
   * Returns whether the whole text of the reply element equals true, ignoring case; the workspace
   * is sent only when it is non-null.
   */
  @Override
  public boolean isTableVersioned(String table,String workspace) throws Exception, MDSException {
    String requestTag    = "is_table_versioned";
    Hashtable<String,String> reqAttrs   = new Hashtable<String,String>(2);
    reqAttrs.put("table_name",table);
    if(workspace!=null){
        reqAttrs.put("workspace",workspace);
    }
    String request      = createGenericRequest(requestTag, false, reqAttrs, null);
    conn.sendXMLRequest("xml_request", request);
    String response     = conn.getXMLResponse();
    validateEditResponse(requestTag,response);
    XMLDocument doc     = parse(response);
    String status       = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();
    if(status.equalsIgnoreCase("true")){
        String tableVal = doc.selectSingleNode("/edit_response/"+requestTag).getTextContent();
        return "true".equalsIgnoreCase(tableVal);
    }
    XMLNode errorNode=(XMLNode)doc.selectSingleNode("/edit_response/"+requestTag+"/error");
    if(errorNode!=null){
      parseErrorAndThrowException(errorNode);
    }
    throw new Exception(requestTag + " operation failed, no error message returned");
  }
    
    /**
     * The name is sent as table_name or topology_name, and the two flags as the text true or
     * false.
     */
    @Override
    public boolean disableVersioning(String dataName, boolean isTopology, boolean force, boolean ignoreLastError) throws Exception, MDSException {
        	String requestTag = "disable_versioning";
            Hashtable<String,String> reqAttrs = new Hashtable<String,String>(1);
            
            if(!isTopology)
                reqAttrs.put("table_name", dataName);
            else
                reqAttrs.put("topology_name", dataName);
            reqAttrs.put("force", String.valueOf(force));
            reqAttrs.put("ignore_last_error", String.valueOf(ignoreLastError));
            
            String request = createGenericRequest("disable_versioning", false, reqAttrs, null);
            conn.sendXMLRequest("xml_request", request);
            String response = conn.getXMLResponse();

        	validateEditResponse(requestTag, response);
            XMLDocument doc = this.parse(response);

            String status = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();
            
            if(status.equalsIgnoreCase("true"))
            	return true;
            else {
            	XMLNode errorNode = (XMLNode) doc.selectSingleNode("/edit_response/"+requestTag+"/error");
                if(errorNode != null)
                    parseErrorAndThrowException(errorNode);
                throw new Exception(""+requestTag+" operation failed, no error message returned");	
            }
    }
    
    /**
     * Reads the conflicts between a child workspace and its parent for one table. Each conflict
     * becomes a FeatureConflictDescriptor holding the feature key, the attribute name, the parent
     * and child values and the removed-on-parent and removed-on-child flags.
     */
    @Override
    public Vector<FeatureConflictDescriptor> getTableWorkspaceConflicts(String workspace, String baseTable, String keyColumn) throws Exception, MDSException {
    	String requestTag = "get_workspace_conflicts";
    	        
        Hashtable<String,String> reqAttrs = new Hashtable<String,String>(2);
        reqAttrs.put("child_workspace", workspace);
        reqAttrs.put("table_name", baseTable);
        reqAttrs.put("key_attribute", keyColumn);
        
        String request = createGenericRequest("get_workspace_conflicts", false, reqAttrs, null);
        conn.sendXMLRequest("xml_request", request);
        String response = conn.getXMLResponse();
        
        validateEditResponse(requestTag, response);
        XMLDocument doc = this.parse(response);
        
        String status = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();

        if(status.equalsIgnoreCase("true")){
        	NodeList conflictList = doc.selectNodes("/edit_response/"+requestTag+"/conflict");
        	Vector<FeatureConflictDescriptor> fdcVec = new Vector<FeatureConflictDescriptor>(conflictList.getLength());

        	for(int i = 0; i < conflictList.getLength(); i++) {
        		XMLNode conflict = (XMLNode) conflictList.item(i);
        		
        		// Every conflict must carry a non-empty feature_key; otherwise the call fails with
        		// an exception.
        		String key = conflict.selectSingleNode("feature_key").getFirstChild().getNodeValue();
        		
        		Object parValue = null;
                Object childValue = null;
                
        		// The optional spatial_type attribute chooses how the two values are decoded.
        		NamedNodeMap fA = conflict.selectSingleNode("feature_attribute").getAttributes();
        		String attr_name = fA.getNamedItem("name").getNodeValue();
        		String attr_spatial_type = null;
        		if(fA.getNamedItem("spatial_type") != null)
        			attr_spatial_type = fA.getNamedItem("spatial_type").getNodeValue();
        		//attr_spatial type can be: no attribute, geometry, annotation, topofeature
        		
        		if(attr_spatial_type != null) {
        			// Geometry values are decoded from GML, annotation values from the XML of
        			// their first child, and topofeature values are kept as plain text.
        			if(attr_spatial_type.equalsIgnoreCase("geometry")) {
        				//parse geom
            			parValue = GMLGeometryUtils.parseGML(conflict.selectSingleNode("parent_workspace_value"));
            			// An unrecognized spatial_type leaves both values null.
            			childValue = GMLGeometryUtils.parseGML(conflict.selectSingleNode("child_workspace_value"));
        			} else if(attr_spatial_type.equalsIgnoreCase("annotation")) {
        				//parse anno
        				parValue = AnnotationText.fromXMLNodeToAnnotationText(conflict.selectSingleNode("parent_workspace_value").getFirstChild());
                        childValue = AnnotationText.fromXMLNodeToAnnotationText(conflict.selectSingleNode("child_workspace_value").getFirstChild());
        			} else if(attr_spatial_type.equalsIgnoreCase("topofeature")) {
                        parValue  = conflict.selectSingleNode("parent_workspace_value").getFirstChild().getNodeValue();
                        childValue  = conflict.selectSingleNode("child_workspace_value").getFirstChild().getNodeValue();
        			}
        		} else {
        			//spatial_type was not specified, values are plain text
        			parValue = conflict.selectSingleNode("parent_workspace_value").getFirstChild().getNodeValue();
                    // With no spatial_type both values are plain text, and both elements must have
                    // content.
                    childValue = conflict.selectSingleNode("child_workspace_value").getFirstChild().getNodeValue();
        		}
        		
        		// The removed flags are kept as text rather than booleans.
        		String remPar = conflict.selectSingleNode("removed_on_parent").getFirstChild().getNodeValue();
                String remChild = conflict.selectSingleNode("removed_on_child").getFirstChild().getNodeValue();

                fdcVec.add(new FeatureConflictDescriptor(key, attr_name, parValue, childValue, remPar, remChild, null));
        	}
        	return fdcVec;
        } else {
            XMLNode errorNode = (XMLNode) doc.selectSingleNode("/edit_response/"+requestTag+"/error");
            if(errorNode != null)
                parseErrorAndThrowException(errorNode);
            throw new Exception(""+requestTag+" operation failed, no error message returned");
        }
    }
    
    /**
     * Sends the chosen resolution for each conflict that has a resolve workspace and returns how
     * many were sent. Conflicts are grouped by feature key so each key appears once in the
     * request.
     */
    @Override
    public int resolveTableWorkspaceConflicts(String workspace, String baseTable, String keyAttribute, Vector<FeatureConflictDescriptor> conflicts) throws Exception, MDSException {
    	String requestTag = "resolve_workspace_conflicts"; 
    	
    	Hashtable<String, StringBuilder> requestHash = new Hashtable<String, StringBuilder>();
        int toSolve = 0;

    	for(int i = 0; i < conflicts.size(); i++) {
    		FeatureConflictDescriptor fcd = conflicts.get(i);

    		// Descriptors with no resolve workspace are skipped and not counted.
    		if(fcd.getResolveWorkspace() != null) {
        		StringBuilder rB;
        		// The first resolution for a key opens its feature element; later ones for the
        		// same key are appended to it. Three descriptors, two resolved for key 7 and one
        		// unresolved, give one feature element with two resolve_conflict children and a
        		// count of 2.
        		if(!requestHash.containsKey(fcd.getKey())) {
                    rB = new StringBuilder("\t\t<feature>\n");
                    rB.append("\t\t\t<key_value>"+fcd.getKey()+"</key_value>\n");
                    requestHash.put(fcd.getKey(), rB);
                } else {
                    rB = requestHash.get(fcd.getKey());
                }

        		rB.append("\t\t\t<resolve_conflict>\n");
                rB.append("\t\t\t\t<attribute_name>"+fcd.getAttribute()+"</attribute_name>\n"); 

                //spatial_type is only written for geometry and annotation values
        		Object resolveValue = null;
        		// child, in any case, selects the child workspace value (YES); any other text
        		// selects the parent (NO).
        		if(fcd.getResolveWorkspace().equalsIgnoreCase("child")) {
        			resolveValue = fcd.getChildValue();
        			rB.append("\t\t\t\t<use_workspace_value>YES</use_workspace_value>\n");
        		}else{
        			resolveValue = fcd.getParentValue();
        			rB.append("\t\t\t\t<use_workspace_value>NO</use_workspace_value>\n");
        		}
            
        		// Only the type of the chosen value is sent, as geometry or annotationtext, and
        		// nothing for plain values.
        		if(resolveValue instanceof JGeometry) {
        			rB.append("\t\t\t\t<spatial_type>geometry</spatial_type>\n");
        		} else if (resolveValue instanceof AnnotationText) {
                    rB.append("\t\t\t\t<spatial_type>annotationtext</spatial_type>\n");
        		}
            
        		rB.append("\t\t\t</resolve_conflict>\n");
            
        		toSolve++;
        	}
    	}

        // Each group is closed here; Hashtable order decides the order of features in the request.
        StringBuilder fullReqBuilder = new StringBuilder();
        for(StringBuilder rB : requestHash.values()) {
            rB.append("\t\t</feature>\n");
            fullReqBuilder.append(rB);
        }
                
        Hashtable<String,String> reqAttrs = new Hashtable<String,String>(2);
        reqAttrs.put("child_workspace", workspace);
        reqAttrs.put("table_name", baseTable);
        reqAttrs.put("key_attribute", keyAttribute);
        
        String request = createGenericRequest("resolve_workspace_conflicts", false, reqAttrs, fullReqBuilder);
        conn.sendXMLRequest("xml_request", request);
        String response = conn.getXMLResponse();
        
        validateEditResponse(requestTag, response);
        XMLDocument doc = this.parse(response);
        
        String status = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();

        // The count returned is the number of resolutions sent, not a figure taken from the reply.
        if(status.equalsIgnoreCase("true"))
        	return toSolve;
        else {
        	XMLNode errorNode = (XMLNode) doc.selectSingleNode("/edit_response/"+requestTag+"/error");
            if(errorNode != null)
                parseErrorAndThrowException(errorNode);
            throw new Exception(""+requestTag+" operation failed, no error message returned");	
        }
    }
    
    /**
     * The session name is sent as the child workspace to merge for the named table.
     */
    @Override
    public boolean mergeTableWorkspaces(String sessionName, String layerName) throws Exception, MDSException {
        String requestTag = "merge_workspaces";
        Hashtable<String,String> reqAttrs = new Hashtable<String,String>(2);
        
        reqAttrs.put("child_workspace", sessionName);
        reqAttrs.put("table_name", layerName);
        
        String request = createGenericRequest("merge_workspaces", false, reqAttrs, null);
        conn.sendXMLRequest("xml_request", request);
        String response = conn.getXMLResponse();
        
        validateEditResponse(requestTag, response);
        XMLDocument doc = this.parse(response);
        
        String status = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();

        if(status.equalsIgnoreCase("true"))
            return true;
        else {
            XMLNode errorNode = (XMLNode) doc.selectSingleNode("/edit_response/"+requestTag+"/error");
            if(errorNode != null)
                parseErrorAndThrowException(errorNode);
            throw new Exception(""+requestTag+" operation failed, no error message returned");
        }
    }
    
    /**
     * Returns the names of layers modified in the session's workspace, or null when the reply's
     * modified attribute is false.
     */
    @Override
    public String[] getSessionWorkspaceModifiedLayers(String sessionName) throws Exception, MDSException {
    	String requestTag = "is_session_workspace_modified";
        Hashtable<String,String> reqAttrs = new Hashtable<String,String>(2);
        
        reqAttrs.put("session_name", sessionName);
        
        String request = createGenericRequest("is_session_workspace_modified", false, reqAttrs, null);
        conn.sendXMLRequest("xml_request", request);
        String response = conn.getXMLResponse();
        
        validateEditResponse(requestTag, response);
        XMLDocument doc = this.parse(response);
        
        String status = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();

        if(status.equalsIgnoreCase("true")) {
        	// The modified attribute is required on success; a reply that says true but lists no
        	// layers is treated as inconsistent and throws.
        	String modified = doc.selectSingleNode("/edit_response/"+requestTag+"/@modified").getNodeValue();
        	if(modified.equalsIgnoreCase("false"))
        		return null;
        	else {
            	Node layersNode = doc.selectSingleNode("/edit_response/"+requestTag+"/layers");
                
                if(layersNode == null || layersNode.getFirstChild() == null)
                	throw new Exception(""+requestTag+" inconsistent response, no layers returned but modified is true.");
                
                String layers = layersNode.getFirstChild().getNodeValue();
                
            	if(layers == null)
            		throw new Exception(""+requestTag+" inconsistent response, no layers returned but modified is true.");
            	
            	ArrayList lys = Util.splitBy(layers, ",");
            	
            	if(lys == null || lys.size() == 0)
            		throw new Exception(""+requestTag+" inconsistent response, no layers returned but modified is true.");
            	
            	return (String[]) lys.toArray(new String[lys.size()]);
        	}
        } else {
            XMLNode errorNode = (XMLNode) doc.selectSingleNode("/edit_response/"+requestTag+"/error");
            if(errorNode != null)
                parseErrorAndThrowException(errorNode);
            throw new Exception(""+requestTag+" operation failed, no error message returned");
        }
    }
    
    /**
     * Returns the tables modified in a workspace, or null. A successful reply without a tables
     * element falls through to the final null.
     */
    @Override
    public String[] getModifiedTablesForWorkspace(String workspaceName) throws Exception, MDSException {
    	String requestTag = "get_modified_tables_for_workspace";
        Hashtable<String,String> reqAttrs = new Hashtable<String,String>(2);
        
        reqAttrs.put("workspace_name", workspaceName);

        String request = createGenericRequest("get_modified_tables_for_workspace", false, reqAttrs, null);
        conn.sendXMLRequest("xml_request", request);
        String response = conn.getXMLResponse();
        
        validateEditResponse(requestTag, response);
        XMLDocument doc = this.parse(response);
        
        String status = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();

        if(status.equalsIgnoreCase("true")) {
        	Node tablesNode = doc.selectSingleNode("/edit_response/"+requestTag+"/tables");
            
            if(tablesNode != null && tablesNode.getFirstChild() != null) {
                String tables= tablesNode.getFirstChild().getNodeValue();
            	if(tables == null)
                    return null;
                ArrayList tbs = Util.splitBy(tables, ",");
                if(tbs == null || tbs.size() == 0)
                    return null;

                return (String[]) tbs.toArray(new String[tbs.size()]);
            }
        } else {
            XMLNode errorNode = (XMLNode) doc.selectSingleNode("/edit_response/"+requestTag+"/error");
            if(errorNode != null)
                parseErrorAndThrowException(errorNode);
            throw new Exception(""+requestTag+" operation failed, no error message returned");
        }
        return null;
    }
    
    /**
     * Same shape as getModifiedTablesForWorkspace, reading a workspaces child for one table.
     */
    @Override
    public String[] getModifiedWorkspacesForTable(String tableName) throws Exception, MDSException {
    	String requestTag = "get_modified_workspaces_for_table";
        Hashtable<String,String> reqAttrs = new Hashtable<String,String>(2);
        
        reqAttrs.put("table_name", tableName);
        
        String request = createGenericRequest("get_modified_workspaces_for_table", false, reqAttrs, null);
        conn.sendXMLRequest("xml_request", request);
        String response = conn.getXMLResponse();
        
        validateEditResponse(requestTag, response);
        XMLDocument doc = this.parse(response);

        String status = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();

        if(status.equalsIgnoreCase("true")) {
        	Node wkspNode = doc.selectSingleNode("/edit_response/"+requestTag+"/workspaces");
            
            if(wkspNode != null && wkspNode.getFirstChild() != null) {
                String workspaces= wkspNode.getFirstChild().getNodeValue();
            	if(workspaces == null)
                    return null;
                ArrayList wks = Util.splitBy(workspaces, ",");
                if(wks == null || wks.size() == 0)
                    return null;

                return (String[]) wks.toArray(new String[wks.size()]);
            }
        } else {
            XMLNode errorNode = (XMLNode) doc.selectSingleNode("/edit_response/"+requestTag+"/error");
            if(errorNode != null)
                parseErrorAndThrowException(errorNode);
            throw new Exception(""+requestTag+" operation failed, no error message returned");
        }
        return null;
    }
    
    /**
     * Same shape again, selecting workspaces by topology name.
     */
    @Override
    public String[] getModifiedWorkspacesForTopology(String topologyName) throws Exception, MDSException {
    	String requestTag = "get_modified_workspaces_for_topology";
        Hashtable<String,String> reqAttrs = new Hashtable<String,String>(2);
        
        reqAttrs.put("topology_name", topologyName);
        
        String request = createGenericRequest("get_modified_workspaces_for_topology", false, reqAttrs, null);
        conn.sendXMLRequest("xml_request", request);
        String response = conn.getXMLResponse();
        
        validateEditResponse(requestTag, response);
        XMLDocument doc = this.parse(response);

        String status = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();

        if(status.equalsIgnoreCase("true")) {
        	Node wkspNode = doc.selectSingleNode("/edit_response/"+requestTag+"/workspaces");
            
            if(wkspNode != null && wkspNode.getFirstChild() != null) {
                String workspaces= wkspNode.getFirstChild().getNodeValue();
            	if(workspaces == null)
                    return null;
                ArrayList wks = Util.splitBy(workspaces, ",");
                if(wks == null || wks.size() == 0)
                    return null;

                return (String[]) wks.toArray(new String[wks.size()]);
            }
        } else {
            XMLNode errorNode = (XMLNode) doc.selectSingleNode("/edit_response/"+requestTag+"/error");
            if(errorNode != null)
                parseErrorAndThrowException(errorNode);
            throw new Exception(""+requestTag+" operation failed, no error message returned");
        }
        return null;
    }
    
    /**
     * Lists versioned tables as comma-separated text of a tables child, or null when there are
     * none.
     */
    @Override
    public String[] getVersionedTables() throws Exception, MDSException{
    	String requestTag = "get_versioned_tables";
        Hashtable<String,String> reqAttrs = new Hashtable<String,String>(2);
        
        String request = createGenericRequest("get_versioned_tables", false, reqAttrs, null);
        conn.sendXMLRequest("xml_request", request);
        String response = conn.getXMLResponse();
        
        validateEditResponse(requestTag, response);
        XMLDocument doc = this.parse(response);

        String status = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();

        if(status.equalsIgnoreCase("true")) {
        	Node tablesNode = doc.selectSingleNode("/edit_response/"+requestTag+"/tables");
            
            if(tablesNode != null && tablesNode.getFirstChild() != null) {
                String tables= tablesNode.getFirstChild().getNodeValue();
            	if(tables == null)
                    return null;
                ArrayList tbs = Util.splitBy(tables, ",");
                if(tbs == null || tbs.size() == 0)
                    return null;

                return (String[]) tbs.toArray(new String[tbs.size()]);
            }
        } else {
            XMLNode errorNode = (XMLNode) doc.selectSingleNode("/edit_response/"+requestTag+"/error");
            if(errorNode != null)
                parseErrorAndThrowException(errorNode);
            throw new Exception(""+requestTag+" operation failed, no error message returned");
        }
        return null;
    }
    
    /**
     * The reply's first child text is split on commas; GEOM,SHAPE gives [GEOM, SHAPE], and
     * String.split drops trailing empty entries.
     */
    @Override
    public String[] getGeometryAttributes(String table) throws Exception, MDSException {
    	String requestTag = "get_geometry_attributes";
        Hashtable<String,String> reqAttrs = new Hashtable<String,String>(1);
        
        reqAttrs.put("table", table);

        String request = createGenericRequest(requestTag, false, reqAttrs, null);
        conn.sendXMLRequest("xml_request", request);
        String response = conn.getXMLResponse();
        
        validateEditResponse(requestTag, response);
        XMLDocument doc = this.parse(response);

        String status = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();
        if(status.equalsIgnoreCase("true"))
        	return doc.selectSingleNode("/edit_response/"+requestTag).getFirstChild().getNodeValue().split(",");
        else {
            XMLNode errorNode = (XMLNode) doc.selectSingleNode("/edit_response/"+requestTag+"/error");
            if(errorNode != null)
                parseErrorAndThrowException(errorNode);
            throw new Exception(""+requestTag+" operation failed, no error message returned");
        }
    }
    
    /**
     * Same parsing as getGeometryAttributes, for the non-complex attributes of the table.
     */
    @Override
    public String[] getNonComplexAttributes(String table) throws Exception, MDSException {
    	String requestTag = "get_noncomplex_attributes";
        Hashtable<String,String> reqAttrs = new Hashtable<String,String>(1);
        
        reqAttrs.put("table", table);

        String request = createGenericRequest(requestTag, false, reqAttrs, null);
        conn.sendXMLRequest("xml_request", request);
        String response = conn.getXMLResponse();
        
        validateEditResponse(requestTag, response);
        XMLDocument doc = this.parse(response);

        String status = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();

        if(status.equalsIgnoreCase("true"))
        	return doc.selectSingleNode("/edit_response/"+requestTag).getFirstChild().getNodeValue().split(",");
        else {
			XMLNode errorNode = (XMLNode) doc.selectSingleNode("/edit_response/"+requestTag+"/error");
	        if(errorNode != null)
	            parseErrorAndThrowException(errorNode);
	        throw new Exception(""+requestTag+" operation failed, no error message returned");
        }
    }  
   
    /**
     * Lists predefined themes in two requests on one connection to the /omserver endpoint. The
     * first request returns full metadata and must succeed; the second adds name and type only for
     * the customgeom, wfs, wms and wmts kinds, and if it fails the first list is returned alone.
     */
    @Override
    public Vector<MVThemeMetadata> getMapViewerThemesMetadata() throws Exception
    {
        String dsrc = dataSource.getConnectionProperties().getProperty("dataSource");
        StringBuilder request = new StringBuilder("<?xml version=\"1.0\" standalone=\"yes\"?>\n");
        request.append("<non_map_request>\n");
        request.append("\t<list_predefined_themes_metadata data_source=\""+dsrc+"\"/>\n");
        request.append("</non_map_request>");
        
        HttpConnection omsconn = new HttpConnection();
        String url = dataSource.getConnectionProperties().getProperty("serverURL") +"/omserver";
        // A failed connect throws at once, before anything was sent.
        if(!omsconn.connect(url))
            throw new Exception("Could not connect to the mapviewer server at: "+url);
        
        omsconn.setContentTypeProperty("application/x-www-form-urlencoded");
        String response = null;
        // The connection is closed here only on failure, so a successful exchange leaves it open
        // for the second request.
        boolean reqException = false;
        try
        {
            omsconn.sendXMLRequest("xml_request",request.toString());
            response = omsconn.getXMLResponse(); 
        }
        catch (Exception e)
        {
            reqException = true;
            throw e;
        }
        finally
        {
            if(reqException)
            	omsconn.disConnect();
        }
        
        Vector<MVThemeMetadata> themeVec = new Vector<MVThemeMetadata>();
        XMLDocument doc = null;
        try
        {
        doc = parse(response);
        // Catalog replies use a succeed attribute, not the success attribute of edit replies.
        String succeed = doc.selectSingleNode("/non_map_response/predefined_theme_metadata_list/@succeed").getNodeValue();
        if(succeed.equalsIgnoreCase("true"))
        {
            NodeList themeList = doc.selectNodes("/non_map_response/predefined_theme_metadata_list/predefined_theme");
            for (int i = 0; i < themeList.getLength(); i++)
            {
              XMLNode theme = (XMLNode)themeList.item(i);
              String name = theme.getAttributes().getNamedItem("name").getNodeValue();
              
              // Every one of these children is required and trimmed; a missing one ends the whole
              // listing with an exception.
              String type = theme.selectSingleNode("type").getFirstChild().getNodeValue().trim();
              String base_table = theme.selectSingleNode("base_table").getFirstChild().getNodeValue().trim();
              String spatial_column = theme.selectSingleNode("spatial_column").getFirstChild().getNodeValue().trim();
              String srid = theme.selectSingleNode("srid").getFirstChild().getNodeValue().trim();
              String xmin = theme.selectSingleNode("xmin").getFirstChild().getNodeValue().trim();
              String xmax = theme.selectSingleNode("xmax").getFirstChild().getNodeValue().trim();
              String xtolerance = theme.selectSingleNode("xtolerance").getFirstChild().getNodeValue().trim();
              String ymin = theme.selectSingleNode("ymin").getFirstChild().getNodeValue().trim();
              String ymax = theme.selectSingleNode("ymax").getFirstChild().getNodeValue().trim();
              String ytolerance = theme.selectSingleNode("ytolerance").getFirstChild().getNodeValue().trim();
              
              MVThemeMetadata mvtm = new MVThemeMetadata();
              mvtm.setName(name);
              mvtm.setType(type);
              mvtm.setBaseTable(base_table);
              mvtm.setSpatialColumn(spatial_column);
              // The SRID must be an int and the extent and tolerance values must be doubles.
              mvtm.setSRID(Integer.parseInt(srid));
              mvtm.setXMin(Double.parseDouble(xmin));
              mvtm.setXMax(Double.parseDouble(xmax));
              mvtm.setXTolerance(Double.parseDouble(xtolerance));
              mvtm.setYMin(Double.parseDouble(ymin));
              mvtm.setYMax(Double.parseDouble(ymax));
              mvtm.setYTolerance(Double.parseDouble(ytolerance));
              themeVec.add(mvtm);
            }
        }        
        else
        {
            throw new Exception("Server returned success=false");
        }
        }
        catch (Exception e)
        {
            // The finally block above has already run, so a failure here closes the connection
            // itself before passing the error on.
            omsconn.disConnect();
            throw e;
        }

        //now get the customgeom, wfs, wms, and wmts themes
        request = new StringBuilder("<?xml version=\"1.0\" standalone=\"yes\"?>\n");
        // Asks only for the listed theme kinds; the names returned are merged below.
        request.append("<non_map_request>\n");
        request.append("\t<list_predefined_themes_type data_source=\""+dsrc+"\" types=\"customgeom,wfs,wms,wmts\"/>\n");
        request.append("</non_map_request>");
       
        reqException = false;
        try
        {
            omsconn.sendXMLRequest("xml_request",request.toString());
            response = omsconn.getXMLResponse(); 
        }
        catch (Exception e)
        {
            // A failure of the second request is swallowed, and the themes from the first request
            // are returned.
            reqException = true;         
        }
        finally
        {
            // The connection is always closed after the second exchange.
            omsconn.disConnect();
        }
        
        if(reqException)
            return themeVec;
        
        doc = parse(response);
        String succeed = doc.selectSingleNode("/non_map_response/predefined_theme_type_list/@succeed").getNodeValue();
        if(succeed.equalsIgnoreCase("true"))
        {
            NodeList themeList = doc.selectNodes("/non_map_response/predefined_theme_type_list/predefined_theme");
            for (int i = 0; i < themeList.getLength(); i++)
            {
              XMLNode theme = (XMLNode)themeList.item(i);
              String name = theme.getAttributes().getNamedItem("name").getNodeValue();
              String type = theme.getAttributes().getNamedItem("type").getNodeValue();
              
              // Names are compared ignoring case, so a theme Roads from the first list suppresses
              // ROADS from the second.
              boolean exists = false;
              int size = themeVec.size();
              for(int j = 0; j<size;j++)
              {
                  if(themeVec.get(j).getName().equalsIgnoreCase(name))
                  {
                      exists = true;
                      break;
                  }
              }
              
              //if it already exists in the vector then ignore.
              if(exists)
                  continue;
              
              // These themes carry only name and type; their other metadata fields stay at their
              // defaults.
              MVThemeMetadata mvtm = new MVThemeMetadata();
              mvtm.setName(name);
              mvtm.setType(type);
              themeVec.add(mvtm);
            }
        }

        return themeVec;
    }
    
    /**
     * Lists tile layers with their SRID and bounds from the /omserver endpoint, closing the
     * connection right after the exchange.
     */
    @Override
    public Vector<MVTileLayerMetadata> getMapViewerTileLayersMetadata() throws Exception
    {
        StringBuilder request = new StringBuilder("<?xml version=\"1.0\" standalone=\"yes\"?>\n");
        request.append("<non_map_request>\n");
        request.append("\t<list_tile_layers data_source=\""+dataSource.getConnectionProperties().getProperty("dataSource")+"\"/>\n");
        request.append("</non_map_request>");
        
        HttpConnection omsconn = new HttpConnection();
        String url = dataSource.getConnectionProperties().getProperty("serverURL") +"/omserver";
        if(!omsconn.connect(url))
            throw new Exception("Could not connect to the mapviewer server at: "+url);
        
        omsconn.setContentTypeProperty("application/x-www-form-urlencoded");
        String response = null;
        try
        {
            omsconn.sendXMLRequest("xml_request",request.toString());
            response = omsconn.getXMLResponse(); 
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            omsconn.disConnect();
        }
        
        XMLDocument doc = parse(response);
        String succeed = doc.selectSingleNode("/non_map_response/tile_layer_list/@succeed").getNodeValue();
        if(succeed.equalsIgnoreCase("true"))
        {
            NodeList tileList = doc.selectNodes("/non_map_response/tile_layer_list/tile_layer");
            Vector<MVTileLayerMetadata> tileVec = new Vector<MVTileLayerMetadata>(tileList.getLength());
            for (int i = 0; i < tileList.getLength(); i++)
            {
              XMLNode tile = (XMLNode)tileList.item(i);
              // Each tile layer element must have all six attributes, and srid must be an int.
              String name = tile.getAttributes().getNamedItem("name").getNodeValue();
              String srid = tile.getAttributes().getNamedItem("srid").getNodeValue();
              String xmin = tile.getAttributes().getNamedItem("minx").getNodeValue();
              String ymin = tile.getAttributes().getNamedItem("miny").getNodeValue();
              String xmax = tile.getAttributes().getNamedItem("maxx").getNodeValue();
              String ymax = tile.getAttributes().getNamedItem("maxy").getNodeValue();
              MVTileLayerMetadata mvtl = new MVTileLayerMetadata();
              mvtl.setName(name);
              mvtl.setSRID(Integer.parseInt(srid));
              // A bound whose text is NaN is left unset rather than parsed.
              if(xmin != null && !xmin.equals("NaN"))
                  mvtl.setMinX(Double.parseDouble(xmin));
              if(ymin != null && !ymin.equals("NaN"))
                  mvtl.setMinY(Double.parseDouble(ymin));
              if(xmax != null && !xmax.equals("NaN"))
                  mvtl.setMaxX(Double.parseDouble(xmax));
              if(ymax != null && !ymax.equals("NaN"))
                  mvtl.setMaxY(Double.parseDouble(ymax));
              tileVec.add(mvtl);
            }
            return tileVec;
        }
        else
            throw new Exception("Server returned success=false");
    }
      
    /**
     * Lists spatial tables with name, type, spatial column, SRID and owner.
     */
    @Override
    public Vector<SpatialTableMetadata> getSpatialTablesMetadata() throws Exception, MDSException
    {
        String requestTag = "get_spatial_table_metadata";
        String request = createGenericRequest(requestTag, false, null,null);
        conn.sendXMLRequest("xml_request",request);
        String response = conn.getXMLResponse(); 
        
        validateEditResponse(requestTag, response);
        
        XMLDocument doc = parse(response);
        String status = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();
        if(status.equalsIgnoreCase("true"))
        {
            NodeList tableList = doc.selectNodes("/edit_response/"+requestTag+"/spatial_table");
            Vector<SpatialTableMetadata> stmVec = new Vector<SpatialTableMetadata>(tableList.getLength());
            for (int i = 0; i < tableList.getLength(); i++)
            {
              XMLNode table = (XMLNode)tableList.item(i);
              // All five children are required; a missing one ends the call with an exception.
              String name = table.selectSingleNode("name").getFirstChild().getNodeValue();
              String type = table.selectSingleNode("type").getFirstChild().getNodeValue();
              String spatialColumn = table.selectSingleNode("spatial_column").getFirstChild().getNodeValue();
              String srid = table.selectSingleNode("srid").getFirstChild().getNodeValue();
              String owner = table.selectSingleNode("owner").getFirstChild().getNodeValue();
              //skip tables whose name ends in _LT
              if(!name.toUpperCase().endsWith("_LT"))
              {
                  SpatialTableMetadata stm = new SpatialTableMetadata();
                  stm.setName(name);
                  stm.setType(type);
                  stm.setSpatialColumn(spatialColumn);
                  stm.setSRID(Integer.parseInt(srid));
                  stm.setOwner(owner);
                  stmVec.add(stm);
              } 
            }
            return stmVec;
        }
        else
        {
            XMLNode errorNode = (XMLNode)doc.selectSingleNode("/edit_response/"+requestTag+"/error");
            if(errorNode != null)
                parseErrorAndThrowException(errorNode);
            throw new Exception(requestTag +" operation failed, no error message returned");
        }
    }  
    
    /**
     * Creates a session; version_enabled is always sent as true or false, and the description only
     * when it is non-null.
     */
    @Override
    public boolean createEditSession(String sessionName, String description, boolean versionEnabled) throws Exception, MDSException
    {
        String requestTag = "create_session";
        Hashtable<String,String> reqAttrs = new Hashtable<String,String>(1);
        reqAttrs.put("session_name", sessionName);
        if(description != null)
            reqAttrs.put("description", description);
        if(!versionEnabled)
            reqAttrs.put("version_enabled", "false");
        else
            reqAttrs.put("version_enabled", "true");
        
        String request = createGenericRequest(requestTag, false, reqAttrs, null);
        
        conn.sendXMLRequest("xml_request",request);
        String response = conn.getXMLResponse(); 
        
        validateEditResponse(requestTag, response);
        
        XMLDocument doc = parse(response);
        String status = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();
        if(status.equalsIgnoreCase("true"))
            return true;
        else
        {
            XMLNode errorNode = (XMLNode)doc.selectSingleNode("/edit_response/"+requestTag+"/error");
            if(errorNode != null)
                parseErrorAndThrowException(errorNode);
            throw new Exception(requestTag +" operation failed, no error message returned");
        }
    }
    
    /**
     * Removes the named session; true on success, an exception otherwise.
     */
    @Override
    public boolean removeEditSession(String sessionName) throws Exception, MDSException
    {
        String requestTag = "remove_session";
        Hashtable<String,String> reqAttrs = new Hashtable<String,String>(1);
        reqAttrs.put("session_name", sessionName);
        
        String request = createGenericRequest(requestTag, false, reqAttrs, null);
        
        conn.sendXMLRequest("xml_request",request);
        String response = conn.getXMLResponse(); 
        
        validateEditResponse(requestTag, response);
        
        XMLDocument doc = parse(response);
        String status = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();
        if(status.equalsIgnoreCase("true"))
            return true;
        else
        {
            XMLNode errorNode = (XMLNode)doc.selectSingleNode("/edit_response/"+requestTag+"/error");
            if(errorNode != null)
                parseErrorAndThrowException(errorNode);
            throw new Exception(requestTag +" operation failed, no error message returned");
        }
    }
    
    /**
     * Sends the session's XML from SessionXMLUtils followed by description, area and status
     * elements.
     */
    @Override
    public boolean updateEditSession(MDSEditSession editSession) throws Exception, MDSException
    {
        String requestTag = "update_session_attributes";        
        // The session XML is followed by sibling elements for description, area and status. The
        // description is user text, so it is escaped.
        StringBuilder xmlChild  = new StringBuilder(SessionXMLUtils.sessionToXMLString(editSession));
        xmlChild.append("<description>"+xmlEscapeValue(editSession.getDescription())+"</description>\n");
        
        // Without an area the element holds the text null; otherwise the rectangle is sent as GML
        // in the session's SRID.
        String areaStr = "null";
        Rectangle2D area = editSession.getArea();
        if(area != null)
            areaStr = toGML(new JGeometry(area.getMinX(),area.getMinY(),area.getMaxX(),area.getMaxY(),editSession.getSRID()));
        xmlChild.append("<area>"+areaStr+"</area>\n");
        xmlChild.append("<status>"+editSession.getStatus()+"</status>\n");
        
        Hashtable<String,String> reqAttrs = new Hashtable<String,String>(1);
        reqAttrs.put("session_name", editSession.getName());
        
        String request = createGenericRequest(requestTag, false, reqAttrs, xmlChild);
    
        // This request alone is URL-encoded as UTF-8 before sending, so the server receives
        // percent-encoded text.
        conn.sendXMLRequest("xml_request",URLEncoder.encode(request,"UTF-8"));
        String response = conn.getXMLResponse(); 
        
        validateEditResponse(requestTag, response);
        
        XMLDocument doc = parse(response);
        String success = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();
        if(success.equalsIgnoreCase("true"))
            return true;
        else
        {
            XMLNode errorNode = (XMLNode)doc.selectSingleNode("/edit_response/"+requestTag+"/error");
            if(errorNode != null)
                parseErrorAndThrowException(errorNode);
            throw new Exception(requestTag +" operation failed, no error message returned");
        }
    }
    
    /**
     * Sends the scale, expression and text attributes held in the metadata object; the table and
     * spatial column are required.
     */
    public boolean updateAnnotationTextMetadata(AnnotationTextMetadata atmd) throws Exception, MDSException
    {
        String requestTag = "update_annotation_text_metadata";
        String table = atmd.getName();
        String column = atmd.getSpatialColumn();
        
        if(table == null || column == null)
            throw new Exception("The table or the column in the metadata is null.");
        Hashtable<String,String> reqAttrs = new Hashtable<String,String>(2);
        reqAttrs.put("table", table);
        reqAttrs.put("column", column);
        
        StringBuilder reqChild = new StringBuilder();

        // A NaN base scale is left out.
        if(!Double.isNaN(atmd.getMapBaseScale()))
            reqChild.append("\t<base_scale>"+atmd.getMapBaseScale()+"</base_scale>\n");
        // The text expression is inserted as escaped element text.
        if(atmd.getTextExpression() != null)
            reqChild.append("\t<text_expression>"+xmlEscapeValue(atmd.getTextExpression())+"</text_expression>\n");
        // The text attributes are wrapped in CDATA so their markup passes through unchanged.
        if(atmd.getTextAtttributes() != null)
            reqChild.append("\t<text_attributes><![CDATA["+atmd.getTextAtttributes()+"]]></text_attributes>\n");
        
        String request = createGenericRequest(requestTag, false, reqAttrs, reqChild);
        conn.sendXMLRequest("xml_request",request);
        String response = conn.getXMLResponse(); 
        
        validateEditResponse(requestTag, response);
        
        XMLDocument doc = parse(response);
        String status = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();
        if(status.equalsIgnoreCase("true"))
            return true;
        else
        {
            XMLNode errorNode = (XMLNode)doc.selectSingleNode("/edit_response/"+requestTag+"/error");
            if(errorNode != null)
                parseErrorAndThrowException(errorNode);
            throw new Exception(requestTag +" operation failed, no error message returned");
        }
    }
    
    /**
     * Returns the session names as comma-separated text, and an empty array, not null, when there
     * are none.
     */
    @Override
    public String[] getEditorSessions() throws Exception, MDSException
    {
        String requestTag = "get_editor_sessions";
        String request = createGenericRequest(requestTag, false, null,null);
        conn.sendXMLRequest("xml_request",request);
        String response = conn.getXMLResponse(); 
        
        validateEditResponse(requestTag, response);
        
        XMLDocument doc = parse(response);
        String status = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();
        if(status.equalsIgnoreCase("true"))
        {
           Node sessions =  doc.selectSingleNode("/edit_response/"+requestTag).getFirstChild();
           if(sessions == null) 
               return new String[]{};
           return sessions.getNodeValue().split(","); 
        }
        else
        {
            XMLNode errorNode = (XMLNode)doc.selectSingleNode("/edit_response/"+requestTag+"/error");
            if(errorNode != null)
                parseErrorAndThrowException(errorNode);
            throw new Exception(requestTag +" operation failed, no error message returned");
        }
    }

    /**
     * Only checks that the text contains edit_response somewhere; a reply that passes can still
     * fail later XPath lookups.
     */
    private void validateEditResponse(String requestTag, String response) throws Exception
    {
        if(requestTag == null || response == null)
            throw new Exception("Invalid edit request ["+requestTag+"] or invalide edit response ["+ response+"].");
        else if(response.indexOf("edit_response") == -1)
        {
            // The raw reply goes to the log at warning level while the exception stays short.
            log.warning("Invalid response for edit request ["+requestTag +"]:\n"+response);
            throw new Exception("Invalid response for edit request ["+requestTag+"]. See log for detailed response.");
        }       
    }
    
    /**
     * Returns the session_definition element printed as XML text.
     */
    @Override
    public String getEditSession(String sessionName) throws Exception, MDSException
    {
        String requestTag = "get_session_definition";
        Hashtable<String,String> reqAttrs = new Hashtable<String,String>(1);
        reqAttrs.put("session_name", sessionName);
        String request = createGenericRequest(requestTag, false, reqAttrs,null);
        conn.sendXMLRequest("xml_request",request);
        
        String response = conn.getXMLResponse();
        validateEditResponse(requestTag, response);
        
        XMLDocument doc = parse(response);
        String success = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();
        if(success.equalsIgnoreCase("true"))
        {
            XMLNode defNode = (XMLNode)doc.selectSingleNode("/edit_response/"+requestTag+"/session_definition");
            StringWriter sw = new StringWriter(200);
            try
            {
                // A printing failure is only printed, and whatever text was written so far is
                // returned.
                defNode.print(new PrintWriter(sw));
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
            return sw.toString();
        }
        else
        {
            XMLNode errorNode = (XMLNode)doc.selectSingleNode("/edit_response/"+requestTag+"/error");
            if(errorNode != null)
                parseErrorAndThrowException(errorNode);
            throw new Exception(requestTag +" operation failed, no error message returned");
        }
    }

    /**
     * Ends the named session; true on success, an exception otherwise.
     */
    @Override
    public boolean endEditingSession(String sessionName) throws Exception, MDSException
    {
        String requestTag = "end_session";
        Hashtable<String,String> reqAttrs = new Hashtable<String,String>(1);
        reqAttrs.put("session_name", sessionName);
        
        String request =  createGenericRequest(requestTag, false, reqAttrs,null);
        conn.sendXMLRequest("xml_request",request);
        
        String response = conn.getXMLResponse();
        validateEditResponse(requestTag, response);
        
        XMLDocument doc = parse(response);
        String success = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();
        if(success.equalsIgnoreCase("true"))
        {
            return true;
        }
        else
        {
            XMLNode errorNode = (XMLNode)doc.selectSingleNode("/edit_response/"+requestTag+"/error");
            if(errorNode != null)
                parseErrorAndThrowException(errorNode);
            throw new Exception(requestTag +" operation failed, no error message returned");
        }
    }

    /**
     * The area is sent as GML inside an area element, so it must be a geometry toGML can encode.
     */
    @Override
    public boolean startEditingSession(String sessionName, JGeometry area) throws Exception, MDSException
    {
        String requestTag = "start_session";
        StringBuilder pReq  = new StringBuilder("<area>\n");
        pReq.append(toGML(area));
        pReq.append("</area>\n");

        Hashtable<String,String> reqAttrs = new Hashtable<String,String>(1);
        reqAttrs.put("session_name", sessionName);
        
        String request = createGenericRequest(requestTag, false, reqAttrs,pReq);
        conn.sendXMLRequest("xml_request",request);
        
        String response = conn.getXMLResponse();
        validateEditResponse(requestTag, response);
        
        XMLDocument doc = parse(response);
        String success = doc.selectSingleNode("/edit_response/"+requestTag+"/@success").getNodeValue();
        if(success.equalsIgnoreCase("true"))
        {
            return true;
        }
        else
        {
            XMLNode errorNode = (XMLNode)doc.selectSingleNode("/edit_response/"+requestTag+"/error");
            if(errorNode != null)
                parseErrorAndThrowException(errorNode);
            throw new Exception(requestTag +" operation failed, no error message returned");
        }
    }

	/**
	 * Asks the server to clear its cached sessions; no attributes are sent.
	 */
	public boolean clearCachedSessions() throws Exception, MDSException {
		String requestTag = "clear_cached_sessions";
		String request = createGenericRequest(requestTag, false, null, null);

		conn.sendXMLRequest("xml_request", request);
		String response = conn.getXMLResponse();
		validateEditResponse(requestTag, response);
		XMLDocument doc = parse(response);
		String success = doc.selectSingleNode("/edit_response/" + requestTag + "/@success").getNodeValue();
		if (success.equalsIgnoreCase("true")) {
			return true;
		} else {
			XMLNode errorNode = (XMLNode) doc.selectSingleNode("/edit_response/" + requestTag + "/error");
			if (errorNode != null)
				parseErrorAndThrowException(errorNode);
			throw new Exception(requestTag + " operation failed, no error message returned");
		}

	}

	/**
	 * Builds attribute metadata for a table: SRID and geodetic flag from spatial_column
	 * attributes, name to Java type for each simple attribute, and the non-null attribute names.
	 */
	public TableAttributesMetadata getTableAttributesMetadata(String table, String spatialColumn, String spatialType) throws Exception, MDSException {
		String requestTag = "get_table_attributes_metadata";

		Hashtable<String, String> reqAttrs = new Hashtable<String, String>(3);
		reqAttrs.put("table", table);
		reqAttrs.put("spatial_column", spatialColumn);
		reqAttrs.put("spatial_type", spatialType);
		String request = createGenericRequest(requestTag, false, reqAttrs, null);

		conn.sendXMLRequest("xml_request", request);
		String response = conn.getXMLResponse();
		validateEditResponse(requestTag, response);
		XMLDocument doc = parse(response);
		String success = doc.selectSingleNode("/edit_response/" + requestTag + "/@success").getNodeValue();
		if (success.equalsIgnoreCase("true")) {
			TableAttributesMetadata tam = new TableAttributesMetadata(table);
			tam.setSpatialColumn(spatialColumn);
			// Both srid and geodetic are required attributes of the spatial_column child.
			tam.setSRID(Long.parseLong(doc.selectSingleNode("/edit_response/" + requestTag + "/spatial_column/@srid").getNodeValue()));
			tam.setGeodeticSRID("true".equalsIgnoreCase(doc.selectSingleNode("/edit_response/" + requestTag + "/spatial_column/@geodetic").getNodeValue()));
			NodeList attrList = doc.selectNodes("/edit_response/" + requestTag + "/simple_attributes/attribute");
			Hashtable<String, String> attrTypes = new Hashtable<String, String>(attrList.getLength());

			for (int i = 0; i < attrList.getLength(); i++) {
				XMLNode attrNode = (XMLNode) attrList.item(i);
				String name = attrNode.selectSingleNode("@name").getNodeValue();
				String type = attrNode.selectSingleNode("@javatype").getNodeValue();
				attrTypes.put(name, type);

			}
			tam.setAttributesJavaType(attrTypes);

			Node nnaNode = doc.selectSingleNode("/edit_response/" + requestTag + "/non_null_attributes");
			if (nnaNode != null) {
				// The non-null list is comma-separated text; when the element is present it must
				// not be empty.
				String nnattrs[] = nnaNode.getFirstChild().getNodeValue().split(",");
				Vector<String> nnAttrsVec = new Vector<String>(nnattrs.length);
				for (int i = 0; i < nnattrs.length; i++)
					nnAttrsVec.add(nnattrs[i]);
				tam.setNonNullAttributes(nnAttrsVec);
			}
			return tam;
		} else {
			XMLNode errorNode = (XMLNode) doc.selectSingleNode("/edit_response/" + requestTag + "/error");
			if (errorNode != null)
				parseErrorAndThrowException(errorNode);
			throw new Exception(requestTag + " operation failed, no error message returned");
		}

	}

	/**
	 * Creates a table from parallel arrays: columns, types and notNull must have the same length,
	 * primaryKey must be non-null, and each spatial metadata entry adds a column element with its
	 * dimensions.
	 */
	public boolean createTable(String tableName, String[] columns, String[] types, boolean notNull[], String primaryKey, Vector<SpatialTableMetadata> spatialMetadata)
			throws Exception, MDSException {
		String requestTag = "create_table";

		Hashtable<String, String> reqAttrs = new Hashtable<String, String>(1);
		reqAttrs.put("table", tableName);

		StringBuilder rB = new StringBuilder("\t\t<table_columns>\n");
		for (int i = 0; i < columns.length; i++) {
			rB.append("\t\t\t<column name=\"" + columns[i] + "\" type=\"" + types[i] + "\"");
			if (notNull[i])
				rB.append(" notnull=\"true\"");
			// The primary key is compared ignoring case, so ID marks a column named id.
			if (primaryKey.equalsIgnoreCase(columns[i]))
				rB.append(" primary_key=\"true\"");
			rB.append("/>\n");
		}
		rB.append("\t\t</table_columns>\n");
		if (spatialMetadata != null && spatialMetadata.size() > 0) {
			rB.append("\t\t<spatial_metadata>\n");
			for (int i = 0; i < spatialMetadata.size(); i++) {
				SpatialTableMetadata stm = spatialMetadata.get(i);
				rB.append("\t\t\t<column name=\"" + stm.getSpatialColumn() + "\" srid=\"" + stm.getSRID() + "\">\n");
				Vector<DimensionInfo> dimInfoVec = stm.getDimensionInfo();
				if (dimInfoVec != null && dimInfoVec.size() > 0) {
					for (int j = 0; j < dimInfoVec.size(); j++) {
						DimensionInfo di = dimInfoVec.get(j);
						// Each dimension is sent with its name, minimum, maximum and tolerance.
						rB.append("\t\t\t\t<dimension name=\"" + di.getName() + "\" min=\"" + di.getMin() + "\" max=\"" + di.getMax() + "\" tolerance=\"" + di.getTolerance()
								+ "\"/>\n");
					}
				}
				rB.append("\t\t\t</column>\n");
			}
			rB.append("\t\t</spatial_metadata>\n");

		}
		String request = createGenericRequest(requestTag, false, reqAttrs, rB);
		conn.sendXMLRequest("xml_request", request);
		String response = conn.getXMLResponse();
		validateEditResponse(requestTag, response);
		XMLDocument doc = parse(response);
		String status = doc.selectSingleNode("/edit_response/" + requestTag + "/@success").getNodeValue();
		if (status.equalsIgnoreCase("true")) {
			return true;
		} else {
			XMLNode errorNode = (XMLNode) doc.selectSingleNode("/edit_response/" + requestTag + "/error");
			if (errorNode != null)
				parseErrorAndThrowException(errorNode);
			throw new Exception(requestTag + " operation failed, no error message returned");
		}
	}



	/**
	 * Returns the extent of a spatial column, or null when the reply has neither srid nor mbr. The
	 * mbr is comma-separated doubles, so 0,0,100,50 gives {0.0, 0.0, 100.0, 50.0}.
	 */
	public SpatialColumnExtent getSpatialColumnExtent(String owner, String tableName, String spatialColumn, String spatialType) throws Exception, MDSException {
		String requestTag = "get_spatialindex_extent";

		Hashtable<String, String> reqAttrs = new Hashtable<String, String>(3);
		reqAttrs.put("table", tableName);
		reqAttrs.put("spatial_column", spatialColumn);
		// Owner and spatial type are sent only when given.
		if (owner != null)
			reqAttrs.put("owner", owner);
		if (spatialType != null)
			reqAttrs.put("spatial_type", spatialType);
		String request = createGenericRequest(requestTag, false, reqAttrs, null);

		conn.sendXMLRequest("xml_request", request);
		String response = conn.getXMLResponse();
		validateEditResponse(requestTag, response);
		XMLDocument doc = parse(response);
		String status = doc.selectSingleNode("/edit_response/" + requestTag + "/@success").getNodeValue();
		if (status.equalsIgnoreCase("true")) {
			if (doc.selectSingleNode("/edit_response/" + requestTag + "/srid") == null && doc.selectSingleNode("/edit_response/" + requestTag + "/mbr") == null)
				return null;
			int srid = Integer.parseInt(doc.selectSingleNode("/edit_response/" + requestTag + "/srid").getFirstChild().getNodeValue());
			String mbrStr[] = doc.selectSingleNode("/edit_response/" + requestTag + "/mbr").getFirstChild().getNodeValue().split(",");
			double mbr[] = new double[mbrStr.length];
			for (int i = 0; i < mbrStr.length; i++)
				mbr[i] = Double.parseDouble(mbrStr[i]);
			SpatialColumnExtent sce = new SpatialColumnExtent();
			sce.setTableName(tableName);
			sce.setColumnName(spatialColumn);
			sce.setSRID(srid);
			sce.setExtent(mbr);
			return sce;
		}
		XMLNode errorNode = (XMLNode) doc.selectSingleNode("/edit_response/" + requestTag + "/error");
		if (errorNode != null)
			parseErrorAndThrowException(errorNode);
		throw new Exception(requestTag + " operation failed, no error message returned");
	}

	/**
	 * Builds an SRS from the server's WKT. oracle_srid and wktext are optional; a missing
	 * oracle_srid falls back to the srid argument, and without WKT the result is null.
	 */
	public SRS getSRS(String srid) throws Exception, MDSException {
		String requestTag = "get_srs";

		Hashtable<String, String> reqAttrs = new Hashtable<String, String>(1);
		reqAttrs.put("srid", "" + srid);
		String request = createGenericRequest(requestTag, false, reqAttrs, null);

		conn.sendXMLRequest("xml_request", request);
		String response = conn.getXMLResponse();
		validateEditResponse(requestTag, response);
		XMLDocument doc = parse(response);
		String status = doc.selectSingleNode("/edit_response/" + requestTag + "/@success").getNodeValue();
		if (status.equalsIgnoreCase("true")) {
			String oracle_srid = null;
			try {
				oracle_srid = doc.selectSingleNode("/edit_response/" + requestTag + "/oracle_srid").getFirstChild().getNodeValue();
			} catch (Exception ex) {
			}
			;
			String wkt = null;
			try {
				wkt = doc.selectSingleNode("/edit_response/" + requestTag + "/wktext").getFirstChild().getNodeValue();
			} catch (Exception ex) {
			}
			;
			if (oracle_srid == null)
				oracle_srid = srid;
			SRS srs = null;
			if (wkt != null && oracle_srid != null) {
				// The SRID must parse as an int here, whether it came from the server or from the
				// argument.
				srs = Util.WKTtoSRS(Integer.parseInt(oracle_srid), wkt);
			}
			return srs;
		}
		XMLNode errorNode = (XMLNode) doc.selectSingleNode("/edit_response/" + requestTag + "/error");
		if (errorNode != null)
			parseErrorAndThrowException(errorNode);
		throw new Exception(requestTag + " operation failed, no error message returned");
	}

	/**
	 * Chooses the encoding by runtime type; any other object, including null, gives an empty
	 * string.
	 */
	private String toGML(Object object) throws Exception {
		if (object instanceof JGeometry)
			return toGML((JGeometry) object);
		if (object instanceof AnnotationText)
			return ((AnnotationText) object).toXML();

		if (object instanceof TopologyGeometry)
			return toGML((TopologyGeometry) object);

		return "";
	}

	/**
	 * Lists base map names from the /omserver endpoint, closing the connection right after the
	 * exchange.
	 */
	public Vector<String> getMapViewerBaseMaps() throws Exception, MDSException {
		StringBuilder request = new StringBuilder("<?xml version=\"1.0\" standalone=\"yes\"?>\n");
		request.append("<non_map_request>\n");
		request.append("\t<list_maps data_source=\"" + dataSource.getConnectionProperties().getProperty("dataSource") + "\"/>\n");
		request.append("</non_map_request>");
		String response;
		HttpConnection omsconn = new HttpConnection();
		String url = dataSource.getConnectionProperties().getProperty("serverURL") + "/omserver";

		if (!omsconn.connect(url))
			throw new Exception("Could not connect to the mapviewer server at: " + url);
		else {
			omsconn.setContentTypeProperty("application/x-www-form-urlencoded");
			try {
				omsconn.sendXMLRequest("xml_request", request.toString());
				response = omsconn.getXMLResponse();
			} catch (Exception e) {
				throw e;
			} finally {
				omsconn.disConnect();
			}
			XMLDocument doc = parse(response);
			String succeed;
			succeed = doc.selectSingleNode("/non_map_response/map_list/@succeed").getNodeValue();
			if (succeed.equalsIgnoreCase("true")) {

				NodeList bmapList = doc.selectNodes("/non_map_response/map_list/map");
				Vector<String> bmapVec = new Vector<String>(bmapList.getLength());
				for (int i = 0; i < bmapList.getLength(); i++) {
					XMLNode theme = (XMLNode) bmapList.item(i);
					String name = theme.getAttributes().getNamedItem("name").getNodeValue();
					bmapVec.add(name);
				}
				return bmapVec;
			} else
				throw new Exception("Server returned success=false");
		}
	}

	/**
	 * A null base map returns null without a request; an empty result is also null.
	 */
	public String[] getMapViewerBasemapThemeNames(String basemap) throws Exception, MDSException {
		if (basemap == null)
			return null;
		StringBuilder request = new StringBuilder("<?xml version=\"1.0\" standalone=\"yes\"?>\n");
		request.append("<non_map_request>\n");
		request.append("\t<list_predefined_themes data_source=\"" + dataSource.getConnectionProperties().getProperty("dataSource") + "\"" + " map=\"" + basemap + "\"/>\n");
		request.append("</non_map_request>");
		String response;
		HttpConnection omsconn = new HttpConnection();
		String url = dataSource.getConnectionProperties().getProperty("serverURL") + "/omserver";

		if (!omsconn.connect(url))
			throw new Exception("Could not connect to the mapviewer server at: " + url);
		else {
			omsconn.setContentTypeProperty("application/x-www-form-urlencoded");
			try {
				omsconn.sendXMLRequest("xml_request", request.toString());
				response = omsconn.getXMLResponse();
			} catch (Exception e) {
				throw e;
			} finally {
				omsconn.disConnect();
			}
			XMLDocument doc = parse(response);
			String succeed;
			succeed = doc.selectSingleNode("/non_map_response/predefined_theme_list/@succeed").getNodeValue();
			if (succeed.equalsIgnoreCase("true")) {

				NodeList bmapList = doc.selectNodes("/non_map_response/predefined_theme_list/predefined_theme");
				Vector<String> bmapVec = new Vector<String>(bmapList.getLength());
				for (int i = 0; i < bmapList.getLength(); i++) {
					XMLNode theme = (XMLNode) bmapList.item(i);
					String name = theme.getAttributes().getNamedItem("name").getNodeValue();
					bmapVec.add(name);
				}
				if (bmapVec.size() == 0)
					return null;
				else
					return bmapVec.toArray(new String[bmapVec.size()]);
			} else
				throw new Exception("Server returned success=false");
		}
	}

	/**
	 * Bounds are sent as text by concatenation, so 10.5 becomes "10.5".
	 */
	public boolean lockTopologyRows(String workspace, String topology, double xmin, double ymin, double xmax, double ymax) throws Exception, MDSException {
		String requestTag = "lock_topology_rows";

		Hashtable<String, String> reqAttrs = new Hashtable<String, String>(1);
		reqAttrs.put("workspace_name", workspace);
		reqAttrs.put("topology_name", topology);
		reqAttrs.put("xmin", "" + xmin);
		reqAttrs.put("ymin", "" + ymin);
		reqAttrs.put("xmax", "" + xmax);
		reqAttrs.put("ymax", "" + ymax);
		String request = createGenericRequest(requestTag, false, reqAttrs, null);
		conn.sendXMLRequest("xml_request", request);
		String response = conn.getXMLResponse();
		validateEditResponse(requestTag, response);
		XMLDocument doc = parse(response);
		String success = doc.selectSingleNode("/edit_response/" + requestTag + "/@success").getNodeValue();
		if (success.equalsIgnoreCase("true")) {
			return true;
		} else {
			XMLNode errorNode = (XMLNode) doc.selectSingleNode("/edit_response/" + requestTag + "/error");
			if (errorNode != null)
				parseErrorAndThrowException(errorNode);
			throw new Exception(requestTag + " operation failed, no error message returned");
		}

	}

	/**
	 * Mirror of lockTopologyRows with the unlock tag.
	 */
	public boolean unlockTopologyRows(String workspace, String topology, double xmin, double ymin, double xmax, double ymax) throws Exception, MDSException {
		String requestTag = "unlock_topology_rows";

		Hashtable<String, String> reqAttrs = new Hashtable<String, String>(1);
		reqAttrs.put("workspace_name", workspace);
		reqAttrs.put("topology_name", topology);
		reqAttrs.put("xmin", "" + xmin);
		reqAttrs.put("ymin", "" + ymin);
		reqAttrs.put("xmax", "" + xmax);
		reqAttrs.put("ymax", "" + ymax);
		String request = createGenericRequest(requestTag, false, reqAttrs, null);

		conn.sendXMLRequest("xml_request", request);

		String response = conn.getXMLResponse();
		validateEditResponse(requestTag, response);
		XMLDocument doc = parse(response);
		String success = doc.selectSingleNode("/edit_response/" + requestTag + "/@success").getNodeValue();
		if (success.equalsIgnoreCase("true")) {
			return true;
		} else {
			XMLNode errorNode = (XMLNode) doc.selectSingleNode("/edit_response/" + requestTag + "/error");
			if (errorNode != null)
				parseErrorAndThrowException(errorNode);
			throw new Exception(requestTag + " operation failed, no error message returned");
		}
	}

	/**
	 * Delegates to GMLGeometryUtils.
	 */
	private String toGML(JGeometry geom) throws Exception {
		return GMLGeometryUtils.toGML(geom);
	}

	/**
	 * A null geometry gives an empty string. For id 12, layer 3 and type 2 the output holds tg_id
	 * 12, tg_layer_id 3 and tg_type 2, followed by topo_primitives and child_features lists when
	 * they are non-empty.
	 */
	private String toGML(TopologyGeometry tpgeom) {
		if (tpgeom == null)
			return "";
		String out = "<topo_geometry>\n";
		out += "  <tg_id>" + tpgeom.getId() + "</tg_id>\n";
		out += "  <tg_layer_id>" + tpgeom.getLayerId() + "</tg_layer_id>\n";
		out += "  <tg_type>" + tpgeom.getTopoTypeIntValue() + "</tg_type>\n";
		TopoPrimitiveDescriptor tpds[] = tpgeom.getTopoPrimitives();
		if (tpds != null && tpds.length > 0) {
			out += "   <topo_primitives>\n";
			for (int i = 0; i < tpds.length; i++)
				out += "      <topo_primitive topo_id=\"" + tpds[i].getTopoId() + "\" topo_type=\"" + tpds[i].getTopoType() + "\" />\n";
			out += "   </topo_primitives>\n";
		}

		TopoChildFeatureDescriptor tcfds[] = tpgeom.getChildFeatures();
		if (tcfds != null && tcfds.length > 0) {
			out += "   <child_features>\n";
			for (int i = 0; i < tcfds.length; i++)
				out += "      <child_feature layer_id=\"" + tcfds[i].getLayerId() + "\" feature_id=\"" + tcfds[i].getFeatureId() + "\" />\n";
			out += "   </child_features>\n";
		}

		out += "</topo_geometry>";
		return out;
	}

	/**
	 * Wraps each element of a collection in a geometryMember of a MultiGeometry. The srsName is
	 * SDO: followed by the SRID, or SDO: alone for SRID 0; on failure the trace is printed and
	 * null returned.
	 */
	private String collectionToGML(JGeometry geom) {
		try {
			StringBuilder gmlout = new StringBuilder("<gml:MultiGeometry srsName=\"SDO:");
			if (geom.getSRID() != 0)
				gmlout.append(geom.getSRID());
			gmlout.append("\" xmlns:gml=\"http://www.opengis.net/gml\">");
			JGeometry elements[] = geom.getElements();

			for (int i = 0; i < elements.length; i++) {
				gmlout.append("<gml:geometryMember>");
				gmlout.append(GML2.to_GMLGeometry(elements[i]));
				gmlout.append("</gml:geometryMember>");
			}
			gmlout.append("</gml:MultiGeometry>");
			return gmlout.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	// Stream wrapper that reports the share of data read so far as a "progress" property change.
	private class ProgressInputStream extends FilterInputStream {
		/**
		 * The listener that receives progress events; it may be null.
		 */
		private PropertyChangeSupport prop = null;
		/**
		 * Bytes read or skipped so far; the mark position stores a copy of it.
		 */
		private int progress = 0;
		private int marked = 0;

		public ProgressInputStream(PropertyChangeSupport prop, InputStream in) {
			super(in);
			this.prop = prop;
		}

		/**
		 * Adds the value to the count, or replaces the count when sum is false, then reports
		 * progress as done / (done + available). With 300 bytes read and 700 available this gives
		 * 30. Because the old value passed is 0, a result of 0 is never fired.
		 */
		private void updateProgress(int value, boolean sum) {
			int old = progress;
			progress = sum ? progress + value : value;

			if (prop != null) {
				int available = 0;
				try {
					available += in.available();
				} catch (IOException ex) {
				}

				// available is only an estimate, so the percentage can jump; with nothing read and
				// nothing available the division gives NaN, and the int cast turns that into 0.
				int newProgress = (int) (100.0 * progress / (progress + available));
				prop.firePropertyChange("progress", 0, newProgress);
			}
		}

		public int read() throws IOException {
			int c = in.read();
			if (c >= 0) {
				updateProgress(1, true);
			}
			return c;
		}

		public int read(byte[] b) throws IOException {
			int nr = in.read(b);
			if (nr > 0) {
				updateProgress(nr, true);
			}
			return nr;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			int nr = in.read(b, off, len);
			if (nr > 0) {
				updateProgress(nr, true);
			}
			return nr;
		}

		/**
		 * Skipped bytes count as progress; the skipped count is cast to int.
		 */
		public long skip(long n) throws IOException {
			long nr = in.skip(n);
			if (nr > 0) {
				updateProgress((int) nr, true);
			}
			return nr;
		}

		/**
		 * Marks the underlying stream and saves the count so reset can restore it.
		 */
		public synchronized void mark(int readlimit) {
			in.mark(readlimit);
			marked = progress;
		}

		/**
		 * Rewinds the underlying stream and restores the count saved by mark.
		 */
		public synchronized void reset() throws IOException {
			in.reset();
			updateProgress(marked, false);
		}
	}
}
