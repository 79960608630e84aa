/*
 * Contract for theme post-processors: init configures them, process runs them, getPPPResult
 * returns output.
 */
package oracle.sdovis.ppp;

import java.util.HashMap;

import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;

public interface PPPInterface
{
  public void init( HashMap params );

  public int process( Theme aTheme,
    VisContext ctx,
    HashMap reqParams );

  public Object getPPPResult();
}
