/*
 * Holds an in-memory set of spatial features read from one table, keyed by the string form of each
 * feature's key column value, and tracks edits made to it. setSpatialInfo must name the table, key
 * and geometry columns before loadMetaData or loadData run; both read column types and not-null
 * columns through a data access object, and loadData also fills the features inside a rectangle.
 * In read-write mode, addFeature, removeFeature and the update methods go through an
 * EditChangeManager that shares the features table and records new, modified and removed keys.
 * save hands the whole set to the access object and clears those records only when it succeeds.
 */
package oracle.spatial.edit.model;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import oracle.maps.core.GeoObject;
import oracle.maps.geoobject.AbstractFeature;
import oracle.maps.geoobject.WorkSpace;
import oracle.mapviewer.share.Field;
import oracle.spatial.edit.index.AbstractIndexedDataSet;
import oracle.spatial.edit.util.TableAttributesMetadata;

public abstract class AbstractDataSet { 
    /**
     * Mode values compared by isInEditMode and save; only READ_WRITE_SET allows editing, and it is
     * the default until loadData sets the mode.
     */
    public static int READ_ONLY_SET = 1;
    public static int READ_WRITE_SET = 2;
    public static String GEOMETRY_SET = "geometry";
    /**
     * Type value that loadData compares case-insensitively; a set of this type gets its metadata
     * loaded but no features.
     */
    public static String TOPOLOGY_FEATURE_SET = "topofeature";
    public static String ANNOTATION_TEXT_SET = "annotation";
    protected AbstractIndexedDataSet indexedSet = null;
    protected String datasetName = null;
    protected String baseTable = null;
    protected String geometryColumn = null;
    protected String keyColumn = null;
    protected String workspace = null;
    protected String sequenceName = null;
    /**
     * Map from the key value's toString() to the feature; keys put here are the raw string form,
     * while lookups pass through getRealKeyValue first.
     */
    protected Hashtable<String, AbstractFeature> features;
    /**
     * Built in the constructor over the same features table, so edits recorded here act on the map
     * this set reads from.
     */
    protected EditChangeManager changeCache;
    /**
     * -1 means no dimension is known yet; the first feature added or appended fixes it, and later
     * features must match it.
     */
    protected int geomDimension = -1;
    protected long geomSRID = 0;
    protected boolean hasGeodeticSRID = false;
    protected int mode = READ_WRITE_SET;
    protected String type = null;
    protected AbstractDataModel dataModel = null;
    protected Rectangle2D workingArea = null;
    /**
     * Column name to Java type name, replaced wholesale by metadata loading; it also supplies the
     * attribute names used by adjustColumnNames and getAttributeNames.
     */
    protected Hashtable<String, String> attrJavaTypes = new Hashtable<>();
    protected Vector<String> nonNullAttributes = new Vector<>();
    protected String queryCondition = null;

    public AbstractDataSet() {
        features = new Hashtable<>();
        changeCache = new EditChangeManager(features, this);
    }

    public String getName() { 
        return datasetName; 
    }

    public void setName(String name) {
        datasetName = name;
    }

    /**
     * Re-keys any features already held, because the key column may now be different. For example,
     * a feature stored under "7" from the old key column is stored again under its "CODE" value
     * "A1". A feature with no value in the new column is dropped from the table.
     */
    public void setSpatialInfo(String tableName, String keyColumn, String geomColumn) {
        baseTable = tableName;
        this.keyColumn = keyColumn;
        geometryColumn = geomColumn;

        //if feature set was already anchored, it has to be reseted because
        //key values might be changed
        if (features.size() > 0) {
            Hashtable<String, AbstractFeature> clone = new Hashtable<>(features);
            features.clear();
            for (AbstractFeature f : clone.values()) {
                Field keyField = f.getAttribute(keyColumn);
                if (keyField != null && keyField.getValue() != null) {
                    features.put(keyField.getValue().toString(), f);
                }
            }
        }  
    }

    public String getBaseTable() {
        return baseTable;
    }
    
    public String getGeometryColumn() {
        return geometryColumn;
    }
    
    public String getKeyColumn() {
        return keyColumn;
    }
    
    public void setSequenceName(String sequence) {
        sequenceName = sequence;
    }

    public String getSequenceName() {
        return sequenceName;
    }    

    /**
     * Reads the SRID, the geodetic flag, the column types and the not-null columns without loading
     * any features. It throws before connecting if the access object or any of the three column
     * settings is missing. The connection is closed in every case, and an error while closing is
     * only printed.
     */
    public boolean loadMetaData(AbstractDataAccessObject da) throws Exception, MDSException {
        if (da == null) {
            throw new Exception("Data access object is null.");
        }

        if (baseTable == null) {
            throw new Exception("Data set base table is null.");
        }
  
        if (geometryColumn == null) {
            throw new Exception("Data set spatial column is null.");
        }
        
        if (keyColumn == null) {
            throw new Exception("Data set key column is null.");
        }
        
        try {
            da.openConnection();
            
            TableAttributesMetadata tbmeta = da.getTableAttributesMetadata(baseTable, geometryColumn, type);
            geomSRID = tbmeta.getSRID();
            hasGeodeticSRID = tbmeta.isGeoedeticSRID();
            // The column types have to be replaced before adjustColumnNames, which matches the
            // configured names against these keys.
            attrJavaTypes = tbmeta.getAttributesJavaType();
            Vector<String> nonNullAttrs = tbmeta.getNonNullAttributes();
            
            // Runs before the rowid and not-null steps so that the key column is registered in the
            // table's own case. For example, "id" becomes "ID" when the table reports "ID".
            adjustColumnNames();
            
            // A rowid key gets the type "String", so getRealKeyValue leaves rowid values as they
            // are.
            if ((keyColumn != null) && (keyColumn.equalsIgnoreCase("rowid")) && (attrJavaTypes != null)) { 
                attrJavaTypes.put(keyColumn, "String");
            }
            
            //the key column (unless it is rowid) and the attributes declared as not null
            //in the table are registered as non null attributes
            if ((keyColumn != null) && (!keyColumn.equalsIgnoreCase("rowid"))) {
                this.addToNonNullAttributes(keyColumn);
            }
            if (nonNullAttrs != null) {
                for (int i = 0; i < nonNullAttrs.size(); i++) {
                    this.addToNonNullAttributes(nonNullAttrs.get(i));
                }
            }
        
        } catch(MDSException ex) {
            ex.printStackTrace();
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            throw ex;
        } finally {
            try {
                da.closeConnection();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        
        return true;
    }
    
    /**
     * Same metadata steps as loadMetaData, then loads the features that fall within mbr.
     * clearFeatures runs before the connection opens, so a failure afterwards leaves the set empty
     * with no change records. The mode and the working area are stored only after everything
     * succeeds.
     */
    public boolean loadData(AbstractDataAccessObject da, Rectangle2D mbr, WorkSpace workspace, int mode) throws Exception, MDSException {
        if (da == null) {
            throw new Exception("Data access object is null.");
        }
        
        if (baseTable == null) {
            throw new Exception("Data set base table is null.");
        }
  
        if (geometryColumn == null) {
            throw new Exception("Data set spatial column is null.");            
        }
        
        if (keyColumn == null) {
            throw new Exception("Data set key column is null.");
        }
        
        if (mbr == null) {
            throw new Exception("Edit area to load is null.");
        }

        clearFeatures();
        
        da.setProperty("layerName", datasetName);
        
        try {
            da.openConnection();
            TableAttributesMetadata tbmeta = da.getTableAttributesMetadata(baseTable, geometryColumn, type);
            
            geomSRID = tbmeta.getSRID();
            hasGeodeticSRID = tbmeta.isGeoedeticSRID();
            attrJavaTypes = tbmeta.getAttributesJavaType();
            Vector<String> nonNullAttrs = tbmeta.getNonNullAttributes();
            
            adjustColumnNames();
            
            if ((keyColumn != null) && (keyColumn.equalsIgnoreCase("rowid")) && (attrJavaTypes != null)) { 
                attrJavaTypes.put(keyColumn, "String");
            }
            
            //the key column (unless it is rowid) and the attributes declared as not null
            //in the table are registered as non null attributes
            if ((keyColumn != null) && (!keyColumn.equalsIgnoreCase("rowid"))) {
                this.addToNonNullAttributes(keyColumn);
            }
            if (nonNullAttrs != null) {
                for (int i = 0; i < nonNullAttrs.size(); i++) {
                    this.addToNonNullAttributes(nonNullAttrs.get(i));
                }
            }

            // The dimension is reset here and taken from the first element of the returned vector
            // only if at least one keyed feature was stored. A topology set therefore keeps -1.
            geomDimension = -1;
            if ((type == null) || (!type.equalsIgnoreCase(TOPOLOGY_FEATURE_SET))) {
                Vector<AbstractFeature> geomFeatures = da.loadData(mbr, workspace, type, getQueryForLoading(), baseTable, geometryColumn, geomSRID, hasGeodeticSRID);

                if (geomFeatures != null) {
                    for (int i = 0; i < geomFeatures.size(); i++) {
                        AbstractFeature gf = geomFeatures.get(i);
                        Field f = gf.getAttribute(keyColumn);
                        // Features without a key value cannot be addressed by key, so they are
                        // left out of the set.
                        if (f == null || f.getValue() == null) {
                            continue;
                        }

                        String key = f.getValue().toString();
                        features.put(key, gf);
                    }

                    if (features.size() > 0) {
                        geomDimension = geomFeatures.get(0).getSpatialDimension();
                    }
                }
            }
            
            this.mode = mode;
            workingArea = mbr;
            
        } catch(MDSException ex) {
            ex.printStackTrace();
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            throw ex;
        } finally {
            try {
                da.closeConnection();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        
        return true;
    }
    
    /**
     * The read-only check comes before the null check, and an unmodified set returns true without
     * opening a connection. If saveDataSet returns false, this returns false and the change
     * records are kept, so the save can be retried. Exceptions propagate after the connection is
     * closed.
     */
    public boolean save(AbstractDataAccessObject da) throws Exception, MDSException {
        if (mode != READ_WRITE_SET) {
            throw new Exception("Data set is read only.");
        }
        
        if (da == null) {
            throw new Exception("Data access object is null.");
        }
        
        if (!isModified()) {
            return true;
        }

        try {
            da.openConnection();
            
            boolean save = da.saveDataSet(this);
            if (!save) {
                return false;
            }
            
            clearChanges();
        } finally {
            try {
                da.closeConnection();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        
        return true;
    }
    
    public String getType() {
        return type;
    }
    
    public int getMode() {
        return mode;
    }
    
    public boolean isInEditMode() {
        if (mode == READ_WRITE_SET) {
            return true;
        } else {
            return false;
        }
    }
    
    public void setDataModel(AbstractDataModel model) {
        dataModel = model;
    }
    
    public AbstractDataModel getDataModel() {
        return dataModel;
    }
    
    public Rectangle2D getWorkingArea() {
        return workingArea;
    }
    
    public String getAttributeJavaType(String attrName) {
        if ((attrName == null) || (attrJavaTypes == null)) {
            return null;
        }
        return attrJavaTypes.get(attrName);
    }    
    
    /**
     * Returns the previous type for the name, or null when either argument is null or blank, in
     * which case nothing is stored. Creates the map if it is missing.
     */
    public String setAttributeJavaType(String attrName, String attrType) {
        if ((attrName == null) || (attrName.trim().isEmpty()) || (attrType == null) || (attrType.trim().isEmpty())) {
            return null;
        }
        
        if (attrJavaTypes == null) {
            attrJavaTypes = new Hashtable<>();
        }
        
        return attrJavaTypes.put(attrName, attrType);
    }
    
    /**
     * The order of the names follows Hashtable enumeration, which is not defined. The result is an
     * empty array when no types are loaded.
     */
    public String[] getAttributeNames() {
        String[] attrs = new String[attrJavaTypes == null ? 0 : attrJavaTypes.size()];
        
        if (attrJavaTypes != null) {
            int i = 0;
            Enumeration e = attrJavaTypes.keys();
            while (e.hasMoreElements()) {
                attrs[i] = (String) e.nextElement();
                i++;
            }
        }
        
        return attrs;
    }
    
    /**
     * Turns a caller's key text into the string form that stored keys use. When the key column has
     * a known type other than "String" (in any case), the text is parsed by Field.createField with
     * the lowercased type and its value's toString() is used. If parsing yields no value, the
     * input is returned as it was. Null or blank inputs pass through unchanged.
     */
    public String getRealKeyValue(String keyColumn, String keyValue) {
        if ((keyColumn == null) || (keyColumn.trim().isEmpty()) || (keyValue == null) || keyValue.trim().isEmpty()) {
            return keyValue;
        }
        
        String key = keyValue;
        
        String keyType = getAttributeJavaType(keyColumn);
        if ((keyType != null) && (!keyType.trim().isEmpty() && (!keyType.equalsIgnoreCase("String")))) {
            Field f = Field.createField(keyValue, keyType.toLowerCase());
            if (f != null && f.getValue() != null) {
                key = f.getValue().toString();
            }
        }
        
        return key;
    }    
    
    public Vector<String> getNonNullAttributes() {
        return nonNullAttributes;
    }
    
    /**
     * Duplicates are ignored case-insensitively, so "ID" and "id" are registered once; the first
     * spelling added is kept.
     */
    public void addToNonNullAttributes(String attr) {
        if (attr == null) {
            return;
        }
        for (int i = 0; i < nonNullAttributes.size(); i++) {
            if (attr.equalsIgnoreCase(nonNullAttributes.get(i))) {
                return;
            }
        }
        nonNullAttributes.add(attr);
    }

    public boolean isNonNullAttribute(String attr) {
        if (attr == null) {
            return false;
        }
        for (int i = 0; i < nonNullAttributes.size(); i++) {
            if (attr.equalsIgnoreCase(nonNullAttributes.get(i))) {
                return true;
            }
        }
        return false;
    }

    public Object getFeatureSpatialAttribute(String key) {
        if (key == null) {
            return null;
        }
        
        AbstractFeature feat = getFeature(key);
        if (feat == null) {
            return null;
        }
        
        return feat.getSpatialAttribute();
    }
    
    public Field getFeatureAttribute(String key, String attrName) {
        if ((key == null) || (attrName == null)) {
            return null;
        }
        
        AbstractFeature feat = getFeature(key);
        if (feat == null) {
            return null;
        }
        
        return feat.getAttribute(attrName);
    }
    
    
    public int getGeometryDimensions() {
        return geomDimension;
    }
    
    public long getGeometrySrid() {
        return geomSRID;
    }
    
    public String[] getModifiedFeatures() {
        return changeCache.getModifiedFeatures();
    }

    public String[] getNewFeatures() {
        return changeCache.getNewFeatures();
    }

    public String[] getRemovedFeatures() {
        return changeCache.getRemovedFeatures();
    }

    public int size() {
        return features.size();
    }
    
    /**
     * Stores the feature directly, with no edit-mode check, no dimension check and no change
     * record. It reports problems by returning false instead of throwing. The duplicate check goes
     * through getFeature, so the key is normalized for the lookup but stored in its raw form.
     */
    public boolean put(AbstractFeature feature) {
        if (feature == null) {
            return false;
        }
        
        if (keyColumn == null) {
            System.out.println("Data set key column is undefined.");
            return false;
        }
        
        Field f = feature.getAttribute(keyColumn);
        if (f == null || f.getValue() == null) {
            return false;
        }
        
        String key = f.getValue().toString();
        
        if (getFeature(key) != null) {
            System.out.println("Unable to put feature [" + key + "], as it already exists.");
            return false;
        } 
        
        features.put(key, feature);
        return true;
    }
    
    /**
     * The edit path for new features: requires read-write mode and a unique key value, and the
     * first feature sets the set's dimension. If the change manager throws, the dimension is
     * restored, so a failed add doesn't fix the dimension of an empty set.
     */
    public boolean addFeature(AbstractFeature feature) throws Exception {
        if (!isInEditMode()) {
            throw new Exception("Data set is READ-ONLY");
        }
        
        if (keyColumn == null || feature == null) {
            throw new Exception("keycolumn or feature is null");
        }

        Field field = feature.getAttribute(keyColumn);
        if ((field == null) || (field.getValue() == null)) {
            throw new Exception("Feature must have a key value defined.");
        }

        //key value of the feature MUST be unique
        if (getFeature(field.getValue().toString()) != null) {
            throw new Exception("Unable to add feature: key value [" + field.getValue().toString() + "] already exists.");
        }
        
        int backupDim = geomDimension;
        
        if (feature != null) { 
            if (geomDimension == -1) { //no dimension set yet, the first feature defines it
                geomDimension = feature.getSpatialDimension();
            } else if (geomDimension != feature.getSpatialDimension()) {
                throw new Exception("Spatial attribute must have same dimension of current set.");
            }
        }
        
        String key = field.getValue().toString();
        
        try {
            changeCache.addFeature(key, feature);            
        } catch (Exception ex) {
            geomDimension = backupDim;
            throw ex;
        }
        
        return true;
    }
    
    /**
     * Like addFeature but with no edit-mode check and no change record, so the feature does not
     * count as new when the set is saved.
     */
    public boolean appendFeature(AbstractFeature feature) throws Exception {
        //Append does not check for editability; it only adds the feature to the set
        if (keyColumn == null || feature == null) {
            throw new Exception("keycolumn or feature is null");
        }

        Field field = feature.getAttribute(keyColumn);
        if ((field == null) || (field.getValue() == null)) {
            throw new Exception("Feature must have a key value defined.");
        }

        //key value of the feature MUST be unique
        if (getFeature(field.getValue().toString()) != null) {
            throw new Exception("Unable to append feature: key value [" + field.getValue().toString() + "] already exists.");
        }
        
        if (feature != null) { 
            if (geomDimension == -1) { //no dimension set yet, the first feature defines it
                geomDimension = feature.getSpatialDimension();
            } else if (geomDimension != feature.getSpatialDimension()) {
                throw new Exception("Spatial attribute must have same dimension of current set.");
            }
        }
        
        String key = field.getValue().toString();
        
        features.put(key, feature);            

        return true;
    }
    
    /**
     * Removes the feature from the table without recording a removal and without an edit-mode
     * check, so save will not treat it as deleted.
     */
    public boolean deleteFeature(String key) throws Exception {
        if (key == null) {
            throw new Exception("key is null");
        }
        
        String keyValue = getRealKeyValue(keyColumn, key);
        
        return (features.remove(keyValue) != null);
    }
    
    /**
     * The recorded counterpart of deleteFeature: it needs read-write mode and leaves the removal
     * to the change manager, which reports it through getRemovedFeatures.
     */
    public boolean removeFeature(String key) throws Exception { 
        if (!isInEditMode()) {
            throw new Exception("dataset is READ-ONLY");
        }
        
        if (key == null) {
            throw new Exception("key is null");
        }
        
        String keyValue = getRealKeyValue(keyColumn, key);
        
        return changeCache.removeFeature(keyValue);
    }
    
    public boolean isRemovedFeature(String key) {
        if (key == null) {
            return false;
        }
        
        String keyValue = getRealKeyValue(keyColumn, key);
       
        return changeCache.isRemovedFeature(keyValue);        
    }
    
    public boolean isModifiedFeature(String key) {
        if (key == null) {
            return false;
        }
        
        String keyValue = getRealKeyValue(keyColumn, key);

        return changeCache.isModifiedFeature(keyValue);
    }
    
    public boolean isNewFeature(String key) {
        if (key == null) {
            return false;
        }
        
        String keyValue = getRealKeyValue(keyColumn, key);

        return changeCache.isNewFeature(keyValue);
    }

    public boolean updateFeatureAttribute(String key, Field newValue) throws Exception {
        return updateFeatureAttributes(key, new Field[] {newValue});
    }
    
    /**
     * Filters newValues down to real changes before recording one ATTRIBUTE_UPDATE event. The key
     * column is never changed. A field whose value is null is skipped, so this never records a
     * change to null. A field equal to the current value by toString is also skipped, e.g. new "5"
     * against stored 5. A null field name throws.
     */
    public boolean updateFeatureAttributes(String key, Field[] newValues) throws Exception {
        if (!isInEditMode()) {
            throw new Exception("dataset is READ-ONLY");
        }
        
        if ((newValues == null) || (newValues.length == 0)) {
            throw new Exception("no fields to update");
        }

        AbstractFeature feature = getFeature(key);
        
        if (feature == null) {
            throw new Exception("There are no feature to be updated for key: " + key);
        }

        ArrayList<Field> toUpdate = new ArrayList<>();
        
        for (int i = 0; i < newValues.length; i++) {
            String fieldName = newValues[i].getName();
            
            if (fieldName == null) {
                throw new Exception("Attribute field name must not be null. [" + i + "]");
            }
            
            //keep key column unchanged
            if (fieldName.equalsIgnoreCase(keyColumn)) { //it is not possible to change key column
                continue;
            }
            
            //update the attribute only when it has changed
            Field featAttr = feature.getAttribute(fieldName);
            if ((newValues[i].getValue() == null || newValues[i].getValue().toString() == null) ||
                (featAttr != null && featAttr.getValue() != null && newValues[i].getValue().toString().equals(featAttr.getValue().toString()))) {
                continue;
            }
            
            toUpdate.add(newValues[i]);
        }
        
        // When nothing differs, no event is recorded and the call still counts as a success.
        if (toUpdate.size() == 0) { //it means no attributes were modified
            return true; 
        }
        
        String keyValue = getRealKeyValue(keyColumn, key);

        return changeCache.updateFeature(keyValue, toUpdate.toArray(new Field[toUpdate.size()]), EditChangeEvent.ATTRIBUTE_UPDATE);
    }
    
    public boolean updateFeatureGeometry(String key, Object newGeometry) throws Exception {
        if (!isInEditMode()) {
            throw new Exception("dataset is READ-ONLY");
        }
        
        if (key == null || newGeometry == null) {
            throw new Exception("key or newgeometry is null");
        }
        
        String keyValue = getRealKeyValue(keyColumn, key);
        
        return changeCache.updateFeature(keyValue, newGeometry, EditChangeEvent.SPATIAL_UPDATE);
    }
    
    public boolean isModified() {
        return changeCache.hasChanges();
    }
    
    public void undo(EditChangeEvent change) {
        changeCache.undo(change);
    }
    
    public void redo(EditChangeEvent change) {
        changeCache.redo(change);
    }
    
    public void clearFeatures() {
        features.clear();
        clearChanges();
    }
    
    public void clearChanges() {
        changeCache.clearChanges();
    }

    /**
     * Returns a new list each time holding references to the same feature objects; the order
     * follows the table's enumeration.
     */
    public List<GeoObject> getFeatures() {
        Vector<GeoObject> feats = new Vector<>();
        
        for (Enumeration<AbstractFeature> e = features.elements(); e.hasMoreElements();) {
            feats.add(e.nextElement());
        }
        
        return feats;
    }
    
    public AbstractFeature getFeature(String key) {
        if (key == null) {
            return null;
        }
        
        String keyValue = getRealKeyValue(keyColumn, key);
            
        return features.get(keyValue);
    }
    
    public String getFeatureKeyValue(AbstractFeature feat) {
        if (feat == null) {
            return null;
        }
        
        Field f = feat.getAttribute(keyColumn);
        if ((f != null) && (f.getValue() != null)) {
            return f.getValue().toString();
        }
        
        return null;
    }
    
    /**
     * Builds the SELECT statement passed to the access object's loadData. A rowid key gets an
     * aliased select that lists rowid explicitly, since Oracle does not accept a bare * next to
     * another column. queryCondition is appended verbatim after " where ". For example, table
     * ROADS with condition "x > 1" gives "select * from ROADS where x > 1".
     */
    public String getQueryForLoading() {
        if (baseTable == null) {
            return null;
        }
        
        String query = null;
        
        // True only when keyColumn is non-null and equals "rowid" ignoring case.
        if ((keyColumn != null) && ((keyColumn == null) || keyColumn.equalsIgnoreCase("rowid"))) {
            query = "select abs_set_edt.rowid, abs_set_edt.* from " + baseTable + " abs_set_edt";  // alias for base table            
        } else {
            query = "select * from " + baseTable;
        }
            
        if (queryCondition != null) {
            query += " where " + queryCondition;
        }
        
        return query;
    }
    
    public boolean hasSpatialAttributeChanged(String key) {
        String keyValue = getRealKeyValue(keyColumn, key);   
        return changeCache.hasSpatialAttributeChanged(keyValue);
    }
    
    public String[] getChangedAttributesOfModifiedFeature(String key) {
        String keyValue = getRealKeyValue(keyColumn, key);
        
        return changeCache.getChangedAttributesOfModifiedFeature(keyValue);
    }
    
    public void setHoldLayerUpdate(boolean value) {
        changeCache.setHoldLayerUpdate(value);
    }
    
    public String getKeyColumnJavaType() {
        if ((keyColumn == null) || (attrJavaTypes == null)) {
            return null;
        }
        
        return attrJavaTypes.get(keyColumn);
    }
    
    //this method is just to adjust the column names of these attributes
    //to make sure these names are applied in the same case as the attribute names of
    //the table.
    protected void adjustColumnNames() {
        String[] attrs = getAttributeNames();
        
        if (keyColumn != null) {
            for (int i = 0; i < attrs.length; i++) {
                if (keyColumn.equalsIgnoreCase(attrs[i])) {
                    keyColumn = attrs[i];
                    break;
                }
            }
        }
        
        if (geometryColumn != null) {
            for (int i = 0; i < attrs.length; i++) {
                if (geometryColumn.equalsIgnoreCase(attrs[i])) {
                    geometryColumn = attrs[i];
                    break;
                }
            }
        }
    }
    
    public boolean hasGeodeticSRID() {
        return hasGeodeticSRID;
    }
    
    public String getQueryCondition() {
        return queryCondition;
    }
    
    public void setQueryCondition(String condition) {
        queryCondition = condition;
    }

    public void setIndexedSet(AbstractIndexedDataSet indexedSet) {
        this.indexedSet = indexedSet;
    }

    public AbstractIndexedDataSet getIndexedSet() {
        return indexedSet;
    }
    
    public void setWorkspace(String workspace) {
        this.workspace = workspace;
    }
    
    public String getWorkspace() {
        return workspace;
    }
}
