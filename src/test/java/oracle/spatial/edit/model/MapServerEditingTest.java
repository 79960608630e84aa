/*
 * Exercises the editor's own data access, metadata, WFS and annotation classes against a database
 * and map server that StandinServers starts once for the whole class. Each test reaches the data
 * source named demo through MVConnection and sends its requests through the data access object
 * that dao opens. Sessions, tables and park edits written by one test stay in the shared database
 * for the tests after it, since nothing resets it between tests.
 */
package oracle.spatial.edit.model;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Rectangle2D;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import oracle.jdbc.standin.StandinServers;
import oracle.maps.core.MapCanvas;
import oracle.mdeditor.thread.LoadConnectionThread;
import oracle.mdeditor.ui.ProgressDialog;
import oracle.maps.geoobject.AbstractFeature;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.SpatialTableMetadata;
import oracle.mapviewer.share.TopologyMetadata;
import oracle.sdovis.util.WfsCapabilities;
import oracle.sdovis.util.WfsFeatureType;
import oracle.spatial.edit.index.geometry.IndexedGeometrySet;
import oracle.spatial.edit.layer.GeometrySetLayer;
import oracle.spatial.edit.model.geometry.GeometrySet;
import oracle.spatial.edit.util.DataSourceMetadata;
import oracle.spatial.edit.util.MVConnection;
import oracle.spatial.geometry.JGeometry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The editor's requests to the map server (stand-in on the database stand-in), made by its own classes. */
class MapServerEditingTest
{
    @TempDir
    static Path dir;
    /**
     * Kept for stopping the database and for the direct JDBC connection in
     * topologiesFromTheDictionary.
     */
    static int dbPort;
    /**
     * Base URL handed to MVConnection and, with /wfs appended, to the WFS capability reader.
     */
    static String serverURL;

    @BeforeAll
    static void start() throws Exception
    {
        // The database has to start first because the map server is given its port.
        dbPort = StandinServers.startDatabase(dir);
        serverURL = StandinServers.startMapServer(dbPort);
    }

    @AfterAll
    static void stop() throws Exception
    {
        // Only the database is stopped here.
        StandinServers.stopDatabase(dbPort);
    }

    /**
     * Fails the test at once if the connection cannot be opened, so no later assertion runs
     * against an unopened data access object.
     */
    static AbstractDataAccessObject dao(MVConnection.DataSource ds) throws Exception
    {
        AbstractDataAccessObject dao = ds.getDataSource().getDataAccessObject();
        assertTrue(dao.openConnection());
        return dao;
    }

    static JGeometry square(double x, double y, double size)
    {
        // Lists the corners counterclockwise and repeats the first at the end: square(0, 0, 2)
        // gives (0,0), (2,0), (2,2), (0,2), (0,0), an area of 4.
        return JGeometry.createLinearPolygon(new double[] {x, y, x + size, y, x + size, y + size, x, y + size, x, y}, 2, 8307);
    }

    @Test
    void dataSourcesSessionsAndTables() throws Exception
    {
        // The two arguments after the user are left null; the server lists exactly one data
        // source, demo.
        MVConnection connection = new MVConnection(serverURL, "tester", null, null);
        ArrayList<MVConnection.DataSource> sources = connection.getDataSources();
        assertEquals(Arrays.asList("demo"), sources.stream().map(MVConnection.DataSource::getName).toList());
        MVConnection.DataSource ds = sources.get(0);

        // The session name contains a space, which must survive creation, lookup, listing and
        // removal.
        assertTrue(dao(ds).createEditSession("PARKS WORK", "a session", false));
        assertTrue(ds.getEditSessions().containsKey("PARKS WORK"));
        assertTrue(dao(ds).getEditSession("PARKS WORK").contains("session_definition"));
        // loading the data source's metadata, as on connecting, lists the session
        DataSourceMetadata meta = new DataSourceMetadata();
        // run is called directly on the test thread instead of starting the thread, so the
        // metadata is filled when it returns.
        LoadConnectionThread load = new LoadConnectionThread(ds.getDataSource(), meta, new ProgressDialog(null));
        load.run();
        assertTrue(load.success());
        assertTrue(meta.getEditSessionNames().contains("PARKS WORK"));
        // An unknown session name is an error, not an empty answer.
        assertThrows(Exception.class, () -> dao(ds).getEditSession("no such session"));
        assertTrue(dao(ds).removeEditSession("PARKS WORK"));
        assertFalse(Arrays.asList(dao(ds).getEditorSessions()).contains("PARKS WORK"));

        SpatialTableMetadata geom = new SpatialTableMetadata();
        geom.setSpatialColumn("GEOM");
        geom.setSRID(8307);
        // Creates NEW_SITES with key column ID and one spatial column GEOM, whose SRID 8307 comes
        // from the metadata object; the boolean array holds one flag per column.
        assertTrue(dao(ds).createTable("NEW_SITES", new String[] {"ID", "NAME", "GEOM"},
            new String[] {"NUMBER", "VARCHAR2(40)", "SDO_GEOMETRY"}, new boolean[] {true, false, false}, "ID",
            new Vector<>(List.of(geom))));
        Vector<SpatialTableMetadata> tables = dao(ds).getSpatialTablesMetadata();
        // Table names are matched ignoring case; the existing SAMPLE_PARKS and the new NEW_SITES
        // must both report SRID 8307.
        assertTrue(tables.stream().anyMatch(t -> t.getName().equalsIgnoreCase("SAMPLE_PARKS") && t.getSRID() == 8307));
        assertTrue(tables.stream().anyMatch(t -> t.getName().equalsIgnoreCase("NEW_SITES") && t.getSRID() == 8307));
        // Theme names, unlike table names, are compared exactly.
        assertTrue(dao(ds).getMapViewerThemesMetadata().stream().anyMatch(t -> "SAMPLE_PARKS".equals(t.getName())));
    }

    @Test
    void loadEditAndSaveGeometryLayer() throws Exception
    {
        MVConnection.DataSource ds = new MVConnection(serverURL, "tester", null, null).getDataSources().get(0);
        AbstractDataSource source = ds.getDataSource();
        GeometrySet parks = new GeometrySet();
        parks.setSpatialInfo("SAMPLE_PARKS", "ID", "GEOM");
        // the window holds Hill Park (1) and Marsh Reserve (2), not Harbor Green (3)
        Rectangle2D window = new Rectangle2D.Double(-122.48, 37.68, 0.16, 0.09);
        // The window spans x from -122.48 to -122.32 and y from 37.68 to 37.77; the set is loaded
        // read-write so it can be edited and saved.
        assertTrue(parks.loadData(source.getDataAccessObject(), window, null, AbstractDataSet.READ_WRITE_SET));
        assertEquals(2, parks.size());
        assertNotNull(parks.getFeature("2"));
        assertNull(parks.getFeature("3"));
        JGeometry marsh = parks.getFeatureGeometry("2");
        // In SDO_GEOMETRY element info each triple is offset, type, interpretation: an exterior
        // ring (1003) from ordinate 1 and an interior ring (2003) from ordinate 11, so Marsh
        // Reserve comes back with its hole.
        assertArrayEquals(new int[] {1, 1003, 1, 11, 2003, 1}, marsh.getElemInfo());
        // edits are recorded for undo on the canvas of the layer showing the set
        new GeometrySetLayer(new MapCanvas(), new IndexedGeometrySet(parks));

        // A triangle closed on its first point with y between 37.75 and 37.76, so it stays inside
        // the window and the reload below finds it.
        JGeometry moved = JGeometry.createLinearPolygon(new double[] {-122.47, 37.75, -122.45, 37.75, -122.45, 37.76, -122.47, 37.75}, 2, 8307);
        assertTrue(parks.updateFeatureGeometry("1", moved));
        assertTrue(parks.updateFeatureAttribute("2", new Field("Marsh Park").setName("NAME")));
        // One save writes both the geometry and the attribute edit; afterwards the set reports no
        // pending changes.
        assertTrue(parks.save(source.getDataAccessObject()));
        assertFalse(parks.isModified());

        // Reloading reads back what the server stored, so the checks compare saved values, the
        // ordinates to within 1e-9.
        parks.loadData(source.getDataAccessObject(), window, null, AbstractDataSet.READ_WRITE_SET);
        assertArrayEquals(moved.getOrdinatesArray(), parks.getFeatureGeometry("1").getOrdinatesArray(), 1e-9);
        assertEquals("Marsh Park", parks.getFeatureAttribute("2", "NAME").getValue());

        // After park 2 is removed and saved, a read-only reload of the same window finds only park
        // 1.
        assertTrue(parks.removeFeature("2"));
        assertTrue(parks.save(source.getDataAccessObject()));
        parks.loadData(source.getDataAccessObject(), window, null, AbstractDataSet.READ_ONLY_SET);
        assertEquals(1, parks.size());
    }

    /** A layer keyed by a column picked by the user loads its rows, leaving out the one whose key value is empty. */
    @Test
    void loadOfLayerWithEmptyKeyValue() throws Exception
    {
        MVConnection.DataSource ds = new MVConnection(serverURL, "tester", null, null).getDataSources().get(0);
        GeometrySet cities = new GeometrySet();
        // FOUNDED, not ID, is the key column here, so the load has to cope with a row whose key
        // value is empty.
        cities.setSpatialInfo("SAMPLE_CITIES", "FOUNDED", "GEOM");
        // Westfield (4) has no founding date
        assertTrue(cities.loadData(ds.getDataSource().getDataAccessObject(), new Rectangle2D.Double(-123, 37, 1, 1), null, AbstractDataSet.READ_ONLY_SET));
        assertEquals(4, cities.size());
    }

    @Test
    void geometryOperationsAndValidationOnServer() throws Exception
    {
        MVConnection.DataSource ds = new MVConnection(serverURL, "tester", null, null).getDataSources().get(0);
        // Two 2 by 2 squares that overlap in the 1 by 1 square from (1,1) to (2,2).
        JGeometry a = square(0, 0, 2), b = square(1, 1, 2);
        // Union is 4 + 4 - 1 = 7, intersection 1, difference 4 - 1 = 3; 0.005 is the tolerance
        // sent to the server and toJTS lets JTS measure the areas.
        assertEquals(7, dao(ds).union(a, new JGeometry[] {b}, 0.005).toJTS().getArea(), 1e-9);
        assertEquals(1, dao(ds).intersection(a, new JGeometry[] {b}, 0.005).toJTS().getArea(), 1e-9);
        assertEquals(3, dao(ds).difference(a, new JGeometry[] {b}, 0.005).toJTS().getArea(), 1e-9);

        GeometrySet parks = new GeometrySet();
        parks.setSpatialInfo("SAMPLE_PARKS", "ID", "GEOM");
        parks.loadData(ds.getDataSource().getDataAccessObject(), new Rectangle2D.Double(-123, 37, 1, 1), null, AbstractDataSet.READ_ONLY_SET);
        AbstractFeature good = parks.getFeature("1");
        // Both clones start with park 1's attributes; giving them IDs 9 and 8 lets the result,
        // keyed by ID value, tell the three features apart.
        AbstractFeature bad = good.deepClone();
        bad.setAttribute("ID", new Field("9").setName("ID"));
        // The ring (0,0), (2,2), (2,0), (0,2), (0,0) crosses itself at (1,1), so the server must
        // not report it as valid.
        bad.setSpatialAttribute(JGeometry.createLinearPolygon(new double[] {0, 0, 2, 2, 2, 0, 0, 2, 0, 0}, 2, 8307));
        // a clockwise outer ring is validated as posted
        AbstractFeature clockwise = good.deepClone();
        clockwise.setAttribute("ID", new Field("8").setName("ID"));
        clockwise.setSpatialAttribute(JGeometry.createLinearPolygon(new double[] {0, 0, 0, 2, 2, 2, 2, 0, 0, 0}, 2, 8307));
        Hashtable<String, String> result = dao(ds).validateFeatureGeometries("ID", new AbstractFeature[] {good, bad, clockwise}, 0.005);
        assertEquals("TRUE", result.get("1"));
        assertNotEquals("TRUE", result.get("9"));
        // The returned text is also the failure message, so a failing run shows what the server
        // answered.
        assertTrue(result.get("8").startsWith("13367"), result.get("8"));
    }

    @Test
    void topologiesFromTheDictionary() throws Exception
    {
        MVConnection.DataSource ds = new MVConnection(serverURL, "tester", null, null).getDataSources().get(0);
        // With no topology in the dictionary the answer is null, not an empty array.
        assertNull(dao(ds).getTopologyNames());
        // Writes one dictionary row straight through JDBC; try-with-resources closes the statement
        // and connection.
        try (Connection c = StandinServers.connect(dbPort); PreparedStatement ps = c.prepareStatement("INSERT INTO "
            + "USER_SDO_TOPO_METADATA (TOPOLOGY, TOPOLOGY_ID, TOLERANCE, SRID, TABLE_NAME, COLUMN_NAME, TG_LAYER_ID) VALUES (?, 1, ?, ?, ?, ?, ?)"))
        {
            ps.setString(1, "CITY_TOPO");
            ps.setDouble(2, 0.005);
            ps.setInt(3, 8307);
            ps.setString(4, "LAND_PARCELS");
            ps.setString(5, "FEATURE");
            ps.setInt(6, 2);
            ps.executeUpdate();
        }
        assertArrayEquals(new String[] {"CITY_TOPO"}, dao(ds).getTopologyNames());
        // Lower-case names still find the row stored in upper case, so the lookup ignores case.
        TopologyMetadata md = dao(ds).loadTopologyMetadata("city_topo", "land_parcels", "feature");
        assertEquals(8307, md.getSrid());
        assertEquals(2, md.getTopoLayerId());
    }

    @Test
    void wfsServerCapabilities()
    {
        WfsCapabilities caps = new WfsCapabilities();
        // The capabilities document is read by HTTP GET with WFS version 1.0.0 and must name a
        // transaction POST URL.
        assertTrue(caps.readUsingHttpGet(serverURL + "/wfs", 30000, "1.0.0"));
        assertNotNull(caps.getTransactionPostURL());
        WfsFeatureType parks = caps.getFeatureType("SAMPLE_PARKS");
        assertNotNull(parks);
        // Either of the two SRS codes is accepted; the message shows the reported one on failure.
        assertTrue(parks.getSRS().endsWith("4326") || parks.getSRS().endsWith("8307"), parks.getSRS());
        // An unknown path makes the reader return false rather than throw.
        assertFalse(new WfsCapabilities().readUsingHttpGet(serverURL + "/nothing", 30000, "1.0.0"));
    }

    @Test
    void wfsInsertOfFeatureWithEmptyAttribute() throws Exception
    {
        WfsCapabilities caps = new WfsCapabilities();
        assertTrue(caps.readUsingHttpGet(serverURL + "/wfs", 30000, "1.0.0"));
        WfsFeatureType parks = caps.getFeatureType("SAMPLE_PARKS");
        // The attribute types are needed below for the GEOM type name given to the insert.
        parks.readAttributesWithTypesUsingHttpGet(caps.describeFeatureTypeGetURL(), 30000, "1.0.0");
        String alias = parks.getNameSpaceAlias(), uri = parks.getNameSpaceAliasURL();
        oracle.xml.parser.v2.XMLDocument doc = new oracle.xml.parser.v2.XMLDocument();
        // A 1.0.0 Transaction element in the feature type's namespace alias, appended as the
        // document root.
        org.w3c.dom.Element txn = oracle.mdeditor.wfs.layer.WFSLayer.createTransactionElement100(alias, uri, null, "ALL", doc);
        doc.appendChild(txn);
        // a new park whose area is left empty, as a nullable attribute of a drawn feature is
        oracle.maps.geoobject.GeometryFeature park = new oracle.maps.geoobject.GeometryFeature();
        park.setSpatialAttribute(square(-121.90, 38.50, 0.01));
        // Attributes in the order ID, NAME, AREA_HA; the last Field is created with no value.
        park.setAttributes(new Field[] {new Field("new1").setName("ID"), new Field("Dune Park").setName("NAME"), new Field().setName("AREA_HA")});
        org.w3c.dom.Element insert = doc.createElement("wfs:Insert");
        // The insert carries key column ID, the feature type name, spatial column GEOM, the SRS
        // and the geometry type from the described attributes.
        insert.appendChild(oracle.mdeditor.wfs.layer.WFSLayer.createInsertElement100(park, "ID", alias, uri, parks.getName(), "GEOM",
            parks.getSRS(), parks.getAttributeTypes().get("GEOM").toString(), doc));
        txn.appendChild(insert);
        oracle.xml.parser.v2.XMLDocument response = oracle.mdeditor.wfs.layer.WFSLayer.issueTransactionRequest(doc, caps);
        // The transaction must succeed and report exactly one inserted feature, so the empty
        // attribute did not make the server reject the row.
        assertEquals("SUCCESS", oracle.mdeditor.wfs.layer.WFSLayer.parseTransactionResultStatus(response));
        assertEquals(1, oracle.mdeditor.wfs.layer.WFSLayer.parseTransactionInsertResult(response).length);
    }

    /** An annotation text as the editor writes it into a save request reads back with its text intact. */
    @Test
    void annotationTextXmlKeepsMarkupCharacters() throws Exception
    {
        oracle.sdovis.text.AnnotationTextElement elem = new oracle.sdovis.text.AnnotationTextElement();
        // The ampersand and angle brackets must be escaped by toXML, or the parser below would
        // throw on the markup.
        elem.setValue("Smith & Sons <Ltd>");
        oracle.sdovis.text.AnnotationText atext = new oracle.sdovis.text.AnnotationText();
        atext.setElements(new oracle.sdovis.text.AnnotationTextElement[] {elem});
        org.w3c.dom.Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new org.xml.sax.InputSource(new java.io.StringReader(atext.toXML())));
        // Reads the element back through AnnotationText's own DOM reader, the same path that
        // parses it from a document.
        assertEquals("Smith & Sons <Ltd>", oracle.sdovis.text.AnnotationText
            .fromXMLNodeToAnnotationText(doc.getDocumentElement()).getElements()[0].getValue());
    }
}
