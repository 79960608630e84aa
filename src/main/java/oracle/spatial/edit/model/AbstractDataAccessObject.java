package oracle.spatial.edit.model;

import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeSupport;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;

import oracle.maps.geoobject.AbstractFeature;
import oracle.maps.geoobject.WorkSpace;
import oracle.mapviewer.share.AnnotationTextMetadata;
import oracle.mapviewer.share.FeatureConflictDescriptor;
import oracle.mapviewer.share.MVThemeMetadata;
import oracle.mapviewer.share.MVTileLayerMetadata;
import oracle.mapviewer.share.NetworkMetadata;
import oracle.mapviewer.share.Sequence;
import oracle.mapviewer.share.SpatialColumnExtent;
import oracle.mapviewer.share.SpatialTableMetadata;
import oracle.mapviewer.share.TopologyMetadata;
import oracle.mapviewer.share.TopologyPrimitives;
import oracle.mapviewer.share.TopologyRelation;
import oracle.sdovis.SRS;
import oracle.spatial.edit.session.MDSEditSession;
import oracle.spatial.edit.util.TableAttributesMetadata;
import oracle.spatial.geometry.JGeometry;

/**
 * Base for the data access objects that sit between a data source and the edit models. This class
 * keeps only two pieces of state: the data source it was built with, and a string property bag.
 * Everything that touches a store is left to subclasses: connections, sequences, feature and
 * topology loading, geometry operations, versioning, workspaces, edit sessions, table creation and
 * row locking. Most abstract operations are declared to throw both Exception and MDSException, and
 * their contracts expect a closed connection to be reported as an error. Implementations must not
 * assume a connection stays open between calls. AbstractDataModel.load(int) calls closeConnection
 * in a finally block after every load, whether it succeeded or threw, so the next caller may find
 * the connection closed. No method of this class reads the property bag; any meaning given to a
 * property name belongs to the subclass that reads it.
 */
public abstract class AbstractDataAccessObject {

	/**
	 * Set by the constructor and exposed through getDataSource. This class has no setter, though
	 * subclasses can reassign it since it is protected. No null check is made, so a null passed to
	 * the constructor is kept and returned as null.
	 */
	protected AbstractDataSource dataSource = null;
	/**
	 * Created eagerly so the property methods never meet a null map. Properties is a Hashtable, so
	 * each single call is synchronized, and both null keys and null values are rejected with
	 * NullPointerException. That is why setProperty and getProperty check for null before reaching
	 * it.
	 */
	protected Properties props = new Properties();
	
	
	/**
	 * Class Constructor.
	 * @param dsrc A reference to the <code>AbstractDataSource</code> object.
	 */
	protected AbstractDataAccessObject(AbstractDataSource dsrc){
	
		// The reference is stored as given, so this object and its caller share the same data
		// source instance.
		dataSource = dsrc;
	}
	
	/**
	 * Gets the <code>AbstractDataSource</code> object associated
	 * with the this data access object.
	 * @return <code>AbstractDataSource</code>
	 */
	public AbstractDataSource getDataSource(){
		return dataSource;
	}
	
	/**
	 * Clears the internal data access object properties.
	 */
	public void clearProperties() {
		
		// Removes every entry, including any a subclass stored directly in props. Afterwards
		// getProperty returns null for every name until new values are set.
		props.clear();
	}
	
	/**
	 * Sets a data access object property. Null names or values are ignored.
	 * @param propName The name/key of the property.
	 * @param propValue The value of the property.
	 */
	public void setProperty(String propName, String propValue) {
		
		// Both checks are needed because Properties, as a Hashtable, throws NullPointerException
		// for a null key or a null value. A null value therefore does not remove an existing
		// entry. After setProperty("a", "x") then setProperty("a", null), getProperty("a") still
		// returns "x". Use clearProperties to drop values.
		if(propName == null || propValue == null){
			
			return;
		}
		
		// An existing value under the same name is replaced, so the last call wins.
		props.setProperty(propName, propValue);
	}
	
	/**
	 * Gets a data access object property.
	 * @param propName The name/key of the property.
	 * @return The property value or null if not found. 
	 */
	public String getProperty(String propName){
		
		// Hashtable.get throws NullPointerException for a null key, so a null name is answered
		// here with null. That is the same result as a name that was never set.
		if(propName == null){
			return null;
		}
		
		// This reads through get rather than getProperty, so Properties defaults would be skipped;
		// this instance is built without defaults, so the results match. The cast holds while
		// props holds only Strings. setProperty only ever stores Strings, but props is protected,
		// and a subclass that puts another type under a name makes this line throw
		// ClassCastException.
		return (String)props.get(propName);
	}
	
	/**
	 * Opens the data access object connection.
	 * @return True if successfully connected; false otherwise.
	 * @throws Exception Throws Exception if failed to open the connection 
	 *					 or connection already is open.
	 */
	public abstract boolean openConnection() throws Exception;
	
	/**
	 * Closes the data access object connection.
	 * @return True if successfully closed the connection; false otherwise.
	 * @throws Exception Throws Exception if failed to close the connection 
	 *					 or connection already is closed.
	 */
	public abstract boolean closeConnection() throws Exception;
	
	/**
	 * Gets the value of the next term of the given sequence.
	 * @param sequenceName The name of the sequence.
	 * @return The value of the next term of the sequence.
	 * @throws Exception Throws Exception if the sequence name is invalid.
	 * 					 MDSException of type <code>MDSException.DATACONNECT_ERROR</code>
	 * 					 if the connection is closed.
	 */
	public abstract long getSequenceNextValue(String sequenceName) throws Exception, MDSException;
	
	/**
	 * Gets the current value of the given sequence.
	 * @param sequenceName The name of the sequence.
	 * @return The current value of the sequence.
	 * @throws Exception Throws Exception if the sequence name is invalid.
	 * 					 MDSException of type <code>MDSException.DATACONNECT_ERROR</code>
	 * 					 if the connection is closed.
	 */
	public abstract long getSequenceCurrentValue(String sequenceName) throws Exception, MDSException;
	
	/**
	 * Tests whether a sequence with a given name exists.
	 * @param sequenceName The name of the sequence.
	 * @return True if the sequence exists; otherwise false.
	 * @throws Exception Throws Exception if the sequence name is invalid.
	 * 					 MDSException of type <code>MDSException.DATACONNECT_ERROR</code>
	 * 					 if the connection is closed.
	 */
	public abstract boolean sequenceExists(String sequenceName) throws Exception, MDSException;
	
	/**
	 * Creates a sequence with a given start value.
	 * @param sequenceName The name of the sequence.
	 * @param startValue The start value.
	 * @return True if the sequence was created; otherwise false.
	 * @throws Exception Throws Exception if the sequence name is invalid.
	 * 					 MDSException of type <code>MDSException.DATACONNECT_ERROR</code>
	 * 					 if the connection is closed.
	 */
	public abstract boolean createSequence(String sequenceName, long startValue) throws Exception, MDSException;
	
	/**
	 * Gets a list of available sequences.
	 * @return The available sequences.
	 * @throws Exception MDSException of type <code>MDSException.DATACONNECT_ERROR</code>
	 * 					 if the connection is closed.
	 */
	public abstract Vector<Sequence> getSequences() throws Exception, MDSException;
	
	/**
	 * Loads data from a geometry table into a <code>AbstractDataSet</code>.
	 * @param featureCollection A Vector of <code>AbstractFeature</code>.
	 * @param cancel A user defined <code>Callable object</code> like a thread.
	 * @param changeSupport An instance of <code>PropertyChangeSupport</code>.
	 * @param window The geographic extent of the features bounding rectangle.
	 * @param workspace The working name space.
	 * @param tableName The name of the target geometry table.
	 * @param geomColumnName The name of the geometry column within the geometry table.
	 * @param geomIdColumnName The unique identifier column within the geometry table.
	 * @param condition The where clause.
	 * @param fetchLimit The limit for pulling/paging the features. 
	 * 					 If it is less than 1 the default limit 
	 * 					 from the driver/database is used.
	 * @param includeDeleted True for including deleted features on the 
	 * 						 <code>AbstractDataSet</code> otherwise false.
	 * @return int An integer showing that successful progress on 
	 * 		   loading the data into the <code>AbstractDataSet</code> model.
	 * 		   Values:
	 * 				 1 - indicates success and all rows loaded.
	 * 				 2 - indicates success and not all rows were loaded
	 * 						because the fetch limit or user defined threshold was reached.
	 * 					-1 - defined for future use. 
	 * @throws Exception Throws Exception caused by bad parameters or called when 
	 * 					 connection is closed.
	 * @throws MDSException Throws MDSException if
	 *				MDSExceptionConstands.DATACONNECT_ERROR when connection is closed or null.
	 *				MDSExceptionConstands.INTERRUPTED when operation is cancelled by the user.
	 */
	public abstract int loadDataInto(Vector<AbstractFeature> featureCollection, Callable cancel, 
					PropertyChangeSupport changeSupport, Rectangle2D window, 
					WorkSpace workspace, String tableName, String geomColumnName,
					String geomIdColumnName, String condition, long fetchLimit,
					boolean includeDeleted) throws Exception, MDSException;
	
	/**
	 * Loads data from a geometry table into a <code>AbstractDataSet</code>.
	 * @param window The geographic extent of the features bounding rectangle.
	 * @param workspace The working name space.
	 * @param tableName The name of the target geometry table.
	 * @param geomColumnName The name of the geometry column within the geometry table.
	 * @param geomIdColumnName The unique identifier column within the geometry table.
	 * @param condition The where clause.
	 * @param fetchLimit The limit for pulling/paging the features. 
	 * 					 If it is less than 1 the default limit 
	 * 					 from the driver/database is used.
	 * @param includeDeleted True for including deleted features on the 
	 * 						 <code>AbstractDataSet</code> otherwise false.
	 * @return A Vector of <code>AbstractFeature</code>.
	 * @throws Exception Throws Exception caused by bad parameters or called when 
	 * 					 connection is closed.
	 * @throws MDSException Throws MDSException if
	 *				MDSExceptionConstands.DATACONNECT_ERROR when connection is closed or null.
	 *				MDSExceptionConstands.INTERRUPTED when operation is cancelled by the user.
	 */
	public abstract Vector<AbstractFeature> loadData(Rectangle2D window, 
					WorkSpace workspace, String tableName, String geomColumnName,
					String geomIdColumnName, String condition, long fetchLimit,
					boolean includeDeleted) throws Exception, MDSException;
	
	/**
	 * Loads a composite or simple feature by their identifiers.
	 * @param ids The identifiers of features to loaded.
	 * @param tableName The geometry table to use.
	 * @param geometryColumnName The geometry column.
	 * @param geometryIdColumnName The identifier column.
	 * @param workspace The current workspace.
	 * @param fetchLimit The fetch limit.
	 * @return The choosen features.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 */
	public abstract Vector<AbstractFeature> loadFeatures(String[] ids, String tableName, 
					String geometryColumnName, String geometryIdColumnName, 
					WorkSpace workspace, int fetchLimit) throws  Exception;
	
	/**
	 * Loads network metadata from the data source.
	 * @param networkName The name of the network
	 * @return The network metadata
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 */
	public abstract NetworkMetadata loadNetworkMetadata(String networkName) throws Exception, MDSException;
	
	/**
	 * Loads topology metadata from the data source.
	 * @param topologyName The name of the topology
	 * @param owner The owner of the topology
	 * @param tableName The name of the table used to define the topology
	 * @return The topology metadata
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 */
	public abstract TopologyMetadata loadTopologyMetadata(String topologyName, String owner, String tableName) throws Exception, MDSException;

	
	/**
	 * Takes only the topology name, where loadTopologyMetadata also takes an owner and a feature
	 * table name. The result is an array of TopologyMetadata rather than a single entry. It is
	 * declared with the same Exception and MDSException pair as the other topology loaders.
	 */
	public abstract TopologyMetadata[] loadTopologyLayersMetadata(String topologyName) throws Exception, MDSException;
	
	/**
	 * Loads a list of topology primitives within the extent specified.
	 * @param topologyName The name of the topology to use.
	 * @param window The extent of the data.
	 * @param workspace The workspace of the table.
	 * @return The array of topology primitive.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 */
	public abstract TopologyPrimitives loadTopologyPrimitives(String topologyName, Rectangle2D window, WorkSpace workspace) throws Exception, MDSException;
	
	/**
	 * Loads a list of topology primitives which match the given identifiers.
	 * @param topologyName The name of the topology to use.
	 * @param nodeids The array of node identifiers. 
	 * @param edgeIds The array of edge identifiers. 
	 * @param faceIds The array of face identifiers. 
	 * @param workspace The workspace of the table.
	 * @return The array of matching topology primitives.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 */
	public abstract TopologyPrimitives loadTopologyPrimitives(String topologyName, int[] nodeids, int[] edgeIds, int[] faceIds, WorkSpace workspace) throws Exception, MDSException;
	
	/**
	 * Loads a list of topology feature geometries within the extent specified.
	 * @param topologyName The name of the topology to use.
	 * @param featureTableName The name of the feature table to use.
	 * @param featureGeomColumn The name of the geometry column of the feature table.
	 * @param window The extent of the data.
	 * @param workspace The workspace of the table.
	 * @return The array of topology features.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 */
	public abstract Vector<AbstractFeature> loadTopologyFeatures(String topologyName, String featureTableName, String featureGeomColumn, Rectangle2D window, WorkSpace workspace) throws Exception, MDSException;
	
	/**
	 * Gets a list of feature tables using the given topology.
	 * @param topologyName The name of the topology to use.
	 * @return The list of topology feature tables for the given topology.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 */
	public abstract String[] getTopologyFeatureTables(String topologyName) throws Exception, MDSException;
	
	/**
	 * Gets a list of topologies using the given feature table.
	 * @param owner The owner of the feature table
	 * @param featureTableName The name of the topology feature table to use.
	 * @return The list of the topologies are using the given feature table.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 */
	public abstract String[] getFeatureTableTopologies(String owner, String featureTableName) throws Exception, MDSException;
	
	/**
	 * Gets relations of a given topology primitive.
	 * @param topologyName The name of the topology.
	 * @param topologyType Indicates the type of the primitive to use: 
	 * 						1 - node, 2 - edge, 3 - face
	 * @param primitiveId The primitive's Id to use.
	 * @param workspace The workspace of the table.
	 * @return The list of available relations.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 */
	public abstract TopologyRelation[] getRelationsForTopologyPrimitive(String topologyName, int topologyType, int primitiveId, WorkSpace workspace) throws Exception, MDSException;
	
	
	/**
	 * Gets relations of a given topology feature.
	 * @param topologyName The name of the topology.
	 * @param featureType Indicates the type of the feature to use 
	 * 					  based on the topology and table of feature.
	 * @param featureId The topology feature's Id to use.
	 * @param workspace The workspace of the table.
	 * @return The list of available relations.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 */
	public abstract TopologyRelation[] getRelationsForTopologyChildFeature(String topologyName, int featureType, int featureId, WorkSpace workspace) throws Exception, MDSException;
	
	/**
	 * Gets a list of available topologies from the database.
	 * @return The list of the topologies.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 */
	public abstract String[] getTopologyNames() throws Exception, MDSException;
	
	
	/**
	 * Load annotation text metadata.
	 * @param owner The owner of the annotation table.
	 * @param tableName The annotation table name
	 * @return The annotation text metadata
	 * @throws Exception
	 */
	public abstract AnnotationTextMetadata loadAnnotationTextMetadata(String owner, String tableName) throws Exception,
	MDSException;
	
	/**
	 * Create an annotation DB table.
	 * @param owner The owner of the annotation table.
	 * @param tableName The annotation table name
	 * @param defaultTextSize The size of annotation text 
	 * @param familyName The font family of the annotation text
	 * @param defaultFontColor The html color of the annotation text
	 * @return Indicating if annotation table has been created.
	 * @throws Exception
	 */
	public abstract boolean createAnnotationTextMetadata(String owner, String tableName, Double defaultTextSize, String familyName, String defaultFontColor) throws Exception,
	MDSException;
	
	/**
	 * update an annotation metadata in DB table.
	 * @param owner The owner of the annotation table.
	 * @param tableName The annotation table name
	 * @param defaultTextSize The size of annotation text 
	 * @param familyName The font family of the annotation text
	 * @param defaultFontColor The html color of the annotation text
	 * @return Indicating if annotation table has been updated.
	 * @throws Exception
	 */
	public abstract boolean updateAnnotationTextMetadata(String owner,
			String tableName, Double defaultTextSize, String familyName,
			String defaultFontColor) throws Exception, MDSException;

	/**
	 * Creates a topology with the given name, tolerance and Srid.
	 * @param topologyName The name of the topology to use.
	 * @param tolerance The tolerance of the topology.
	 * @param srid The Srid of the topology to use.
	 * @return The confirmation of the topology created
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 */
	public abstract boolean createTopology(String topologyName, double tolerance, int srid) throws Exception,MDSException;
	
	/**
	 * Relate feature table with the given topology.
	 * @param topoOwner The topology's owner to relate with
	 * @param topoName The topology to relate with
	 * @param feaOwner The feature table's owner to relate with. 
	 * @param feaTable The feature table to relate with. 
	 * @param layerId The layer Id of the feature table to relate with
	 * @return The confirmation of the relation.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 */
	public abstract boolean relateFeatureTableWithTopology(
			String topoOwner, String topoName,
			String feaOwner, String feaTable, int layerId
			) throws Exception, MDSException;
	
	/**
	 * Saves a given data set.
	 * @param dataSet The data set to save.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 */
	public abstract boolean saveDataSet(AbstractDataSet dataSet) throws Exception, MDSException;
	
	/**
	 * Saves a given data model set.
	 * @param model The data model set to save.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 */
	public abstract boolean saveDataModel(AbstractDataModel model) throws Exception, MDSException;
	
	/**
	 * Goes to a workspace.
	 * @param workspace The workspace instance to be set as current.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 */
	public abstract boolean goToWorkspace(WorkSpace workspace) throws Exception;
	
	/**
	 * Gets a list of available network names from the database.
	 * @return The list of the networks.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 */
	public abstract String[] getNetworkNames() throws Exception, MDSException;
	
	/**
	 * Gets the current maximum for a sequence.
	 * @param networkOwner The owner of the network
	 * @param networkName The name of the network
	 * @return The maximum value of the sequence
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 * */
	public abstract long getNetworkMaxId(String networkOwner, String networkName) throws Exception, MDSException;
	
	
	/**
	 * Checks if the given data table exists.
	 * @param tableName The name of the data table.
	 * @return The confirmation if the data table exists.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 * */
	public abstract boolean dataTableExists(String tableName) throws Exception;
	
	
	/**
	 * Gets the table record count.
	 * @param owner The owner of the table
	 * @param table The name of the table.
	 * @return The number of rows from the table.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 * */
	public abstract long getRecordCount(String owner, String table) throws Exception;
	
	/**
	 * Checks if the topology face has a mismatch of features.
	 * @param topologyName The name of the topology to check.
	 * @param faceId The ID of the face to check.
	 * @param featureId The ID of the feature to check against.
	 * @return Flag indicating if the topology face has a mismatch of features.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 * */
	public abstract boolean topoFacesHaveMismatchOfFeatures(String topologyName, long faceId, long featureId) throws Exception;
	
	/**
	 * Checks if the topology edges has a mismatch of features.
	 * @param topologyName The name of the topology to check.
	 * @param edgeId The ID of the edge to check.
	 * @param featureId The ID of the feature to check against.
	 * @return Flag indicating if the topology edge has a mismatch of features.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 * */
	public abstract boolean topoEdgesHaveMismatchOfFeatures(String topologyName, long edgeId, long featureId) throws Exception;
	
	/**
	 * Checks if the table has an attribute with a given value.
	 * @param owner The owner of the table.
	 * @param table The name of the table to check.
	 * @param attributeName The name of the attribute to check.
	 * @param attributeValue The value of the attribute to check.
	 * @return The confirmation whether the attribute value exists.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 * */
	public abstract boolean tableHasAttributeWithValue(String owner, String table, String attributeName, String attributeValue) throws Exception, MDSException;
	
	/**
	 * Performs union of geometries.
	 * @param geoA Target geometry.
	 * @param othersGeomArrray The other geometries to union.
	 * @param toolerance The tolerance of the operation
	 * @return The resultng geometry.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 * */
	public abstract JGeometry union(
			JGeometry geoA, JGeometry[] othersGeomArrray,
			double toolerance
			) throws Exception, MDSException;
	
	/**
	 * Feature overload of union. It takes AbstractFeature inputs instead of bare JGeometry values,
	 * still returns a single JGeometry, and uses the same toolerance argument as the overload
	 * above.
	 */
	public abstract JGeometry union(
			AbstractFeature geoA,AbstractFeature[] othersGeomArrray,
			double toolerance
			) throws Exception, MDSException;
	
	
	/**
	 * Performs difference of geometries.
	 * @param geoA Target geometry.
	 * @param othersGeomArray The other geometries to difference.
	 * @param toolerance The tolerance of the operation
	 * @return The resultng geometry.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 * */
	public abstract JGeometry difference(
			JGeometry geoA, JGeometry[] othersGeomArray,
			double toolerance
			) throws Exception,MDSException;
	
	/**
	 * Feature overload of difference, matching the JGeometry overload above. geoA is the target,
	 * othersGeomArray holds the other features, and the result is a single JGeometry.
	 */
	public abstract JGeometry difference(
			AbstractFeature geoA, AbstractFeature[] othersGeomArray, 
			double toolerance
			) throws Exception, MDSException;
	
	/**
	 * Performs intersection of geometry with others and returns that portion of the geometry that is in all the others.
	 * @param geoA Target geometry.
	 * @param othersGeomArray The other geometries to check.
	 * @param toolerance The tolerance of the operation
	 * @return The resultng intersection geometry.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 * */
	public abstract JGeometry intersection(
			JGeometry geoA, JGeometry[] othersGeomArray,
			double toolerance
			) throws Exception, MDSException;
	
	/**
	 * Feature overload of intersection, matching the JGeometry overload above. Per that contract,
	 * the result is the portion of geoA that lies in all the others.
	 */
	public abstract JGeometry intersection(
			AbstractFeature geoA, AbstractFeature[] othersGeomArray, 
			double toolerance
			) throws Exception, MDSException;
	
	/**
	 * The result is a Hashtable, which rejects null keys and null values with
	 * NullPointerException. An implementation must therefore put only non-null Strings into it,
	 * and no entry can carry a null. The method takes the table name alongside the features and a
	 * tolerance, as the geometry operations above do.
	 */
	public abstract Hashtable<String, String> validateFeatureGeometries(
			String tableName, AbstractFeature[] features, double tol)
			throws Exception, MDSException;
	
	
	/**
	 * Gets table's primary key.
	 * @param tableName The name of the table.
	 * @return The name of the primary key column. If null no the primary is not available.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 * */
	public abstract String getTablePrimaryKey(String tableName) throws Exception, MDSException;
	
	/**
	 * Set table's primary key.
	 * @param tableName The name of the table.
	 * @param columnName The name of the column that will be the primary key.
	 * @return The result of the process.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 * */
	public abstract boolean setTablePrimaryKey(String tableName, String columnName) throws Exception, MDSException;
	
	
	/**
	 * Enables table's feature versioning.
	 * @param owner The owner of the table.
	 * @param tableName The name of the table.
	 * @param makePrimaryKey The flag to make a primary key.
	 * @param primaryKeyColumnName The name of the column that will be the primary key.
	 * @param identifierColumnName The name of the identifier column.
	 * @return The result of the process.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 * */
	public abstract boolean enableVersioning(
			String owner, String tableName,
			boolean makePrimaryKey, String primaryKeyColumnName, String identifierColumnName
			) throws Exception, MDSException;
	
	/**
	 * Check if the table has versioning on.
	 * @param owner The owner of the table.
	 * @param tableName The name of the table.
	 * @return The result of the process.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 * */
	public abstract boolean isTableVersioned(String owner, String tableName) throws Exception, MDSException;
	
	/**
	 * Disable versioning on the given table..
	 * @param tableName The name of the table.
	 * @param force The force flag to suspend workspace versions.
	 * @param compress The flag to compress workspace versions.
	 * @param removeTable The flag to remove table.
	 * @return The result of the process.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 * */
	public abstract boolean disableVersioning(
			String tableName, boolean force,
			boolean compress, boolean removeTable
			) throws Exception, MDSException;
	
	/**
	 * Gets table's version conflicts.
	 * @param owner The owner of the table.
	 * @param tableName The name of the table.
	 * @param primaryKeyName The name of the primary key column.
	 * @return A Vector of conflicts. 
	 * If null no the table is not versioned otherwise a pair for each 
	 * feature (geometry, attributes), pair is identified as follows:
	 * [0]
	 * 		[0] - identifier,	_row_state	
	 * 		[1] - geometry,		_row_state	
	 * 		[2] - attr1,		_row_state	
	 * 		[3] - attr2,		_row_state	
	 * [1]
	 * 		[0] - identifier,	_parent_row_state	
	 * 		[1] - geometry,		_parent_row_state	
	 * 		[2] - attr1,		_parent_row_state	
	 * 		[3] - attr2,		_parent_row_state	
	 * 
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 * */
	public abstract Vector<FeatureConflictDescriptor> getTableWorkspaceConflicts(
			String owner, String tableName, String primaryKeyName
			) throws  Exception, MDSException;
	
	/**
	 * Updates conflict states of a vector of conflict features (Vector).
	 * @param owner The owner of the table.
	 * @param tableName The name of the table.
	 * @param primaryKeyName The name of the primary key column.
	 * @param features A Vector (conflicts) of conflict features.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 * */
	public abstract int resolveTableWorkspaceConflicts(
			String owner, String tableName, String primaryKeyName,
			Vector<FeatureConflictDescriptor> features
			) throws Exception, MDSException;
	
	/**
	 * Merges the workspaces of a table.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 * */
	public abstract boolean mergeTableWorkspaces(String tableName, String workspaceName) throws Exception, MDSException;
	
	/**
	 * Keyed by edit session name, unlike getModifiedTablesForWorkspace and
	 * getModifiedWorkspacesForTable, which take a workspace or table name. Returns names as a
	 * String array.
	 */
	public abstract String[] getSessionWorkspaceModifiedLayers(String sessionName) throws Exception, MDSException;
	
	/**
	 * Gets modified tables for a workspace.
	 * @param workspaceName The name of the workspace.
	 * @return The name of the tables which feature are
	 * 		   edited under the given workspace.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 * */
	
	public abstract String[] getModifiedTablesForWorkspace(String workspaceName) throws Exception, MDSException;
	
	/**
	 * Gets the workspaces on which the given table has been edited.
	 * @param tableName The name of the table.
	 * @return The name of the workspaces on which the given table has been edited.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 * */
	public abstract String[] getModifiedWorkspacesForTable(String tableName) throws Exception, MDSException;
	
	/**
	 * Gets the workspaces on which the given topology has been edited.
	 * @param topologyName The name of the topology.
	 * @return The name of the workspaces on which the given topology has been edited.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 * */
	public abstract String[] getModifiedWorkspacesForTopology(String topologyName) throws Exception, MDSException;
	
	/**
	 * Gets the versioned tables.
	 * @return The name of the versioned tables.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 * */
	public abstract String[] getVersionedTables() throws Exception, MDSException;
	
	/**
	 * Gets the name of the geometry columns for a given table.
	 * @param tableName The name of the table.
	 * @return The column names.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 * */
	public abstract String[] getGeometryAttributes(String tableName) throws Exception, MDSException;
	
	
	/**
	 * Companion to getGeometryAttributes. It also takes a table name, returns column names as a
	 * String array, and is declared with the same Exception and MDSException pair.
	 */
	public abstract String[] getNonComplexAttributes(String tableName) throws Exception, MDSException;
	
	/**
	 * Gets the metadata of the themes that are defined on the 
	 * Map Viewer Metadata repository to which the DAO connects.
	 * @return The list of the metadata of themes.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 * */
	public abstract Vector<MVThemeMetadata> getMapViewerThemesMetadata() throws Exception;
	
	/**
	 * Gets the metadata of the tile layers that are defined on the 
	 * Map Viewer Metadata repository to which the DAO connects.
	 * @return The list of the metadata of tile layers.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 * */
	public abstract Vector<MVTileLayerMetadata> getMapViewerTileLayersMetadata() throws Exception;
	
	/**
	 * Gets the metadata of the feature tables that are defined on the 
	 * Map Viewer Metadata repository to which the DAO connects.
	 * @return The list of the metadata of feature tables.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 * */
	public abstract Vector<SpatialTableMetadata> getSpatialTablesMetadata() throws Exception, MDSException ;
	
	/**
	 * Creates an Editor Cache entry for a given editing session.
	 * @param sessionDesc The an XML representation of an 
	 * 					  <code>MDSEditSession</code> object.
	 * @param setCurrentSession Sets this session as current.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 * */
	public abstract boolean createEditSession(String owner, String sessionDesc, boolean setCurrentSession) throws Exception, MDSException;
	
	/**
	 * Removes an Editor Cache entry for a given editing session.
	 * @param sessionName The name of the edit session.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 * */
	public abstract boolean removeEditSession(String sessionName) throws Exception, MDSException;
	
	/**
	 * Updates the state of an edit session.
	 * @param editSessionObj The edit session to update.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 * */
	public abstract boolean updateEditSession(MDSEditSession editSessionObj) throws Exception, MDSException;
	
	/**
	 * Gets a list of available edit sessions.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 * */
	public abstract String[] getEditorSessions() throws Exception, MDSException;
	
	/**
	 * Gets the description of an available edit session.
	 * @param sessionName The name of the edit session.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 * */
	public abstract String getEditSession(String sessionName) throws Exception, MDSException;
	
	/**
	 * Marks a session as started and records its extent.
	 * @param sessionName The name of the edit session.
	 * @param sessionExtent The extent of the session in JGeometry format.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 * */
	public abstract boolean startEditingSession(String sessionName, JGeometry sessionExtent) throws Exception, MDSException;
	
	/**
	 * Marks a session as ended.
	 * @param sessionName The name of the edit session.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 * */
	public abstract boolean endEditingSession(String sessionName) throws Exception, MDSException;
	
	/**
	 * Removes all previously cached edit session entries.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 */
	public abstract boolean clearCachedSessions() throws Exception, MDSException;
	
	/**
	 * Get properties of attribute of a table.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 */
	public abstract TableAttributesMetadata getTableAttributesMetadata(String attrName, String tableName, String colName) throws Exception,MDSException;
	
	/**
	 * Create a table.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 */
	public abstract boolean createTable(String tableName, 
						 	String[] colNames,String[] colTypes,
						 	boolean[] colNullAllowed, String pk,
						 	Vector<SpatialTableMetadata> stm
							)throws Exception,MDSException;
	
	/**
	 * Get spatial column metadata of a spatial table.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 */
	public abstract SpatialColumnExtent getSpatialColumnExtent(
		String owner, 	String tableName, 	String geomCol, String featureIdCol
		) throws Exception, MDSException ;
	
	/**
	 * Get spatial reference system.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 */
	public abstract SRS getSRS(String srid) throws Exception, MDSException; 
	
	/**
	 * Get base maps assigned to MapViewer.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 */
	public abstract Vector<String> getMapViewerBaseMaps() throws Exception, MDSException ;
	
	/**
	 * Get themes assigned to a MapViewer basemap.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 */
	public abstract String[] getMapViewerBasemapThemeNames(String baseMapName) throws Exception, MDSException; 
	
	
	/**
	 * Locks topology editing tables.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 */
	public abstract boolean lockTopologyRows(String owner, String topoName, double minX, double minY, double maxX, double maxY) throws Exception, MDSException;
	
	/**
	 * Unlocks topology editing tables.
	 * @throws Exception Throws Exception if parameters are invalid or the
	 * 					 connection is closed.
	 */
	public abstract boolean unlockTopologyRows(String owner, String topoName, double minX, double minY, double maxX, double maxY) throws Exception, MDSException;
}
