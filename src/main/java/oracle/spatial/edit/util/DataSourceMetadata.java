package oracle.spatial.edit.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import oracle.mapviewer.share.MVThemeMetadata;
import oracle.mapviewer.share.MVTileLayerMetadata;
import oracle.mapviewer.share.Sequence;
import oracle.mapviewer.share.SpatialTableMetadata;

/**
 * A class to hold all necessary metaadata for one data source. That includes
 * database spatial metadata.
 */
public class DataSourceMetadata {
    
    private Vector <String> editSessionNames =
        new Vector <String> ();
    
    private Vector <SpatialTableMetadata> spatialMetadata =
        new Vector <SpatialTableMetadata> ();
    
    private Vector <MVThemeMetadata> mvPredefinedThemes =
        new Vector <MVThemeMetadata> ();

    private Vector <MVTileLayerMetadata> mvTileLayers =
        new Vector <MVTileLayerMetadata>();
    private Vector <String> mvBaseMaps =
        new Vector <String> ();
    
    private Vector <Sequence> dbSequences =
        new Vector <Sequence> ();
    
    /**
     * Empty all content.
     */
    public void clear() {
        // Each list is emptied in place rather than replaced. Any Vector handed in through a
        // setter, or obtained from a getter, is emptied along with this object.
        editSessionNames.clear();
        spatialMetadata.clear();
        mvPredefinedThemes.clear();
        mvTileLayers.clear();
        mvBaseMaps.clear();
        dbSequences.clear();
    }
    
    /**
     * Get edit session names.
     * @return Vector containing String object of defined edit session names.
     */
    public Vector <String> getEditSessionNames() {
        // Returns the live list, not a copy. Adding or removing through it changes this object's
        // state.
        return editSessionNames;
    }
    
    /**
     * Set Edit Session Names
     * @param ednames
     */
    public void setEditSessionNames(Vector <String> ednames) {
        // A null argument empties the list in place, so a caller still holding a Vector from an
        // earlier set or get sees it emptied too. A non-null argument is kept as is, not copied,
        // so later changes by the caller show up here. The other setters follow the same rule.
        if (ednames == null) {
            editSessionNames.clear();
        }
        else {
            editSessionNames = ednames;
        }
    }

    /**
     * Add edit session
     * @param name
     */
    public void addEditSession(String name) {
        if (name == null) {
            return;
        }
        if (editSessionNames == null) {
            editSessionNames =
                    new Vector<String>();
        }
        // Duplicates are not checked, so the same name can be added twice.
        editSessionNames.add(name);

    }

    /**
     * Remove edit session
     * @param name
     */
    public void removeEditSession(String name) {
        if (name == null || editSessionNames == null) {
            return;
        }
        // Removes only the first equal entry, matched case-sensitively.
        editSessionNames.remove(name);
    }
    
    /**
     * Get SpatialTableMetadata objects which contain the spatial metadata
     * of spatial tables from the database.
     * @return Vector of SpatialTableMetadata
     */
    public Vector <SpatialTableMetadata> getSpatialTableMetadata() {
        return spatialMetadata;
    }
    
    /**
     * Set Spatial Table Metadata
     * @param metadata
     */
    public void setSpatialTableMetadata(Vector<SpatialTableMetadata> metadata) {
        if (metadata == null) {
            spatialMetadata.clear();
        }
        else {
            spatialMetadata = metadata;
        }
    }
    
    /**
     * Get MVThemeMetadata objects which contain the map viewer
     * prefined theme metada.
     * @return Vector of MVThemeMetadata
     */
    public Vector <MVThemeMetadata> getMVPredefinedThemeMetadata() {
        return mvPredefinedThemes;
    }
    /**
     * Set Map Viewer Metadata
     * @param metadata
     */
    public void setMVPredefinedThemeMetadata(Vector <MVThemeMetadata> metadata) {
        if (metadata == null) {
            mvPredefinedThemes.clear();
        }
        else {
            mvPredefinedThemes = metadata;
        }
    }

    /**
     * Get MVTileLayerMetadata objects which contain the map viewer
     * base maps (tile layers).
     * @return Vector of MVTileLayerMetadata
     */
    public Vector <MVTileLayerMetadata> getMVTileLayerMetadata() {
        return mvTileLayers;
    }
    
    /**
     * Set Map Viewer Base Map Metadata
     * @param metadata
     */
    public void setMVTileLayerMetadata(Vector <MVTileLayerMetadata> metadata) {
        if (metadata == null) {
            mvTileLayers.clear();
        }
        else {
            mvTileLayers = metadata;
        }
    }

    /**
     * Get SDO Geometry tables for a specific spatial type from the database.
     * The spatial type corresponds to local spatial data types, but parameter
     * spatialType
     * refers to the type in the database, e.g "SDO_GEOMETRY".
     * @param spatialType Spatial type.
     * @return String array with table names (empty if no tables found) or
     * <code>null</code> if no spatial metadata loaded.
     */
    public  String [] getSpatialTables(String spatialType) {
        // Returns null when nothing is loaded or the type is null, but an empty array when
        // metadata exists and no table has the type. Callers can tell "not loaded" apart from
        // "none found".
        if (spatialMetadata == null || spatialMetadata.size() == 0 ||
            spatialType == null) {
            return null;
        }
        ArrayList <String> tables =
            new ArrayList <String> ();
        for (int i = 0; i < spatialMetadata.size(); i++) {
            SpatialTableMetadata spmeta =
                spatialMetadata.get(i);
            // A table with several spatial columns has one entry per column. Names are therefore
            // de-duplicated here, and that check is an exact, case-sensitive match, while the type
            // match ignores case.
            if (spmeta.getType().equalsIgnoreCase(spatialType) &&
                !tables.contains(spmeta.getName())) {
                tables.add(spmeta.getName());
            }
        }
        if (tables == null) {
            return null;
        }
        // The sort is natural String order, which is case-sensitive: upper-case names come before
        // lower-case names.
        Collections.sort(tables);
        return tables.toArray(new String[tables.size()]);
    }

    /**
     * Get spatial table spatial columns for a specific spatila table and spatial type.
     * @param geomTable Spatila table
     * @param spatialType Spatial type
     * @return String array with spatial columns names (empty if no spatial
     * columns found) or <code>null</code> if no spatial metadata loaded.
     */
    public String [] getTableSpatialColumns(String geomTable, String spatialType) {
        if (geomTable  == null || spatialMetadata == null || spatialMetadata.size() == 0) {
            return null;
        }
        ArrayList <String> columns =
            new ArrayList <String> ();
        
        for (int i = 0; i < spatialMetadata.size(); i++) {
            SpatialTableMetadata spmeta =
                spatialMetadata.get(i);
            // A null spatialType never matches equalsIgnoreCase, so it yields an empty array
            // rather than null. Columns are not de-duplicated.
            if (spmeta.getName().equalsIgnoreCase(geomTable) &&
                spmeta.getType().equalsIgnoreCase(spatialType)) {
                columns.add(spmeta.getSpatialColumn());
            }
        }
        if (columns == null) {
            return null;
        }
        Collections.sort(columns);
        return columns.toArray(new String[columns.size()]);
    }
    
    /**
     * Get SRID value for spatila table spatial column
     * @param spatialTable spatial table
     * @param spatialColumn spatial table column
     * @return SRID or 0 if no spatial metadata loaded or no SRID metadata
     * for given spatial table spatial column.
     */
    public int getSpatialColumnSRID(String spatialTable, String spatialColumn) {
        
        if (spatialTable == null || spatialColumn == null
            || spatialMetadata == null || spatialMetadata.size() == 0) {
            return 0;
        }
        // The first entry matching both table and column, ignoring case, wins. A stored SRID of 0
        // looks the same as "not found" to the caller.
        for (int i = 0; i < spatialMetadata.size(); i++) {
            SpatialTableMetadata spmeta =
                spatialMetadata.get(i);
            if (spatialTable.equalsIgnoreCase(spmeta.getName()) &&
                spatialColumn.equalsIgnoreCase(spmeta.getSpatialColumn())) {
                return spmeta.getSRID();
            }
        }
        return 0;
        
    }
    /**
     * Get metadata for a specific spatial table spatial column.
     * @param spatialTable Spatial Table name.
     * @param spatialColumn String Spatial Table Spatial Column name.
     * @return SpatialTableMetadata or <code>null</code>
     */
    public SpatialTableMetadata getSpatialTableMetadata(String spatialTable,
                                                        String spatialColumn) {
        if (spatialTable == null || spatialColumn == null ||
            spatialMetadata == null || spatialMetadata.size() == 0) {
            return null;
        }
        // The first entry matching both table and column, ignoring case, is returned as the stored
        // object, not a copy.
        for (int i = 0; i < spatialMetadata.size(); i++) {
            SpatialTableMetadata spmeta =
                spatialMetadata.get(i);
            if (spatialTable.equalsIgnoreCase(spmeta.getName()) &&
                spatialColumn.equalsIgnoreCase(spmeta.getSpatialColumn())) {
                return spmeta;
            }
        }
        return null;

    }
    /**
     * Check whether we have that edit session name.
     * @param name Edit Session Name.
     * @return <code>true</code> if name exists, otherwise -
     * <code>false</code>
     */
    public boolean containsEditSession(String name) {
        if (name == null) {
            return false;
        }
        // Unlike the name lookups below, this match is case-sensitive because it relies on
        // Vector.contains and String.equals.
        return editSessionNames.contains(name);
    }

    /**
     * Get Map Viewer Predefined theme metadata for a specific theme name
     * @param theme Theme Name.
     * @return MVThemeMetadata or <code>null</code> is theme not found or
     * no predefined theme metadata loaded.
     */
    public MVThemeMetadata getPredefinedThemeMetadata(String theme) {
        if (theme == null || mvPredefinedThemes == null ||
            mvPredefinedThemes.size() == 0) {
            return null;
        }
        for (int i  = 0; i < mvPredefinedThemes.size(); i++) {
            MVThemeMetadata meta =
                mvPredefinedThemes.get(i);
            // Theme names match ignoring case, and the first match in list order is returned.
            if (meta.getName().equalsIgnoreCase(theme)) {
                return meta;
            }
        }
        return null;
    }
    
    /**
     * Get SRID value for Map Viewer Predefined thernm
     * @param theme Predefined theme
     * @return SRID or 0 if no theme metadata loaded or no SRID metadata
     * for predefined theme.
     */
    public int getPredefinedThemeSRID(String theme) {
        MVThemeMetadata meta = getPredefinedThemeMetadata(theme);
        // An unknown or null theme yields 0, the same value as a theme stored with SRID 0.
        if (meta == null) {
            return 0;
        }
        return meta.getSRID();
    }
    /**
     * Get Tile layer metadata for a specific tile layer name.
     * @param tile Tile Layer name.
     * @return MVTileLayerMetadata object or <code>null</code>.
     */
    public MVTileLayerMetadata getTileLayerMetadata(String tile) {
        if (tile == null || mvTileLayers == null ||
            mvTileLayers.size() == 0) {
            return null;
        }
        for (int i  = 0; i < mvTileLayers.size(); i++) {
            MVTileLayerMetadata meta =
                mvTileLayers.get(i);
            // Tile layer names match ignoring case, and the first match in list order wins.
            if (meta.getName().equalsIgnoreCase(tile)) {
                return meta;
            }
        }
        return null;
    
    }
    /**
     * Add SpatialTable Metadata
     * @param meta
     */
    public void addSpatialTableMetadata(SpatialTableMetadata meta) {
        if (meta == null) {
            return;
        }
        // Null entries are never added here, so the lookups can call methods on every element they
        // reach through this path.
        spatialMetadata.add(meta);
    }

    /**
     * Get map viewer base maps
     * @return Vector <String>
     */
    public Vector <String> getMapViewerBaseMaps() {
        return mvBaseMaps;
    }

    /**
     * Set Base Maps
     * @param basemaps
     */
    public void setMVBaseMaps(Vector <String> basemaps) {
        if (basemaps == null) {
            mvBaseMaps.clear();
        }
        else {
            mvBaseMaps = basemaps;
        }
    }

    /**
     * Add Sequence
     * @param seq
     */
    public void addSequence(Sequence seq) {
        if (seq == null) {
            return;
        }
        dbSequences.add(seq);
    }

    /**
     * Get Sequence
     * @param sequence
     * @return Sequence
     */
    public Sequence getSequence(String sequence) {
        if (sequence == null || dbSequences.size() == 0) {
            return null;
        }
        for (int i  = 0; i < dbSequences.size(); i++) {
            Sequence seq =
                dbSequences.get(i);
            // Sequence names match ignoring case. The first sequence added wins when several names
            // differ only in case.
            if (sequence.equalsIgnoreCase(seq.getName())) {
                return seq;
            }
        }
        return null;
    }

    /**
     * Set Sequences
     * @param sequences
     */
    public void setSequences(Vector <Sequence> sequences) {
        if (sequences == null) {
            dbSequences.clear();
        }
        else {
            dbSequences = sequences;
        }
    }
    
    /**
     * Get Sequence names
     * @return String []
     */
    public String [] getSequences() {
        // No sequences gives null, not an empty array. The names are copied and sorted, so the
        // returned array does not follow insertion order.
        if (dbSequences == null || dbSequences.size() == 0) {
            return null;
        }
        ArrayList <String> seqs =
            new ArrayList <String> ();
        for (int i  = 0; i < dbSequences.size(); i++) {
            seqs.add(dbSequences.get(i).getName());
        }
        Collections.sort(seqs);
        return seqs.toArray(new String[seqs.size()]);
    
    }
}
