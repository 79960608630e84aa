/*
 * Lists the data sources a map server lets an editor change, and wraps each one with its data
 * access object and layer providers. The first call to getDataSources posts an XML request to the
 * server's omserver endpoint, pulls the names out of the reply and caches one DataSource per name.
 * clearDataSources drops that cache. Each DataSource gets the connection's URL, editor, session ID
 * and main panel, builds an XMLDataSource and four layer providers at once, and loads its edit
 * session names only when they are first asked for. Each session that is not yet open is stored as
 * one shared marker object.
 */
package oracle.spatial.edit.util;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.maps.core.MVImageLayerProvider;
import oracle.mapviewer.share.SpatialTableMetadata;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mdeditor.session.EditSession;
import oracle.mdeditor.session.layer.LayerProvider;
import oracle.mdeditor.ui.MainAppPanel;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.sdovis.util.HttpConnection;
import oracle.spatial.edit.layer.MVVectorLayerProvider;
import oracle.spatial.edit.model.AbstractDataAccessObject;
import oracle.spatial.edit.model.AbstractDataSource;
import oracle.spatial.edit.model.MDSException;
import oracle.spatial.edit.model.XMLDataSource;
import oracle.spatial.edit.session.MDSEditSession;

/**
 * Class encapsulates the physical data source connection layer.
 */
public class MVConnection
{
  private static final Logger log =
    LogFactory.getLogger(LogFactory.LoggerEnum.MAPEDITOR);

  private MainAppPanel    mainApp        = null;
  private String          serverURL      = null;
  private String          editor         = null;
  private String          jSessionID     = null;
  /**
   * Cache filled by fillDataSources; null means it has not been loaded yet or the last load found
   * nothing, so the next getDataSources call tries again.
   */
  private ArrayList<DataSource> dataSources = null;  

  public MVConnection(String serverURL, String editor, MainAppPanel mainApp,
                      String jSessionID)
  {
    this.serverURL      = serverURL;
    this.editor         = editor;
    this.mainApp        = mainApp;
    this.jSessionID     = jSessionID;
  }


  /**
   * Loads on the first call and can return null when the server URL is null, the connection fails
   * or the reply is null, because fillDataSources then leaves the cache unset.
   */
  public ArrayList<DataSource> getDataSources() throws Exception
  {
    if (this.dataSources == null)
    {
      fillDataSources();
    }
    return this.dataSources;
  }

  /**
   * Drops the cache so that the next getDataSources call asks the server again.
   */
  public void clearDataSources()
  {
    this.dataSources = null;
  }

  private void fillDataSources() throws Exception
  {
    // Request body asking for the data sources this editor may edit; it is sent as the form
    // parameter xml_request.
    String dsrcReq =
      "<?xml version=\"1.0\" standalone=\"yes\"?>\n" +
      " <non_map_request>\n" +  
      "   <list_editable_data_sources />\n" +
      " </non_map_request> ";
    
    String mvURL = this.serverURL;
    if (mvURL == null) return;
    // Requests go to the omserver endpoint under the configured base URL.
    mvURL +=  "/omserver";

    log.info("Issuing list editable data sources request ...");
    HttpConnection  httpConn = new HttpConnection();
    if (httpConn.connect(mvURL) == false)
    {
      log.warning(MessagesBundle.getFormattedMessage("Unable_toconnect_with_server",
                    mvURL));
      return;
    }
    String response = null;
    try
    {
      httpConn.setContentTypeProperty("application/x-www-form-urlencoded");
      httpConn.sendXMLRequest ("xml_request", dsrcReq);
      response = httpConn.getXMLResponse();
    }catch (Exception ex)
    {
      throw ex;
    }finally
    {
      // The connection is closed whether or not the request failed, and any exception from sending
      // or reading reaches the caller unchanged.
      if (httpConn != null)
      {
        httpConn.disConnect();
      }
    }
    log.info("Done with list editable data sources request.");
    if (response == null)
    {
      log.warning("Null response for list editable data sources request");
      return;
    }
    //Evaluate the list of data sources by scanning the name attributes
    //of the map_data_source elements in the response:
    this.dataSources = new ArrayList<DataSource>(1);
    // The marker is 23 characters long, so idx+23 is the first character of the name and the next
    // quote ends it. For example, in a reply holding <map_data_source name="mvdemo" the substring
    // is mvdemo. The reply is then cut after that quote and the search repeats until no marker is
    // left.
    int idx = response.indexOf("<map_data_source name=\"");
    while (idx > 0)
    {
      int idx2 = response.indexOf("\"", idx+24);
      String dsrc = response.substring((idx+23),idx2);
      if (dsrc != null)
      {
        this.dataSources.add(new DataSource(this.serverURL, dsrc, 
                                            this.editor, this.mainApp, 
                                            this.jSessionID));
      }
      response = response.substring((idx2 + 1));
      idx = response.indexOf("<map_data_source name=\"");
    }    
  }
  
  public String getServerURL()
  {
    return this.serverURL;
  }
  
  public String getEditor()
  {
    return this.editor;
  }

  public String getJSessionID()
  {
    return this.jSessionID;
  }
    
  /**
   * Class wraps the DAO and Layer Provider for the Map Viewer data source
   */
  public static class DataSource 
  {
    /**
     * One shared placeholder is stored for every session that has not been opened, because
     * Hashtable does not accept null values.
     */
    public static final MDSEditSession NULLSESSIONMARKER = 
      new MDSEditSession(null,null,null);
    private AbstractDataSource  dataSource   = null;
    private Hashtable<String, MDSEditSession> editSessions = null;
    /**
     * Keyed by the label shown for each kind of provider and filled once in the constructor.
     */
    private Hashtable<String, LayerProvider> layerProviders =
        new Hashtable<String, LayerProvider>(4);
    private MainAppPanel        mainApp = null;
    
    public DataSource(String serverURL, String dataSourceName, 
                      String editor, MainAppPanel mainApp, 
                      String javaSessionID)
    {
      // Server URL, data source name and editor are required. The Java session ID is optional;
      // when it is missing, only a warning is logged.
      if (serverURL == null || dataSourceName == null || editor == null)
      {
        throw new NullPointerException();
      }
      this.mainApp = mainApp;
      Properties props = new Properties();
      props.setProperty("serverURL", serverURL);
      props.setProperty("dataSource", dataSourceName);
      props.setProperty("editor", editor);
      if (javaSessionID == null)
      {
        log.warning("No jsessionID found.");
      }else
      {
        props.setProperty("jsessionID", javaSessionID);
        log.info("Session ID set for data source [" + 
                 dataSourceName + "].");
      }
      // The XMLDataSource is initialised with these properties before any layer provider receives
      // it.
      dataSource = new XMLDataSource(dataSourceName);
      dataSource.init(props);
      //create the layer providers for Maps and Images.MVImageLayerProvider
      //are special extensions of LayerProvider for map viewer
      layerProviders.put("Geometry layers", new MVVectorLayerProvider(SpatialTableMetadata.GEOMETRY_TYPE, 
                           mainApp, dataSource));      
      layerProviders.put("Predefined Themes", new MVImageLayerProvider(MVImageLayerProvider.TYPE_PREDEFINED_THEME, 
                           mainApp, dataSource));
      layerProviders.put("Base Maps", new MVImageLayerProvider( MVImageLayerProvider.TYPE_BASE_MAP, 
                            mainApp, dataSource));
      layerProviders.put("Tile Cache", new MVImageLayerProvider( MVImageLayerProvider.TYPE_TILE_CACHE, 
                           mainApp, dataSource));      
      log.info("Data source created [" + dataSourceName + "].");      
    }
        
    public String getName()
    {
      String name = null;
      if (this.dataSource != null)
      {
        name = this.dataSource.getName();
      }
      return name;
    }

    /**
     * Loads the names on first use. The table stays null when there is no data source or the data
     * access object returns no names, and the next call then tries again.
     */
    public Hashtable<String, MDSEditSession> getEditSessions() throws Exception
    {
      if (this.editSessions == null)
      {
        fetchEditSessions();
      }
      return this.editSessions;
    }

    private void fetchEditSessions() throws Exception
    {  
      if (this.dataSource == null) return;
      String  [] names = null;
      AbstractDataAccessObject dao = this.dataSource.getDataAccessObject();
      Throwable exception = null;
      log.info("Loading edit sessions for editor [" + 
        dataSource.getConnectionProperties().getProperty("editor") +  
        "] and data source [" + this.getName() + "] ...");
      try 
      {
        dao.openConnection();
        names = dao.getEditorSessions();
      } catch (MDSException ex) 
      {
        // MDSException is wrapped in a plain Exception, and other failures pass through unchanged.
        throw new Exception(ex);
      }catch (Exception ex)
      {
        throw ex;        
      }finally 
      {
        // The connection is closed on every path. A failure to close is only printed, so it cannot
        // hide an earlier exception.
        try
        {
          if (dao != null)
          dao.closeConnection();
        } catch (Exception e) 
        {
          e.printStackTrace();
        }
      }
      log.info("End with loading of edit sessions for [" + 
        dataSource.getConnectionProperties().getProperty("editor") +  
        "] and data source [" + this.getName() + "].");
      if (names != null) 
      {
        this.editSessions = new Hashtable<String, MDSEditSession>();
        for (String name : names) 
        {
          // Every fetched session starts as the null marker, and duplicate names collapse into one
          // entry.
          this.editSessions.put(name, NULLSESSIONMARKER);
        }
      }
    }
    
    public AbstractDataSource getDataSource()
    {
      return this.dataSource;
    }

    public Hashtable<String, LayerProvider> getLayerProviders()
    {
      return this.layerProviders;
    }

    /**
     * Resets a session that is already known to the marker. Unknown names, or a table that has not
     * been loaded, are ignored and nothing is added.
     */
    public void setAsNullSession(String sessionName)
    {
      if (sessionName == null || this.editSessions == null || 
        this.editSessions.get(sessionName) == null)
      {
        return;
      }
      this.editSessions.put(sessionName, NULLSESSIONMARKER);
    }
    
    /**
     * Returns the marker for a session that is not yet open and null for an unknown name. Unlike
     * getEditSessions, it never starts a fetch.
     */
    public EditSession getEditSession(String sessionName)
    {
      if (sessionName == null || this.editSessions == null)
      {
        return null;
      }
      return this.editSessions.get(sessionName);
    }
    
    public static MDSEditSession getNullSessionMarker()
    {
      return NULLSESSIONMARKER;
    }
    
    private boolean areSameLocalHosts(String serverURL, String mvconnServerURL)
    {
      if (serverURL == null || mvconnServerURL == null)
        return false;
      String tempServerURL = serverURL.toLowerCase();
      String tempMVconnURL = mvconnServerURL.toLowerCase();
      //we need to decide if same local host is tested.
      //For example, two different tab panes may be opened using
      //the machine's own address and "localhost" in the URLs. Use the
      //current local host of the running web app:
      try
      {
        // If the local address cannot be resolved, the catch below returns false.
        InetAddress ownIP=InetAddress.getLocalHost();
        String ip = ownIP.getHostAddress();
        boolean svIsLocalHost = false;
        if (serverURL.toLowerCase().indexOf("localhost:") > -1)
        {
          svIsLocalHost = true;
        }else if (serverURL.toLowerCase().indexOf("127.0.0.1:") > -1)
        {
          svIsLocalHost = true;
          tempServerURL = tempServerURL.replaceFirst("127.0.0.1:", "localhost:");
        }else if (serverURL.toLowerCase().indexOf(ip + ":") > -1)
        {
          svIsLocalHost = true;
          tempServerURL = tempServerURL.replaceFirst(ip + ":", "localhost:");
        }
        boolean mvconnIsLocalHost = false;
        if (mvconnServerURL.toLowerCase().indexOf("localhost:") > -1)
        {
          mvconnIsLocalHost = true;
        }else if (mvconnServerURL.toLowerCase().indexOf("127.0.0.1:") > -1)
        {
          mvconnIsLocalHost = true;
          tempMVconnURL = tempMVconnURL.replaceFirst("127.0.0.1:", "localhost:");          
        }else if (mvconnServerURL.toLowerCase().indexOf(ip + ":") > -1)
        {
          mvconnIsLocalHost = true;
          tempMVconnURL = tempMVconnURL.replaceFirst(ip + ":", "localhost:");          
        }
        if (svIsLocalHost && mvconnIsLocalHost && 
            tempServerURL.equalsIgnoreCase(tempMVconnURL))
        {
          return true;
        }else
        {
          return false;
        }
      }catch (Exception ex)
      {
        return false;
      }
    }
  }  
}
