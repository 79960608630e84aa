package oracle.sdovis;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import oracle.mapviewer.share.util.LogFactory;

/**
 * For internal use.  Subject to change without notice.
 *
 * Class to hold custom logos
 */
class CustomLogo
{
  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

  /**
   * A weak reference lets the image be reclaimed. getLogo reloads it from the file when that
   * happens.
   */
  private WeakReference logo;
  private String file;
  private String positionHint;

  public static final String NORTH= "NORTH";
  public static final String EAST= "EAST";
  public static final String SOUTH= "SOUTH";
  public static final String WEST= "WEST";
  public static final String NORTH_EAST= "NORTH_EAST";
  public static final String SOUTH_EAST= "SOUTH_EAST";
  public static final String SOUTH_WEST= "SOUTH_WEST";
  public static final String NORTH_WEST= "NORTH_WEST";
  public static final String CENTER= "CENTER";

  static String [] POSITIONS=
  {NORTH,EAST,SOUTH,WEST,NORTH_EAST, 
  SOUTH_EAST,SOUTH_WEST,NORTH_WEST,
  CENTER};

  /**
   * Constructor
   *
   * @param f the file to use for the logo
   * @param pos position hint
   * @throws IllegalArgumentException will throw exception if logo could not be instantiated
   */
  public CustomLogo(String f, String pos)
  {
    // Null and empty names are rejected before any load is tried.
    if ((f == null) || (f.length() == 0))
      throw new IllegalArgumentException("no such logo image file.");

    URL url = null;
    try
    {
      // only names starting with http: are treated as URLs
      if (f.toUpperCase().startsWith("HTTP:"))
        url = new URL(f);
    }
    catch (MalformedURLException ex)
    {
      // fail here rather than later in the renderer
      throw new IllegalArgumentException("malformed logo image url.");
    }
      
    // Try to read in an image and abort
    // if we get an error or nothing is returned
    BufferedImage l = null;
    try
    {
      // Names starting with https: are read as file paths. ImageIO.read returns null when no
      // reader fits, and that case fails below the same way as an IOException.
      l = (url !=null) ? ImageIO.read(url) : ImageIO.read(new File(f));
    }
    catch (IOException ex)
    {
      log.warning("Exception loading logo image: " + ex.getMessage());
    }

    if (l == null)
    {
      log.severe("cannot load logo image from "+f);
      throw new IllegalArgumentException("no such logo image file.");
    }
    // The match is case sensitive, so "south_east" or an unknown value falls back to SOUTH_EAST.
    if ((pos == null) || !validPosition(pos))
      positionHint = SOUTH_EAST;
    else
      positionHint = pos;

    file = f;  // save the file name in case the image is disposed of and needs to be reloaded
    logo = new WeakReference(l);
  }

  /**
   * check if the position string is a correct value
   */
  private boolean validPosition(String pos)
  {
    for (int i = 0; i< POSITIONS.length; i++)
    {
      if (POSITIONS[i].equals(pos))
        return true;
    }
    return false;
  }

  /**
   * Returns the logo, if it has been garbage collected, it will be
   * reloaded
   */
  public Image getLogo()
  {
    // Returns null if the reload fails. The cleared reference is kept in that case, so the next
    // call tries loading again.
    Image logo_i = (Image)logo.get();
    if (logo_i != null)
      return logo_i;
    else
    {
      URL url = null;
      try
      {
        // only names starting with http: are treated as URLs
        if (file.toUpperCase().startsWith("HTTP:"))
          url = new URL(file);
      }
      catch (MalformedURLException ex)
      {
        log.log(Level.SEVERE, ex.getMessage(), ex);
        return null;
      }

      log.finest("reloading logo image...");

      BufferedImage l = null;

      // Try to read in an image and abort
      // if we get an error or nothing is returned
      try
      {
        l = (url !=null) ? ImageIO.read(url) : ImageIO.read(new File(file));
      }
      catch (IOException ex)
      {
        log.warning("Exception loading logo image: " + ex.getMessage());
      }
  
      logo_i = l;
      if (logo_i != null)
        logo = new WeakReference(logo_i);
      else
        log.severe("cannot load logo image from "+file);
      return logo_i;
    }
  }

  public String getPositionHint()
  {
    return positionHint;
  }
}
