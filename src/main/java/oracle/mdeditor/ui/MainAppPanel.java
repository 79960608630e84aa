package oracle.mdeditor.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.DefaultDesktopManager;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import oracle.maps.core.DefaultLayerProvider;
import oracle.maps.core.Layer;
import oracle.maps.core.LayerManager;
import oracle.maps.core.MapCanvas;
import oracle.mdeditor.MapConstants;
import oracle.mdeditor.SDEPlugin;
import oracle.mdeditor.resources.icons.Icons;
import oracle.mdeditor.session.EditSession;
import oracle.mdeditor.session.EditSessionProvider;
import oracle.mdeditor.session.layer.LayerProvider;
import oracle.mdeditor.ui.actiongroup.DrawingToolsPane;
import oracle.mdeditor.ui.actiongroup.FeatureToolsPane;
import oracle.mdeditor.ui.actiongroup.GeometryToolsPane;
import oracle.mdeditor.ui.actiongroup.GroupingToolsPane;
import oracle.mdeditor.ui.actiongroup.ManipulatorPane;
import oracle.mdeditor.ui.actiongroup.VertexToolsPane;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.mdeditor.wfs.layer.WFSLayerProvider;
import oracle.spatial.edit.layer.MVLayerProvider;
import oracle.spatial.edit.session.MDSEditSessionProvider;
import oracle.spatial.edit.util.MVConnection;

/**
 * The "main application panel". 
 * It holds a collection of self-contained "UI components" which are organized within 
 * docking frames in the content panel.
 * Each UI component can choose a docking frame, or just put itself on another container.
 * Components are registered in the application via <code>addUIComponent</code>, which records
 * their original location so that they can be restored later.
 * <p> 
 * The "docking frames" here implemented are <code>JInternalFrame</code>s managed within a
 * <code>JDesktopPane</code> which lays out the children frames in the available space.
 */
public class MainAppPanel extends JPanel
{
	public static final String DEFAULT_LAYERPROVIDER = "oracle.mdeditor.defaultLayerProvider";
    /**
     * Stores a list of docking frames (CollapsibleDockFrames).
     * Each docking frame is stored under a symbolic handle associated with its purpose/content.
     */
	protected Hashtable<String, CollapsibleDockFrame> dockFrames = new Hashtable<String, CollapsibleDockFrame>();
    /**
     * List of available exclusive button groups
     */
	protected Hashtable<String, ButtonGroup> buttonGroups = new Hashtable<String, ButtonGroup>();
    /**
     * This is a list of "application UI components" added to the main GUI,
     * together with their original location.
     */
	protected Hashtable<SDEUIComponent, ComponentOriginalLocation> componentList = new Hashtable<SDEUIComponent, ComponentOriginalLocation>();
    /**
     * The plugin list 
     */
    protected ArrayList<SDEPlugin> pluginList = new ArrayList<SDEPlugin>();
    /**
     * The session providers
     */
    protected Hashtable<String, EditSessionProvider> sessionProviderList = new Hashtable<String, EditSessionProvider>();
    /**
     * The layer providers
     */
    protected Hashtable<String, LayerProvider> layerProviderList = new Hashtable<String, LayerProvider>();
    /**
     * The loaded sessions
     */
    protected Hashtable<String, EditSession> loadedSessionList = new Hashtable<String, EditSession>();
    /**
     * The desktop pane hosting the docking frames.
     */
	protected JDesktopPane contentPanel = new JDesktopPane();
    /**
     * The prepackaged edit session panel
     */
	protected EditSessionPanel sessionPanel = null;
    /**
     * The prepackaged map rendering panel
     */
	protected MapRenderingPanel renderPanel = null;
	/**
	 * Table of primary keys.
	 */
	protected Hashtable<String, String> tablePKeys = new Hashtable<String, String>();
	/**
	 * Renderer style picker component
	 */
	protected RenderingStylePicker renderStylePicker = null;

	/**
	 * Labeling style picker component
	 */
	protected LabelingStylePicker labelStylePicker = null;
	
	/**
	 * Internal record to restore an application component
	 */
	private class ComponentOriginalLocation
	{
		Container parent;
		Object constraints;
		public ComponentOriginalLocation(Container parent, Object constraints)
		{
			this.parent = parent;
			this.constraints = constraints;
		}
	}
	/**
	 * Retrieves a list of mappings for edit session providers
	 * @return The edit session providers
	 */
	public Map<String, EditSessionProvider> getEditSessionProviders()
	{
		return sessionProviderList;
	}
	/**
	 * Retrieves a list of mappings for layer providers
	 * @return The layer providers
	 */
	public Map<String, LayerProvider> getLayerProviders()
	{
		return layerProviderList;
	}
	/**
	 * Retrieves a list of loaded edit sessions
	 * @return Loaded edit sessions
	 */
	public Map<String, EditSession> getLoadedEditSessions()
	{
		return loadedSessionList;
	}
	/**
	 * Adds a new component to the mainAppPanel. This must be used since the main application
	 * requires this information to restore components when needed.
	 * @param c The component
	 * @param parent Where the component will be added (usually a docking frame), it must belong to
	 * the applicationPanel hierarchy.
	 * @param constraints The same as used in parent.add. In particular GridBagLayout constraints.
	 */
	public Container addUIComponent(SDEUIComponent c, Container parent, Object constraints)
	{
		// This is recorded before adding so updateGUIStatus below also reaches the new component.
		// It is removed again if adding fails, so a reset never tries to restore it.
		componentList.put(c, new ComponentOriginalLocation(parent, constraints));
		Container result = null;
		try
		{
			// Inside a dock frame the component is wrapped in a CollapsiblePanel and that panel is
			// returned. The constructor's casts to CollapsiblePanel depend on this. On failure
			// null is returned.
			if (parent instanceof CollapsibleDockFrame)
			{
				CollapsiblePanel cp = new CollapsiblePanel(c.getComponent());
				parent.add(cp, constraints);
				((CollapsibleDockFrame)parent).checkHeaders();
				result = cp;
			}
			else
			{
				parent.add(c.getComponent(), constraints);
				result = parent;
			}
			updateGUIStatus();
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
			componentList.remove(c);
		}
		return result;
	}

	private class RestoreContainerActionListener implements ActionListener
	{
		Container container = null;

		public RestoreContainerActionListener(Container container)
		{
			this.container = container;
		}
		public void actionPerformed(ActionEvent e)
		{
			resetContainer(container);
		}
	}
	/**
	 * Retrieves a docking frame with the given handle.
	 * @param frameHandle The string handle for the docking frame.
	 * @return The docking frame, the right object is created if it does not exist, else
	 * the already existing one is returned.
	 */
	public CollapsibleDockFrame getDockFrame(String frameHandle)
	{
		// Frames are created lazily and kept under their handle. resizeGUI and MyDesktopManager
		// look up "sessionFrame", "toolsFrame" and "canvasFrame" by name, so a changed handle
		// there would silently create a new empty frame.
		CollapsibleDockFrame df = dockFrames.get(frameHandle);
		if (df == null)
		{
			df = new CollapsibleDockFrame();
			JMenuItem mi = new JMenuItem("Restore frame contents");
			mi.addActionListener(new RestoreContainerActionListener(df));
			// An existing popup menu is reused so the restore item is appended rather than
			// replacing other entries.
			JPopupMenu popupMenu = df.getComponentPopupMenu();
			if (popupMenu == null)
			{
				popupMenu = new JPopupMenu();
				df.setComponentPopupMenu(popupMenu);
			}
			df.getComponentPopupMenu().add(mi);
			dockFrames.put(frameHandle, df);
			contentPanel.add(df);
		}
		return df;
	}
	/**
	 * Returns the button group with the given name.
	 * @param name The names must be shared by buttons that must form an exclusive group.
	 * @return The button group
	 */
	public ButtonGroup getButtonGroup(String name)
	{
		ButtonGroup bg = buttonGroups.get(name);
		if (bg == null)
		{
			bg = new ButtonGroup();
			buttonGroups.put(name, bg);
		}
		return bg;
	}
	/**
	 * Retrieves the main content panel. The docking frames obtained by getDockFrame are added to it.
	 * @return The desktop pane
	 */
	public JDesktopPane getContentPanel()
	{
		return contentPanel;
	}
	
	private class MyDesktopManager extends DefaultDesktopManager
	{
		public void resizeFrame(JComponent f, int newX, int newY, int newWidth, int newHeight)
		{
			super.resizeFrame(f, newX, newY, newWidth, newHeight);
			// Resizing any of the three core frames re-tiles all of them. The side frames keep
			// their new width and the canvas frame refills the gap.
			CollapsibleDockFrame sessionFrame = getDockFrame("sessionFrame");
			CollapsibleDockFrame toolsFrame = getDockFrame("toolsFrame");
			CollapsibleDockFrame canvasFrame = getDockFrame("canvasFrame");
			if (f.equals(sessionFrame) ||
				f.equals(toolsFrame) ||
				f.equals(canvasFrame))
			{
				resizeGUI();
			}
		}
		/**
		 * Called on the first event of dragging
		 */
		public void beginDraggingFrame(JComponent f)
		{
			super.beginDraggingFrame(f);
			if (f instanceof CollapsibleDockFrame)
			{
				CollapsibleDockFrame src = (CollapsibleDockFrame)f;
				if (src.canUndock())
				{
					// A frame that can undock is assumed to hold a CollapsiblePanel as the first
					// child of its content pane.
					CollapsiblePanel cp = (CollapsiblePanel)src.getContentPane().getComponent(0);
					cp.getFloater().prepare();
				}
			}
		}
		/**
		 * Called on the last event of dragging
		 */
		public void endDraggingFrame(JComponent f)
		{
			super.endDraggingFrame(f);
			if (f instanceof CollapsibleDockFrame)
			{
				CollapsibleDockFrame src = (CollapsibleDockFrame)f;
				if (src.canUndock())
				{
					CollapsiblePanel cp = (CollapsiblePanel)src.getContentPane().getComponent(0);
					cp.getFloater().setVisible(false);
					// The pointer location is in screen coordinates at release. The panel moves to
					// whatever sibling lies under it.
					src.moveComponent(cp, MouseInfo.getPointerInfo().getLocation());
				}
			}
		}
		public void dragFrame(JComponent f, int newX, int newY)
		{
			super.dragFrame(f, newX, newY);
			if (f instanceof CollapsibleDockFrame)
			{
				CollapsibleDockFrame src = (CollapsibleDockFrame)f;
				if (src.canUndock())
				{
					CollapsiblePanel cp = (CollapsiblePanel)src.getContentPane().getComponent(0);
					Point p = MouseInfo.getPointerInfo().getLocation();
					CollapsibleDockFrame over = src.findSiblingOn(p);
					// Over a sibling that accepts drops, only the floater is shown, offset 10
					// pixels right and down from the pointer, and the dragged frame is hidden.
					// Elsewhere the frame is shown again.
					if (over != null && over.isAcceptingDrops())
					{
						cp.getFloater().setLocation((int)p.getX()+10, (int)p.getY()+10);
						cp.getFloater().setVisible(true);
						src.setVisible(false);
					}
					else
					{
						cp.getFloater().setVisible(false);
						src.setVisible(true);
					}
				}
			}
		}
		protected boolean wasIcon(JInternalFrame f)
		{
			return super.wasIcon(f);
		}
		protected Rectangle getBoundsForIconOf(JInternalFrame f)
		{
			return super.getBoundsForIconOf(f);
		}
		public void iconifyFrame(JInternalFrame f)
		{
			super.iconifyFrame(f);
			// An iconified frame cannot be iconified again until it is restored.
			f.setIconifiable(false);
		}
		public void deiconifyFrame(JInternalFrame f)
		{
			super.deiconifyFrame(f);
			f.setIconifiable(true);
		}
	}
	
	private void adjustFramePositions()
	{
		for (Component c : contentPanel.getComponents())
		{
			int minx = c.getX(), miny = c.getY();
			int maxx = minx+c.getWidth(), maxy = miny+c.getHeight();
			int newx = minx, newy = miny;
			if (minx < 0) newx = 0;
			if (maxx > contentPanel.getWidth()) newx = contentPanel.getWidth()-c.getWidth();
			if (miny < 0) newy = 0;
			if (maxy > contentPanel.getHeight()) newy = contentPanel.getHeight()-c.getHeight();
			c.setLocation(newx, newy);
			int width = c.getWidth(), height = c.getHeight();
			int newWidth = width, newHeight = height;
			if (width > contentPanel.getWidth()) newWidth = contentPanel.getWidth();
			if (height > contentPanel.getHeight()) newHeight = contentPanel.getHeight();
			c.setSize(newWidth, newHeight);
		}
	}

	
    public MainAppPanel()
    {
    	this(null);
    }

    /**
     * Creates the custom panel which implements the "component factory" and the "docking frames".
     * The panel also contains prepackaged components.
    */
    public MainAppPanel(Object[] plugins)
    {
		sessionPanel = new EditSessionPanel(this);
		renderPanel = new MapRenderingPanel(this);

		// The custom manager must be installed before frames are added so their drags and resizes
		// go through it.
		contentPanel.setDesktopManager(new MyDesktopManager());
		contentPanel.addComponentListener(new ComponentAdapter() 
		{
			public void componentResized(ComponentEvent e) 
			{
				resizeGUI();
			}
		});
		contentPanel.addMouseListener(new MouseAdapter() 
		{
			private void mouseEvent(MouseEvent e) 
			{
				// The popup trigger is checked on pressed, released and clicked because platforms
				// raise it on different mouse events.
				if (e.isPopupTrigger()) 
				{
					JPopupMenu menu = new JPopupMenu();
					JMenuItem mi = new JMenuItem("Reset window positions");
					mi.addActionListener(new ActionListener() 
					{
						public void actionPerformed(ActionEvent e) 
						{
							resetGUI();
						}
					});
					menu.add(mi);
					menu.show(contentPanel, e.getX(), e.getY());
				}
			}
			public void mouseClicked(MouseEvent e) 
			{
				mouseEvent(e);
			}
			public void mousePressed(MouseEvent e) 
			{
				mouseEvent(e);
			}
			public void mouseReleased(MouseEvent e) 
			{
				mouseEvent(e);
			}
		});
            
			setLayout(new GridBagLayout());
			// Weights of 1.0 and BOTH fill make the desktop pane take all spare space in this
			// panel.
			add(contentPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			
			{ // Core frame
				CollapsibleDockFrame sessionFrame = getDockFrame("sessionFrame");
				sessionFrame.setFrameIcon(Icons.getIcon("ora_mapItem.png"));
				sessionFrame.setClosable(false);
				sessionFrame.setMaximizable(false);
				// Only the width matters here. resizeGUI sets every core frame's height to the
				// content height.
				sessionFrame.setSize(225, 0);
				// Negative layers keep the core frames below the desktop's default layer (0). The
				// canvas frame at -2 stays behind the side frames at -1.
				getContentPanel().setLayer(sessionFrame, -1);
				
				CollapsiblePanel esCP = (CollapsiblePanel)addUIComponent(sessionPanel, sessionFrame, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
				// The session panel is fixed: no header, cannot be undocked, always expanded.
				esCP.getHeaderPanel().setVisible(false);
				esCP.setUndockable(false);
				esCP.setExpanded(true);
				
				renderStylePicker = new RenderingStylePicker(sessionPanel);
				labelStylePicker = new LabelingStylePicker(sessionPanel);
				
				// A weighty of 0 keeps the pickers at their preferred height, so the session panel
				// above (weighty 1.0) gets all extra vertical space.
				addUIComponent(renderStylePicker, sessionFrame, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
				addUIComponent(labelStylePicker, sessionFrame, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			}
			{ // Core frame
				CollapsibleDockFrame canvasFrame = getDockFrame("canvasFrame");
				canvasFrame.setFrameIcon(Icons.getIcon("earth32.gif"));
				canvasFrame.setClosable(false);
				// dragFrame checks isAcceptingDrops, so panels dragged over the canvas never dock
				// into it.
				canvasFrame.setAcceptingDrops(false);
				getContentPanel().setLayer(canvasFrame, -2);
				
				CollapsiblePanel mrCP = (CollapsiblePanel)addUIComponent(renderPanel, canvasFrame, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
				mrCP.getHeaderPanel().setVisible(false);
				mrCP.setUndockable(false);
				mrCP.setExpanded(true);
			}
			
			{ // Tool frame
				CollapsibleDockFrame toolsFrame = getDockFrame("toolsFrame");
				toolsFrame.setTitle(MessagesBundle.getMessage("Tools"));
				toolsFrame.setFrameIcon(Icons.getIcon("configure.png"));
				toolsFrame.setClosable(false);
				toolsFrame.setMaximizable(false);
				toolsFrame.setSize(132, 0);
				getContentPanel().setLayer(toolsFrame, -1);

				// gridY++ stacks the panes top to bottom in call order, with a 3-pixel gap below
				// each.
				int gridY = 0;
				addUIComponent(new FeatureToolsPane(this), toolsFrame, 
							   new GridBagConstraints(0, gridY++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 3, 0), 0, 0));
				addUIComponent(new DrawingToolsPane(this), toolsFrame, 
							   new GridBagConstraints(0, gridY++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 3, 0), 0, 0));
				addUIComponent(new VertexToolsPane(this), toolsFrame, 
						   new GridBagConstraints(0, gridY++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 3, 0), 0, 0));
				addUIComponent(new GroupingToolsPane(this), toolsFrame, 
						   new GridBagConstraints(0, gridY++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 3, 0), 0, 0));
				addUIComponent(new GeometryToolsPane(this), toolsFrame, 
						   new GridBagConstraints(0, gridY++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 3, 0), 0, 0));
				addUIComponent(new ManipulatorPane(this), toolsFrame, 
						   new GridBagConstraints(0, gridY++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 3, 0), 0, 0));
			}
			getLayerProviders().put(MainAppPanel.DEFAULT_LAYERPROVIDER, new DefaultLayerProvider());

			try
			{
				// Both providers get the same list, so a connection added through one is visible
				// to the other.
				ArrayList<MVConnection> connections = new ArrayList<MVConnection>(1);
				
				// Any exception here is logged and not rethrown. Providers registered before the failing step
				// stay registered: if the WFS provider fails, the MDS and MV providers are still
				// available.
				MDSEditSessionProvider sessionProv = new MDSEditSessionProvider(this, connections);
				MVLayerProvider layerProv = new MVLayerProvider(this, connections);

				getEditSessionProviders().put("oracle.spatial.edit.session.MDSEditSessionProvider", sessionProv);
				getLayerProviders().put("oracle.maps.core.MVLayerProvider", layerProv);
				
				// Try loading the WFS provider if present
				WFSLayerProvider wfsProv = new WFSLayerProvider(this);
				getLayerProviders().put("oracle.mdeditor.wfs.layer.WFSLayerProvider", wfsProv);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			if (plugins != null)
			{
				// Entries come in pairs: the main class name, then its URL[] of jars. The bound
				// length-1 drops a trailing odd entry, e.g. length 5 handles pairs (0,1) and (2,3)
				// and ignores element 4.
				for (int i=0; i<plugins.length-1; i+=2)
				{
					// plugins[i] contains a String which is the main class
					// plugins[i+1] contains the URL[] for the class loader
					SDEPlugin plugin = null;
					try
					{
						String mainPluginClass = (String)plugins[i];
						URL[] jars = (URL[])plugins[i+1];
						// The parent loader is this class's loader, so the plugin resolves
						// SDEPlugin to the same type and the cast below succeeds.
						URLClassLoader loader = new URLClassLoader(jars, this.getClass().getClassLoader());
						// The class is initialized when loaded, and newInstance needs an
						// accessible no-argument constructor.
						plugin = (SDEPlugin)Class.forName(mainPluginClass, true, loader).newInstance();
						plugin.init(this);
						// The plugin is listed only after init returns; any failure is logged and
						// the loop moves on to the next pair.
						pluginList.add(plugin);
					}
					catch (Throwable ex)
					{
						ex.printStackTrace();
						// Clean up a partially initialized plugin
						if (plugin != null) plugin.destroy();
					}
				}
			}
			// This runs again after plugins load so components they registered receive a first
			// status update.
			updateGUIStatus();
    }

    public MapRenderingPanel getRenderPanel()
    {
    	return renderPanel;
    }

	public MapCanvas getMapCanvas()
	{
		MapCanvas canvas = null;
		if (getEditSessionPanel().getEditSession() != null)
		{
			canvas = getEditSessionPanel().getEditSession().getMapCanvas();
		}
		return canvas;
	}

	public void checkForChanges()
	{
		
	}

	public EditSessionPanel getEditSessionPanel()
	{
		return sessionPanel;
	}
	
	public Layer getTool()
	{
		Layer tool = null;
		MapCanvas canvas = getMapCanvas();
		if (canvas != null)
		{
			LayerManager lm = canvas.getLayerManager();
			// The current tool is the layer tagged "toolLayer"; setTool keeps at most one such
			// layer.
			tool = lm.getLayerByTag("toolLayer");
		}
		return tool;
	}
	
	public void setTool(Layer tool)
	{
		MapCanvas canvas = getMapCanvas();
		if (canvas != null)
		{
			LayerManager lm = canvas.getLayerManager();
			Layer old = lm.getLayerByTag("toolLayer");
			lm.remove(old);
			// A null tool only clears the current tool layer.
			if (tool != null)
			{
				lm.add(tool, MapConstants.POSITION_OVERDATA_LAYERS);
				lm.tag(tool, "toolLayer");
			}
		}
	}
	
	/**
	 * A null container restores every component. Otherwise only components whose current or
	 * original parent is that container are restored.
	 */
	private void resetContainer(Container container)
	{
		for (Map.Entry<SDEUIComponent, ComponentOriginalLocation> e : componentList.entrySet())
		{
			Component comp = null;
			try
			{
				comp = e.getKey().getComponent();
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
				// If getComponent fails, that component is skipped and the others are still
				// restored.
				continue; // this was a bad component
			}
			ComponentOriginalLocation loc = e.getValue();
			// We need to re-obtain the CollapsiblePanel container.
			// If the component is wrapped in a CollapsiblePanel, that panel is what gets moved
			// back, taken from its CollapsibleDockFrame (if there is one).
			// If there is not, we just put the component in its original position.
			Container parent = null;
			// The wrapping panel is moved, not the bare component, so its collapse header travels
			// with it.
			CollapsiblePanel cp = CollapsiblePanel.getCollapsiblePanelParent(comp);
			if (cp != null)
			{
				comp = cp;
				CollapsibleDockFrame df = cp.getDockFrame();
				if (df != null)
				{
					parent = df;
				}
				else
				{
					parent = cp.getParent();
				}
			}
			else
			{
				parent = comp.getParent();
			}
			if (container == null || 
				(parent.equals(container) 
						|| loc.parent.equals(container)))
			{
				parent.remove(comp);
				loc.parent.add(comp, loc.constraints);
				if (parent instanceof CollapsibleDockFrame)
				{
					((CollapsibleDockFrame)parent).checkHeaders();
				}
				if (loc.parent instanceof CollapsibleDockFrame)
				{
					CollapsibleDockFrame df = (CollapsibleDockFrame)loc.parent;
					// A closed frame has left the desktop, so it is shown and added back before
					// receiving the component.
					if (df.isClosed())
					{
						// If the window was closed, restore it
						df.setVisible(true);
						contentPanel.add(df);
					}
					df.checkHeaders();
				}
				// Both the old and the new parent lose or gain children, so both are laid out
				// again.
				parent.validate();
				loc.parent.validate();
			}
		}
		contentPanel.repaint();
	}
	
	private void resizeGUI()
	{
		// Make every frame as high as the content
		int contentHeight = contentPanel.getHeight();
		CollapsibleDockFrame sessionFrame = getDockFrame("sessionFrame");
        try
        {
        	// Frames are first brought out of the iconified and maximized states so the tiling
        	// below applies to their normal bounds. A veto is only logged and tiling continues.
        	sessionFrame.setIcon(false);
        }
        catch (PropertyVetoException ex)
        {
        	ex.printStackTrace();
        }
        try
        {
        	sessionFrame.setMaximum(false);
        }
        catch (PropertyVetoException ex)
        {
        	ex.printStackTrace();
        }
		CollapsibleDockFrame toolsFrame = getDockFrame("toolsFrame");
        try
        {
        	toolsFrame.setIcon(false);
        }
        catch (PropertyVetoException ex)
        {
        	ex.printStackTrace();
        }
        try
        {
        	toolsFrame.setMaximum(false);
        }
        catch (PropertyVetoException ex)
        {
        	ex.printStackTrace();
        }
		CollapsibleDockFrame canvasFrame = getDockFrame("canvasFrame");
        try
        {
        	canvasFrame.setIcon(false);
        }
        catch (PropertyVetoException ex)
        {
        	ex.printStackTrace();
        }
        try
        {
        	canvasFrame.setMaximum(false);
        }
        catch (PropertyVetoException ex)
        {
        	ex.printStackTrace();
        }
        // Session frame on the left, tools frame on the right, canvas frame fills the space between
        sessionFrame.setBounds(0, 0, sessionFrame.getWidth(), contentHeight);
        toolsFrame.setBounds(contentPanel.getWidth()-toolsFrame.getWidth(), 0, toolsFrame.getWidth(), contentHeight);
        // The canvas frame spans from the right edge of the session frame to the tools frame. With
        // content width 1000, session width 225 and tools width 132, the tools frame sits at x=868
        // and the canvas at x=225 with width 643.
        canvasFrame.setBounds(sessionFrame.getX()+sessionFrame.getWidth(), 0, 
						  		toolsFrame.getX()-(sessionFrame.getX()+sessionFrame.getWidth()),
						  		contentHeight);
	}
	
	private void resetGUI()
	{
		resetContainer(null);
	}
	
	/**
	 * Called when something happens that all components should update themselves for.
	 * For instance, upon changing the active layer, each component should update itself 
	 * according to the new active layer
	 */
	public void updateGUIStatus()
	{
		// Each component is updated separately, so one failure does not stop the rest.
		for (SDEUIComponent c : componentList.keySet())
		{
			try
			{
				c.updateUIStatus();
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * This walks up the parents to the nearest Frame and returns null when the panel is not inside
	 * one.
	 */
	public Frame getFrameForDialog()
	{
		Container c = this;
		do
		{
			if (c instanceof Frame)
			{
				return (Frame)c;
			}
			c = c.getParent();
		}
		while (c != null);
		return null;
	}

	public RenderingStylePicker getRenderStylePicker()
	{
		return renderStylePicker;
	}

	public LabelingStylePicker getLabelStylePicker()
	{
		return labelStylePicker;
	}

}
