package oracle.sdovis;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.xdo.generator.graphics2d.XDOGraphics2D;

/*
 * PDFTTFcache for TTF based rendering of texts
 *
 */
public class PDFTTFcache {
    private static Logger log =
        LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    /*
     * temporary directory for TTF font files
     */
    static String ttfTempDir = null;

    /*
     * registered TTF files
     */
    static Hashtable<String, String> ttfRegs = new Hashtable<String, String>();

    /*
     * used to set temporary directory for TTF files
     */
    public static void setTemporaryDirectory(String tempDir) {
        if (tempDir == null)
            ttfTempDir = null;
        else {
            // make sure it has a separator at the end
            if (!tempDir.endsWith("" + File.separator))
                ttfTempDir = tempDir + File.separator;
            else
                ttfTempDir = tempDir;
        }
    }

    /*
     * used to get the temporary directory for TTF files
     */
    public static String getTemporaryDirectory() {
        return ttfTempDir;
    }

    /*
     * clean TTF cache and temporary files
     */
    public static void cleanCache() {
        // clean registration cache
        ttfRegs.clear();

        // delete all files
        if (ttfTempDir != null) {
            File ttfTmpDir = new File(ttfTempDir);
            if (ttfTmpDir != null && ttfTmpDir.isDirectory()) {
                try {
                    File[] files = ttfTmpDir.listFiles();
                    if (files != null && files.length > 0) {
                        // delete each file
                        for (int n = 0; n < files.length; n++)
                            if (!files[n].isDirectory() &&
                                files[n].canWrite() && files[n].getName().endsWith(".ttf"))
                                files[n].delete();
                    }
                } catch (Exception e) {
                    log.warning("Unable to delete all temporary TTFs.\n" +
                                e.getMessage());
                }
            }
        }
    }
    
    /*
     * clean TTF cache and temporary files for 
     * given dataSource name
     */
    public static void cleanCacheForDataSource(String dataSourceName) {
        if(dataSourceName == null)
            return;

        // clean cache for given dataSourceName
        ArrayList<String> fontKeys = new ArrayList<String>();
        Enumeration<String> keys = ttfRegs.keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            String file = ttfRegs.get(key);
            File f = new File(file);
            if(f != null && f.getName().startsWith(dataSourceName.toLowerCase()+"_")){
                fontKeys.add(key);
            }
        }
        for(int i = 0; i < fontKeys.size(); i++){
            String key = fontKeys.get(i);
            ttfRegs.remove(key);
        }

        // delete all files for given dataSourceName
        if (ttfTempDir != null) {
            File ttfTmpDir = new File(ttfTempDir);
            if (ttfTmpDir != null && ttfTmpDir.isDirectory()) {
                try {
                    File[] files = ttfTmpDir.listFiles();
                    if (files != null && files.length > 0) {
                        // delete each file
                        for (int n = 0; n < files.length; n++)
                            if (!files[n].isDirectory() &&
                                files[n].canWrite() && files[n].getName().startsWith(dataSourceName.toLowerCase()+"_") &&
                                files[n].getName().endsWith(".ttf"))
                                files[n].delete();
                    }
                } catch (Exception e) {
                    log.warning("Unable to delete all temporary TTFs for data source ["+dataSourceName+"].\n" +
                                e.getMessage());
                }
            }
        }
    }

    /*
     * used to retrieve full path to the TTF based on its font name
     */
    public static String getFilePathForTTF(String fontName) {
        if (fontName == null)
            return null;
        return ttfRegs.get(fontName);
    }

    /*
     * used to register a new font name with a new TTF file
     */
    public static boolean registerTTF(String fontName, String fileName,
                                      XDOGraphics2D g2d) {
        if (fontName == null || ttfTempDir == null || fileName == null ||
            g2d == null)
            return false;

        // register file
        ttfRegs.put(fontName, ttfTempDir + fileName);
        log.finest("TTF font [" + fontName + "] registered with temporary file [" +
                   ttfTempDir + fileName + "] for PDF graphics.");
        g2d.registerFont(fontName, ttfTempDir + fileName);
        return true;
    }
}
