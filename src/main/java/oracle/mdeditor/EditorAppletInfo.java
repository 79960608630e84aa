package oracle.mdeditor;

import java.applet.Applet;

import netscape.javascript.JSObject;

public class EditorAppletInfo {

  private Applet applet = null;

  public EditorAppletInfo(Applet applet) {
    this.applet = applet;
  }

  /**
   * @return The URL from the document's base up to and including /mapviewer, or the whole URL otherwise.
   */
  public String getMapViewerBaseUrl() {
    String url = applet.getDocumentBase().toString();
    int idx = url.lastIndexOf("/mapviewer");
    if((idx != -1) && (idx < url.length() - 10)) // make sure /mapviewer exists in URL and is not at the end of the string
      return url.substring(0, url.indexOf("/mapviewer") + 10);
    return url;
  }

  public String getUserName(){
    return applet.getParameter("user");
  }

  public Applet getApplet() {
    return applet;
  }

  public void setJSExitMessage(String message) {
    callJSFunction("setExitMessage", new Object[] {message});
  }

  /**
   * The JavaScript function is looked up on the browser window that hosts the applet.
   */
  public void callJSFunction(final String function, final Object[] params) {
    // Java 17's netscape.javascript has no getWindow(Applet); a browser's Java plug-in supplies it.
    try {
      JSObject window = (JSObject) JSObject.class.getMethod("getWindow", Applet.class).invoke(null, applet);
      window.call(function, params);
    } catch (ReflectiveOperationException ex) {
      // no browser page hosts the applet, so there is no function to call
    }
  }

}
