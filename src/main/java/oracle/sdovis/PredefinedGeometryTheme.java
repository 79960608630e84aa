/*
 * A theme built over a predefined geometry theme definition, whose constructors create a producer
 * bound to this theme and the given parameters. The theme name defaults to the definition's name,
 * but a caller may give another name, in which case the definition name is kept as the template.
 * Fetching styled features is handed to that producer.
 */
package oracle.sdovis;

import java.util.List;

import oracle.sdovis.query.SpatialOp;
import oracle.sdovis.theme.PredGeomThemeDefinition;
import oracle.sdovis.theme.PredGeomThemeProducer;

public class PredefinedGeometryTheme extends Theme {

	protected String themeName = null;
	protected String templateTheme = null;

	public PredefinedGeometryTheme(PredGeomThemeDefinition def) {
		this(def, null);
		this.themeName = def.getName();
	}

	public PredefinedGeometryTheme(PredGeomThemeDefinition def, Object[] parameters) {
		setDefinition(def);
		this.themeName = def.getName();

		PredGeomThemeProducer prod = new PredGeomThemeProducer(this, parameters);
		setProducer(prod);
	}

	public PredefinedGeometryTheme(String themeName, PredGeomThemeDefinition def, Object[] parameters) {
		setDefinition(def);
		this.themeName = def.getName();
		// For example, a name "roads2" over a definition named "roads" gives name "roads2" and
		// template "roads"; a null or equal name leaves the template null.
		if (themeName != null && !themeName.equals(def.getName())) {
			this.themeName = themeName;
			this.templateTheme = def.getName();
		}
		
		PredGeomThemeProducer prod = new PredGeomThemeProducer(this, parameters);
		setProducer(prod);
	}
	
	public boolean isTextLabelPresent() {
		return ((PredGeomThemeDefinition)definition).hasTextLabel();
	}

	public void destroy() {
		decorator = null;
		// The producer is destroyed while the definition is still set, and only then is the
		// definition cleared.
		producer.destroy();
		definition = null;
		return;
	}

	public String getName() {
		return themeName;
	}

	public void setName(String name) {
		this.themeName = name;
		return;
	}

    public String getTemplateTheme() {
		return templateTheme;
	}

	public void setTemplateTheme(String templateTheme) {
		this.templateTheme = templateTheme;
	}

	/*
	 * return features filtered and styled by the theme producer
	 */
	public List fetchStyledFeatures(SpatialOp op, VisContext config, boolean containsGroup) throws Exception {
		PredGeomThemeProducer gtProd = (PredGeomThemeProducer) getProducer();
		// Returns null when no producer has been set.
		if(gtProd == null)
			return null;
		return gtProd.fetchFeatures(op, config, containsGroup);
	}
}
