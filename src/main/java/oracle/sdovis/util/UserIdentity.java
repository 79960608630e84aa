/*
 * Holds a table of user names and a selected key, so that the name for the chosen key can be
 * looked up; the constants are possible key values.
 */
package oracle.sdovis.util;

import java.util.Hashtable;

public class UserIdentity {
  public static String J2EE_USER = "J2EE_USER";
  public static String OSSO_USER = "OSSO_USER";

  public UserIdentity() {
  }

  public void setUserNames(Hashtable userNames) {
    this.userNames = userNames;
  }

  public Hashtable getUserNames() {
    return userNames;
  }

  public void setUserKey(String userKey) {
    this.userKey = userKey;
  }

  public String getUserKey() {
    return userKey;
  }
  Hashtable userNames;
  String userKey;
  Hashtable userRoles;

  /**
   * Returns null if the table or key is unset, or the table has no entry for the key.
   */
  public String getUserName() {
    if (userNames != null && userKey != null) {
      return (String) userNames.get(userKey);
    }
    return null;
  }
}
