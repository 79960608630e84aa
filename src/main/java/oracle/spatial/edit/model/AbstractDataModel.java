package oracle.spatial.edit.model;

import java.awt.geom.Rectangle2D;

import oracle.spatial.edit.layer.AbstractDataSetLayer;

/**
 * Base class for a data set model owned by a layer. The layer must be set through setLayer before
 * load(int), closeDataAccessConnection or getDataAccess is called, because each of them reads the
 * data source from it.
 */
public abstract class AbstractDataModel {

	/**
	 * isInEditMode compares against READ_WRITE_SET only, so any mode value other than 2 counts as
	 * not editing.
	 */
	public static int READ_ONLY_SET = 1;
	public static int READ_WRITE_SET = 2;
	public static String NETWORK_MODEL = "network";
	public static String TOPOLOGY_MODEL = "topology";
	

	protected String modelName = null;
	protected AbstractDataSetLayer layer = null;
	/**
	 * Not assigned in this class. getType returns null until a subclass sets it, for example to
	 * NETWORK_MODEL or TOPOLOGY_MODEL.
	 */
	protected String type = null;
	/**
	 * New models start read-only.
	 */
	protected int mode = AbstractDataModel.READ_ONLY_SET;
	
	/**
	 * Gets the name of the data set.
	 * @return Returns the name of the data set.
	 */
	public String getName() {
		return modelName;
	}
	
	/**
	 * Sets the name of the data set.
	 * @param name The name of the data set.
	 */
	public void setName(String name) {
		modelName = name;
	}
	
	/**
	 * Gets the model type, such as 'network' or 'topology'.
	 * @return The model type.
	 */
	public String getType(){
		return type;
	}
	
	/**
	 * Gets the access mode of the model.
	 * @return READ_ONLY_SET or READ_WRITE_SET.
	 */
	public int getMode(){
		return mode;
	}
	
	/**
	 * Loads a data set using a data access object.
	 * @param dataAccess The data access object to be used.
	 * @param window The extent of the data to be loaded.
	 * @param workspaceName The working name.
	 * @param mode The access mode.
	 * @return True if the model operation has successfully loaded
	 * 		   the data set; otherwise false.
	 * @throws Exception Throws Excpetion if the data access object
	 * 					 is either null or closed.
	 * @throws MDSException Throws this exception with type
	 * 						MDSExceptionConstands.DATACONNECT_ERROR
	 * 						if the data access object is closed
	 * 						MDSExceptionConstands.INTERRUPTED if 
	 * 						the loading process has been stopped
	 * 						by the user
	 */
	public abstract boolean load(AbstractDataAccessObject dataAccess, Rectangle2D window, String workspaceName, int mode) throws Exception, MDSException;
	
	/**
	 * Loads a data set using the data access object of the layer's data source,
	 * the layer's current data window and workspace. The connection is closed afterwards.
	 * @param mode The access mode.
	 * @return True if the data set has been loaded.
	 * @throws Exception Throws Excpetion if the layer or its data source is null,
	 * 					 or if loading fails.
	 * @throws MDSException Throws this exception with type
	 * 						MDSExceptionConstands.DATACONNECT_ERROR
	 * 						if the data access object is closed
	 * 						MDSExceptionConstands.INTERRUPTED if 
	 * 						the loading process has been stopped
	 * 						by the user
	 */
	public boolean load(int mode) throws Exception, MDSException {

		if(layer == null){
			System.out.println("DataSet layer is null.");
			throw new Exception("DataSet layer is null.");
		}
		
		AbstractDataSource dsrc = layer.getDataSource();
		
		if (dsrc == null){
			System.out.println("Layer data source is null.");
			throw new Exception("Layer data source is null.");
		}
		
		AbstractDataAccessObject dataAccess = dsrc.getDataAccessObject();
		boolean loaded = false;
		try{
		
			// The data window and workspace name are read from the layer at call time, so the load
			// covers whatever region the canvas holds now. The boolean result of the four-argument
			// load is kept and returned. dataAccess is passed on as
			// returned by the data source, even when it is null.
			loaded = load(dataAccess, layer.getCanvas().getMapRegion().getDataWindow(), layer.getWorkspace().getName(), mode);
		
		}catch(MDSException mde) {
			mde.printStackTrace();
			throw mde;
			
		} catch (Exception ex){
		
			ex.printStackTrace(System.err);
			throw ex;
			
		}finally {
			
			// The connection is closed after every attempt, whether the load succeeded or threw. A
			// failure to close is only printed, so it never replaces the load exception being
			// rethrown or the load result.
			if (dataAccess != null ){
				try{
					//disconnect
					dataAccess.closeConnection();
					
				} catch (Exception ex){
					ex.printStackTrace();
				}
			}
		}
		// The result of the four-argument load.
		return loaded;
	}
	
	/**
	 * Clears the data set in this model.
	 */
	public abstract void clearModel();

	
	/**
	 * Gets a flag of whether the model (like built structures data)
	 * 		   has not been saved.
	 * @return True if the model has not been saved; otherwise False.
	 */
	public abstract boolean isModified();
	
	/**
	 * Saves the model through a data access object provided by
	 * the current layer source. The save process takes into consideration 
	 * the model change log and other model modified items. If everything
	 * is successful the model change log and other model modified items 
	 * must be reseted.
	 * @return True if the save operation was successful; otherwise false.
	 * @throws Exception Throws Exception if connection is closed.
	 * @throws MDSException of type MDSExceptionCnstants.UNREFERENCED_TOPO_TABLE 
	 * 						when relation table is not existing. 
	 */
	public abstract boolean save() throws Exception, MDSException;
	
	/**
	 * Checks if the current layer containing the model is within an Edit Session.
	 * @return True if the layer is within an Edit Session otherwise false.
	 */
	public boolean isInEditMode(){
		
		if(mode == AbstractDataModel.READ_WRITE_SET){
		
			return true;
		}
		
		return false;
	}
	
	/**
	 * Closes the data access connection.
	 * @return True if the model operation closes the data access connection; otherwise false.
	 * @throws Exception Throws Exception if the data source is null or the connection
	 * 					 fails to close.
	 */
	public boolean closeDataAccessConnection() throws Exception{
		
		AbstractDataSource dsrc = layer.getDataSource();
		
		if (dsrc == null){
			
			System.out.println("Edit session data source is null.");
			throw new Exception("Edit session data source is null.");
		}
		
		AbstractDataAccessObject dataAccess = dsrc.getDataAccessObject();
		
		// Without a data access object there is no connection to close, so this reports success
		// rather than failure.
		if (dataAccess == null){
			
			return true;
		}
		
		return dataAccess.closeConnection();
	}
	
	/**
	 * Perform an undo operation. The operation types vary on each model type.
	 * @throws Exception Throws Exception for failure of un-doing the operation.
	 */
	public abstract void undo() throws Exception;

	/**
	 * Starts grouping changes. This call should be used only when the user wants
	 * to group several changes into one change despite the change type.
	 */
	public abstract void startChangeBlock();
	
	/**
	 * Ends the change grouping. In conjunction with startChangeBlock()
	 * this is part of starting a change transaction.
	 */
	public abstract void endChangeBlock();
	
	/**
	 * Removes all the changes on the model and resets the model to 
	 * its original state before any change.
	 */
	public abstract void clearChanges();
	
	/**
	 * Gets the properly data access object associated with the data set.
	 * @return The data access object.
	 */
	public AbstractDataAccessObject getDataAccess(){
		
		AbstractDataSource dsrc = layer.getDataSource();
		// Returns null when the layer has no data source, where closeDataAccessConnection throws
		// in the same case.
		if (dsrc == null){
			return null;
		}
		
		return dsrc.getDataAccessObject();
	}
	
	/**
	 * Sets the layer which owns this model.
	 * @param layer The owner of the model.
	 */
	public void setLayer(AbstractDataSetLayer layer){
		this.layer = layer;
	}
	
	/**
	 * Gets the layer which owns this model.
	 * @return The owner of the model.
	 */
	public AbstractDataSetLayer getLayer(){
		return this.layer;
	}
}
