package oracle.sdovis.stream;

import oracle.sdovis.Theme;

/**
 * A source of spatial features to export (for example a geometry table): its settings, its
 * coordinate system, and a theme that loads its features.
 */
public interface SpatialSource
{
    /** The value of a setting (datasource, geomtable, geomcolumn, workspace, keyattr ...). */
    public String getProperty(String property);

    /** The SRID of the source's geometries; 0 when unknown. */
    public int getSRID();

    /** A theme on the source, or null when the source is not fully defined. */
    public Theme getTheme();
}
