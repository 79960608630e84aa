/*
 * Reads a WFS 1.1.0 capabilities XML string into an in-memory model and answers questions about
 * it, such as an operation's GET or POST endpoint, the advertised feature types and the namespace
 * declarations. parseCapabilities drives the whole process. It clears prior state with reset,
 * parses the string into a DOM, locates the WFS_Capabilities element and reads its attributes. It
 * then hands each recognised child section to a private parser that fills the shared holder
 * fields. Element names are matched by local name and case-insensitively, so "wfs:FeatureTypeList"
 * and "featuretypelist" are treated alike. Before any parse, the getters return the defaults set
 * by the field initialisers.
 */
package oracle.sdovis.util.wfs110;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import oracle.sdovis.util.XMLDOMParser;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Capabilities {

	// Capabilities
	private Hashtable<String, String> xmlns = new Hashtable<String, String> ();
	/**
	 * Taken from the root's xsi:schemaLocation attribute; it stays null when that attribute is
	 * absent or blank.
	 */
	private String								schemaLocation	= null;
	/**
	 * Only parseRootNode writes this field, and it rejects any version other than 1.1.0, so the
	 * value stays "1.1.0"; reset leaves it alone.
	 */
	private String								version = "1.1.0";
	/**
	 * Holds the root's updateSequence attribute; a non-integer value makes parsing fail with the
	 * NumberFormatException thrown by Integer.parseInt.
	 */
	private int										updateSequence = 0;
	private ServiceIdentification				identification = new ServiceIdentification();
	private ServiceProvider						provider = new ServiceProvider();
	/**
	 * Filled by parseOperationsMetadata; the endpoint getters look operations up here by name.
	 */
	private OperationsMetadata					operations = new OperationsMetadata();
	/**
	 * Filled by parseFeatureTypeList, with one entry per FeatureType element, added in document
	 * order.
	 */
	private FeatureTypeList						features	= new FeatureTypeList();
	private ServesGMLObjectList					gmlObjects	= new ServesGMLObjectList();
	private SupportsGMLObjectTypeList			supportGMLObjects = new SupportsGMLObjectTypeList();
	private FilterCapabilities					filterCapabilities = new FilterCapabilities();
	
	/**
	 * Clears every parsed section so that a new parse starts empty; version is not reset here (see
	 * its field).
	 */
	public void reset(){
		xmlns.clear();
		schemaLocation = null;
		updateSequence = 0;
		identification.reset();
		provider.reset();
		operations.reset();
		features.reset();
		gmlObjects.reset();
		supportGMLObjects.reset();
		filterCapabilities.reset();
	}

	public String getVersion(){ return version; }
	
	/**
	 * Returns keys such as "xmlns:wfs" in Hashtable enumeration order, which is unspecified;
	 * callers get null rather than an empty array when nothing was recorded.
	 */
	public String[] getXmlNameSpaceKeys() {
		if (xmlns.size() == 0){ return null; }
		
		ArrayList<String> xmlKeys = new ArrayList<String> ();
		Enumeration e = xmlns.keys();
		while (e.hasMoreElements()){
			xmlKeys.add((String)e.nextElement());
		}
		
		if (xmlKeys.size() == 0){ return null; }

		return xmlKeys.toArray(new String[xmlKeys.size()]);
	}
	
	/**
	 * Looks a URI up by the full attribute key including its prefix, e.g. "xmlns:ogc" rather than
	 * "ogc"; a null key or an unknown key yields null.
	 */
	public String getXmlNameSpace(String key){
		if (key == null){ return null; }
		
		return xmlns.get(key);
	}
	
	public String getSchemaLocation() { return schemaLocation; }
	
	public int getUpdateSequence(){ return updateSequence; }

	/**
	 * Each endpoint getter returns null when the capabilities document did not list the named
	 * operation.
	 */
	public String getGETURLforGetCapabilities(){
		Operation op = operations.getOperation("GetCapabilities");
		if (op == null){ return null; }
		
		return op.getDCP().getHttp().getGetURL();
	}
	
	public String getPOSTURLforGetCapabilities(){
		Operation op = operations.getOperation("GetCapabilities");
		if (op == null){ return null; }
		
		return op.getDCP().getHttp().getPostURL();
	}
	
	public String getGETURLforDescribeFeatureType(){
		Operation op = operations.getOperation("DescribeFeatureType");
		if (op == null){ return null; }
		
		return op.getDCP().getHttp().getGetURL();
	}

	public String getPOSTURLforDescribeFeatureType(){
		Operation op = operations.getOperation("DescribeFeatureType");
		if (op == null){ return null; }
		
		return op.getDCP().getHttp().getPostURL();
	}
	
	public String getGETURLforGetFeature(){
		Operation op = operations.getOperation("GetFeature");
		if (op == null){ return null; }
		
		return op.getDCP().getHttp().getGetURL();
	}

	public String getPOSTURLforGetFeature(){
		Operation op = operations.getOperation("GetFeature");
		if (op == null){ return null; }
		
		return op.getDCP().getHttp().getPostURL();
	}
	
	public FeatureType[] getFeatures(){ return features.getFeatureTypes(); }
	
	/**
	 * reset runs first, but an exception thrown midway leaves the sections read so far in place.
	 * Failures from the XML parser, a missing root, an unsupported version or a bad updateSequence
	 * all propagate to the caller.
	 */
	public void parseCapabilities(String capabilitiesDoc) throws Exception {
		reset();
		
		XMLDOMParser parser = new XMLDOMParser();
		parser.parse(capabilitiesDoc);

		Document doc = parser.getDocument();
		// The first child can be a comment or processing instruction rather than the element, so
		// the document is searched by tag name. Both checks compare the node name without its
		// prefix.
		Node root = doc.getFirstChild();
		// Reached only when the parsed document has no child node at all.
		if (root == null){ throw new Exception("Invalid capabilities string. Root node not found."); }
		if (!this.normalize(root.getNodeName()).equalsIgnoreCase("WFS_Capabilities")){
			// getElementsByTagName("*") lists every element in document order, so the first
			// element whose local name matches wins, however deeply it is nested.
			NodeList nl = doc.getElementsByTagName("*");
			Node match = null;
			for (int i=0; nl != null && match == null && i < nl.getLength(); i++){
				if (this.normalize(nl.item(i).getNodeName()).equalsIgnoreCase("WFS_Capabilities")){ match = nl.item(i); }
			}
			if (nl != null){
				if (match != null){
					root = match;
				}
				else {
					throw new Exception("WFS_Capabilities node not found.");
				}
			}
			else {
				throw new Exception("WFS_Capabilities node not found.");
			}
		}
		// Root attributes are read before the children, so an unsupported version aborts the parse
		// before any section is stored.
		parseRootNode(parser, root);

		// Only direct children of the root are examined; text nodes, comments and sections other
		// than the four below are skipped.
		NodeList capNodes = root.getChildNodes();
		if (capNodes != null){
			Node node;
			for (int j=0; j < capNodes.getLength(); j++){
				node = capNodes.item(j);
				if (this.normalize(node.getNodeName()).equalsIgnoreCase("ServiceIdentification")){
					this.parseServiceIdentification(node);
				} else if (this.normalize(node.getNodeName()).equalsIgnoreCase("ServiceProvider")){
					this.parseServiceProvider(parser, node);
				} else if (this.normalize(node.getNodeName()).equalsIgnoreCase("OperationsMetadata")){
					this.parseOperationsMetadata(parser, node);
				} else if (this.normalize(node.getNodeName()).equalsIgnoreCase("FeatureTypeList")){
					this.parseFeatureTypeList(parser, node);
				}
			}
		}
	}

	private void parseRootNode(XMLDOMParser parser, Node root) throws Exception {
		// A missing or blank version attribute is accepted and keeps the default; any other value,
		// compared case-insensitively after trimming, aborts the parse.
		String value = XMLDOMParser.getAttribute(root,"version");
		if (value != null && value.trim().length() > 0){
			if (!value.trim().equalsIgnoreCase("1.1.0")){ throw new Exception("Invalid capabilities version: " + value.trim()); }
			version = value.trim();
		}
		value = XMLDOMParser.getAttribute(root,"updateSequence");
		if (value != null && value.trim().length() > 0){
			try {
				int seq = Integer.parseInt(value.trim());
				updateSequence = seq;
			} catch (Exception e){
				throw e;
			}
		}
		// Only these five fixed namespace attributes are copied, each keyed by its full attribute
		// name; feature-type prefixes are added later by parseFeatureTypeList.
		value = XMLDOMParser.getAttribute(root,"xmlns");
		if (value != null && value.trim().length() > 0){
			xmlns.put("xmlns", value.trim());
		}
		value = XMLDOMParser.getAttribute(root,"xmlns:wfs");
		if (value != null && value.trim().length() > 0){
			xmlns.put("xmlns:wfs", value.trim());
		}
		value = XMLDOMParser.getAttribute(root,"xmlns:ogc");
		if (value != null && value.trim().length() > 0){
			xmlns.put("xmlns:ogc", value.trim());
		}
		value = XMLDOMParser.getAttribute(root,"xmlns:xlink");
		if (value != null && value.trim().length() > 0){
			xmlns.put("xmlns:xlink", value.trim());
		}
		value = XMLDOMParser.getAttribute(root,"xmlns:xsi");
		if (value != null && value.trim().length() > 0){
			xmlns.put("xmlns:xsi", value.trim());
		}
		value = XMLDOMParser.getAttribute(root,"xsi:schemaLocation");
		if (value != null && value.trim().length() > 0){
			schemaLocation = value.trim();
		}
	}
	
	private void parseServiceIdentification(Node node) throws Exception {
		NodeList serviceNodes = node.getChildNodes();
		Node child, value;
		if (serviceNodes != null){
			for (int j=0; j < serviceNodes.getLength(); j++){
				child = serviceNodes.item(j);
				// A child's value is its first child node's value, normally its text. An empty
				// child yields "", and a child whose first node is an element yields null, because
				// the DOM gives elements a null node value.
				value = child.getFirstChild();
				String valueString = "";
				if (value != null) { valueString = value.getNodeValue(); }
				
				if (this.normalize(child.getNodeName()).equalsIgnoreCase("Title")){
					identification.setTitle(valueString);
				} else if (this.normalize(child.getNodeName()).equalsIgnoreCase("Abstract")){
					identification.setAbstract(valueString);
				} else if (this.normalize(child.getNodeName()).equalsIgnoreCase("Keywords")){
					// Keywords are gathered from Keyword children only; empty Keyword elements are
					// skipped, and duplicates are passed to addKeyword as they come.
					NodeList keywordsNode = child.getChildNodes();
					if (keywordsNode != null){
						Node keyNode;
						Node keyValue;
						for (int k=0; k < keywordsNode.getLength(); k++){
							keyNode = keywordsNode.item(k);
							keyValue = keyNode.getFirstChild();
							if (this.normalize(keyNode.getNodeName()).equalsIgnoreCase("Keyword") &&
								keyValue != null) {
								String key = keyValue.getNodeValue();
								if (key != null){ identification.addKeyword(key); }
							}
						}
					}
				} else if (this.normalize(child.getNodeName()).equalsIgnoreCase("Fees")){
					identification.setFees(valueString);
				} else if (this.normalize(child.getNodeName()).equalsIgnoreCase("AccessConstraints")){
					identification.setAccessConstraints(valueString);
				}
			}
		}
	}
	
	/**
	 * Performs the same scan as parseServiceIdentification, but over the ServiceProvider children.
	 * Contact details go into provider's nested contact holder, while Fees or AccessConstraints
	 * found here are written into identification.
	 */
	private void parseServiceProvider(XMLDOMParser parser, Node node) throws Exception {
		NodeList serviceNodes = node.getChildNodes();
		Node child, value;
		if (serviceNodes != null){
			for (int j=0; j < serviceNodes.getLength(); j++){
				child = serviceNodes.item(j);
				value = child.getFirstChild();
				String valueString = "";
				if (value != null) { valueString = value.getNodeValue(); }

				if (this.normalize(child.getNodeName()).equalsIgnoreCase("ProviderName")){
					provider.setName(valueString);
				} else if (this.normalize(child.getNodeName()).equalsIgnoreCase("ProviderSite")){
					// The site attributes are looked up with the literal "xlink:" prefix; blank
					// values leave the provider's previous values untouched.
					String v = XMLDOMParser.getAttribute(child, "xlink:href");
					if (v != null && v.trim().length() > 0){
						provider.setSiteHref(v.trim());
					}
					v = XMLDOMParser.getAttribute(child, "xlink:type");
					if (v != null && v.trim().length() > 0){
						provider.setSiteType(v.trim());
					}
				} else if (this.normalize(child.getNodeName()).equalsIgnoreCase("ServiceContact")){
					NodeList contactsNode = child.getChildNodes();
					if (contactsNode != null){
						Node contactNode;
						Node contactValue;
						for (int k=0; k < contactsNode.getLength(); k++){
							contactNode = contactsNode.item(k);
							contactValue = contactNode.getFirstChild();
							if (this.normalize(contactNode.getNodeName()).equalsIgnoreCase("IndividualName")){
								if (contactValue != null) {
									provider.getServiceContact().setIndividualName(contactValue.getNodeValue()); 
								}
							} else if (this.normalize(contactNode.getNodeName()).equalsIgnoreCase("PositionName")){
								if (contactValue != null) {
									provider.getServiceContact().setPosition(contactValue.getNodeValue());
								}
							} else if (this.normalize(contactNode.getNodeName()).equalsIgnoreCase("ContactInfo")){
								NodeList contactChilds = contactNode.getChildNodes();
								if (contactChilds != null){
									Node chNode;
									for (int m=0; m < contactChilds.getLength(); m++){
										chNode = contactChilds.item(m);
										if (this.normalize(chNode.getNodeName()).equalsIgnoreCase("Phone")){
											// The Phone element's own prefix, e.g. "ows:" for
											// "ows:Phone", is reused to find its Voice and
											// Facsimile children, so those children must carry the
											// same prefix to be found.
											String ns = nameSpacePrefix(chNode.getNodeName());
											Node voice = XMLDOMParser.getSubElement(chNode,ns+"Voice");
											if (voice != null && voice.getFirstChild() != null){
												provider.getServiceContact().getContactInfo().getPhone().setVoice(voice.getFirstChild().getNodeValue());
											}
											Node facsimile = XMLDOMParser.getSubElement(chNode,ns+"Facsimile");
											if (facsimile != null && facsimile.getFirstChild() != null){
												provider.getServiceContact().getContactInfo().getPhone().setFacSimile(facsimile.getFirstChild().getNodeValue());
											}
										} else if (this.normalize(chNode.getNodeName()).equalsIgnoreCase("Address")){
										}
									}
								}
							} else if (this.normalize(contactNode.getNodeName()).equalsIgnoreCase("Role")){
								if (contactValue != null) {
									provider.getServiceContact().setRole(contactValue.getNodeValue());
								}
							}
						}
					}
				} else if (this.normalize(child.getNodeName()).equalsIgnoreCase("Fees")){
					identification.setFees(valueString);
				} else if (this.normalize(child.getNodeName()).equalsIgnoreCase("AccessConstraints")){
					identification.setAccessConstraints(valueString);
				}
			}
		}
	}

	private void parseServesGMLObjectList(Node node) throws Exception {
	}
	
	private void parseSupportsGMLObjectTypeList(Node node) throws Exception {
	}
	
	private void parseFilterCapabilities(Node node) throws Exception {
	}
	
	/**
	 * Builds one Operation per Operation child, named from its name attribute, e.g.
	 * name="GetFeature". Its DCP, HTTP, Get and Post children are looked up with the Operation
	 * element's own prefix; a missing level simply leaves that endpoint unset.
	 */
	private void parseOperationsMetadata(XMLDOMParser parser, Node node) throws Exception {
		NodeList operationNodes = node.getChildNodes();
		if (operationNodes != null){
			Node opNode;
			for (int i=0; i < operationNodes.getLength(); i++){
				opNode = operationNodes.item(i);
				if (this.normalize(opNode.getNodeName()).equalsIgnoreCase("Operation")){
					String name = XMLDOMParser.getAttribute(opNode,"name");
					Operation op = new Operation();
					op.setName(name);
					String ns = nameSpacePrefix(opNode.getNodeName());
					Node dcp = XMLDOMParser.getSubElement(opNode,ns+"DCP");
					if (dcp != null){
						Node httpNode = XMLDOMParser.getSubElement(dcp,ns+"HTTP");
						if (httpNode != null){
							Node getNode = XMLDOMParser.getSubElement(httpNode,ns+"Get");
							if (getNode != null){
								String href = XMLDOMParser.getAttribute(getNode,"xlink:href");
								String type = XMLDOMParser.getAttribute(getNode,"xlink:type");
								op.getDCP().getHttp().setGetURL(href);
								op.getDCP().getHttp().setGetURLtype(type);
							}
							Node postNode = XMLDOMParser.getSubElement(httpNode,ns+"Post");
							if (postNode != null){
								String href = XMLDOMParser.getAttribute(postNode,"xlink:href");
								String type = XMLDOMParser.getAttribute(postNode,"xlink:type");
								op.getDCP().getHttp().setPostURL(href);
								op.getDCP().getHttp().setPostURLtype(type);
							}
						}
					}
					// The operation is added even when it has no DCP, so it can still be found by
					// name while its URLs stay unset.
					operations.addOperation(op);
				}
			}
		}
	}

	/**
	 * Builds one FeatureType per FeatureType child. Name, Title, DefaultSRS and OutputFormats are
	 * searched first with the element's own prefix and then with no prefix, which covers documents
	 * that prefix the parent but not its children.
	 */
	private void parseFeatureTypeList(XMLDOMParser parser, Node node) throws Exception {
		NodeList featureNodes = node.getChildNodes();
		if (featureNodes != null){
			Node ftNode;
			for (int i=0; i < featureNodes.getLength(); i++){
				ftNode = featureNodes.item(i);
				if (this.normalize(ftNode.getNodeName()).equalsIgnoreCase("FeatureType")){
					FeatureType ft = new FeatureType();
					String ns = nameSpacePrefix(ftNode.getNodeName());
					Node nameNode = XMLDOMParser.getSubElement(ftNode, ns+"Name");
					if (nameNode == null){ nameNode = XMLDOMParser.getSubElement(ftNode, "Name"); }
					if (nameNode != null && nameNode.getFirstChild() != null){
						String name = nameNode.getFirstChild().getNodeValue();
						// A qualified name is split at its first colon, so "topp:states" gives
						// alias "topp" and name "states"; an unqualified name is stored whole,
						// with no alias.
						int index = name.indexOf(":");
						if (index > -1){
							ft.setNamespaceAliasName(name.substring(0,index));
							ft.setName(name.substring(index+1, name.length()));
							// The alias's namespace URI comes from an xmlns:alias declaration on
							// the Name element, or else on the FeatureType element; declarations
							// higher up the tree are not consulted.
							String nspUrl = XMLDOMParser.getAttribute(nameNode, "xmlns:"+name.substring(0,index));
							if (nspUrl == null) {
								nspUrl = XMLDOMParser.getAttribute(ftNode, "xmlns:"+ft.getNamespaceAliasName());
							}
							if (nspUrl != null && nspUrl.trim().length() > 0){
								ft.setNamespaceURL(nspUrl.trim());
							}
						}
						else {
							ft.setName(name);
						}
					}
					Node titleNode = XMLDOMParser.getSubElement(ftNode, ns+"Title");
					if (titleNode == null){ titleNode = XMLDOMParser.getSubElement(ftNode, "Title"); }
					if (titleNode != null && titleNode.getFirstChild() != null){
						ft.setTitle(titleNode.getFirstChild().getNodeValue());
					}
					Node defaultSRSNode = XMLDOMParser.getSubElement(ftNode, ns+"DefaultSRS");
					if (defaultSRSNode == null){ defaultSRSNode = XMLDOMParser.getSubElement(ftNode, "DefaultSRS"); }
					if (defaultSRSNode != null && defaultSRSNode.getFirstChild() != null){
						ft.setDefaultSRS(defaultSRSNode.getFirstChild().getNodeValue());
					}

					Node outFormatsNode = XMLDOMParser.getSubElement(ftNode, ns+"OutputFormats");
					if (outFormatsNode == null){ outFormatsNode = XMLDOMParser.getSubElement(ftNode, "OutputFormats"); }
					if (outFormatsNode != null){
						// Format children are matched only with the feature type's prefix, without
						// the unprefixed fallback used for their parent.
						ArrayList outFtNodes = XMLDOMParser.getSubElements(outFormatsNode,ns+"Format");
						if (outFtNodes != null && outFtNodes.size() > 0){
							for (int j=0; j < outFtNodes.size(); j++){
								if (((Node)outFtNodes.get(j)).getFirstChild() != null){
									ft.getOutputFormats().addFormat(((Node)outFtNodes.get(j)).getFirstChild().getNodeValue());
								}
							}
						}
					}
					// The bounding box and its corners are looked up with the literal "ows:"
					// prefix, not with the feature type's prefix.
					Node wgs84Node = XMLDOMParser.getSubElement(ftNode,"ows:WGS84BoundingBox");
					
					if (wgs84Node != null){
						Node lowerCornerNode = XMLDOMParser.getSubElement(wgs84Node,"ows:LowerCorner");
						Node upperCornerNode = XMLDOMParser.getSubElement(wgs84Node,"ows:UpperCorner");
						if (lowerCornerNode != null && lowerCornerNode.getFirstChild() != null &&
							upperCornerNode != null && upperCornerNode.getFirstChild() != null){
								
								String lc = lowerCornerNode.getFirstChild().getNodeValue();
								double x1 = Double.NaN;
								double y1 = Double.NaN;
								// A corner such as "-124.7 24.9" is split at its first space into
								// x = -124.7 and y = 24.9. With no space, or when a number fails
								// to parse, the affected coordinates stay NaN and the parse
								// continues.
								int index = lc.indexOf(" ");
								if (index > -1){
									try {
										x1 = Double.parseDouble(lc.substring(0, index));
										y1 = Double.parseDouble(lc.substring(index+1));
									} catch (Exception ex){
								}
							}
							
							String uc = upperCornerNode.getFirstChild().getNodeValue();
							double x2 = Double.NaN;
							double y2 = Double.NaN;
							index = uc.indexOf(" ");
							if (index > -1){
								try {
									x2 = Double.parseDouble(uc.substring(0, index));
									y2 = Double.parseDouble(uc.substring(index+1));
								} catch (Exception ex){
								}
							}

							// Both corners are stored even when some coordinates are NaN, so a box
							// read from this model may hold NaN values.
							ft.getWGS84BoundingBox().setLowerCorner(new Point2D.Double(x1, y1));
							ft.getWGS84BoundingBox().setUpperCorner(new Point2D.Double(x2, y2));
						}
					}
					features.addFeatureType(ft);
				}
			}
			
			//Fills the xmlns hashtable with _unique_ namespace entry list from the FeatureType list
			FeatureType[] ftype = features.getFeatureTypes();
			// Each feature type that has both an alias and a URI adds an "xmlns:alias" entry.
			// Because Hashtable.put replaces an existing key, the last feature type wins for a
			// repeated alias, and a root declaration with the same key is overwritten.
			for (int i=0; i < ftype.length; i++){
				FeatureType wft = ftype[i];
				if (wft.getNamespaceAliasName() != null && wft.getNamespaceURL() != null){
					xmlns.put("xmlns:"+ wft.getNamespaceAliasName(), wft.getNamespaceURL());
				}
			}
		}
	}
	
	/**
	 * Strips everything up to and including the first colon, so "wfs:Title" becomes "Title";
	 * "Title" is returned unchanged and null stays null.
	 */
	private String normalize(String nodeName){
		if (nodeName == null){ return null; }
		
		if (nodeName.indexOf(":") >= 0){
			return nodeName.substring(nodeName.indexOf(":") + 1);
		}
		
		return nodeName;
	}
	
	/**
	 * Returns the prefix with its colon, so "ows:Operation" gives "ows:" and an unprefixed name
	 * gives "". Callers can then build child names as prefix plus local name.
	 */
	private String nameSpacePrefix(String nodeName){
		if (nodeName == null){ return ""; }
		
		if (nodeName.indexOf(":") >= 0){
			return nodeName.substring(0, nodeName.indexOf(":") + 1);
		}
		
		return "";
	}
}
