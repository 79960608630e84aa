-- Sample data of the map server stand-in (replacement, see README): loaded by MapServer on its first start
-- against a database stand-in. A point, a line and a polygon table in SRID 8307 with geometry metadata,
-- key sequences, one style and one predefined theme per table, a text style, one base map and one tile layer
-- (map cache) of that base map.
-- Statements end with a semicolon at the end of a line.

CREATE TABLE SAMPLE_CITIES (
    ID NUMBER(9) NOT NULL PRIMARY KEY,
    NAME VARCHAR2(64) NOT NULL,
    POPULATION NUMBER(12),
    FOUNDED DATE,
    GEOM MDSYS.SDO_GEOMETRY);
CREATE TABLE SAMPLE_ROADS (
    ID NUMBER(9) NOT NULL PRIMARY KEY,
    NAME VARCHAR2(64),
    LANES NUMBER(2),
    SPEED_LIMIT NUMBER(5,1),
    GEOM MDSYS.SDO_GEOMETRY);
CREATE TABLE SAMPLE_PARKS (
    ID NUMBER(9) NOT NULL PRIMARY KEY,
    NAME VARCHAR2(64),
    AREA_HA NUMBER(10,2),
    GEOM MDSYS.SDO_GEOMETRY);

CREATE SEQUENCE SAMPLE_CITIES_SEQ START WITH 100;
CREATE SEQUENCE SAMPLE_ROADS_SEQ START WITH 100;
CREATE SEQUENCE SAMPLE_PARKS_SEQ START WITH 100;

INSERT INTO SAMPLE_CITIES VALUES (1, 'Northport', 48200, DATE '1851-04-12',
    MDSYS.SDO_GEOMETRY(2001, 8307, MDSYS.SDO_POINT_TYPE(-122.42, 37.79, NULL), NULL, NULL));
INSERT INTO SAMPLE_CITIES VALUES (2, 'Eastbridge', 12650, DATE '1872-09-01',
    MDSYS.SDO_GEOMETRY(2001, 8307, MDSYS.SDO_POINT_TYPE(-122.27, 37.80, NULL), NULL, NULL));
INSERT INTO SAMPLE_CITIES VALUES (3, 'Southvale', 30410, DATE '1889-06-23',
    MDSYS.SDO_GEOMETRY(2001, 8307, MDSYS.SDO_POINT_TYPE(-122.40, 37.66, NULL), NULL, NULL));
INSERT INTO SAMPLE_CITIES VALUES (4, 'Westfield', 7120, NULL,
    MDSYS.SDO_GEOMETRY(2001, 8307, MDSYS.SDO_POINT_TYPE(-122.50, 37.74, NULL), NULL, NULL));
INSERT INTO SAMPLE_CITIES VALUES (5, 'Lakeside', 18900, DATE '1901-02-14',
    MDSYS.SDO_GEOMETRY(2001, 8307, MDSYS.SDO_POINT_TYPE(-122.22, 37.70, NULL), NULL, NULL));

INSERT INTO SAMPLE_ROADS VALUES (1, 'Coast Highway', 4, 88.5,
    MDSYS.SDO_GEOMETRY(2002, 8307, NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 2, 1),
        MDSYS.SDO_ORDINATE_ARRAY(-122.50, 37.74, -122.46, 37.77, -122.42, 37.79)));
INSERT INTO SAMPLE_ROADS VALUES (2, 'Bay Road', 2, 56.0,
    MDSYS.SDO_GEOMETRY(2002, 8307, NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 2, 1),
        MDSYS.SDO_ORDINATE_ARRAY(-122.42, 37.79, -122.35, 37.81, -122.27, 37.80)));
INSERT INTO SAMPLE_ROADS VALUES (3, 'Valley Street', 2, 48.0,
    MDSYS.SDO_GEOMETRY(2002, 8307, NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 2, 1),
        MDSYS.SDO_ORDINATE_ARRAY(-122.42, 37.79, -122.41, 37.72, -122.40, 37.66)));
INSERT INTO SAMPLE_ROADS VALUES (4, 'Lake Drive', 2, 64.0,
    MDSYS.SDO_GEOMETRY(2002, 8307, NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 2, 1),
        MDSYS.SDO_ORDINATE_ARRAY(-122.40, 37.66, -122.31, 37.68, -122.22, 37.70, -122.27, 37.80)));

INSERT INTO SAMPLE_PARKS VALUES (1, 'Hill Park', 412.5,
    MDSYS.SDO_GEOMETRY(2003, 8307, NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 1),
        MDSYS.SDO_ORDINATE_ARRAY(-122.47, 37.75, -122.44, 37.75, -122.44, 37.77, -122.47, 37.77, -122.47, 37.75)));
INSERT INTO SAMPLE_PARKS VALUES (2, 'Marsh Reserve', 860.0,
    MDSYS.SDO_GEOMETRY(2003, 8307, NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 1, 11, 2003, 1),
        MDSYS.SDO_ORDINATE_ARRAY(-122.36, 37.69, -122.30, 37.70, -122.29, 37.74, -122.35, 37.75, -122.36, 37.69,
            -122.34, 37.71, -122.33, 37.73, -122.31, 37.72, -122.32, 37.71, -122.34, 37.71)));
INSERT INTO SAMPLE_PARKS VALUES (3, 'Harbor Green', 95.25,
    MDSYS.SDO_GEOMETRY(2003, 8307, NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3),
        MDSYS.SDO_ORDINATE_ARRAY(-122.30, 37.78, -122.28, 37.79)));

INSERT INTO USER_SDO_GEOM_METADATA (TABLE_NAME, COLUMN_NAME, DIMINFO, SRID) VALUES ('SAMPLE_CITIES', 'GEOM',
    MDSYS.SDO_DIM_ARRAY(MDSYS.SDO_DIM_ELEMENT('Longitude', -180, 180, 0.05), MDSYS.SDO_DIM_ELEMENT('Latitude', -90, 90, 0.05)), 8307);
INSERT INTO USER_SDO_GEOM_METADATA (TABLE_NAME, COLUMN_NAME, DIMINFO, SRID) VALUES ('SAMPLE_ROADS', 'GEOM',
    MDSYS.SDO_DIM_ARRAY(MDSYS.SDO_DIM_ELEMENT('Longitude', -180, 180, 0.05), MDSYS.SDO_DIM_ELEMENT('Latitude', -90, 90, 0.05)), 8307);
INSERT INTO USER_SDO_GEOM_METADATA (TABLE_NAME, COLUMN_NAME, DIMINFO, SRID) VALUES ('SAMPLE_PARKS', 'GEOM',
    MDSYS.SDO_DIM_ARRAY(MDSYS.SDO_DIM_ELEMENT('Longitude', -180, 180, 0.05), MDSYS.SDO_DIM_ELEMENT('Latitude', -90, 90, 0.05)), 8307);

INSERT INTO USER_SDO_STYLES (NAME, TYPE, DESCRIPTION, DEFINITION) VALUES ('M.SAMPLE_CITY', 'MARKER', 'City marker',
    '<?xml version="1.0" standalone="yes"?><svg width="1in" height="1in"><desc></desc><g class="marker" style="stroke:#800000;fill:#e04040;width:8;height:8"><circle r="4"/></g></svg>');
INSERT INTO USER_SDO_STYLES (NAME, TYPE, DESCRIPTION, DEFINITION) VALUES ('L.SAMPLE_ROAD', 'LINE', 'Road line',
    '<?xml version="1.0" standalone="yes"?><svg width="1in" height="1in"><desc></desc><g class="line" style="fill:#b06000;stroke-width:2.0"><line class="base"/></g></svg>');
INSERT INTO USER_SDO_STYLES (NAME, TYPE, DESCRIPTION, DEFINITION) VALUES ('C.SAMPLE_PARK', 'COLOR', 'Park area',
    '<?xml version="1.0" standalone="yes"?><svg width="1in" height="1in"><desc></desc><g class="color" style="stroke:#206020;fill:#80c080"><rect width="50" height="50"/></g></svg>');
INSERT INTO USER_SDO_STYLES (NAME, TYPE, DESCRIPTION, DEFINITION) VALUES ('T.SAMPLE_LABEL', 'TEXT', 'Label text',
    '<?xml version="1.0" standalone="yes"?><svg width="1in" height="1in"><desc></desc><g class="text" style="font-family:Dialog;font-size:11pt;fill:#000000">Label</g></svg>');

INSERT INTO USER_SDO_THEMES (NAME, DESCRIPTION, BASE_TABLE, GEOMETRY_COLUMN, STYLING_RULES) VALUES ('SAMPLE_CITIES', 'Cities',
    'SAMPLE_CITIES', 'GEOM', '<?xml version="1.0" standalone="yes"?><styling_rules><rule><features style="M.SAMPLE_CITY"> </features><label column="NAME" style="T.SAMPLE_LABEL"> 1 </label></rule></styling_rules>');
INSERT INTO USER_SDO_THEMES (NAME, DESCRIPTION, BASE_TABLE, GEOMETRY_COLUMN, STYLING_RULES) VALUES ('SAMPLE_ROADS', 'Roads',
    'SAMPLE_ROADS', 'GEOM', '<?xml version="1.0" standalone="yes"?><styling_rules><rule><features style="L.SAMPLE_ROAD"> </features></rule></styling_rules>');
INSERT INTO USER_SDO_THEMES (NAME, DESCRIPTION, BASE_TABLE, GEOMETRY_COLUMN, STYLING_RULES) VALUES ('SAMPLE_PARKS', 'Parks',
    'SAMPLE_PARKS', 'GEOM', '<?xml version="1.0" standalone="yes"?><styling_rules><rule><features style="C.SAMPLE_PARK"> </features><label column="NAME" style="T.SAMPLE_LABEL"> 1 </label></rule></styling_rules>');

INSERT INTO USER_SDO_MAPS (NAME, DESCRIPTION, DEFINITION) VALUES ('SAMPLE_MAP', 'Parks, roads and cities',
    '<?xml version="1.0" standalone="yes"?><map_definition><theme name="SAMPLE_PARKS"/><theme name="SAMPLE_ROADS"/><theme name="SAMPLE_CITIES"/></map_definition>');

INSERT INTO USER_SDO_CACHED_MAPS (NAME, DESCRIPTION, IS_ONLINE, IS_INTERNAL, DEFINITION, BASE_MAP) VALUES ('SAMPLE_TILES',
    'Tiles of the sample map', 'YES', 'YES', '<?xml version="1.0" standalone="yes"?><map_tile_layer name="SAMPLE_TILES" format="PNG" transparent="true">
        <coordinate_system srid="8307" type="GEODETIC" distConvFactor="0.0" minX="-122.6" minY="37.6" maxX="-122.1" maxY="37.9"/>
        <zoom_levels>
        <zoom_level level="0" name="L0" scale="396000.0" tile_width="0.256" tile_height="0.256" tile_image_width="256" tile_image_height="256"/>
        <zoom_level level="1" name="L1" scale="198000.0" tile_width="0.128" tile_height="0.128" tile_image_width="256" tile_image_height="256"/>
        <zoom_level level="2" name="L2" scale="99000.0" tile_width="0.064" tile_height="0.064" tile_image_width="256" tile_image_height="256"/>
        <zoom_level level="3" name="L3" scale="49500.0" tile_width="0.032" tile_height="0.032" tile_image_width="256" tile_image_height="256"/>
        <zoom_level level="4" name="L4" scale="24750.0" tile_width="0.016" tile_height="0.016" tile_image_width="256" tile_image_height="256"/>
        <zoom_level level="5" name="L5" scale="12375.0" tile_width="0.008" tile_height="0.008" tile_image_width="256" tile_image_height="256"/>
        <zoom_level level="6" name="L6" scale="6187.5" tile_width="0.004" tile_height="0.004" tile_image_width="256" tile_image_height="256"/>
        <zoom_level level="7" name="L7" scale="3093.8" tile_width="0.002" tile_height="0.002" tile_image_width="256" tile_image_height="256"/>
        </zoom_levels></map_tile_layer>', 'SAMPLE_MAP');
