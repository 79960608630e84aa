// Stand-in for the WFS server the editor uses (replacement, see README): /wfs answers WFS 1.0.0
// GetCapabilities (advertising Transaction and LockFeature), DescribeFeatureType, GetFeature (GML 2),
// LockFeature and Transaction (Insert/Update/Delete) over the spatial tables of the database stand-in, the
// first three by GET (key-value parameters) or POST (XML), the last two by POST. Feature ids are TABLE.key;
// locks are kept in memory.
package mapserver.standin;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import oracle.spatial.geometry.JGeometry;

import org.w3c.dom.Element;

/**
 * Answers each request by reading all rows of a feature table and testing filters row by row in
 * Java. Several WFS 1.0.0 options are never read: GetFeature's maxFeatures and the key-value BBOX
 * parameter, LockFeature's lockAction, and Transaction's releaseAction. A request that relies on
 * them therefore gets every matching feature, an all-or-nothing lock and a fully released lock,
 * whatever it asked for.
 */
final class WfsHandler implements HttpHandler
{
    private static final String WFS = "http://www.opengis.net/wfs";
    private static final String OGC = "http://www.opengis.net/ogc";
    private static final String GML = "http://www.opengis.net/gml";

    /** A lock: its id, its expiry time and the features it holds. */
    private static final class Lock
    {
        String id;
        long expires;
        final Set<String> fids = new LinkedHashSet<String>();
    }

    private static final Map<String, Lock> locks = new HashMap<String, Lock>();

    private static String prefix()
    {
        return MapServer.dataSource.matches("[A-Za-z_][A-Za-z0-9_.-]*") ? MapServer.dataSource : "ds";
    }

    private static String namespace()
    {
        return "urn:mapserver-standin:" + MapServer.dataSource;
    }

    public void handle(HttpExchange ex) throws IOException
    {
        try
        {
            Map<String, String> q = MapServer.query(ex.getRequestURI().getRawQuery());
            Element root = null;
            if ("POST".equalsIgnoreCase(ex.getRequestMethod()))
            {
                String body = MapServer.body(ex).trim();
                if (body.startsWith("<"))
                    root = MapServer.parseXml(body).getDocumentElement();
                else
                    q.putAll(MapServer.query(body));
            }
            String request = root != null ? MapServer.local(root) : MapServer.param(q, "REQUEST");
            String reply;
            try (Connection c = MapServer.db())
            {
                switch (String.valueOf(request).toLowerCase(Locale.ROOT))
                {
                    case "getcapabilities":
                        reply = capabilities(c, MapServer.baseUrl(ex) + "/wfs");
                        break;
                    case "describefeaturetype":
                    {
                        List<String> names = new ArrayList<String>();
                        if (root != null)
                            for (Element tn : MapServer.children(root))
                                names.add(MapServer.text(tn));
                        else if (MapServer.param(q, "TYPENAME") != null)
                            names.addAll(Arrays.asList(MapServer.param(q, "TYPENAME").split(",")));
                        reply = describe(c, names);
                        break;
                    }
                    case "getfeature":
                        reply = getFeature(c, root != null ? root : kvpQuery(q));
                        break;
                    case "lockfeature":
                        if (root == null)
                            throw new IllegalArgumentException("LockFeature needs an XML request body");
                        reply = lockFeature(c, root);
                        break;
                    case "transaction":
                        if (root == null)
                            throw new IllegalArgumentException("Transaction needs an XML request body");
                        reply = transaction(c, root);
                        break;
                    default:
                        throw new IllegalArgumentException("Unsupported request: " + request);
                }
            }
            MapServer.send(ex, 200, "text/xml; charset=UTF-8", reply);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            MapServer.send(ex, 200, "text/xml; charset=UTF-8", exception(e.getMessage() == null ? e.toString() : e.getMessage()));
        }
    }

    private static String exception(String message)
    {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ServiceExceptionReport version=\"1.2.0\" "
            + "xmlns=\"http://www.opengis.net/ogc\"><ServiceException code=\"InvalidParameterValue\">" + MapServer.esc(message)
            + "</ServiceException></ServiceExceptionReport>";
    }

    /** Spatial tables served as feature types. */
    private static List<MapServer.Table> types(Connection c) throws Exception
    {
        List<MapServer.Table> r = new ArrayList<MapServer.Table>();
        for (Map<String, Object> row : Data.query(c, "SELECT DISTINCT TABLE_NAME FROM USER_SDO_GEOM_METADATA ORDER BY TABLE_NAME").rows)
            if (MapServer.tableExists(c, (String) row.get("TABLE_NAME")))
                r.add(MapServer.table(c, (String) row.get("TABLE_NAME")));
        return r;
    }

    private static MapServer.Table type(Connection c, String typeName) throws Exception
    {
        String n = typeName.trim();
        n = n.substring(n.indexOf(':') + 1);
        for (MapServer.Table t : types(c))
            if (t.name.equalsIgnoreCase(n))
                return t;
        throw new IllegalArgumentException("Unknown feature type: " + typeName);
    }

    private static String fid(MapServer.Table t, Map<String, Object> row)
    {
        return t.name + "." + MapServer.format(Data.get(row, t.keyColumn()));
    }

    /** Rows of a table with their ids (ROWID fetched for tables without key). */
    private static List<Map<String, Object>> rows(Connection c, MapServer.Table t) throws Exception
    {
        return Data.query(c, t.key != null ? "SELECT * FROM " + t.name : "SELECT ROWID, t_.* FROM " + t.name + " t_").rows;
    }

    private static double[] extent(List<Map<String, Object>> rows, String geom)
    {
        double[] e = null;
        for (Map<String, Object> row : rows)
        {
            Object g = Data.get(row, geom);
            if (g instanceof JGeometry)
                e = Data.cover(e, Data.mbr((JGeometry) g));
        }
        return e;
    }

    // ------------------------------------------------------------------ capabilities and schema

    private static String dcp(String op, String url, String extra)
    {
        return "<" + op + ">" + extra + "<DCPType><HTTP><Get onlineResource=\"" + MapServer.esc(url) + "?\"/></HTTP></DCPType>"
            + "<DCPType><HTTP><Post onlineResource=\"" + MapServer.esc(url) + "\"/></HTTP></DCPType></" + op + ">";
    }

    private String capabilities(Connection c, String url) throws Exception
    {
        String p = prefix();
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<WFS_Capabilities version=\"1.0.0\" "
            + "updateSequence=\"0\" xmlns=\"" + WFS + "\" xmlns:ogc=\"" + OGC + "\" xmlns:" + p + "=\"" + namespace() + "\">");
        sb.append("<Service><Name>WFS</Name><Title>Feature service of data source ").append(MapServer.esc(MapServer.dataSource))
            .append("</Title><Abstract>Spatial tables of the data source</Abstract><OnlineResource>").append(MapServer.esc(url))
            .append("</OnlineResource><Fees>NONE</Fees><AccessConstraints>NONE</AccessConstraints></Service>");
        sb.append("<Capability><Request>").append(dcp("GetCapabilities", url, ""))
            .append(dcp("DescribeFeatureType", url, "<SchemaDescriptionLanguage><XMLSCHEMA/></SchemaDescriptionLanguage>"))
            .append(dcp("GetFeature", url, "<ResultFormat><GML2/></ResultFormat>")).append(dcp("Transaction", url, ""))
            .append(dcp("LockFeature", url, "")).append("</Request></Capability>");
        sb.append("<FeatureTypeList><Operations><Query/><Insert/><Update/><Delete/><Lock/></Operations>");
        for (MapServer.Table t : types(c))
        {
            double[] e = extent(rows(c, t), t.geometry);
            if (e == null)
                e = new double[] { -180, -90, 180, 90 };
            sb.append("<FeatureType><Name>").append(p).append(':').append(t.name).append("</Name><Title>").append(t.name)
                .append("</Title><SRS>SDO:").append(t.srid).append("</SRS><LatLongBoundingBox minx=\"").append(e[0])
                .append("\" miny=\"").append(e[1]).append("\" maxx=\"").append(e[2]).append("\" maxy=\"").append(e[3])
                .append("\"/></FeatureType>");
        }
        sb.append("</FeatureTypeList><ogc:Filter_Capabilities><ogc:Spatial_Capabilities><ogc:Spatial_Operators><ogc:BBOX/>"
            + "</ogc:Spatial_Operators></ogc:Spatial_Capabilities><ogc:Scalar_Capabilities><ogc:Logical_Operators/>"
            + "<ogc:Comparison_Operators><ogc:Simple_Comparisons/><ogc:Like/><ogc:Between/><ogc:NullCheck/></ogc:Comparison_Operators>"
            + "</ogc:Scalar_Capabilities></ogc:Filter_Capabilities></WFS_Capabilities>");
        return sb.toString();
    }

    /** The GML property type of a geometry column from the geometries it holds. */
    private static String geometryType(List<Map<String, Object>> rows, String geom)
    {
        int type = -1;
        for (Map<String, Object> row : rows)
        {
            Object g = Data.get(row, geom);
            if (!(g instanceof JGeometry))
                continue;
            int t = ((JGeometry) g).getType();
            if (type != -1 && type != t)
                return "gml:GeometryPropertyType";
            type = t;
        }
        switch (type)
        {
            case JGeometry.GTYPE_POINT: return "gml:PointPropertyType";
            case JGeometry.GTYPE_CURVE: return "gml:LineStringPropertyType";
            case JGeometry.GTYPE_POLYGON: return "gml:PolygonPropertyType";
            case JGeometry.GTYPE_MULTIPOINT: return "gml:MultiPointPropertyType";
            case JGeometry.GTYPE_MULTICURVE: return "gml:MultiLineStringPropertyType";
            case JGeometry.GTYPE_MULTIPOLYGON: return "gml:MultiPolygonPropertyType";
            default: return "gml:GeometryPropertyType";
        }
    }

    private static String xsdType(MapServer.Column col)
    {
        String jt = col.javaType();
        switch (jt == null ? "" : jt)
        {
            case "Short": case "Integer": case "Long": return "xsd:integer";
            case "Float": case "Double": return "xsd:double";
            case "Date": return "xsd:date";
            case "Timestamp": return "xsd:dateTime";
            case "Boolean": return "xsd:boolean";
            default: return "xsd:string";
        }
    }

    private String describe(Connection c, List<String> names) throws Exception
    {
        List<MapServer.Table> tables = new ArrayList<MapServer.Table>();
        if (names.isEmpty())
            tables = types(c);
        else
            for (String n : names)
                tables.add(type(c, n));
        String p = prefix();
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
            + "xmlns:gml=\"" + GML + "\" xmlns:" + p + "=\"" + namespace() + "\" targetNamespace=\"" + namespace()
            + "\" elementFormDefault=\"qualified\" version=\"1.0\"><xsd:import namespace=\"" + GML
            + "\"/>");
        for (MapServer.Table t : tables)
            sb.append("<xsd:element name=\"").append(t.name).append("\" type=\"").append(p).append(':').append(t.name)
                .append("Type\" substitutionGroup=\"gml:_Feature\"/>");
        for (MapServer.Table t : tables)
        {
            List<Map<String, Object>> rows = rows(c, t);
            sb.append("<xsd:complexType name=\"").append(t.name).append("Type\"><xsd:complexContent>")
                .append("<xsd:extension base=\"gml:AbstractFeatureType\"><xsd:sequence>");
            for (MapServer.Column col : t.columns.values())
            {
                String type = col.isGeometry() ? geometryType(rows, col.name) : col.javaType() != null ? xsdType(col) : null;
                if (type != null)
                    sb.append("<xsd:element name=\"").append(col.name).append("\" type=\"").append(type).append("\" nillable=\"")
                        .append(col.nullable).append("\" minOccurs=\"").append(col.nullable ? 0 : 1).append("\"/>");
            }
            sb.append("</xsd:sequence></xsd:extension></xsd:complexContent></xsd:complexType>");
        }
        return sb.append("</xsd:schema>").toString();
    }

    // ------------------------------------------------------------------ filters

    /** A GetFeature request from key-value parameters, as the XML form. */
    private static Element kvpQuery(Map<String, String> q) throws Exception
    {
        StringBuilder sb = new StringBuilder("<wfs:GetFeature xmlns:wfs=\"" + WFS + "\" xmlns:ogc=\"" + OGC + "\" xmlns:gml=\"" + GML + "\">");
        String tn = MapServer.param(q, "TYPENAME");
        if (tn == null)
            throw new IllegalArgumentException("TYPENAME is required");
        for (String t : tn.split(","))
        {
            sb.append("<wfs:Query typeName=\"").append(MapServer.esc(t)).append("\">");
            if (MapServer.param(q, "PROPERTYNAME") != null)
                for (String pn : MapServer.param(q, "PROPERTYNAME").replaceAll("[()]", "").split(","))
                    sb.append("<ogc:PropertyName>").append(MapServer.esc(pn)).append("</ogc:PropertyName>");
            sb.append(kvpFilter(q));
            sb.append("</wfs:Query>");
        }
        return MapServer.parseXml(sb.append("</wfs:GetFeature>").toString()).getDocumentElement();
    }

    /**
     * Only FEATUREID and FILTER are read. A BBOX parameter, which WFS 1.0.0 accepts for a
     * key-value GetFeature, is ignored, so such a request returns every feature of the type rather
     * than those inside the box.
     */
    private static String kvpFilter(Map<String, String> q)
    {
        if (MapServer.param(q, "FEATUREID") != null)
        {
            StringBuilder sb = new StringBuilder("<ogc:Filter>");
            for (String f : MapServer.param(q, "FEATUREID").split(","))
                sb.append("<ogc:FeatureId fid=\"").append(MapServer.esc(f.trim())).append("\"/>");
            return sb.append("</ogc:Filter>").toString();
        }
        String f = MapServer.param(q, "FILTER");
        return f == null ? "" : f.replaceAll("^\\s*\\(|\\)\\s*$", "");
    }

    private static Object operand(Element e, Map<String, Object> row)
    {
        if (MapServer.local(e).equals("PropertyName"))
        {
            String n = MapServer.text(e);
            return Data.get(row, n.substring(n.lastIndexOf(':') + 1).replaceAll(".*/", ""));
        }
        return MapServer.text(e);
    }

    /** Order of two operands; null when either is null (the comparison then does not hold). */
    private static Integer compare(Object a, Object b)
    {
        if (a == null || b == null)
            return null;
        String sa = a instanceof JGeometry ? null : MapServer.format(a), sb = MapServer.format(b);
        try
        {
            return Double.compare(Double.parseDouble(sa), Double.parseDouble(sb));
        }
        catch (RuntimeException e)
        {
            return String.valueOf(sa).compareTo(String.valueOf(sb));
        }
    }

    /** Whether a row passes a filter element. */
    private static boolean eval(Element f, Map<String, Object> row, MapServer.Table t) throws Exception
    {
        String op = MapServer.local(f);
        List<Element> ch = MapServer.children(f);
        switch (op)
        {
            case "Filter":
            {
                boolean ids = false, any = false;
                for (Element e : ch)
                    if (MapServer.local(e).equals("FeatureId"))
                    {
                        ids = true;
                        any |= eval(e, row, t);
                    }
                if (ids)
                    return any;
                return ch.isEmpty() || eval(ch.get(0), row, t);
            }
            case "And":
                for (Element e : ch)
                    if (!eval(e, row, t))
                        return false;
                return true;
            case "Or":
                for (Element e : ch)
                    if (eval(e, row, t))
                        return true;
                return false;
            case "Not":
                return !eval(ch.get(0), row, t);
            case "FeatureId":
                return f.getAttribute("fid").equalsIgnoreCase(fid(t, row));
            case "PropertyIsEqualTo":
            {
                Integer r = compare(operand(ch.get(0), row), operand(ch.get(1), row));
                return r != null && r == 0;
            }
            case "PropertyIsNotEqualTo":
            {
                Integer r = compare(operand(ch.get(0), row), operand(ch.get(1), row));
                return r != null && r != 0;
            }
            case "PropertyIsLessThan":
            {
                Integer r = compare(operand(ch.get(0), row), operand(ch.get(1), row));
                return r != null && r < 0;
            }
            case "PropertyIsGreaterThan":
            {
                Integer r = compare(operand(ch.get(0), row), operand(ch.get(1), row));
                return r != null && r > 0;
            }
            case "PropertyIsLessThanOrEqualTo":
            {
                Integer r = compare(operand(ch.get(0), row), operand(ch.get(1), row));
                return r != null && r <= 0;
            }
            case "PropertyIsGreaterThanOrEqualTo":
            {
                Integer r = compare(operand(ch.get(0), row), operand(ch.get(1), row));
                return r != null && r >= 0;
            }
            case "PropertyIsNull":
                return operand(ch.get(0), row) == null;
            case "PropertyIsBetween":
            {
                Object v = operand(ch.get(0), row);
                Integer lo = compare(v, MapServer.text(ch.get(1))), hi = compare(v, MapServer.text(ch.get(2)));
                return lo != null && hi != null && lo >= 0 && hi <= 0;
            }
            case "PropertyIsLike":
            {
                Object v = operand(ch.get(0), row);
                if (v == null)
                    return false;
                String wild = f.getAttribute("wildCard"), single = f.getAttribute("singleChar"), esc = f.getAttribute("escape");
                StringBuilder re = new StringBuilder();
                String pat = MapServer.text(ch.get(1));
                for (int i = 0; i < pat.length(); i++)
                {
                    String s = pat.substring(i, i + 1);
                    if (!esc.isEmpty() && s.equals(esc) && i + 1 < pat.length())
                        re.append(Pattern.quote(pat.substring(++i, i + 1)));
                    else if (s.equals(wild))
                        re.append(".*");
                    else if (s.equals(single))
                        re.append('.');
                    else
                        re.append(Pattern.quote(s));
                }
                return MapServer.format(v).matches(re.toString());
            }
            case "BBOX":
            {
                Element box = MapServer.child(f, "Box") != null ? MapServer.child(f, "Box") : MapServer.child(f, "Envelope");
                double[] b;
                if (MapServer.local(box).equals("Envelope"))
                {
                    String[] lo = MapServer.text(MapServer.child(box, "lowerCorner")).split("\\s+");
                    String[] hi = MapServer.text(MapServer.child(box, "upperCorner")).split("\\s+");
                    b = new double[] { Double.parseDouble(lo[0]), Double.parseDouble(lo[1]), Double.parseDouble(hi[0]), Double.parseDouble(hi[1]) };
                }
                else
                    b = Data.box(MapServer.text(MapServer.child(box, "coordinates")));
                Element pn = MapServer.child(f, "PropertyName");
                Object g = pn != null ? operand(pn, row) : Data.get(row, t.geometry);
                return g instanceof JGeometry && Data.inBox((JGeometry) g, b);
            }
            default:
                throw new IllegalArgumentException("Unsupported filter operator: " + op);
        }
    }

    private static List<Map<String, Object>> select(Connection c, MapServer.Table t, Element filter) throws Exception
    {
        List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> row : rows(c, t))
            if (filter == null || eval(filter, row, t))
                r.add(row);
        return r;
    }

    // ------------------------------------------------------------------ GetFeature

    private String getFeature(Connection c, Element req) throws Exception
    {
        String p = prefix();
        StringBuilder members = new StringBuilder();
        double[] all = null;
        int srid = 0;
        // maxFeatures on the GetFeature element, and MAXFEATURES in key-value form, are never
        // read, so every selected row of every query is written out. In WFS 1.0.0 that value caps
        // the number of features returned.
        for (Element query : MapServer.children(req))
        {
            if (!MapServer.local(query).equals("Query"))
                continue;
            MapServer.Table t = type(c, query.getAttribute("typeName"));
            srid = t.srid;
            Set<String> props = new LinkedHashSet<String>();
            for (Element pn : MapServer.children(query))
                if (MapServer.local(pn).equals("PropertyName"))
                {
                    String s = MapServer.text(pn);
                    props.add(s.substring(s.lastIndexOf(':') + 1).toUpperCase(Locale.ROOT));
                }
            List<Map<String, Object>> rows = select(c, t, MapServer.child(query, "Filter"));
            for (Map<String, Object> row : rows)
            {
                members.append("<gml:featureMember><").append(p).append(':').append(t.name).append(" fid=\"")
                    .append(MapServer.esc(fid(t, row))).append("\">");
                for (MapServer.Column col : t.columns.values())
                {
                    Object v = Data.get(row, col.name);
                    if (v == null || (!props.isEmpty() && !props.contains(col.name.toUpperCase(Locale.ROOT)))
                        || (!col.isGeometry() && col.javaType() == null))
                        continue;
                    members.append('<').append(p).append(':').append(col.name).append('>');
                    if (v instanceof JGeometry)
                    {
                        members.append(MapServer.toGml((JGeometry) v, "SDO:" + t.srid));
                        all = Data.cover(all, Data.mbr((JGeometry) v));
                    }
                    else
                        members.append(MapServer.esc(MapServer.format(v)));
                    members.append("</").append(p).append(':').append(col.name).append('>');
                }
                members.append("</").append(p).append(':').append(t.name).append("></gml:featureMember>");
            }
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<wfs:FeatureCollection xmlns:wfs=\"" + WFS + "\" xmlns:gml=\"" + GML
            + "\" xmlns:" + p + "=\"" + namespace() + "\"><gml:boundedBy>" + (all == null ? "<gml:null>missing</gml:null>"
            : "<gml:Box srsName=\"SDO:" + srid + "\"><gml:coordinates>" + all[0] + "," + all[1] + " " + all[2] + "," + all[3]
            + "</gml:coordinates></gml:Box>") + "</gml:boundedBy>" + members + "</wfs:FeatureCollection>";
    }

    // ------------------------------------------------------------------ locks and transactions

    private static void expireLocks()
    {
        long now = System.currentTimeMillis();
        locks.values().removeIf(l -> l.expires < now);
    }

    /** The lock holding a feature, other than the given one. */
    private static Lock heldByOther(String fid, String lockId)
    {
        for (Lock l : locks.values())
            if (l.fids.contains(fid) && !l.id.equals(lockId))
                return l;
        return null;
    }

    private String lockFeature(Connection c, Element req) throws Exception
    {
        // The lockAction attribute is not read, so every LockFeature acts as ALL: one wanted
        // feature held by another lock fails the whole request. In WFS 1.0.0, SOME would instead
        // lock the features that are free and leave the others out of FeaturesLocked.
        long minutes = req.hasAttribute("expiry") ? Long.parseLong(req.getAttribute("expiry").trim()) : 5;
        List<String> wanted = new ArrayList<String>();
        for (Element lockEl : MapServer.children(req))
        {
            MapServer.Table t = type(c, lockEl.getAttribute("typeName"));
            for (Map<String, Object> row : select(c, t, MapServer.child(lockEl, "Filter")))
                wanted.add(fid(t, row));
        }
        Lock lock = new Lock();
        lock.id = UUID.randomUUID().toString();
        lock.expires = System.currentTimeMillis() + minutes * 60000L;
        synchronized (locks)
        {
            expireLocks();
            for (String fid : wanted)
            {
                if (heldByOther(fid, lock.id) != null)
                    throw new IllegalStateException("Feature " + fid + " is locked by another lock");
                lock.fids.add(fid);
            }
            locks.put(lock.id, lock);
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<wfs:WFS_LockFeatureResponse xmlns:wfs=\""
            + WFS + "\" xmlns:ogc=\"" + OGC + "\"><wfs:LockId>" + lock.id + "</wfs:LockId>");
        if (!lock.fids.isEmpty())
        {
            sb.append("<wfs:FeaturesLocked>");
            for (String f : lock.fids)
                sb.append("<ogc:FeatureId fid=\"").append(MapServer.esc(f)).append("\"/>");
            sb.append("</wfs:FeaturesLocked>");
        }
        return sb.append("</wfs:WFS_LockFeatureResponse>").toString();
    }

    /** Values of the properties of an inserted feature or of Update/Property elements. */
    private static Object propertyValue(Connection c, MapServer.Table t, MapServer.Column col, Element holder) throws Exception
    {
        if (col.isGeometry())
        {
            JGeometry g = MapServer.gml(holder);
            if (g != null)
                g.setSRID(t.srid);
            return g;
        }
        String s = holder == null ? null : holder.getTextContent();
        return s == null || (s.trim().isEmpty() && !"String".equals(col.javaType())) ? null : MapServer.value(c, col, s, t.srid);
    }

    private static String newKey(Connection c, MapServer.Table t) throws Exception
    {
        String seq = t.name.substring(t.name.indexOf('.') + 1) + "_SEQ";
        if (!Data.query(c, "SELECT SEQUENCE_NAME FROM USER_SEQUENCES WHERE SEQUENCE_NAME = ?", seq).rows.isEmpty())
            return MapServer.format(Data.query(c, "SELECT " + seq + ".NEXTVAL FROM DUAL").rows.get(0).values().iterator().next());
        Object max = Data.query(c, "SELECT MAX(\"" + t.key + "\") FROM " + t.name).rows.get(0).values().iterator().next();
        return max == null ? "1" : new java.math.BigDecimal(MapServer.format(max)).add(java.math.BigDecimal.ONE).toPlainString();
    }

    private String transaction(Connection c, Element req) throws Exception
    {
        // The request's releaseAction attribute is not read, so the lock is always dropped after a
        // successful commit. In WFS 1.0.0, SOME keeps the lock on features the transaction did not
        // touch.
        Element lockIdEl = MapServer.child(req, "LockId");
        String lockId = lockIdEl == null ? null : MapServer.text(lockIdEl);
        List<String> inserted = new ArrayList<String>();
        String failure = null;
        synchronized (locks)
        {
            expireLocks();
            if (lockId != null && !locks.containsKey(lockId))
                failure = "Lock " + lockId + " does not exist or has expired";
            c.setAutoCommit(false);
            try
            {
                for (Element op : failure == null ? MapServer.children(req) : new ArrayList<Element>())
                {
                    switch (MapServer.local(op))
                    {
                        case "LockId":
                            break;
                        case "Insert":
                            for (Element feat : MapServer.children(op))
                            {
                                MapServer.Table t = type(c, MapServer.local(feat));
                                Map<String, Object> v = new LinkedHashMap<String, Object>();
                                for (Element prop : MapServer.children(feat))
                                {
                                    MapServer.Column col = t.column(MapServer.local(prop));
                                    if (col != null)
                                        v.put(col.name, propertyValue(c, t, col, prop));
                                }
                                if (t.key != null && Data.get(v, t.key) == null)
                                    v.put(t.key, Data.key(t, newKey(c, t)));
                                Data.insert(c, t, v);
                                inserted.add(t.key != null ? t.name + "." + MapServer.format(Data.get(v, t.key))
                                    : t.name + "." + MapServer.format(Data.query(c, "SELECT MAX(ROWID) FROM " + t.name).rows.get(0).values().iterator().next()));
                            }
                            break;
                        case "Update":
                        case "Delete":
                        {
                            MapServer.Table t = type(c, op.getAttribute("typeName"));
                            Element filter = MapServer.child(op, "Filter");
                            if (filter == null)
                                throw new IllegalArgumentException(MapServer.local(op) + " needs a filter");
                            for (Map<String, Object> row : select(c, t, filter))
                            {
                                String fid = fid(t, row);
                                if (heldByOther(fid, lockId) != null)
                                    throw new IllegalStateException("Feature " + fid + " is locked");
                                String key = MapServer.format(Data.get(row, t.keyColumn()));
                                if (MapServer.local(op).equals("Delete"))
                                {
                                    Data.delete(c, t, key);
                                    continue;
                                }
                                Map<String, Object> v = new LinkedHashMap<String, Object>();
                                for (Element prop : MapServer.children(op))
                                {
                                    if (!MapServer.local(prop).equals("Property"))
                                        continue;
                                    String name = MapServer.text(MapServer.child(prop, "Name"));
                                    MapServer.Column col = t.column(name.substring(name.lastIndexOf(':') + 1));
                                    if (col == null)
                                        throw new IllegalArgumentException("Unknown property " + name + " of " + t.name);
                                    v.put(col.name, propertyValue(c, t, col, MapServer.child(prop, "Value")));
                                }
                                Data.update(c, t, key, v);
                            }
                            break;
                        }
                        default:
                            throw new IllegalArgumentException("Unsupported transaction operation: " + MapServer.local(op));
                    }
                }
                if (failure == null)
                {
                    c.commit();
                    // releaseAction ALL: the lock ends with the transaction
                    if (lockId != null)
                        locks.remove(lockId);
                }
            }
            catch (Exception e)
            {
                c.rollback();
                failure = e.getMessage() == null ? e.toString() : e.getMessage();
                inserted.clear();
            }
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<wfs:WFS_TransactionResponse version=\"1.0.0\" "
            + "xmlns:wfs=\"" + WFS + "\" xmlns:ogc=\"" + OGC + "\"><wfs:InsertResult>");
        for (String f : inserted)
            sb.append("<ogc:FeatureId fid=\"").append(MapServer.esc(f)).append("\"/>");
        sb.append("</wfs:InsertResult><wfs:TransactionResult><wfs:Status>").append(failure == null ? "<wfs:SUCCESS/>" : "<wfs:FAILED/>")
            .append("</wfs:Status>");
        if (failure != null)
            sb.append("<wfs:Message>").append(MapServer.esc(failure)).append("</wfs:Message>");
        return sb.append("</wfs:TransactionResult></wfs:WFS_TransactionResponse>").toString();
    }
}
