/*
 * Exposes a template file as a data source. The three-argument constructor normalizes the folder,
 * reads the file into a TTemplate and throws IllegalArgumentException if that fails. Only
 * getTemplate, getThemeInfo, the name and the editable flag carry data. The metadata, cache,
 * directory and owner methods return null or do nothing, and isClosed always returns false whether
 * or not close was called.
 */
package oracle.sdovis.ds;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.mapviewer.template.TTemplate;
import oracle.mapviewer.template.TVectorLayer;
import oracle.sdovis.BasemapCache;
import oracle.sdovis.SRSCache;
import oracle.sdovis.StyleCache;
import oracle.sdovis.ThemeCache;
import oracle.sdovis.TileLayerCache;
import oracle.sdovis.edit.session.EditSessionCache;

public class TemplateDataSource implements DataSourceI {

    private static final Logger log =
        LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    protected String name;
    protected boolean isEditable = false;

    protected String folder = null;
    protected String configFileName = null;
    /**
     * Stays null with the no-argument constructor, so getThemeInfo needs the three-argument
     * constructor to have run.
     */
    protected TTemplate template = null;
    


    //Constructor
    public TemplateDataSource() {
    }

    public TemplateDataSource( String name, 
                               String myFolder,
                               String configFileName) {
        // Stored in upper case, so a source named World reports WORLD from getName.
        this.name = name.toUpperCase();
        this.folder = myFolder;
        // Guarantees a trailing separator so that folder+configFileName forms a path; tpl and
        // a.xml give tpl/a.xml on Unix.
        if (!folder.endsWith(File.separator))
            folder= folder+File.separator;
        this.configFileName = configFileName;
        boolean res = loadMetaData();
        if (! res) { // oops, the template file is likely not a valid one
            throw new IllegalArgumentException("Invalid template data source found.");
        }
    }

    /**
     * Returns false on any exception, whether from opening the file or from parsing it. template
     * is replaced by a new TTemplate before parsing, so after a failed parse it is still set,
     * though the constructor then throws.
     */
    private boolean loadMetaData() {
        FileInputStream fis = null;
        try {
            File conf = new File(folder+configFileName);
            fis = new FileInputStream(conf);
            template = new TTemplate();
            template.loadTemplate(fis);
            return true;   
        } catch (Exception x){
            // The warning names only the folder, not the file.
            log.warning("Exception while loading metadata for template "+folder);
            return false;
        }finally{
            // fis is null when the file could not be opened; errors from close are ignored.
            if (fis != null)
                try {
                    fis.close();
                }
            catch (Exception ex) {}
        }
    }
    
    public TTemplate getTemplate() {
        return this.template;
    }


    //Get this data source name
    @Override
    public String getName() {
        return name;
    }

    @Override
    public void close() {
    }

    @Override
    public boolean isClosed() {
        return false;
    }

    /**
     * None of the three metadata methods stores anything; each returns null.
     */
    @Override
    public HashMap getMetaDataDefinition( String name, 
                                          int type ) {
        return null;
    }

    @Override
    public HashMap storeMetaDataDefinition( String name, 
                                            int type, 
                                            HashMap data ) {
        return null;
    }

    @Override
    public HashMap deleteMetaData( String name, 
                                   int type ) {
        return null;
    }

    /**
     * Callers get null for every cache, so they must not assume one exists.
     */
    @Override
    public StyleCache getStyleCache() {
        return null;
    }


    @Override
    public ThemeCache getThemeCache() {
        return null;
    }
  @Override
    public BasemapCache getBasemapCache() {
        return null;
    }

    @Override
    public TileLayerCache getTileLayerCache() {
        return null;
    }

    @Override
    public EditSessionCache getEditSessionCache() {
        return null;
    }

    @Override
    public SRSCache getSRSCache() {
        return null;
    }

    @Override
    public String getTemporaryDirectory() {
        return null;
    }

    @Override
    public void setTemporaryDirectory( String dir ) {

    }

    @Override
    public String getOwner() {
        return null;
    }


    @Override
    public boolean isEditable() {
        return isEditable;
    }

    /**
     * The only setter here that changes state; the flag starts false.
     */
    @Override
    public void setIsEditable(boolean editable) {
        this.isEditable = editable;
    }

    @Override
    public boolean isJDBCThemeAllowed() {
        return false;
    }

    @Override
    public void setJDBCThemeAllowed(boolean allowed) {
    }


    public String getThemeInfo(String vectorLayer){
        TVectorLayer tvl= template.getVectorLayerByName(vectorLayer);
        if (tvl!= null)
            return tvl.getThemeInfoXML();
        // An unknown layer name yields an empty string rather than null.
        return "";
    }

}
