/*
 * Reads every row of a style table through a data source registered under a fixed name, turns each
 * row with a known type into a JAXB StyleInstance, and writes the collected list as formatted XML
 * to a file. main must register that data source before exportToXmlFile runs, since the StyleTable
 * is opened against DS_NAME. The JAXB context is created once, by the first constructor call, and
 * is then shared by all instances.
 */
package oracle.sdovis.metastore.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.metastore.style.jaxb.StyleInstance;
import oracle.sdovis.metastore.style.jaxb.StyleType;
import oracle.sdovis.metastore.style.jaxb.Styles;
import oracle.sdovis.style.StyleTable;
import oracle.sdovis.util.Base64OutputStream;

/**
 * StyleExporter exports styles in metadata storage to XML files.
 */
public class StyleExporter
{
  private static Logger log =
      LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  /**
   * Shared by all instances; it stays null until the first StyleExporter is constructed.
   */
  private static JAXBContext jc = null;
  /**
   * Names both the StyleTable and the table in the select query; main replaces it when a seventh
   * argument is given.
   */
  private String styleTableName = "user_sdo_styles";

  /**
   * main registers the connection under this name and removes it afterwards; exportToXmlFile
   * reaches the database only through it.
   */
  static String DS_NAME = "StyleExporter_temp_ds";

  public StyleExporter()
  {
    try
    {
      if (jc == null)
        jc =
            JAXBContext
                .newInstance("oracle.sdovis.metastore.style.jaxb", this
                    .getClass().getClassLoader());
    }
    catch (JAXBException je)
    {
      // Wrapping the JAXB failure in an unchecked exception means callers of the constructor need
      // no catch block.
      throw new IllegalArgumentException("Cannot initialize StyleExporter.", je);
    }
  }

  /**
   * Export a style table to an XML file.
   * 
   * @param file XML file name
   * @return int number of styles exported
   */
  public int exportToXmlFile(String file)
  {

    Styles styleList = new Styles();

    StyleTable st = null;
    st = new StyleTable(DS_NAME, styleTableName);

    try
    {
      st.query("select * from " + styleTableName);
      int n = 0;
      while (st.next())
      {
        StyleInstance s = new StyleInstance();
        s.setName(st.getName());
        String type =
            oracle.mapviewer.share.style.StyleUtils.getTypeNameFromCode(st
                .getType());
        // Rows whose type code has no name are skipped and are not counted in n.
        if (type == null)
          continue; // unsupported style
        s.setType(StyleType.fromValue(type));
        s.setDescription(st.getDescription());
        s.setDefinition(st.getDefinition().toString());
        byte[] img = st.getImageData();
        if (img != null)
        {
          try
          {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Image bytes are stored as Base64 text; flushing before toString makes sure buffered
            // output has reached bytes.
            Base64OutputStream b64 = new Base64OutputStream(bytes, false);
            b64.write(img);
            b64.flush();
            s.setImage(bytes.toString());
            b64.close();
          }
          catch (java.io.IOException ie)
          {

          }
        }
        // n counts only added styles, so it equals the size of the marshalled list.
        n++;
        styleList.getStyleInstance().add(s);
      }

      Marshaller marshaller = jc.createMarshaller();
      marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, new Boolean(true));
      marshaller.marshal(styleList, new File(file));
      return n;
    }

    catch (Exception e)
    {
      // Any failure, whether in the query or in marshalling, is logged and falls through to return
      // 0, so 0 means an empty export or an error.
      log.log(Level.WARNING, e.getMessage(), e);

    }
    finally
    {
      // clean
      try
      {
        // Runs on every path, including after the successful return of n.
        st.closeQuery();
      }
      catch (java.sql.SQLException se)
      {

      }
    }

    return 0;
  }

  public static void main(String[] args)
  {
    StyleExporter se = new StyleExporter();
    // Six arguments use the default table; a seventh names another table.
    if (args.length != 6 && args.length != 7)
    {
      System.out
          .println("Usage: java oracle.sdovis.metastore.util.StyleExporter <host> <sid> <port> <user> <password> <output-file>\n"
              + " Or \n" + "       java oracle.sdovis.metastore.util.StyleExporter <host> <sid> <port> <user> <password> <output-file> <style_table> ");
      System.exit(1);
    }
    if (args.length == 7)
      se.styleTableName = args[6];
    log.fine("metadata table: " + se.styleTableName);
    try
    {
      System.out.println("connecting to " + args[0] + "...");
      // Arguments are passed in the order 0, 2, 1, 3, 4, so the port comes before the sid, unlike
      // in the usage text.
      DSManager.registerOracleJdbcDS(DS_NAME, args[0],
                                     args[2],
                                     args[1],
                                     args[3],
                                     args[4],
                                     "thin",
                                     3);
      System.out.println("connected.");
      int n = se.exportToXmlFile(args[5]);

      log.info(n + " styles exported.");
      // An exception skips this step, so the data source is removed only after a run without
      // errors.
      DSManager.remove(DS_NAME);
    }

    catch (Exception e)
    {
      log.log(Level.SEVERE, e.getMessage(), e);

    }
  }
}
