/*
 * Answers POST requests with an XML listing of one folder under the templates folder, optionally
 * creating a subfolder there first. doPost turns the requested path from its URL form into a disk
 * path and falls back to FILE_START_PATH when that path is not strictly below it. It then builds a
 * FileInfo document holding the current and parent paths. getFiles fills that document with one
 * File element per visible entry, directories before files, each built by createFileNode. Every
 * path written out passes through getRelativePath, which turns it back into URL form under
 * rootUrl.
 */
package oracle.mapviewer.template;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.lbs.util.ServerInitListener;
import oracle.mapviewer.share.util.LogFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FileBrowser extends HttpServlet 
{
  private static final String CONTENT_TYPE = "text/xml; charset=UTF-8";  
  private static String FILE_START_PATH = ServerInitListener.getTemplatesFolder();
  /**
   * URL prefix standing for FILE_START_PATH: doPost strips it from incoming paths and
   * getRelativePath puts it in front of outgoing ones.
   */
  private static String rootUrl =  "/mapviewer/templates/";
  private SortCaseInsensitive sortInsensitive;
  
  private static Logger log =  LogFactory.getLogger( LogFactory.LoggerEnum.MAPVIEWER );
  private static String bundle = "oracle.mapviewer.templatebuilder.bundle.tempbundle";  
  /**
   * Re-reads the templates folder when the servlet starts and creates the comparator that getFiles
   * sorts with; both path fields are static and shared by every instance.
   */
  public void init(ServletConfig config) throws ServletException 
  {
    super.init(config);
    FILE_START_PATH = ServerInitListener.getTemplatesFolder();
    rootUrl =  "/mapviewer/templates/";
    sortInsensitive =this. new SortCaseInsensitive();
  }
  
  
  /**
   * The body is printed only once the whole document is built, so an exception inside the try
   * leaves the body empty and only prints the stack trace to standard error. The headers forbid
   * any caching of the listing.
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
  {
    response.setContentType("text/html; charset=UTF-8");
    response.setHeader("Expires", "Sat, 6 May 1995 12:00:00 GMT");
    response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
  
    response.addHeader("Cache-Control", "post-check=0, pre-check=0");
    // Set standard HTTP/1.0 no-cache header.
    response.setHeader("Pragma", "no-cache"); 
    // Must come before the getParameter calls so that the parameters are decoded as UTF-8.
    request.setCharacterEncoding("UTF-8");
    PrintWriter out = response.getWriter();
    String pathToBrowse = request.getParameter("path");
    
    String extensions = request.getParameter("ext");
    String newFolderName = request.getParameter("newFolder");
    boolean onlyDirs = false;
    // An ext of "." asks for folders only; files that the filter lets through are dropped later in
    // getFiles.
    if(extensions.equals("."))
      onlyDirs = true;
    
    pathToBrowse = URLDecoder.decode(pathToBrowse, "UTF-8");
    if(newFolderName != null)
      newFolderName = URLDecoder.decode(newFolderName, "UTF-8");
    // For example, "/mapviewer/templates/maps" becomes FILE_START_PATH followed by "maps"; a path
    // without the prefix is taken as a disk path and left to the checks below.
    if(pathToBrowse.startsWith(rootUrl))
    {
      pathToBrowse =FILE_START_PATH+ pathToBrowse.substring(rootUrl.length());
    }
    //check the path
    try 
    {
      if ("@".equals(pathToBrowse)) 
      {
         pathToBrowse = FILE_START_PATH;
      } 
      else
      {
        // Any path containing ".." falls back to the templates folder. Otherwise the path must lie
        // strictly below it, so the templates folder itself is reached through "@" or this
        // fallback. The check compares path names as given, without resolving links or case.
        if (pathToBrowse.indexOf("..") > -1)
          pathToBrowse = FILE_START_PATH;
        else
        {
          if(!isAncestorOf(new File(FILE_START_PATH), new File(pathToBrowse)))
             pathToBrowse = FILE_START_PATH;
        }
      }
      DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
      dbfac.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);    
      DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
      Document doc = docBuilder.newDocument();
      
      Element root = doc.createElement("FileInfo");
      doc.appendChild(root);

      // current path
      Element tempElement = doc.createElement("CurrentPath");
      tempElement.appendChild(doc.createTextNode(getRelativePath(FILE_START_PATH, pathToBrowse)));
      root.appendChild(tempElement);

      // grand parent
      tempElement = doc.createElement("GrandParentPath");
      String parentName = FILE_START_PATH;
      if(!pathToBrowse.equals(FILE_START_PATH))
        parentName = new File(pathToBrowse).getParent();
      tempElement.appendChild(doc.createTextNode(getRelativePath(FILE_START_PATH,parentName)));
      root.appendChild(tempElement);
      
      // current relative path
      tempElement = doc.createElement("CurrentRelativePath");
      tempElement.appendChild(doc.createTextNode(getRelativePath(FILE_START_PATH, pathToBrowse)));
      root.appendChild(tempElement);
      
      
      getFiles(doc, root, new File(pathToBrowse), extensions,newFolderName, onlyDirs);
      out.print(ImageServerUtil.transformXMLToString(doc));
    } 
    catch (Exception e) 
    {
      e.printStackTrace();
    }
    
    out.close();
  }

  
  
  /**
   * Builds one File element holding the parent path, a Type of D or F, the name, the modification
   * time as Date text, and AbsolutePath and RelativePath elements that carry the same URL-form
   * value. A file that has vanished has lastModified 0 and shows the epoch.
   */
  public Element createFileNode(Document doc, File fileNode) 
  {
    Element file = doc.createElement("File");
    
    Element tempElement = doc.createElement("ParentPath");
    String parentName = FILE_START_PATH;
    if(!fileNode.getAbsolutePath().equals(FILE_START_PATH))
      parentName = fileNode.getParent();
    tempElement.appendChild(doc.createTextNode(getRelativePath(FILE_START_PATH, parentName)));
    file.appendChild(tempElement);

    tempElement = doc.createElement("Type");
    tempElement.appendChild(doc.createTextNode((fileNode.isDirectory() ? "D" : "F")));
    file.appendChild(tempElement);

    tempElement = doc.createElement("FileName");
    tempElement.appendChild(doc.createTextNode(fileNode.getName()));
    file.appendChild(tempElement);

    tempElement = doc.createElement("AbsolutePath");
    tempElement.appendChild(doc.createTextNode(getRelativePath(FILE_START_PATH, fileNode.getAbsolutePath())));
    file.appendChild(tempElement);

    tempElement = doc.createElement("RelativePath");
    tempElement.appendChild(doc.createTextNode(getRelativePath(FILE_START_PATH, fileNode.getAbsolutePath())));
    file.appendChild(tempElement);

    tempElement = doc.createElement("LastModification");
    tempElement.appendChild(doc.createTextNode(new Date(fileNode.lastModified()).toString()));
    file.appendChild(tempElement);
    
    return file;
  }
  
  /**
   * Replaces the rootPath prefix of a disk path with rootUrl, using plain string comparison. For
   * example, root "/t/" and "/t/maps/a.xml" give "/mapviewer/templates/maps/a.xml". A path equal
   * to the root or outside it yields rootUrl alone.
   */
  public String getRelativePath(String rootPath, String filePath)
  {
    String relPath =  rootUrl;
    new File(filePath).isDirectory();
    if (rootPath.equals(filePath))
      relPath =  rootUrl;
    else 
    {
     if(filePath.startsWith(rootPath))
     {
      relPath = rootUrl + (filePath.substring(rootPath.length()));
     }
    }
    return relPath;
  }  
  
  
      
  /**
   * Lists dir through Filter and creates the folder nf inside it when nf is a plain name. It then
   * appends a File element per entry: the directories sorted by lower-cased name, followed, unless
   * onlyDirs is set, by the files sorted the same way.
   */
  public void getFiles(Document doc, Element root, File dir, String ext, String nf, boolean onlyDirs) 
  {
    ArrayList dirs = new ArrayList();
    ArrayList files = new ArrayList();
    File[] list = dir.listFiles(new Filter(ext));
    // listFiles gives null when dir is not a directory or cannot be read; in that case nothing is
    // listed or created.
    if(list == null) return;
    
    for (int i = 0; i < list.length; i++)
    {
      if (list[i].isDirectory())
        dirs.add(list[i]);
      else
        files.add(list[i]);
    }
    // the new folder name must stay a plain name inside dir
    if(nf != null && nf.length()>0 && nf.indexOf("..") < 0
       && nf.indexOf('/') < 0 && nf.indexOf('\\') < 0)
    {
      File newDir = new File(dir.getAbsolutePath()+"/"+nf);
      if(!newDir.isDirectory())
      {
        newDir.mkdir();
      }
      else
      {
        // A taken name gets a counter counting up from 1: with "maps" and "maps(1)" present,
        // "maps(2)" is created.
        int k = 1;
        do
        {
          newDir = new File(dir.getAbsolutePath()+"/"+nf +"("+k+")");
          k++;
        }while(newDir.isDirectory());
        newDir.mkdir();
      }
      dirs.add(newDir);
    }
    Collections.sort(dirs, sortInsensitive);
    Collections.sort(files, sortInsensitive);
    if(!onlyDirs)
      dirs.addAll(files);
    for (int i = 0; i < dirs.size(); i++) 
    {
      File f = (File) dirs.get(i);
      
      // create an element based on if the file is a directory or not
      if(f.isDirectory()) 
      {
        Element tmp = this.createFileNode(doc, f);
        root.appendChild(tmp);
      }
      else
        root.appendChild(createFileNode(doc, f));
    }
  }
    
  /**
   * True only when descendant lies strictly below parent: it climbs getParentFile from descendant
   * until it meets parent or runs out. With parent /t, the path /t/a/b reaches /t in two steps,
   * while /x reaches null and gives false.
   */
  public boolean isAncestorOf(File parent, File descendant)
  {
    if(parent.equals(descendant))
      return false;
    File d = descendant;
    while(d != null && !parent.equals(d))
    {
      d = d.getParentFile();
    }
    return d != null;
  }
    
  public boolean isDescendantOf(File parent, File descendant)
  {
    return this.isAncestorOf(descendant, parent);
  }
  
  /**
   * Orders files by lower-cased name, so "b.xml" follows "A.xml"; names that differ only in case
   * keep their listing order because Collections.sort is stable.
   */
  private class SortCaseInsensitive implements Comparator
  {
    public int compare(Object first, Object second)
    {
      String aa = ((File)first).getName().toLowerCase();
      String bb = ((File)second).getName().toLowerCase();
      return aa.compareTo(bb);
    }
  }
  
  private class Filter implements FilenameFilter
  {
      String filter = "";
      public Filter(String extensions)
      {
        filter = extensions;
      }
      /**
       * Hides names starting with a dot. Other directories pass, and files pass only when ext is
       * "*" or the name ends with ext.
       */
      public boolean accept(File dir, String name)
      {       
          if(name.charAt(0)=='.') return false;        
          if (new File(dir.getPath(), name).isDirectory())  return true;
          else
          {
            if(filter.equals("*"))
              return true;
            else
              return name.endsWith(filter);
          }
      }
  }
}
