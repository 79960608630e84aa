/*
 * Static helpers for a map template server. They look up a JDBC connection by JNDI name, turn a
 * query result, a list of names and values, a stream or a string into DOM documents, and write a
 * document back out as indented XML text. Other helpers expand $NAME placeholders in paths from
 * the environment, force-kill a Windows process by image name, and build JSON-like fragments.
 * transformXMLToString runs checkDoc over the whole tree before serializing. Only printDOMTree is
 * an instance method; every other helper is static and keeps no state.
 */
package oracle.mapviewer.template;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.spatial.util.JDBCUtil;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

public class ImageServerUtil {

  public ImageServerUtil() {
    super();
  }

  /**
   * Performs a fresh JNDI lookup on each call and hands back an open connection, which the caller
   * must close.
   */
  public static Connection getConnection() throws SQLException, NamingException {
    Context ic = new InitialContext();
    DataSource dataSource = (DataSource) ic.lookup("jdbc/spatial_georaster1");
    return dataSource.getConnection();
  }

  /**
   * Builds a "dataresult" document with a "head" of column descriptors and a "rows" list of "data"
   * cells. Each cell holds a JSON-like string. The result set is closed when the method returns or
   * throws.
   */
  public static Document buildSingleXML( ResultSet rs)
    throws Exception {
    DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
    dbfac.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
    Document doc = docBuilder.newDocument();
    Element root = doc.createElement("dataresult");
    doc.appendChild(root);
    Element row = null;
    Element rows = null;
    Element column = null;
    Element dataCell = null;
    Element e = null;
    Element head = null;
    ResultSetMetaData data = null;
    String ds = null;
    String typeName = null;
    try {
    data = rs.getMetaData();
    // Holds the 1-based indices of columns whose type name contains SDO_GEORASTER in any letter
    // case, such as MDSYS.SDO_GEORASTER. Columns are added in ascending order, and the sort below
    // keeps the sorted order that binarySearch requires.
    ArrayList<Integer> sdoGeorasterIndex = new ArrayList<Integer>();
    head = doc.createElement("head");
    for(int i = 1; i <= data.getColumnCount(); i++)
    {
        column = doc.createElement("column");
        e = doc.createElement("name");
        e.appendChild(doc.createTextNode(data.getColumnName(i)));
        column.appendChild(e);
        e = doc.createElement("type");
        e.appendChild(doc.createTextNode(String.valueOf(data.getColumnType(i))));
        column.appendChild(e);
        typeName = String.valueOf(data.getColumnTypeName(i));
        e = doc.createElement("typename");
        e.appendChild(doc.createTextNode(typeName));
        column.appendChild(e);
        if(typeName.toUpperCase().indexOf("SDO_GEORASTER") > -1)
          sdoGeorasterIndex.add(i);
        head.appendChild(column);
    }
    Collections.sort(sdoGeorasterIndex);
    root.appendChild(head);
    rows = doc.createElement("rows");
    while(rs.next()) 
    {
        row = doc.createElement("row");
        for(int i = 1; i <= data.getColumnCount(); i++)
        {
            dataCell = doc.createElement("data");
            // The index is non-negative only when column i is a georaster column.
            int index = Collections.binarySearch(sdoGeorasterIndex, i);
            // A null georaster value falls through to the else branch, so it is written as
            // {stringRep:"null"}.
            if(index>-1 && rs.getObject(i) != null) {
              STRUCT st = JDBCUtil.getOracleSTRUCT(rs.getObject(i));
              Datum attrs[] = st.getOracleAttributes();
              // Attribute 2 is read with a single read of at most 80 characters, so a longer value
              // is cut off. If read returns -1, the copy loop does not run and the table name
              // stays empty.
              Reader reader = attrs[2].characterStreamValue();
              char[] char_tmp = new char[80];
              int length = reader.read(char_tmp);
              String rasterDataTable = "";
              for(int j = 0; j < length; j++)
                rasterDataTable = rasterDataTable+char_tmp[j];
              NUMBER rasterID = (NUMBER)attrs[3];
              rasterDataTable = rasterDataTable.toUpperCase();
              // Example: a table attribute "rdt_1" and attribute 3 equal to 5 give
              // {stringRep:"<struct text>",rdtTable:"RDT_1",rasterId:5}.
              ds = "{stringRep:\""+String.valueOf(st)+"\",rdtTable:\""+rasterDataTable+"\",rasterId:"+rasterID.intValue()+"}";
              dataCell.appendChild(doc.createTextNode(ds));
            }
            else
            {
              // String.valueOf turns an SQL NULL into the text null.
              ds = "{stringRep:\""+String.valueOf(rs.getObject(i))+"\"}";
              dataCell.appendChild(doc.createTextNode(ds));
            }
            row.appendChild(dataCell);
        }
        rows.appendChild(row);
    }
    root.appendChild(rows);
    } finally {
    // The result set is closed even when building fails, so callers must not read from it
    // afterwards.
    rs.close();
    }
    return doc;
  }
  
  /**
   * Adds one child element per name in childs, in order, and reads values at the same index, so
   * values must be at least as long as childs. A child gets a text node only when its value is a
   * String, so null or non-String values leave the element empty.
   */
  public static Document buildSingleXML( String rootString, String childs[], Object[] values)
    throws Exception {
    DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
    dbfac.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
    Document doc = docBuilder.newDocument();
    Element root = doc.createElement(rootString);
    doc.appendChild(root);
    for(int i = 0; i < childs.length; i++)
    {
      Element tempElement = doc.createElement(childs[i]);
      if(values[i] instanceof String)
      {
        tempElement.appendChild(doc.createTextNode(values[i]==null?"":(String)values[i]));
      }
      root.appendChild(tempElement);
    }
    return doc;
  }
  
  /**
   * Entity references are left unexpanded. The stream is not closed here.
   */
  public static Document buildSingleXML(InputStream is)
    throws Exception {
    DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
    fac.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    fac.setExpandEntityReferences(false);
    DocumentBuilder builder = fac.newDocumentBuilder();
    return builder.parse(is);
  }
  
  public static Document buildSingleXML(String xml)
    throws Exception {
    DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
    fac.setExpandEntityReferences(false);
    fac.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    // the builder must be created after the factory is configured
    DocumentBuilder builder = fac.newDocumentBuilder();
    // The string is handed to the parser as UTF-8 bytes rather than as characters.
    return builder.parse(new InputSource(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
  }
  
  public static String transformXMLToString(Document doc)
    throws Exception {
    // checkDoc only prints a warning to stderr and never stops the transform.
    ImageServerUtil.checkDoc(doc);
    String xmlString = null;
    TransformerFactory transfac = TransformerFactory.newInstance();
    transfac.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    Transformer trans = transfac.newTransformer();
    trans.setOutputProperty(OutputKeys.INDENT, "yes");

    StringWriter sw = new StringWriter();
    StreamResult result = new StreamResult(sw);
    DOMSource source = new DOMSource(doc);
    trans.transform(source, result);
    xmlString = sw.toString();

    return xmlString;
  }
  /**
   * This method gets a path that has placeholders in it, i.e. a path
   * that looks like $WORK_DIR/$USER/c/$YET_ANOTHER/d.
   * The method replaces every placeholder with the value of the
   * environment variable of the same name and returns the 'real' path,
   * with back slashes turned into forward slashes.
   * 
   * For example, if WORK_DIR == 'work', USER == 'my', YET_ANOTHER == 'folder'
   * then the method will return: work/my/c/folder/d.
   * 
   * @param path
   * @return
   * @throws IllegalArgumentException if a placeholder is not in the environment
   */
  public static String getRealPathFromDynamicPath(String path) throws IllegalArgumentException{
    // Matches $ followed by one or more word characters (letters, digits, underscore), so a name
    // ends at the first other character. In "$HOME/x" the name is HOME.
    String regExp = "\\$(\\w)+";
    Map<String, String> env = System.getenv();
    StringBuilder sb = new StringBuilder(path);
    Pattern p = Pattern.compile(regExp);
    Matcher m = p.matcher(path);
    // shift between positions in path and in sb after earlier replacements
    int offset = 0;
    while ( m.find() ) {
      String subPath= path.substring(m.start() + 1, m.end());
      // A variable that is set to an empty string is not null, so it is accepted and its
      // placeholder is simply removed.
      if (null == env.get(subPath)) {
        throw new IllegalArgumentException(MessageFormat.format(
            "{0} was not found in the environment cant build the path.", subPath));
      } else {
        String value = env.get(subPath);
        // Matcher positions refer to the unchanged path, so the offset shifts them into sb.
        // Example: path "$A/$BB" with A=xyz and BB=q. The first match 0..2 becomes xyz and the
        // offset becomes 1. The second match 3..6 is replaced at 4..7, which gives xyz/q.
        sb.replace(m.start() + offset, m.end() + offset, value);
        offset += value.length() - (m.end() - m.start());
      }
    }
    // replace all back slashes with forward slashes
    return sb.toString().replaceAll("\\\\", "/");
  }
  
  public static boolean isWindows() {

    // Any os.name that contains "win" once lower-cased counts as Windows.
    String os = System.getProperty("os.name").toLowerCase();
    return (os.indexOf("win") >= 0);

  }
  
  public static void killWindowsProcess(String process) {
    try {
      // /F forces termination, /T also ends child processes and /IM selects by image name. The
      // array form passes the name as one argument without a shell. The command is not waited on,
      // so its exit status is never seen; only a failure to start it is logged.
      Runtime.getRuntime().exec(new String[] {"taskkill", "/F", "/T", "/IM", process});
    } catch (Exception e) {
      System.err.println("Error killing process: " + process + ", " + e.getMessage());
    }
  }
  
  public static String getStackTrace(Throwable t) {
    Writer writer = new StringWriter();
    PrintWriter pWriter = new PrintWriter(writer);
    t.printStackTrace(pWriter);
    return writer.toString();
  }
  
  /** Prints the specified node, then prints all of its children. */
  public void printDOMTree(Node node, PrintWriter out)
  {
    // Node types with no case below, such as comments or doctypes, print nothing.
    int type = node.getNodeType();
    switch (type) {
      // print document
      case Node.DOCUMENT_NODE:
      {
        // Only the root element is printed, so nodes outside it in the document are skipped.
        printDOMTree(((Document)node).getDocumentElement(), out);
        break;
      }
      // print element with attributes
      case Node.ELEMENT_NODE:
      {
        out.print('<');
        out.print(node.getNodeName());
        NamedNodeMap attrs = node.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
          Node attr = attrs.item(i);
          out.print(' ' + attr.getNodeName() + '=' + "\"" + attr.getNodeValue() + "\"");
        }
        out.print(">");
        NodeList children = node.getChildNodes();
        if (children != null) {
          int len = children.getLength();
          for (int i = 0; i < len; i++) {
            printDOMTree(children.item(i), out);
          }
        }
        break;
      }
      // handle entity reference nodes
      case Node.ENTITY_REFERENCE_NODE:
      {
        out.print('&');
        out.print(node.getNodeName());
        out.print(';');
        break;
      }
      // print cdata sections
      case Node.CDATA_SECTION_NODE:
      {
        out.print("<![CDATA[");
        out.print(node.getNodeValue());
        out.print("]]>");
        break;
      }
      // print text
      case Node.TEXT_NODE:
      {
        out.print(node.getNodeValue());
        break;
      }
      // print processing instruction
      case Node.PROCESSING_INSTRUCTION_NODE:
      {
        out.print("<?");
        out.print(node.getNodeName());
        String data = node.getNodeValue();
        {
          out.print(" ");
          out.print(data);
        }
        out.print("?>");
        break;
      }
    }
    // The closing tag is written after the switch, once the children have been printed, so an
    // empty element comes out as <a></a>.
    if (type == Node.ELEMENT_NODE) {
      out.print("</");
      out.print(node.getNodeName());
      out.print('>');
    }
  }
  
  /**
   * Example: formatJSON("ids", ["1", "{a:1}"], true) gives ids:["1",{a:1}],. Items whose text
   * starts with { are written raw and all others are quoted. An empty list gives ids:[]. An obj
   * that is neither a List nor a String leaves only "ids:".
   */
  public static String formatJSON(String varName, Object obj, boolean moreObjects){
    StringBuilder builder=new StringBuilder();
    builder.append(varName);
    builder.append(":");
    int i=0;
    
    if(obj instanceof List){
      List list=(List)obj;
      
      builder.append("[");
      
      // The loop stops at size-1 and leaves i on the last index, so the last element is written
      // below without a trailing comma.
      for(i=0;i<list.size()-1;i++){
        if(list.get(i).toString().startsWith("{")){
          builder.append(list.get(i));
        }
        else{
          builder.append("\""+list.get(i)+"\"");
        }

        builder.append(",");
      }
      
      if(list.size()>0){
        if(list.get(i).toString().startsWith("{")){
          builder.append(list.get(i));
        }
        else{
          builder.append("\""+list.get(i)+"\"");
        }
      }
      
      builder.append("]");
    }
    else if(obj instanceof String) {
      builder.append("\""+obj.toString()+"\"");
    }
    
    if(moreObjects)
      builder.append(",");
    
    return builder.toString();
  }
  
  /**
   * Walks the whole subtree depth-first and only reports text nodes whose data is null.
   */
  public static void checkDoc(Node n) {
    if (n instanceof Text && ((Text)n).getData() == null)
      System.err.println("null data!!!! ");
    NodeList l = n.getChildNodes();
    for (int i = 0; i < l.getLength(); i++)
      checkDoc(l.item(i));
  }
}
