package oracle.maps.core;

import oracle.lbs.mapclient.ThemeDescriptor;

/**
 * A Layer whose content comes from a MapViewer predefined theme.
 */
public interface MVThemeLayer extends Layer 
{
	/**
    * Get the definition of this theme as predefined style from MapViewer.
    *
    * @return the ThemeDescriptor of this theme
    */
	public ThemeDescriptor getThemeDescriptor();
}
