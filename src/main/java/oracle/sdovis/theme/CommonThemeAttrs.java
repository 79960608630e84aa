/*
 * Holds theme settings shared by every theme kind and fills them from a theme's XML definition.
 * getAttributes first restores the defaults through reset. It then reads the key, caching, alias,
 * highlight and fetch-size attributes from the given root node, and the resource bundle, fields,
 * rules, custom tags and scale ranges through the parser. Parsed tag names and values sit in two
 * parallel vectors that updateThemeDefinitionCustomTags later copies into a ThemeDefinition, so
 * getAttributes must run before that copy.
 */
package oracle.sdovis.theme;

import java.util.Vector;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.style.StylingRule;
import oracle.sdovis.util.XMLDOMParser;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class defines the common attributes for a theme, these attributes are
 * used for all kinds of theme.
 * 
 */
public class CommonThemeAttrs {
	private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
	/**
	 * Caching mode code: 1 unless the caching attribute says none (3) or all (2); see
	 * getAttributes.
	 */
	public int cacheMode = 1;
	public String keyColumn = "ROWID";
	public StylingRule[] styleRules = null;
	public String[] identifiableColumns = null;
	public String[] identifiableNames = null;
	public String table_Alias = null;
	public Vector tagNames = new Vector();
	public Vector tagValues = new Vector();
	public String highlightStyleName = null;
	public int fetchSize = 100;
	public String resourceClass = null;
	public String scaleType = "MAPVIEWER_NATIVE";
	/**
	 * The rendering and labeling scale bounds start at opposite infinities and keep them when
	 * scale_ranges gives no parseable value.
	 */
	public double maxRenderScale = Double.NEGATIVE_INFINITY;
	public double minRenderScale = Double.POSITIVE_INFINITY;
	public double minLabelScale = Double.POSITIVE_INFINITY;
	public double maxLabelScale = Double.NEGATIVE_INFINITY;

	/**
	 * Restores every field to its declared default; the tag vectors are cleared in place rather
	 * than replaced.
	 */
	public void reset() {
		cacheMode = 1;
		keyColumn = "ROWID";
		styleRules = null;
		identifiableColumns = null;
		identifiableNames = null;
		table_Alias = null;
		fetchSize = 100;
		tagNames.clear();
		tagValues.clear();
		highlightStyleName = null;
		resourceClass = null;
		scaleType = "MAPVIEWER_NATIVE";
		maxRenderScale = Double.NEGATIVE_INFINITY;
		minRenderScale = Double.POSITIVE_INFINITY;
		minLabelScale = Double.POSITIVE_INFINITY;
		maxLabelScale = Double.NEGATIVE_INFINITY;
	}

	public void getAttributes(String name, XMLDOMParser parser, Node root, String baseTable, String geoColumn) {
		// Resetting first means nothing from an earlier parse survives when this object is reused.
		reset();

		// Get key_column
		String v = XMLDOMParser.getAttribute(root, "key_column");
		if ((v != null) && (v.length() > 0)) {
			keyColumn = v;
			log.finest("key_column specified by user: " + keyColumn);
		} else {
			log.finest("key_column using default: " + keyColumn);
		}

		// get caching mode
		v = XMLDOMParser.getAttribute(root, "caching");
		if ((v != null) && (v.length() > 0)) {
			// Matching ignores case; any other non-empty value, such as "normal", leaves cacheMode
			// at 1.
			if ("none".equalsIgnoreCase(v)) {
				cacheMode = 3;
			} else if ("all".equalsIgnoreCase(v)) {
				cacheMode = 2;
			}
		}

		v = XMLDOMParser.getAttribute(root, "table_alias");
		if (v != null && v.trim().length() > 0) {
			table_Alias = v.trim();
		}

		v = XMLDOMParser.getAttribute(root, "highlight_style");
		if (v != null && v.trim().length() > 0) {
			highlightStyleName = v.trim().toUpperCase();
		}

		v = XMLDOMParser.getAttribute(root, "fetch_size");
		if (v != null && v.trim().length() > 0) {
			try {
				// The untrimmed value is parsed, so text that parseInt rejects, such as "abc",
				// falls back to 100.
				fetchSize = Integer.parseInt(v);
			} catch (Exception e) {
				fetchSize = 100;
			}
		}

		Node rb = parser.getElementNode("resource_bundle");
		if (rb != null) {
			resourceClass = XMLDOMParser.getElementValue(rb);
		}

		root = parser.getElementNode("info");

		// Get attribute columns
		NodeList nl = parser.getElementNodes("field");
		if (nl.getLength() > 0) {
			this.identifiableColumns = new String[nl.getLength()];
			this.identifiableNames = new String[nl.getLength()];

			for (int i = 0; i < nl.getLength(); i++) {
				Node nd = nl.item(i);
				this.identifiableColumns[i] = XMLDOMParser.getAttribute(nd, "column");
				this.identifiableNames[i] = XMLDOMParser.getAttribute(nd, "name");
				// A field with no name takes its column as the name, so a field with only column
				// POP gets the name POP and both arrays stay filled at the same index.
				if ((this.identifiableNames[i] == null) || (this.identifiableNames[i].length() == 0))
					this.identifiableNames[i] = this.identifiableColumns[i];
			}
		}

		// Fill styling rules
		nl = parser.getElementNodes("rule");
		if (nl.getLength() > 0) {
			this.styleRules = new StylingRule[nl.getLength()];
			// Each rule node becomes a StylingRule bound to the given base table and geometry
			// column, kept in document order.
			for (int i = 0; i < nl.getLength(); i++)
				this.styleRules[i] = new StylingRule(baseTable, geoColumn, parser, nl.item(i));
		}

		// Fill TAGS
		Node tags = parser.getElementNode("custom_tags");
		if (tags != null) {
			// Tag nodes are fetched from the parser only once a custom_tags element exists.
			NodeList tagList = parser.getElementNodes("tag");
			if (tagList != null && tagList.getLength() > 0) {
				for (int i = 0; i < tagList.getLength(); i++) {

					Node tag = tagList.item(i);
					NodeList tagChildren = tag.getChildNodes();
					if (tagChildren != null) {
						String tagName = null;
						String tagValue = null;
						for (int j = 0; j < tagChildren.getLength(); j++) {
							Node tgc = tagChildren.item(j);

							// Child names match without regard to case; if a tag repeats its name
							// or value child, the last one wins, and whitespace-only text counts
							// as absent.
							if (tgc != null && (tgc.getNodeName().equalsIgnoreCase("name"))) {
								tagName = (tgc.getFirstChild() != null) ? tgc.getFirstChild().getNodeValue() : null;
								if (tagName != null && tagName.trim().length() < 1) {
									tagName = null;
								}
							} else if (tgc != null && (tgc.getNodeName().equalsIgnoreCase("value"))) {
								tagValue = (tgc.getFirstChild() != null) ? tgc.getFirstChild().getNodeValue() : null;
								if (tagValue != null && tagValue.trim().length() < 1) {
									tagValue = null;
								}
							}

						}
						// Only complete pairs are added, and both vectors grow together so index i
						// of one matches index i of the other.
						if (tagName != null && tagValue != null) {
							tagNames.add(tagName.trim());
							tagValues.add(tagValue.trim());
						}
					}
				}
			}

		}

		// Get the scaling range info
		Node scaleRanges = parser.getElementNode("scale_ranges");
		if (scaleRanges != null) {
			Node mode = XMLDOMParser.getSubElement(scaleRanges, "mode");
			if (mode != null) {
				String md = XMLDOMParser.getElementValue(mode);
				if (md != null)
					scaleType = md;
			}
			Node minrscale = XMLDOMParser.getSubElement(scaleRanges, "min_rendering_scale");
			if (minrscale != null) {
				String val = XMLDOMParser.getElementValue(minrscale);
				if (val != null) {
					try {
						// A value that Double.parseDouble rejects is ignored, leaving the bound as
						// it was after reset.
						minRenderScale = Double.parseDouble(val);
					} catch (Exception ex) {
					};
				}
			}
			Node maxrscale = XMLDOMParser.getSubElement(scaleRanges, "max_rendering_scale");
			if (maxrscale != null) {
				String val = XMLDOMParser.getElementValue(maxrscale);
				if (val != null) {
					try {
						maxRenderScale = Double.parseDouble(val);
					} catch (Exception ex) {
					};
				}
			}
			Node minlscale = XMLDOMParser.getSubElement(scaleRanges, "min_labeling_scale");
			if (minlscale != null) {
				String val = XMLDOMParser.getElementValue(minlscale);
				if (val != null) {
					try {
						minLabelScale = Double.parseDouble(val);
					} catch (Exception ex) {
					};
				}
			}
			Node maxlscale = XMLDOMParser.getSubElement(scaleRanges, "max_labeling_scale");
			if (maxlscale != null) {
				String val = XMLDOMParser.getElementValue(maxlscale);
				if (val != null) {
					try {
						maxLabelScale = Double.parseDouble(val);
					} catch (Exception ex) {
					};
				}
			}
		}
	}

	public void updateThemeDefinitionCustomTags(ThemeDefinition tdef) {
		if (tdef == null)
			return;
		// Existing tags are cleared before the size check, so empty or mismatched vectors leave
		// the definition with no custom tags.
		tdef.clearCustomTags();
		if (tagNames.size() == 0 || tagValues.size() == 0 || tagNames.size() != tagValues.size())
			return;
		for (int i = 0; i < tagNames.size(); i++) {
			tdef.addCustomTag(tagNames.get(i).toString(), tagValues.get(i).toString());
		}
	}

}
