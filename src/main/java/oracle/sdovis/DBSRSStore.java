/*
 * Reads spatial reference system data from the MDSYS.cs_srs table through a connection taken from
 * the named data source on each call. Each method prepares its query, reads the result, and closes
 * the result set, statement and connection in a finally block, ignoring errors from closing.
 * getSRSRowData returns one populated SRSRowData, or null when no row matches or the query fails.
 * loadGeodeticSrids refills a caller-supplied table with the SRIDs whose well-known text describes
 * a geographic (GEOGCS) system.
 */
package oracle.sdovis;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.util.IntHashtable;

public class DBSRSStore implements SRSStore
{
  private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
  String dataSource;
  public DBSRSStore(String dataSrc)
  {
    dataSource = dataSrc;
  }
  
  public SRSRowData getSRSRowData(int srid)
  {

    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      conn = DSUtil.getDBConnection(dataSource, null);
      String query = "select cs_name,srid, auth_srid, auth_name, wktext from MDSYS.cs_srs where srid=?";

      stmt = conn.prepareStatement(query);
      stmt.setInt(1, srid);
      rs = stmt.executeQuery();
      // Only the first matching row is used. The srid field is copied from the argument rather
      // than from column 2, and any failure is printed and gives null.
      if (rs.next())
      {
        SRSRowData row = new SRSRowData();
        row.csName = rs.getString(1);
        row.srid = srid;
        row.authSrid = rs.getInt(3);
        row.authName = rs.getString(4);
        row.wktext = rs.getString(5);
        return row;
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    finally
    {

      if (rs != null)
      {
        try
        {
          rs.close();
        }
        catch (Exception ex)
        {}
      }
      if (stmt != null)
      {
        try
        {
          stmt.close();
        }
        catch (Exception ex)
        {}
      }
      if (conn != null)
      {
        try
        {
          conn.close();
        }
        catch (Exception e)
        {}
      }
    }
    return null;
  }

  public int loadGeodeticSrids(IntHashtable geodeticSrids)
  {
    // The table is cleared first, so a failure part-way through leaves it partly filled while the
    // method returns 0.
    geodeticSrids.clear();
    Connection conn = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    int count = 0;

    try
    {
      conn = DSUtil.getDBConnection(dataSource, null);

      // WKT for a geographic coordinate system begins with GEOGCS, so the prefix match selects
      // geodetic SRIDs; the fetch size asks for 100 rows per round trip.
      ps = conn.prepareStatement("SELECT srid FROM MDSYS.cs_srs where WKTEXT like 'GEOGCS%'");
      ps.setFetchSize(100);
      rs = ps.executeQuery();

      while (rs.next())
      {
        geodeticSrids.put(rs.getInt(1), "");
        // count tallies the rows read and is returned to the caller, while the log line reports
        // the table's own size.
        count++;
      }
      log.finest("Number of geodetic srids loaded: " +
                 geodeticSrids.size() + ".");

      return count;
    }
    catch (Exception ex)
    {
      log.finest("falling to fetch geodetic srids.");
      log.log(Level.WARNING, ex.getMessage(), ex);
      return 0;
    }
    finally
    {
      try
      {
        if(rs != null) rs.close();
      }catch(Exception e)
        {}

      try
      {
        if(ps != null) ps.close();
      }catch(Exception e)
        {}

      if(conn != null)
      try
      {
        conn.close();
      }catch(Exception e)
      {}
    }
  }
}
