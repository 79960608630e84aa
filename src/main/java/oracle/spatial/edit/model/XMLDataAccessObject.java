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

/**
 * Talks to the map server's dataserver endpoint over HTTP. Sequence operations post XML requests
 * over the shared HttpConnection, while feature loads make a separate GET request and parse the
 * JSON reply.
 */
public class XMLDataAccessObject extends AbstractDataAccessObject {

    private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.MAPEDITOR);
    /*
     * Active http connection, could be closed and reopen for each data access
     * operation
     */
    private HttpConnection conn = null;
    /**
     * Root element of every XML response. Result paths are built as /edit_response/<request
     * tag>/...
     */
    private final String editResponseTag = "edit_response";

    /**
     * Construct an XMLDataAccessObject for use with the data Source specified
     */
    public XMLDataAccessObject(XMLDataSource dsrc) {
        super(dsrc);
    }

    @Override
    public boolean openConnection() throws Exception {
        this.conn = new HttpConnection();
        // The endpoint is serverURL + "/dataserver/" + dataSource, so serverURL "s" and dataSource
        // "d" give "s/dataserver/d".
        boolean status = conn.connect(this.dataSource.getConnectionProperties().getProperty("serverURL")
                + "/dataserver/"
                + this.dataSource.getConnectionProperties().getProperty("dataSource"));
        if (status) {
            // Content type and session cookie are applied only when the connection succeeded.
            conn.setContentTypeProperty("application/x-www-form-urlencoded");

            String jsessionid =
                this.dataSource.getConnectionProperties().getProperty("jsessionID");
            // A null, empty or whitespace-only session id sends no cookie.
            if (jsessionid != null && !jsessionid.trim().isEmpty()) {
             conn.setRequestProperty("Cookie","JSESSIONID="+jsessionid);
            }
        }
        return status;
    }

    @Override
    public boolean closeConnection() throws Exception {
        // Returns false when openConnection was never called.
        if (this.conn != null) {
            conn.disConnect();
            return true;
        }
        return false;
    }

    @Override
    public long getSequenceNextValue(String sequence) throws Exception, MDSException {
        String requestTag = "get_sequence_next_value";
        Hashtable<String, String> reqAttrs = new Hashtable<String, String>(1);
        reqAttrs.put("sequence", sequence);
        String request = this.createGenericRequest(requestTag, false, reqAttrs, null);
        conn.sendXMLRequest("xml_request", request);
        String response = conn.getXMLResponse();
        validateEditResponse(requestTag, response);
        XMLDocument doc = parse(response);
        String status = doc.selectSingleNode("/" + editResponseTag + "/" + requestTag + "/@success").getNodeValue();
        // Compared ignoring case, so "TRUE" also counts as success. Any other value takes the
        // error path.
        if (status.equalsIgnoreCase("true")) {
            XMLNode reqNode = (XMLNode) doc.selectSingleNode("/" + editResponseTag + "/" + requestTag);
            XMLNode nvNode = (XMLNode) reqNode.selectSingleNode("next_value");
            if (nvNode != null) {
                try {
                    // Non-numeric text is rethrown as a plain Exception carrying only the parse
                    // message.
                    return Long.parseLong(nvNode.getTextContent());
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                    throw new Exception(ex.getMessage());
                }
            } else {
                throw new Exception("next value returned null");
            }

        } else {
            XMLNode errorNode = (XMLNode) doc.selectSingleNode("/" + editResponseTag + "/" + requestTag + "/error");
            if (errorNode != null) {
                // Expected to throw from the error element. If it returns instead, the generic
                // exception below is thrown.
                this.parseErrorAndThrowException(errorNode);
            }
            throw new Exception(requestTag + " operation failed, no error message returned");
        }
    }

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
                    // Any text other than "true", ignoring case, yields false.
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

    @Override
    public boolean createSequence(String sequence, long startWith) throws Exception, MDSException {
        String requestTag = "create_sequence";
        Hashtable<String, String> reqAttrs = new Hashtable<String, String>(2);
        reqAttrs.put("sequence", sequence);
        // The start value is sent as a decimal string under the attribute "starts_with".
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
            // An empty sequence list gives an empty vector, not an exception.
            Vector<Sequence> seqVec = new Vector<Sequence>(seqList.getLength());
            for (int i = 0; i < seqList.getLength(); i++) {
                XMLNode seqNode = (XMLNode) seqList.item(i);
                NamedNodeMap map = seqNode.getAttributes();
                String name = null;
                if (map.getNamedItem("name") != null) {
                    name = map.getNamedItem("name").getNodeValue();
                }
                // Missing or unparsable attributes silently keep their defaults: min 1, max
                // Double.MAX_VALUE, increment 1. The name stays null when absent.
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
     * A null old value makes PropertyChangeSupport fire even when the same text is sent twice.
     */
    private void updateProgressStatus(PropertyChangeSupport prop, String string) {
        if (prop != null) {
            prop.firePropertyChange("progressString", null, string);
        }
    }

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

        if (params != null) {
            boolean first = true;
            // Each key and value is turned into a string and URL-encoded as UTF-8, then the pairs
            // are joined with '&'. For example, {"sql":"a b"} becomes "sql=a+b". Properties
            // iteration order is unspecified, so parameter order can vary.
            for (Map.Entry entry : params.entrySet()) {
                if (first)
                    first = false;
                else
                    paramSB.append("&");

                paramSB.append(URLEncoder.encode(entry.getKey().toString(), "UTF-8") + "=" +
                               URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
            }
        }


        URL url = null;
        // GET sends the parameters in the query string and POST sends them in the body. Any other
        // method sends no parameters.
        if ("GET".equalsIgnoreCase(method) && paramSB.length() > 0)
            url = new URL(urlString + "?" + paramSB.toString());
        else
            url = new URL(urlString);


        HttpURLConnection conn = null;
        try {
            updateProgressStatus(propSupport,
                                 MessagesBundle.getFormattedMessage("Progressbar_connectingto",
                                                                    urlString));
            conn = (HttpURLConnection) url.openConnection();
            String jsessionid =
                this.dataSource.getConnectionProperties().getProperty("jsessionID");
            if (jsessionid != null && !jsessionid.trim().isEmpty()) {
                 conn.setRequestProperty("Cookie","JSESSIONID="+jsessionid);
                }
            if (debugPrint)
                System.out.println("Connecting to:" + urlString);
        } catch (IOException ex) {
            close(null, conn);
            throw ex;
        }

        // An https URL opens an HttpsURLConnection, so the cast holds. When SSLUtil returns no
        // factory for the host, the default socket factory stays in place.
        if (url.getProtocol().equalsIgnoreCase("HTTPS")) {
            SSLSocketFactory sf =
                SSLUtil.getSSLSocketFactory(url.getHost());
            if (sf != null)
                ((HttpsURLConnection) conn).setSSLSocketFactory(sf);
        }

        // The read timeout is in milliseconds, and 0 means wait forever. No connect timeout is
        // set.
        conn.setReadTimeout(timeout);

        conn.setRequestMethod(method);
        conn.setRequestProperty("Connection", "close");
        // Gzip is requested here; decompression happens further down, based on the
        // Content-Encoding the server reports.
        conn.setRequestProperty("Accept-Encoding", "gzip");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The header is sent only when both values are non-null. Name and password are joined with
        // ';' before Base64, so "u" and "p" give "Basic dTtw".
        if (username != null && password != null) {
            String auth = username + ";" + password;
            String authString =
                new String(Base64.encodeBase64(auth.getBytes("UTF-8")), "UTF-8");
            conn.setRequestProperty("Authorization", "Basic " + authString);
        }


        if ("POST".equalsIgnoreCase(method) && paramSB.length() > 0) {
            updateProgressStatus(propSupport,
                                 MessagesBundle.getMessage("Progressbar_sendingrequest"));
            // Must be set before getOutputStream, otherwise HttpURLConnection refuses to open the
            // output stream.
            conn.setDoOutput(true);

            OutputStream os = null;

            try {
                os = conn.getOutputStream();
            } catch (IOException ex) {
                close(os, conn);
                throw ex;
            }
            // Uses the platform default charset. This is enough here because the body is already
            // URL-encoded and therefore plain ASCII.
            OutputStreamWriter osw = new OutputStreamWriter(os);

            try {
                osw.write(paramSB.toString());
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
            close(null, conn);
            throw new InterruptedException();
        }


        InputStream is = null;
        try {
            // The progress bar stays indeterminate while waiting for the response code.
            propSupport.firePropertyChange("progressIndeterminate", null, true);
            updateProgressStatus(propSupport,
                                 MessagesBundle.getMessage("Progressbar_waitingresponse"));

            is = conn.getResponseCode() == 200 ? conn.getInputStream() : conn.getErrorStream();
            propSupport.firePropertyChange("progressIndeterminate", null, false);

            is = new ProgressInputStream(propSupport, is);

        } catch (IOException ex) {
            String exurl = conn.getURL().toString();
            System.err.println("Exception loading:\n" + exurl);
            close(is, conn);
            
            throw ex;
        }

        if (Thread.interrupted()) {
            close(is, conn);
            throw new InterruptedException();
        }


        String encoding = conn.getContentEncoding();

        if (debugPrint)
            System.out.println("Response is in " + encoding + " encoding");

        int contentLength = conn.getContentLength();

        if (debugPrint)
            System.out.println("Content length is:" + contentLength);

        // The gzip wrapper sits on top of the progress stream, so progress counts compressed
        // bytes. The GZIPInputStream constructor reads the gzip header, which is why it can throw
        // IOException.
        if ("gzip".equalsIgnoreCase(encoding))
            try {
                is = new GZIPInputStream(is);
            } catch (IOException ex) {
                close(is, conn);
                throw ex;
            }

        // The caller owns the returned stream and must close it.
        return is;
    }


    /**
     * Closes the provided object and the http connection, if not null; logs any
     * IOException; does not throw an exception
     */
    private static void close(Closeable obj, HttpURLConnection conn) {
        try {
            if (obj != null)
                obj.close();
        } catch (IOException ex) {
            //Log the exception - it is just being closed so it is not important as such
            ex.printStackTrace();
        } finally {
            // Disconnects in finally, so the connection is released even when closing the stream
            // fails.
            if (conn != null)
                conn.disconnect();
        }
    }

    @Override
    public int loadDataInto(Vector<AbstractFeature> into, Callable callable, PropertyChangeSupport propSupport,
                     Rectangle2D mbr, WorkSpace workspace, String dataType,
                     String query, String baseTable, String spatialColumn,
           long srid, boolean isGeodeticSRID) throws Exception, MDSException {
        // Same endpoint as openConnection, but fetched through its own HttpURLConnection with GET,
        // not through the shared connection.
        String url = dataSource.getConnectionProperties().getProperty("serverURL")
                    + "/dataserver/"
                    + dataSource.getConnectionProperties().getProperty("dataSource");
        Properties props = new Properties();
        // Null or empty values are left out of the request entirely.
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
            // Any data type other than GEOMETRY_SET is sent as geom_type. Null or GEOMETRY_SET
            // sends t=THEME instead.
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
        // The workspace name must be non-null when a workspace is given.
        if (workspace != null && !workspace.getName().isEmpty()) {
            props.setProperty("workspace", workspace.getName());
        }
        // An srid of 0 or less sends no to_srid.
        if (srid > 0) {
            props.setProperty("to_srid", Long.toString(srid));
        }

        if (mbr != null) {
            // The order is minX,minY,maxX,maxY, so a rectangle at (0,0) with width 10 and height 5
            // gives "0.0,0.0,10.0,5.0".
            props.setProperty("bbox",
                              mbr.getMinX() + "," + mbr.getMinY() + "," +
                              mbr.getMaxX() + "," + mbr.getMaxY());
        }
        props.setProperty("dadp",
                          "10");

        // Read timeout of 30000 ms, and no credentials are sent.
        InputStream is = httpRequest(propSupport, "GET", url, props, null, null, 30000);
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        updateProgressStatus(propSupport,
                             MessagesBundle.getMessage("Progressbar_parsingdata"));
        return parseJSONDataInto(into, callable, is);
    }

    private int parseJSONDataInto(Vector<AbstractFeature> into, Callable callable, InputStream is) throws Exception, MDSException {

        int counter = 0;
        JsonParser jp = null;
        try {
            JsonFactory f = new JsonFactory();
            jp = f.createJsonParser(is);

            // The payload must be a single JSON object.
            if (jp.nextToken() != JsonToken.START_OBJECT) {
                throw new Exception("Malformed JSON: Invalid start of data");
            }

            int srid = -1;
            boolean sridRead = false;
            Hashtable<String,String> attrtypes = null;
            ArrayList<String> attrs = null;

            //Parse fields
            while (jp.nextToken() !=
                   JsonToken.END_OBJECT) { //end object if buggy the JSON parser will handle it
                String fieldName = jp.getCurrentName();
                // After this call the current token is the field's value. For an object or array
                // it is START_OBJECT or START_ARRAY, so the skipChildren call for unknown fields
                // skips the whole subtree; for a scalar it does nothing.
                jp.nextToken(); // move to value, or  START_OBJECT/START_ARRAY
                // A server error object ends the parse by throwing MDSException with its code,
                // message and details. Any of these is null when absent, and other fields in the
                // error object are ignored.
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
                    // The srs value is read as an int.
                    srid = (int) jp.getIntValue(); //read the srid
                    sridRead = true;
                } else if ("attr_names".equalsIgnoreCase(fieldName)) {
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
                    // Types are matched to names by position, so the names must already be known.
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
                        attrName = attrs.get(i);
                        }
                        catch(IndexOutOfBoundsException ex){
                            // Raised as soon as a type has no name at the same position.
                            throw new Exception("Size mismatch: 'attr_types' has more elements than 'attr_names'");
                        }
                        
                        attrtypes.put(attrName, attrType);
                        i++;
                    }
                    // Attribute types are paired with names by position, so names ["ID","NAME"]
                    // and types ["NUMBER","VARCHAR2"] give ID→NUMBER and NAME→VARCHAR2. Duplicate
                    // names collapse into one Hashtable key, so this size check also fails when
                    // the counts are equal but a name repeats.
                    if(attrtypes.size()!=attrs.size()){
                        throw new Exception("Size mismatch: 'attr_names' has more elements than 'attr_types'");
                    }
                } else if ("features".equalsIgnoreCase(fieldName)) {
                    // Features are parsed as they stream in, so 'srs', 'attr_names' and
                    // 'attr_types' must all appear before 'features' in the JSON object. Otherwise
                    // parsing stops with a "Wrong order" exception.
                    if (sridRead == false) {
                        throw new Exception("Wrong order: Define 'srs' before 'features'");
                    }
                    if (attrtypes == null) {
                        throw new Exception("Wrong order: Define 'attr_names' and 'attr_types' before 'features'");
                    }
                    // move from [ (JsonToken.START_ARRAY) to first token --->{ features
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        // Thread.interrupted clears the interrupt flag, so the
                        // InterruptedException is the only trace left of the interrupt.
                        if (Thread.interrupted())
                            throw new InterruptedException();
                        // The feature parser gets the stream positioned on the feature's
                        // START_OBJECT. Features added before an exception stay in 'into'.
                        into.add(GeoJsonParser.GeoJson2Feature(jp, srid, attrtypes));
                        ++counter;
                        if (callable != null) {
                            // Called after every feature, for example to report progress. Its
                            // return value is ignored and any exception it throws aborts the load.
                            callable.call();
                        }
                    }

                } else {
                    jp.skipChildren();
                }
            }
        } catch (IOException ex) {
            throw ex;
        } finally {
            // With Jackson's default settings, closing the parser also closes the underlying input
            // stream.
            if (jp != null) //JsonParser has to be closed explicitly:
                try {
                    jp.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
        }
        // Counts only the features added by this call, not the size of 'into'.
        return counter;
    }
}
