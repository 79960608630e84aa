package oracle.sdovis.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Allows for a set of named parameters to be passed around
 */
 
public  class NamedParameters
{
  /**
   * Hashtable rejects null keys and values with NullPointerException.
   */
  Hashtable hm; 
  
  public NamedParameters()
  {
    hm = new Hashtable(23); 
  }

  /**
   * Add parms list to the current list.
   * If any keys are the same in both list, the new list will replace the old list.
   * @param parms list of named parms to add.  
   */
  public void add(NamedParameters parms)
  {
    String key;
    
    Enumeration e = parms.hm.keys();

    while (e.hasMoreElements())
    {
      key = (String)e.nextElement();
      remove(key);
      // Goes through getObject, so values stored by addObject are copied as well.
      addObject(key, parms.getObject(key));
    }
  }  

  public void add(String key, String value)
  {  
    hm.put(key, value);
  }  

  public void addObject(String key, Object value)
  {  
    hm.put(key, value);
  }  

  public void remove(String key)
  {  
    hm.remove(key);
  }  
  
  public int size()
  {
    return hm.size();
  }
  /**
   * Throws ClassCastException if the key holds a non-String value stored by addObject; getObject
   * returns such values.
   */
  public String get(String key)  
  {
    Object value;
    value =  hm.get(key);    
    if (value != null)
      return (String)value;
    return null;
  }
  
  public Object getObject(String key)  
  {
    return hm.get(key);    
  }
  
  public void removeAll()
  {
    hm.clear();
  }
  
}
