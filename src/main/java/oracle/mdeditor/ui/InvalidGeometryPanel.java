/*
 * Lists invalid features with their validation messages and, for a selected row, turns the message
 * into highlight geometries on a map layer, zoom actions and, for two error codes, an automatic
 * repair. updateTable fills the table and clears cached error geometries. Selecting a row runs
 * highlightFeatureErrors, which parses keyword/number pairs from the message, cuts the matching
 * edges, rings or vertex out of the feature's geometry, caches them in errorGeoms by key and
 * passes them to the layer. The Fix button builds a corrected geometry, stores it in the layer's
 * dataset, revalidates it through the data access object and then either drops the row or shows
 * the new message and highlights again.
 */
package oracle.mdeditor.ui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import oracle.maps.core.MapCanvas;
import oracle.maps.geoobject.AbstractFeature;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.sdovis.edit.util.GeometryUtil;
import oracle.sdovis.edit.util.JGeometryElementInfo;
import oracle.sdovis.edit.util.JGeometryUtil;
import oracle.sdovis.util.Util;
import oracle.spatial.edit.index.geometry.IndexedGeometrySet;
import oracle.spatial.edit.layer.GeometrySetLayer;
import oracle.spatial.edit.model.AbstractDataAccessObject;
import oracle.spatial.geometry.JGeometry;

/**
 * This panel displays the errors detected for the invalid geometries. 
 * 
 */
public class InvalidGeometryPanel extends JPanel
{
	private static final Logger log = LogFactory.getLogger (LogFactory.LoggerEnum.MAPEDITOR);
	
	private AttributeValueTablePanel invalidTable  = new AttributeValueTablePanel();
	/**
	 * Features keyed by the primary-key text shown in column 0 of the table; every handler looks
	 * rows up here, so it must hold each key that updateTable receives.
	 */
	private Hashtable<String, AbstractFeature> features = null;
	/**
	 * Cache of highlight geometries per feature key. It is filled lazily on selection, emptied by
	 * updateTable and cleared for one key after a fix so that the next highlight is rebuilt from
	 * the new message.
	 */
	private Hashtable<String, JGeometry[]> errorGeoms   = new Hashtable<String, JGeometry[]>();
	private MapCanvas drawPanel    = null;
	private IndexedGeometrySet geomSet = null;
	private AbstractDataAccessObject dataAccess = null;
	
	private JLabel invalidLabel = new JLabel();
	private JButton fixButton = new JButton();
	private JButton zoomFeatButton = new JButton();
	private JButton zoomErrorButton = new JButton();
	
	/**
	 * Layer that draws the highlight geometries and whose indexed dataset receives repaired
	 * geometries. The fix path calls it without a null check.
	 */
	private GeometrySetLayer gsLayer = null;
	
	/**
	 * Creates a InvalidGeometryPanel for the input parameters.
	 * 
	 * @param da Data Access Object (geometry metadata)
	 * @param gset Indexed geometry set
	 * @param feats Features keyed by their primary keys
	 * @param dp Map viewer used for drawing the data
	 * @param layer Indexed geometry layer
	 */
	public InvalidGeometryPanel(AbstractDataAccessObject da, IndexedGeometrySet gset, Hashtable<String, AbstractFeature> feats, MapCanvas dp, GeometrySetLayer layer)
	{
		// The collaborators are only stored here. Nothing is copied, so later changes to the
		// feature table are seen by the handlers.
		features = feats;
		drawPanel    = dp;
		dataAccess = da;
		geomSet  = gset;
		gsLayer = layer;
		
		// Column 0 holds the key and column 1 the message; every handler reads the table by these
		// column positions.
		invalidTable.getTableModel().setColumnName(0, MessagesBundle.getMessage("Key_value"));
		invalidTable.getTableModel().setColumnName(1, MessagesBundle.getMessage("Error_code"));
		
		try
		{
		  jbInit();
		}
		catch(Exception e)
		{
		  // A failure in jbInit is only printed, so the panel may be left partly built.
		  e.printStackTrace();
		}
	}

	/**
	 * Initializes the panel.
	 *  
	 * @throws Exception
	 */
	private void jbInit() throws Exception
	{
		  this.setLayout(new GridBagLayout());
		  this.setSize(new Dimension(445, 311));
		  this.setPreferredSize(new Dimension(445, 310));
		  invalidLabel.setText(MessagesBundle.getMessage("Invalid_features"));
		  fixButton.setText(MessagesBundle.getMessage("Fix"));
		  fixButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						fixButton_actionPerformed(e);
					}
				}
			   );
		  // Buttons stay disabled until a row with a parsable message is selected; each refresh
		  // and each selection starts by disabling them again.
		  fixButton.setEnabled(false);
		  zoomFeatButton.setText(MessagesBundle.getMessage("Zoom_to_feature"));
		  zoomFeatButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						zoomFeatButton_actionPerformed(e);
					}
				}
			   );
		  zoomFeatButton.setEnabled(false);
		  zoomErrorButton.setText(MessagesBundle.getMessage("Zoom_to_error"));
		  zoomErrorButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						zoomErrorButton_actionPerformed(e);
					}
				}
			   );
		  zoomErrorButton.setEnabled(false);
		  this.add(invalidLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0));
		  this.add(invalidTable, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
				  ,GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		  // The three buttons share grid cell (0,2) and are spread horizontally only by their left
		  // insets of 10, 70 and 200 pixels.
		  this.add(fixButton, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
				  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 10, 0), 0, 0));
		  this.add(zoomFeatButton, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
				  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 70, 10, 0), 0, 0));
		  this.add(zoomErrorButton, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
				  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 200, 10, 0), 0, 0));
		  TableColumnModel cmodel = invalidTable.getTable().getColumnModel();
		  TableColumn keyColumn   = cmodel.getColumn(0);
          keyColumn.setMaxWidth(150);
          // Single selection keeps the Fix and zoom handlers on exactly the one row they read
          // through getSelectedRow.
          invalidTable.getTable().setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
          invalidTable.getTable().getSelectionModel().addListSelectionListener(new ListSelectionListener()
        		  {
					public void valueChanged(ListSelectionEvent e)
					{
						// Events fired while the selection is still changing are skipped, so the
						// geometry work and the zoom run once per final selection.
						if (e.getValueIsAdjusting())
							return;
						// A cleared selection gives -1. highlightFeatureErrors then disables the
						// buttons and returns.
						int selectedRow = invalidTable.getTable().getSelectedRow();
						highlightFeatureErrors(selectedRow);
					}
        		  }
          );
	}

	/**
	 * Updates the table with the list of invalid features and their error codes.
	 * 
	 * @param invalidFeats List of error coded keyed by the primary key
	 */
	public void updateTable(Hashtable<String, String> invalidFeats)
	{
		// Old rows, cached error geometries and button states are reset first, so a null or empty
		// map leaves an empty table with all buttons disabled.
		invalidTable.getTableModel().clearData();
		errorGeoms.clear();
		fixButton.setEnabled(false);
		zoomFeatButton.setEnabled(false);
		zoomErrorButton.setEnabled(false);
		if (invalidFeats == null || invalidFeats.size() == 0)
			return;
		// Rows follow the Hashtable's enumeration order, not the order in which validation
		// produced them.
		Enumeration el = invalidFeats.keys();
		while (el.hasMoreElements())
		{
			String key   = (String)el.nextElement();
			String error = invalidFeats.get(key);
			invalidTable.addRow(key, error, false);
		}
	}

	/**
	 * Highlights the errors of the feature in the row selected in the table.
	 * 
	 * @param featIndex Index of selected feature in the table
	 */
	private void highlightFeatureErrors(int featIndex)
	{
		fixButton.setEnabled(false);
		zoomFeatButton.setEnabled(false);
		zoomErrorButton.setEnabled(false);
		// The index check compares the row against the number of features, not the number of table
		// rows.
		if (features == null || features.size() == 0 || drawPanel == null)
			return;
		if (featIndex < 0 || featIndex >= features.size())
			return;
		// The previous highlight is removed before anything is parsed, so an early return leaves
		// the map without a highlight.
		if (gsLayer != null)
			gsLayer.setHighliteGeometries(null);
		String key        = (String)invalidTable.getTableModel().getValueAt(featIndex, 0);
		AbstractFeature feat = features.get(key);
		JGeometry geom = (JGeometry)feat.getSpatialAttribute();
		JGeometry[] invalidGeoms = errorGeoms.get(key);
		String error   = (String)invalidTable.getTableModel().getValueAt(featIndex, 1);
		if (error == null)
			return;
		// The error code is the text before the first space. For example, "13356 ..." gives code
		// "13356". A message without a space enables nothing.
		int idx = error.indexOf(" ");
		if (idx == -1)
			return;
		String code = error.substring(0, idx);
		
		// Zoom to feature becomes available for any parsed message. A "TRUE" message stops here,
		// with no highlight and no automatic zoom.
		zoomFeatButton.setEnabled(true);
		if (code.equalsIgnoreCase("TRUE"))
			return;
		// Fix is enabled only for the two codes that fixButton_actionPerformed knows how to
		// repair.
		if (code.equals("13356") || code.equals("13367"))
			fixButton.setEnabled(true);
		
		// Geometries are built only when none are cached for this key, so reselecting a row reuses
		// the earlier result.
		if (invalidGeoms == null)
		{
			if (code.equals("13343") || code.equals("13367"))
			{
				int element = getErrorElementValue(error, "Element",  idx);
				if (element > 0)
				{
					int elemIdx = error.indexOf("Element", idx);
					int ring = getErrorElementValue(error, "Ring",  elemIdx);
					if (ring > 0)
					{
						// The whole ring named by Element and Ring is extracted as a line. Ring
						// offsets in the element's elem info are 1-based. With offsets 1 and 11,
						// ring 1 copies ordinates 0 to 9 and ring 2 copies from 10 to the end of
						// the array.
						JGeometry[] geomElems = geom.getElements();
						int[] einfo = geomElems[element - 1].getElemInfo();
						int numRings = einfo.length/3;
						double[] oords = geomElems[element - 1].getOrdinatesArray();
						int start = einfo[3*(ring-1)] - 1;
						int end   = oords.length;
						if (numRings > ring)
							end = einfo[3*ring] - 1;
						double[] suboords = new double[end - start];
						int count = 0;
						for (int i = start; i < end; i++)
							suboords[count++] = oords[i];
						JGeometry g1 = new JGeometry(JGeometry.GTYPE_CURVE, geom.getSRID(), new int[]{1,2,1}, suboords);
						invalidGeoms = new JGeometry[]{g1};
						errorGeoms.put(key, invalidGeoms);
					}
				}
			}
			else
			if (code.equals("13349"))
			{
				int element = getErrorElementValue(error, "Element",  idx);
				if (element > 0)
				{
					int elemIdx = error.indexOf("Element", idx);
					int ring1 = getErrorElementValue(error, "Ring",  elemIdx);
					if (ring1 > 0)
					{
						int ring1Idx = error.indexOf("Ring", elemIdx);
						int edge1 = getErrorElementValue(error, "Edge",  ring1Idx);
						if (edge1 > 0)
						{
							int edge1Idx = error.indexOf("Edge", ring1Idx);
							// The search for the second Edge starts past the first "Edge" keyword,
							// so the second occurrence is read.
							int edge2 = getErrorElementValue(error, "Edge",  edge1Idx + 5);
							if (edge2 > 0)
							{ 
								JGeometry[] geomElems = geom.getElements();
								int dim = geomElems[element - 1].getDimensions();
								double[] oords = geomElems[element - 1].getOrdinatesArray();
								if (ring1 > 1)
								{
									int[] einfo = geomElems[element - 1].getElemInfo();
									// Converts a ring-relative edge number into an element-wide
									// one by adding the vertices that precede the ring. With dim 2
									// and the ring's offset at 11, (11 - 1)/2 = 5 vertices precede
									// it, so edge 3 becomes 5 + 3 = 8.
									edge1 = (einfo[3*(ring1-1)] - 1)/dim + edge1;
									edge2 = (einfo[3*(ring1-1)] - 1)/dim + edge2;
								}
								// Each edge becomes a two-vertex line made of vertex edge and
								// vertex edge+1, 1-based. Only the first two ordinates of each
								// vertex are copied, and for dim above 2 the rest stay zero. With
								// dim 2 and edge 3, ordinates 4 to 7 are used.
								double[] oordsE1 = new double[2*dim];
								oordsE1[0] = oords[(edge1-1)*dim];
								oordsE1[1] = oords[(edge1-1)*dim + 1];
								oordsE1[dim] = oords[edge1*dim];
								oordsE1[dim+1] = oords[edge1*dim + 1];
								JGeometry g1 = new JGeometry(JGeometry.GTYPE_CURVE, geom.getSRID(), new int[]{1,2,1}, oordsE1);
								double[] oordsE2 = new double[2*dim];
								oordsE2[0] = oords[(edge2-1)*dim];
								oordsE2[1] = oords[(edge2-1)*dim + 1];
								oordsE2[dim] = oords[edge2*dim];
								oordsE2[dim+1] = oords[edge2*dim + 1];
								JGeometry g2 = new JGeometry(JGeometry.GTYPE_CURVE, geom.getSRID(), new int[]{1,2,1}, oordsE2);
								invalidGeoms = new JGeometry[]{g1, g2};
								errorGeoms.put(key, invalidGeoms);
							}
						}
					}
				}
			}
			else
			if (code.equals("13350") || code.equals("13351") || code.equals("13366"))
			{
				int element1 = getErrorElementValue(error, "Element",  idx);
				if (element1 > 0)
				{
					int elem1Idx = error.indexOf("Element", idx);
					// This branch expects either a Rings list with one Edge per ring, or two
					// Element/Ring/Edge groups. An edge value of 0 selects the whole ring, and a
					// positive value selects a single segment.
					int[] rings = getErrorElementValues(error, "Rings",  elem1Idx);
					if (rings != null && rings.length > 0)
					{
						int ringsIdx = error.indexOf("Rings", elem1Idx);
						ArrayList<JGeometry> geomList = new ArrayList<JGeometry>();
						int pos = ringsIdx;
						int edge;
						int edgeIdx;
						JGeometry g1;
						double[] oordsE1;
						JGeometry[] geomElems = geom.getElements();
						
						// Each pass reads the next Edge after pos and pairs it with rings[k]. The
						// loop ends early when fewer Edge values than rings are found.
						for (int k = 0; k < rings.length; k++)
						{
							edge = getErrorElementValue(error, "Edge",  pos);
							if (edge < 0)
								break;
							edgeIdx = error.indexOf("Edge", pos);
							int dim1 = geomElems[element1 - 1].getDimensions();
							double[] oords1 = geomElems[element1 - 1].getOrdinatesArray();
							int[] einfo1 = geomElems[element1 - 1].getElemInfo();
							int nrings1 = einfo1.length/3;
							oordsE1 = null;
							if (edge > 0)
							{
								if (rings[k] > 1)
									edge = (einfo1[3*(rings[k]-1)] - 1)/dim1 + edge;
								oordsE1 = new double[2*dim1];
								oordsE1[0] = oords1[(edge-1)*dim1];
								oordsE1[1] = oords1[(edge-1)*dim1 + 1];
								oordsE1[dim1] = oords1[edge*dim1];
								oordsE1[dim1+1] = oords1[edge*dim1 + 1];
							}
							else
							{
								// Whole-ring copy using the 1-based ring offset. With offsets 1
								// and 11, ring 1 gives start 1 and end 10, so ordinates 0 to 9 are
								// copied into a 10-slot array.
								int start = einfo1[3*(rings[k]-1)];
								int end = oords1.length;
								if (nrings1 > rings[k])
									end = einfo1[3*rings[k]] - 1;
								oordsE1 = new double[end - start + 1];
								int count = 0;
								for (int i = start - 1; i < end; i++)
									oordsE1[count++] = oords1[i];
							}
							g1 = new JGeometry(JGeometry.GTYPE_CURVE, geom.getSRID(), new int[]{1,2,1}, oordsE1);
							geomList.add(g1);
							// continue searching after the "Edge" keyword just processed
							pos = edgeIdx + 4;
						}
						if (geomList.size() > 0)
						{
							invalidGeoms = geomList.toArray(new JGeometry[geomList.size()]);
							errorGeoms.put(key, invalidGeoms);
						}
					}
					else
					{
					    // Without a Rings list, two separately addressed ring edges are read in
					    // sequence: Element, Ring and Edge for the first, then the same three
					    // keywords for the second.
					    int ring1 = getErrorElementValue(error, "Ring",  elem1Idx);
						if (ring1 > 0)
						{
							int ring1Idx = error.indexOf("Ring", elem1Idx);
							int edge1 = getErrorElementValue(error, "Edge",  ring1Idx);
							if (edge1 >= 0)
							{
								int edge1Idx = error.indexOf("Edge", ring1Idx);
								int element2 = getErrorElementValue(error, "Element",  edge1Idx);
								if (element2 > 0)
								{
									int elem2Idx = error.indexOf("Element", edge1Idx);
									int ring2 = getErrorElementValue(error, "Ring",  elem2Idx);
									if (ring2 > 0)
									{
										int ring2Idx = error.indexOf("Ring", elem2Idx);
										int edge2 = getErrorElementValue(error, "Edge",  ring2Idx);
										if (edge2 >= 0)
										{
											JGeometry[] geomElems = geom.getElements();
											int dim1 = geomElems[element1 - 1].getDimensions();
											double[] oords1 = geomElems[element1 - 1].getOrdinatesArray();
											int[] einfo1 = geomElems[element1 - 1].getElemInfo();
											int nrings1 = einfo1.length/3;
											double[] oordsE1 = null;
											if (edge1 > 0)
											{
												if (ring1 > 1)
													edge1 = (einfo1[3*(ring1-1)] - 1)/dim1 + edge1;
												oordsE1 = new double[2*dim1];
												oordsE1[0] = oords1[(edge1-1)*dim1];
												oordsE1[1] = oords1[(edge1-1)*dim1 + 1];
												oordsE1[dim1] = oords1[edge1*dim1];
												oordsE1[dim1+1] = oords1[edge1*dim1 + 1];
											}
											else
											{
												int start = einfo1[3*(ring1-1)];
												int end = oords1.length;
												if (nrings1 > ring1)
													end = einfo1[3*ring1] - 1;
												oordsE1 = new double[end - start + 1];
												int count = 0;
												for (int i = start - 1; i < end; i++)
													oordsE1[count++] = oords1[i];
											}
											// The first and second parts may come from different
											// elements, so dimension, ordinates and elem info are
											// read separately for element1 and element2.
											JGeometry g1 = new JGeometry(JGeometry.GTYPE_CURVE, geom.getSRID(), new int[]{1,2,1}, oordsE1);
											int dim2 = geomElems[element2 - 1].getDimensions();
											double[] oords2 = geomElems[element2 - 1].getOrdinatesArray();
											int[] einfo2 = geomElems[element2 - 1].getElemInfo();
											int nrings2 = einfo2.length/3;
											double[] oordsE2 = null;
											if (edge2 > 0)
											{
												if (ring2 > 1)
													edge2 = (einfo2[3*(ring2-1)] - 1)/dim2 + edge2;
												oordsE2 = new double[2*dim2];
												oordsE2[0] = oords2[(edge2-1)*dim2];
												oordsE2[1] = oords2[(edge2-1)*dim2 + 1];
												oordsE2[dim2] = oords2[edge2*dim2];
												oordsE2[dim2+1] = oords2[edge2*dim2 + 1];
											}
											else
											{
												int start = einfo2[3*(ring2-1)];
												int end = oords2.length;
												if (nrings2 > ring2)
													end = einfo2[3*ring2] - 1;
												oordsE2 = new double[end - start + 1];
												int count = 0;
												for (int i = start - 1; i < end; i++)
													oordsE2[count++] = oords2[i];
											}
											JGeometry g2 = new JGeometry(JGeometry.GTYPE_CURVE, geom.getSRID(), new int[]{1,2,1}, oordsE2);
											invalidGeoms = new JGeometry[]{g1, g2};
											errorGeoms.put(key, invalidGeoms);
									     }
									}
								}
							}
						}
					}
				}
			}
			else
			if (code.equals("13356"))
			{
				int element = getErrorElementValue(error, "Element",  idx);
				if (element > 0)
				{
					int elemIdx = error.indexOf("Element", idx);
					// The error is shown as a single point at the reported vertex. For a ring
					// after the first, the vertex number is shifted by the vertices before that
					// ring in the element, as in the edge case.
					int coordinate = getErrorElementValue(error, "Coordinate",  elemIdx);
					if (coordinate > 0)
					{
						JGeometry[] geomElems = geom.getElements();
						int dim = geomElems[element - 1].getDimensions();
						double[] oords = geomElems[element - 1].getOrdinatesArray();
						int coordIdx = error.indexOf("Coordinate", elemIdx);
						int ring = getErrorElementValue(error, "Ring",  coordIdx);
						if (ring > 1)
						{
							int[] einfo = geomElems[element - 1].getElemInfo();
							coordinate = (einfo[3*(ring-1)] - 1)/dim + coordinate;
						}
						double x =  oords[(coordinate-1)*dim];
						double y =  oords[(coordinate-1)*dim + 1];
						JGeometry outGeom = new JGeometry(x, y, geom.getSRID());
						invalidGeoms = new JGeometry[]{outGeom};
						errorGeoms.put(key, invalidGeoms);
					}
				}
				
			}
			else
			{
				// Unsupported codes still leave zoom to feature enabled, but nothing is
				// highlighted or cached.
				log.info("Code [" + code + "] not supported for highliting."); 
			}
		}
		// Zoom to error is enabled only when geometries were built now or taken from the cache.
		if (invalidGeoms != null)
		{
			zoomErrorButton.setEnabled(true);
			if (gsLayer != null)
				gsLayer.setHighliteGeometries(invalidGeoms);
		}
		// Every selection with a parsed, non-"TRUE" message also recentres the map on the feature.
		// The event argument is not used, so null is passed.
		zoomFeatButton_actionPerformed(null);
	}
	
	/**
	 * Gets the integer value of the item identified by type in the string returned
	 * by error validation.
	 * 
	 * @param error Error string
	 * @param type Related keyword (e.g., element, ring, etc.)
	 * @param fromIndex Start index in error string to look for the keyword
	 * @return Integer identifying the selected item
	 */
	private int getErrorElementValue(String error, String type, int fromIndex)
	{
		// A fromIndex of -1 comes from an earlier failed indexOf, so a missing preceding keyword
		// makes every later lookup return -1 as well.
		if (error == null || type == null || fromIndex == -1)
			return -1;
		int idx = error.indexOf(type, fromIndex);
		if (idx == -1)
			return -1;
		// The value is the text between the first "<" and the next ">" after the keyword. For
		// example, "Ring <2>" gives 2. Non-numeric text makes Integer.valueOf throw
		// NumberFormatException.
		int ini = error.indexOf("<", idx);
		int end = error.indexOf(">", idx);
		String value = error.substring(ini+1, end);
		return Integer.valueOf(value);
	}
	
	/**
	 * Gets a list of integer values from the item identified by the type in the string
	 * retured by error validation.
	 * 
	 * @param error Error string
	 * @param type Related keyword ("elements", "rings", etc.)
	 * @param fromIndex Start index in error string to look for the keyword
	 * @return List of integers identifying a list of items (e.g., a list of rings)
	 */
	private int[] getErrorElementValues(String error, String type, int fromIndex)
	{
		if (error == null || type == null || fromIndex == -1)
			return null;
		int idx = error.indexOf(type, fromIndex);
		if (idx == -1)
			return null;
		int end = error.indexOf("]", idx);
		if (end == -1)
			return null;
		// The text between the end of the keyword and the next "]" is split on commas, and each
		// trimmed piece must parse as an integer.
		String values = error.substring(idx + type.length(), end);
		if (values == null || values.length() == 0)
			return null;
		ArrayList ids = Util.splitBy(values, ",");
		if (ids == null || ids.size() == 0)
			return null;
		int[] out = new int[ids.size()];
		for (int i = 0; i < ids.size(); i++)
		{
			String id = (String)ids.get(i);
			id = id.trim();
			out[i] = Integer.valueOf(id);
		}
		return out;
	}
	
	/**
	 * When the FIX button is used, the system fixes the duplicated vertex
	 * or the reversed orienation, depending on the error code. 
	 * 
	 * @param e The event object
	 */
	private void fixButton_actionPerformed(ActionEvent e)
	{
		// Each early return leaves the table and the map unchanged, so a Fix press with missing
		// data does nothing visible.
		if (dataAccess == null || geomSet == null || features == null)
			return;
		int row = invalidTable.getTable().getSelectedRow();
	    if (row < 0)
		      return;
	    String keyColumn = geomSet.getGeometrySet().getKeyColumn();
	    if (keyColumn == null)
	      return;
	    String key = (String)invalidTable.getTableModel().getValueAt(row, 0);
	    if (key == null)
	      return;
	    String error = (String)invalidTable.getTableModel().getValueAt(row, 1);
		if (error == null)
			return;
		int idx = error.indexOf(" ");
		if (idx == -1)
			return;
		AbstractFeature feat = features.get(key);
		if (feat == null)
			return;
		JGeometry featGeom   = (JGeometry)feat.getSpatialAttribute();
		if (featGeom == null)
			return;
		JGeometry spatialChange = null;
		String code = error.substring(0, idx);
		// Code 13356 rebuilds the geometry without one vertex. The 1-based Element and Coordinate
		// values become 0-based. A missing Ring gives -1, so any value below 2 is passed as -1,
		// while for example Ring 3 is passed as sub-element 1.
		if (code.equals("13356"))
		{
			int element = getErrorElementValue(error, "Element",  idx);
			if (element > 0)
			{
				int elemIdx = error.indexOf("Element", idx);
				int coordinate = getErrorElementValue(error, "Coordinate",  elemIdx);
				if (coordinate > 0)
				{
					try
					{
						int coordIdx = error.indexOf("Coordinate", elemIdx);
						int ring = getErrorElementValue(error, "Ring",  coordIdx);
						if (ring < 2)
							spatialChange = removeDuplicatedVertex(featGeom, element - 1, -1, coordinate - 1);
						else
							spatialChange = removeDuplicatedVertex(featGeom, element - 1, ring - 2, coordinate - 1);
						if (spatialChange != null)
						{
							// The edited geometry is stored in the layer's dataset and then
							// revalidated in the database. A null or empty result, or "TRUE",
							// removes the row. Note that null is also what validatedFeature
							// returns when no data access is set.
							gsLayer.getIndexedDataSet().updateSpatialAttribute(key, spatialChange);
							String valid = validatedFeature(key);
							if (valid == null || valid.length() == 0 || valid.equalsIgnoreCase("TRUE"))
							{
								invalidTable.getTableModel().removeRecord(row);
								fixButton.setEnabled(false);
								zoomErrorButton.setEnabled(false);
								errorGeoms.remove(key);
								gsLayer.setHighliteGeometries(null);
							}
							else
							{
								invalidTable.getTableModel().setValueAt(valid, row, 1);
								errorGeoms.remove(key);
								highlightFeatureErrors(row);
							}
						}
						else
							ErrorDialog.showErrorDialog(null, drawPanel.getFrameForDialog(), MessagesBundle.getMessage("Unable_tofix_geometry") + " Null geometry returned.",
							MessagesBundle.getMessage("Error"), 0);
					}
					catch (Exception ex)
					{
						// This catches errors from the geometry rebuild and the RuntimeException
						// that validatedFeature throws when revalidation fails.
						ErrorDialog.showErrorDialog(null, drawPanel.getFrameForDialog(), MessagesBundle.getMessage("Unable_tofix_geometry") + " " + ex.getMessage(),
								MessagesBundle.getMessage("Error"), 0);	
					}
				}
			}
		}
		else
		if (code.equals( "13367"))
		{
			int element = getErrorElementValue(error, "Element",  idx);
			if (element > 0)
			{
				try
				{
					int elemIdx = error.indexOf("Element", idx);
					int ring = getErrorElementValue(error, "Ring",  elemIdx);
					if (ring > 0)
					{
						if (ring == 1)
							spatialChange = changePolygonElementOrientation(featGeom, element - 1, -1);
						else
							spatialChange = changePolygonElementOrientation(featGeom, element - 1, ring - 2);
						if (spatialChange != null)
						{
							gsLayer.getIndexedDataSet().updateSpatialAttribute(key, spatialChange);
							String valid = validatedFeature(key);
							// The same rule as in the vertex branch applies here: a valid result
							// drops the row and the cache entry. Otherwise the new message
							// replaces the old one and the row is highlighted again from it.
							if (valid == null || valid.length() == 0 || valid.equalsIgnoreCase("TRUE"))
							{
								invalidTable.getTableModel().removeRecord(row);
								fixButton.setEnabled(false);
								zoomErrorButton.setEnabled(false);
								errorGeoms.remove(key);
								gsLayer.setHighliteGeometries(null);
							}
							else
							{
								invalidTable.getTableModel().setValueAt(valid, row, 1);
								errorGeoms.remove(key);
								highlightFeatureErrors(row);
							}
						}
						else
							ErrorDialog.showErrorDialog(null, drawPanel.getFrameForDialog(), MessagesBundle.getMessage("Unable_tofix_geometry") + " Null geometry returned.",
							MessagesBundle.getMessage("Error"), 0);
					}
				}
				catch (Exception ex)
				{
					ErrorDialog.showErrorDialog(null, drawPanel.getFrameForDialog(), MessagesBundle.getMessage("Unable_tofix_geometry") + " " + ex.getMessage(),
							MessagesBundle.getMessage("Error"), 0);
				}
			}
		}
		else
			log.info("Error code [" + code + "] is not supported for fix.");
		
	}
	
	/**
	 * When the ZOOM button is used, the system changes the map window to display
	 * the selected feature.
	 * 
	 */
	private void zoomFeatButton_actionPerformed(ActionEvent e)
	{
	    // Zooms on the feature's bounding box. The MBR array holds the minima followed by the
	    // maxima, so the maxima sit at index dim and dim+1.
	    int row = invalidTable.getTable().getSelectedRow();
	    if (row < 0)
	      return;
		String key = (String)invalidTable.getTableModel().getValueAt(row, 0);
		
		AbstractFeature feat = features.get(key);
		JGeometry geom = (JGeometry)feat.getSpatialAttribute();
		if (geom == null)
			return;
		int dim = geom.getDimensions();
		double geommbr[] = geom.getMBR();
		double xmin =  geommbr[0];
	    double xmax =  geommbr[dim];
	    double ymin =  geommbr[1];
	    double ymax =  geommbr[dim + 1];
	    double dx = xmax - xmin;
	    double dy = ymax - ymin;
	    // The window height is 1.25 times the larger extent. For example, with dx 100 and dy 40
	    // the size is 125.
	    double size = dy + 0.25*dy;
	    if (dx > dy)
	    	size = dx + 0.25*dx;
	    Rectangle2D mbr = drawPanel.getMapRegion().getDataWindow();
	    // A point would give a zero height, so 10% of the current window height is used instead;
	    // a horizontal extent keeps its width-based size.
	    if (dx == 0 && dy == 0)
	    	size = 0.1*mbr.getHeight();
	    // The window is centred on the middle of the feature's box.
	    drawPanel.getMapRegion().setDataWindowByHeight(xmin + dx/2, ymin + dy/2, size);
	}
	
	/**
	 * When the ZOOM ERROR button is used, the system changes the map window to display
	 * the selected error only.
	 * 
	 */
	private void zoomErrorButton_actionPerformed(ActionEvent e)
	{
	    int row = invalidTable.getTable().getSelectedRow();
	    if (row < 0)
	      return;
		String key = (String)invalidTable.getTableModel().getValueAt(row, 0);
		
		AbstractFeature feat = features.get(key);
		JGeometry geom = (JGeometry)feat.getSpatialAttribute();
		if (geom == null)
			return;
		int dim = geom.getDimensions();
		// Works only after a highlight has cached geometries for this key. The union of their
		// boxes sets the zoom area.
		JGeometry[] invalidGeoms = errorGeoms.get(key);
		if (invalidGeoms == null || invalidGeoms.length == 0)
			return;
		JGeometry g = invalidGeoms[0];
		double[] mbr = g.getMBR();
	    double xmin =  mbr[0];
	    double ymin =  mbr[1];
	    // The maxima are read at half the MBR length, so the box layout does not depend on a
	    // separate dimension value.
	    double xmax =  mbr[mbr.length/2];
	    double ymax =  mbr[mbr.length/2 + 1];
	    for (int i = 1; i < invalidGeoms.length; i++)
	    {
	    	mbr = invalidGeoms[i].getMBR();
	    	xmin =  Math.min(xmin, mbr[0]);
		    ymin =  Math.min(ymin, mbr[1]);
		    xmax =  Math.max(xmax, mbr[mbr.length/2]);
		    ymax =  Math.max(ymax, mbr[mbr.length/2 + 1]);
	    }
	    double dx = xmax - xmin;
	    double dy = ymax - ymin;
	    // A 30% margin is used, based on the width whenever dx is positive. For example, dx 10 and
	    // dy 4 give size 13.
	    double size = dy + 0.3*dy;
	    if (dx > 0)
	    	size = dx + 0.3*dx;
	    // A single-point error has zero size, so 20% of the feature's height is used. For example,
	    // a feature 50 units high gives 10.
	    if (size == 0)
	    {
	    	double[] gmbr = geom.getMBR();
	    	size = (gmbr[dim + 1] - gmbr[1])*0.2;
	    }
	    drawPanel.getMapRegion().setDataWindowByHeight(xmin + dx/2, ymin + dy/2, size);
	}
	
	/**
	 * Removes the coordinate from the given geometry, whose geometry element and
	 * sub-element are indicated in the input, and returns the corrected geometry.
	 * 
	 * @param geom Invalid geometry
	 * @param elemIndex Geometry element index where the vertex is located
	 * @param subelemIndex Geometry sub-element index (e.g., ring identifier) where the vertex is located
	 * @param coordinateIndex Coordinate identifier
	 * @return Corrected geometry
	 */
	private JGeometry removeDuplicatedVertex(JGeometry geom, int elemIndex, int subelemIndex, int coordinateIndex)
	{
		if (geom == null || elemIndex < 0)
		{
			System.out.println("Invalid geometry (null) or geometry element index (< 0)");
			return null;
		}
		if (coordinateIndex < 0)
		{
			System.out.println("Invalid geometry sub-element index (< 0)");
			return null;
		}
		// Extracting the elements is used only to check the element index and its type. The edit
		// itself works on the whole geometry's elem info and ordinates.
		JGeometry[] elements = JGeometryUtil.getElements(geom);
		if (elements == null || elements.length < elemIndex + 1)
		{
			System.out.println("Invalid geometry element.");
			return null;
		}
		JGeometry elem = elements[elemIndex];
		if (elem.getType() != JGeometry.GTYPE_CURVE && elem.getType() != JGeometry.GTYPE_POLYGON)  //line or polygon only
		{
			System.out.println("Invalid geometry element type. Must be a line or polygon.");
			return null;
		}
		int[] geomInfo = geom.getElemInfo();
		double[] geomOords = geom.getOrdinatesArray();
		int geomDim = geom.getDimensions();
		int gtype = geom.getType();
		JGeometryElementInfo[] elemInfoDesc = JGeometryUtil.getElementsInfo(geom, elemIndex + 1);
		// getElementInfoStart is used as an index into the whole geometry's elem info array. Each
		// sub-element moves it on by one triplet of three entries.
		int einfoStart = elemInfoDesc[0].getElementInfoStart();
		if (subelemIndex > -1)
			einfoStart = elemInfoDesc[0].getElementInfoStart() + 3*subelemIndex;
		int[] outEInfo = new  int[geomInfo.length];
		// Each triplet after the chosen one has its ordinate offset lowered by one vertex. With
		// dim 2, an offset of 11 becomes 9, because one vertex is removed before it.
		for (int i = 0; i < geomInfo.length; i+=3)
		{
			if (i > einfoStart)
				outEInfo[i] = geomInfo[i] - geomDim;
			else
				outEInfo[i] = geomInfo[i];
			outEInfo[i+1] = geomInfo[i+1];
			outEInfo[i+2] = geomInfo[i+2];
		}
		// This is the 0-based index of the vertex to drop. With a ring offset of 1,
		// coordinateIndex 2 and dim 2, the vertex starts at ordinate 4.
		int oordsStart = geomInfo[einfoStart] - 1 + coordinateIndex*geomDim;
		
		double[] outOords = new double[geomOords.length - geomDim];
		int pos = 0;
		// Every vertex except the one starting at oordsStart is copied, which is why the output is
		// one vertex shorter.
		for (int i = 0; i < geomOords.length; i+=geomDim)
			if (i != oordsStart)
			  for (int k = 0; k < geomDim; k++)
				outOords[pos++] = geomOords[i+k];
		// The dimension count is put into the thousands digit of the type. For example, type 3
		// with 2 dimensions gives 2003.
		int outtype = gtype + geom.getDimensions()*1000;
		return new JGeometry (outtype, geom.getSRID(), outEInfo, outOords);
	}
	
	/**
	 * Changes the orienation of the indicated geometry element to the opposite direction.
	 * 
	 * @param geom Invalid geometry
	 * @param geomElemIndex Geometry element index to be changed
	 * @param voidElemIndex Void element identifier
	 * @return Corrected geometry
	 */
	private JGeometry changePolygonElementOrientation(JGeometry geom, int geomElemIndex, int voidElemIndex)
	{
		if (geom == null || geomElemIndex < 0)
		{
			System.out.println("Invalid geometry (null) or geometry element index (< 0)");
			return null;
		}
		JGeometry[] elements = JGeometryUtil.getElements(geom);
		if (elements == null || elements.length < geomElemIndex + 1)
		{
			System.out.println("Invalid geometry element.");
			return null;
		}
		JGeometry elem = elements[geomElemIndex];
		if (elem.getType() != JGeometry.GTYPE_POLYGON)  //polygon only
		{
			System.out.println("Geometry element index [" + geomElemIndex + "] is not a polygon.");
			return null;
		}
		int[] geomInfo = geom.getElemInfo();
		double[] geomOords = geom.getOrdinatesArray();
		int geomDim = geom.getDimensions();
		int gtype = geom.getType();
		int[] elemInfo = elem.getElemInfo();
		// The first triplet of the element's elem info is the outer ring, and each further triplet
		// is one void.
		int numVoids = elemInfo.length/3 - 1;
		
		if (voidElemIndex > -1 && numVoids < (voidElemIndex + 1))
		{
			System.out.println("Polygon void element index [" + voidElemIndex + "] is out of array range.");
			return null;
		}
		
		JGeometryElementInfo[] elemInfoDesc = JGeometryUtil.getElementsInfo(geom, geomElemIndex + 1);
		int oordsChangeStart = -1;
		int oordsChangeEnd = -1;
		if (voidElemIndex < 0)
		{
			// The range covers the 0-based ordinates of the outer ring. When voids follow, it ends
			// two below the next ring's 1-based offset. For example, a next offset of 11 makes it
			// end at index 9.
			oordsChangeStart = elemInfoDesc[0].getElementOordStart();
		    if (numVoids == 0)
		        oordsChangeEnd = elemInfoDesc[0].getElementOordEnd();
		    else
		    	oordsChangeEnd = geomInfo[elemInfoDesc[0].getElementInfoStart() + 3] - 2;
		}
		else
		{
			// Void v is the triplet v+1 after the element's first one. Its range runs to the
			// element's end when it is the last void, or up to just before the next void.
			oordsChangeStart = geomInfo[elemInfoDesc[0].getElementInfoStart() + 3*(voidElemIndex+1)] - 1;
			if (numVoids == voidElemIndex + 1)
			    oordsChangeEnd = elemInfoDesc[0].getElementOordEnd();
			else
				oordsChangeEnd = geomInfo[elemInfoDesc[0].getElementInfoStart() + 3*(voidElemIndex + 2)] - 2;
		}
		// Elem info and ordinates are copied, so only the reversed range differs in the result and
		// the input geometry is left unchanged.
		int[] outEInfo = new  int[geomInfo.length];
		System.arraycopy(geomInfo,0,outEInfo,0,geomInfo.length);
		
		double[] outOords = new double[geomOords.length];
		System.arraycopy(geomOords,0,outOords,0,geomOords.length);
		
		double[] tempOords = new double[oordsChangeEnd - oordsChangeStart + 1];
		int pos = 0;
		for (int i = oordsChangeStart; i <= oordsChangeEnd; i++)
			tempOords[pos++] = geomOords[i];
		double[] revTempOords = GeometryUtil.reverseCoordinates(tempOords, geomDim);
		pos = 0;
		for (int i = oordsChangeStart; i <= oordsChangeEnd; i++)
			outOords[i] = revTempOords[pos++] ;
		
		// After the outer ring is reversed, each void is compared with its new winding. Voids with
		// the same winding are reversed as well, so every void ends up wound opposite to the outer
		// ring.
		if (numVoids > 0 && voidElemIndex < 0)
		{
			boolean isClockwise = GeometryUtil.isClockwise(revTempOords);
			for (int k = 1; k <= numVoids; k++)
			{
				int ini = geomInfo[elemInfoDesc[0].getElementInfoStart() + 3*k] - 1;
				int end = -1;
				if (k == numVoids)
					end = elemInfoDesc[0].getElementOordEnd();
				else
					end = geomInfo[elemInfoDesc[0].getElementInfoStart() + 3*(k+1)] - 2;
				double[] voidOords = new double[end - ini + 1];
				pos = 0;
				for (int i = ini; i <= end; i++)
					voidOords[pos++] = geomOords[i];
				boolean voidIsClockwise = GeometryUtil.isClockwise(voidOords);
				if ((isClockwise && voidIsClockwise) || (!isClockwise  && !voidIsClockwise))
				{
					voidOords =  GeometryUtil.reverseCoordinates(voidOords, geomDim);
					pos = 0;
					for (int i = ini; i <= end; i++)
						outOords[i]= voidOords[pos++];
				}
			}
		}
		// The output keeps the same elem info, with the dimension put into the thousands digit as
		// in removeDuplicatedVertex.
		int outtype = gtype + geom.getDimensions()*1000;
		return new JGeometry (outtype, geom.getSRID(), outEInfo, outOords);
	}
	
	/**
	 * Calls the database to validate an specific feature.
	 * 
	 * @param key Feature primary key
	 * @return Error code
	 */
	private String validatedFeature(String key)
	{
		// With no data access or geometry set, null is returned, and the fix path treats that as a
		// valid result.
		if (dataAccess == null || geomSet == null)
			return null;
		try
		{
			// The connection is opened per call and always closed in the finally block. Any
			// exception is logged and rethrown. The feature is taken from the layer's dataset, so a fixed
			// geometry just stored there is the one validated.
			dataAccess.openConnection();
			AbstractFeature feat = gsLayer.getIndexedDataSet().getAbstractFeature(key);
			JGeometry featGeom = (JGeometry)feat.getSpatialAttribute();
			AbstractFeature[] abfeats = new AbstractFeature[1];
			abfeats[0] = feat;
			// Validates just this one feature with a tolerance of 5e-07, naming the key column as
			// the first validation does. The result is keyed by the feature's key value.
			Hashtable<String, String> validOutput = dataAccess.validateFeatureGeometries(geomSet.getGeometrySet().getKeyColumn(), abfeats, 5e-07);
			// A key missing from the result map gives null.
			return validOutput.get(key);
		}
		catch (Exception ex)
		{
			// The warning is logged before the exception is rethrown, so the caller can show the
			// message in its error dialog.
			log.warning("Unabel to validade feature [" + key + "]. " + ex.getMessage());
			throw new RuntimeException(ex.getMessage(), ex);
		}
		finally
		{
			try
			{
				// A failure while closing is only printed, so it never hides the result or the
				// exception from the try block.
				dataAccess.closeConnection();
			}
			catch (Exception re)
			{
				re.printStackTrace();
			}
		}
	}
}
