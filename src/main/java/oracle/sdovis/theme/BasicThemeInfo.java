/*
 * Holds a theme's descriptive settings as a plain mutable bean: each setter stores its argument
 * unchanged, with no checks, and each getter returns whatever was last stored.
 */
package oracle.sdovis.theme;

public class BasicThemeInfo
{
   /**
    * These fields are protected, so subclasses can read or write them directly without the
    * accessors, and any string not yet set stays null.
    */
   protected String name,
                    type,
                    baseTable,
                    spatialColumn,
                    keyColumn;
   /**
    * Stays 0 until setSrid is called.
    */
   protected int    srid;

   public void setName( String s )
   {
      this.name = s;
   }

   public String getName()
   {
      return name;
   }

   public void setType( String s )
   {
      this.type = s;
   }

   public String getType()
   {
      return type;
   }

   public void setBaseTable( String s )
   {
      this.baseTable = s;
   }

   public String getBaseTable()
   {
      return baseTable;  
   }

   public void setSpatialColumn( String s )
   {
      this.spatialColumn = s;
   }

   public String getSpatialColumn()
   {
      return spatialColumn;
   }

   public void setKeyColumn( String s )
   {
      this.keyColumn = s;
   }

   public String getKeyColumn()
   {
      return keyColumn;
   }

   public void setSrid( int n )
   {
      this.srid = n;
   }

   public int getSrid()
   {
      return srid;
   }
}
