package oracle.sdovis;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;

/**
 * The UTFGrid object is a key-value pairs object plus a image of utfgrid.
 * It's used for mapping utfgrids for labels. This object is to be sent to
 * browser (plus other elements) in a json format. The browser (or say,
 * sdovisapi module) will use the utfgrid to find out which label object is under
 * mouse cursor.
 */
public class UTFGrid {
   private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
   public static final int GRID_MAXX = 255;
   public static final int GRID_MAXY = 255;
   public static final int DEFAULT_RESOLUTION = 4; 
   public static final int MAX_KEY_VAL = 65501;

   String utfGridPack = null;
   private int resolution = DEFAULT_RESOLUTION; 
   private BufferedImage grids = null; 
   private HashMap<Integer, Integer> kkps = null; // key-key pairs
   private HashMap<Integer, String> kvps = null; // key-value pairs
   /**
    * Indices start at 1 because index 0 encodes to ' ', which the grid uses for a cell with no
    * key.
    */
   private int keyCount = 1; 

   /**
    * Constructor. Initializes the object with the given grid resolution.
    */
   UTFGrid(int iResolution){
      resolution = iResolution;
   }

   /**
    * Constructor. Initializes the object with the default resolution.
    */
   UTFGrid(){
   }

   /**
    * Init method. Instantiates the hash maps for kkps and kvsp.
    */
   public void init(){
      if (kkps == null) {
         kkps = new HashMap<Integer, Integer>();
      } else {
         kkps.clear();
      }

      if (kvps == null) {
         kvps = new HashMap<Integer, String>();
      } else {
         kvps.clear();
      }
      // Restarting at 1 keeps new indices clear of the blank index 0.
      keyCount = 1;
   }

   /**
    * Clear method. Clear the key value pairs and the grid.
    */
   public void clear(){
      if (kkps != null) kkps.clear();
      if (kvps != null) kvps.clear();
      if (grids != null) {
         grids.flush();
         grids = null;
      }
      keyCount = 1;
   }

   /**
    * DisposeGrid method. Clear the key-key pairs, key-value pairs, grid,
    * and drop the maps.
    */
   public void disposeGrid(){
      this.clear();
      kkps = null;
      kvps = null;
      grids = null;
   }

   /**
    * DecodeUTFGridKey method. Converts a UTFGrid character code back into
    * the key index, undoing the skips over '"' and '\' done when encoding.
    * @param thekey, the character code to be converted.
    * @return the decoded key.
    */
   public int DecodeUTFGridKey(int thekey){
      int thevalue = thekey;
      // This undoes the encoding steps in reverse order, '\' first. Example: ']' (93) becomes 92,
      // then 91, then 59, and encoding 59 gives 91, then 92, then 93.
      if (thevalue >= 93) thevalue--;
      if (thevalue >= 35)  thevalue--;
      thevalue = thevalue-32;
      return thevalue;
   }

   /**
    * EncodeUTFGridKey method. Converts a key index into a UTFGrid character
    * code. The codes start at ' ' and skip '"' and '\', which would need
    * escaping in json.
    * @param thekey, the key to be converted.
    * @return the encoded key.
    */
   public int EncodeUTFGridKey(int thekey){
      int thevalue = thekey+32;
      // Example: key 2 gives 34 ('"'), which is bumped to 35 ('#').
      if (thevalue >= 34) thevalue++;
      if (thevalue >= 92)  thevalue++;
      return thevalue;
   }

   /**
    * setGrid, add the buffered grid image into the UTFGrid object.
    * @param key, the theme name.
    * @param grid the utfgrid.
    */
   public void setGrid(String key, BufferedImage grid){
      grids = grid;
      log.finest("Adding UTFGrid for theme:["+key+"]");
   }

   /**
    * appendKVP method. Add the value for the key into the utfgrid, unless
    * the key has already been added.
    * @param ikey, the key.
    * @param strval, the value.
    */
   public void appendKVP(int ikey, String strval){
      try {
          if (kkps == null || kvps == null){
             log.warning("Key value pairs map has not been instantiated.");
             return;
          }

          // A repeated ikey keeps its first index and value, and later values are dropped. The
          // grid looks up kkps by the packed RGB of each pixel, so ikey has to be that value.
          if (kkps.get(ikey) == null){
             kkps.put(ikey, keyCount);
             kvps.put(keyCount, strval);
             keyCount++;
          }
      } catch (Exception e){
         log.warning("Error in setting utfgrid key/value.");
      }
   }
 
   public String toString(){
      StringBuilder sb = new StringBuilder();

      // This check only logs. The actual reset happens when the grid is written.
      if (resolution == 0) { 
         log.warning("Resolution cannot be 0, reset it to "+DEFAULT_RESOLUTION);
      }

      // The order matters because the keys/data part ends with a comma that the grid part follows.
      // kkps and kvps must already exist (see init), since the keys part reads them without a null
      // check.
      convertKVPMapIntoKVPsJSON(sb);

      convertGridImageIntoJSON(sb);

      return (sb.toString());
   }

   /**
    * Converts the grid image into a json array of rows of encoded keys.
    * A utfgrid in json would be like 
    *    "grid":["slkfjlskdfj", "lsdkjflsdjfls"]
    */
   private void convertGridImageIntoJSON(StringBuilder sb){
      if (sb == null)
         return ;

      if (grids == null){
         log.warning("utfgrid image is null");
         return ; 
      }

      if ( kkps == null ){
         log.warning("The utfgrid grid keys are null");
         return;        
      }

      int rows = grids.getHeight();
      int cols = grids.getWidth();
      int startX = 0;
      int startY = 0;
    
      // The initial word of "grid": [
      sb.append("\"grid\":[");

      // The grid data. A blank (' ') marks a cell without a key.
      int curkey = 32;
      if (resolution == 0) { // protection when resolution is still 0.
         log.warning("Resolution cannot be 0, reset to "+DEFAULT_RESOLUTION);
         resolution = DEFAULT_RESOLUTION;
      }
      // This array is reused for each row. Every column is rewritten, so no value from the
      // previous row remains.
      char[] keyCol = new char[cols]; // every row in utfgrid has cols chars.
      for (int i=startY; i<rows; i++ ) {
         for (int j=startX; j<cols; j++) {
            int rgbval = grids.getRGB(j, i);
            int r = (rgbval >> 16) & 0xFF;
            int g = (rgbval >> 8) & 0xFF;
            int b = rgbval & 0xFF;
            // Alpha is dropped: key = r*65536+g*256+b, so (0,1,2) gives 258. A key of 0 leaves the
            // cell blank.
            int key = r*256*256+g*256+b;

            int curval = curkey;
            if (key > 0){
               try{
                  // A pixel key missing from kkps makes the unboxing throw. The cell then stays
                  // blank and a warning is logged.
                  curval = 
                     kkps.get(key).intValue();
                  curval = EncodeUTFGridKey(curval);
               } catch (Exception e){
                  log.warning("Failed to retrieve key "+key);
               }
            }
            keyCol[j] = (char)curval;
         }
         sb.append("\"");
         sb.append(keyCol);
         sb.append("\"");
         if (i!= rows-1) sb.append(",");
      }
      sb.append("]");
    }

    /**
     * The caller's array is sorted in place, and an empty array throws. The values 0 and -16777216
     * are skipped when counting runs. If every element is equal, that value is returned even when
     * it is one of the skipped ones.
     */
    public int getMode(int[] array) {
        Arrays.sort(array);
        if (array[(array.length - 1)] == array[0]) return array[0];
        int mode = 0;
        int temp = -1;
        int maxOccurrent = -1;
        int startI = -1;
        for(int j = 0; j < array.length; j++) {
            if(!(array[j] == -16777216 || array[j] == 0)){
                mode = array[j];
                temp = 1;
                maxOccurrent = 1;
                startI = j;
                break;
            } 
        }
        for(int i = startI + 1; i < array.length; i++) {
            if (!(array[i] == -16777216 || array[i] == 0)){
               if(array[i - 1] == array[i]) {
                  temp++;
               } else {
                  // Using ">=" lets a later, larger run win a tie.
                  if(temp >= maxOccurrent){
                     mode = array[i - 1];
                     maxOccurrent = temp;
                  }
                 temp = 1;
               }
            }
        }
        if (startI >= 0 && temp >= maxOccurrent) {
           int k = array.length - 1;
           while (array[k] == -16777216 || array[k] == 0) k--;
           mode = array[k];
        }
        return mode;
    }

    private void convertKVPMapIntoKVPsJSON(StringBuilder sb){
      if (sb == null)
         return ;

      // the key and value from the above appendKVP. They are integers
      // that have to be sorted.
      int asize = kkps.values().size();
      // After sorting, the indices come out in ascending order from 1 to n.
      Integer[] keyVals =
           kkps.values().toArray(new Integer[asize]);
      // sort them.
      Arrays.sort(keyVals);
      // The keys need to be appended to sb one by one.
      // ["a",
      sb.append("\"keys\":[");
      for (int i=0; i<keyVals.length; i++){ 
         // These are the plain indices, not the encoded grid characters.
         sb.append("\"" +keyVals[i].toString() +"\"");
         if (i != keyVals.length-1) {
            sb.append(",");
         }
      }

      sb.append("],");
      // "a":"bsdfsdfs"
      sb.append("\"data\":{");
      for (int i=0; i<keyVals.length; i++){ 
         int curkey = keyVals[i].intValue();
         String curval = kvps.get(curkey).toString();
         // Values are appended as given, without quoting or escaping, so each strval must already
         // be a JSON value.
         sb.append("\""+curkey+"\":"+curval);
         if (i != keyVals.length-1) {
            sb.append(",");
         }
      }
      sb.append("},");
    }

    public String getUTFGridPack(){
      return utfGridPack;
    }

    public void setUTFGridPack(String pack){
       utfGridPack = pack;
    }

    public void setGridResolution(int gridResolution){
       resolution = gridResolution;
    }

    public int getGridResolution(){
       return resolution;
    }

    public int getGridWidth(){
       if (grids != null)
          return grids.getWidth();
       else
          log.warning("Grid has not been set.");
       return 0;
    }

    public int getGridHeight(){
       if (grids != null)
          return grids.getHeight();
       else
          log.warning("Grid has not been set.");
       return 0;
    }
}
