package oracle.sdovis.stream;

import java.awt.geom.Rectangle2D;

import oracle.sdovis.AnnotationTextTheme;
import oracle.sdovis.VisContext;
import oracle.sdovis.theme.AnnotationTextThemeDefinition;

/**
 * Provides easy access for third party applications to access annotation text themes within a mapview.
 * <pre>
 *
 * String themeName = "ROAD_2_AT";
 * String tableName = "ROAD_2_AT";
 * String geomColName = "DIMENSION";
 * String ds="demo";
 * int baseSrid = 8307;
 * AnnotationTextFeaturePump generator =
 * 	   AnnotationTextGateway.getFeaturePumpFromDynamicTheme(themeName, tableName, geomColName, ds, baseSrid, "sample", null);
 * generator.start();
 * try {generator.join();} catch(InterruptedException ex){}
 * AnnotationTextFeature[] features  = generator.getFeatures();
 *
 * </pre>
 *
 */
public class AnnotationTextGateway
{
	public static AnnotationTextFeaturePump getFeaturePumpFromDynamicTheme(String themeName,
			String tableName, String geomColName, String ds, int baseSrid, String workspaceName, String baseTable)
	{
		// Defaults to pass-through and an unbounded window, whose width and height are +inf -
		// (-inf) = +inf.
		return getFeaturePumpFromDynamicTheme(themeName, tableName, geomColName,
			ds, baseSrid, true, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
			Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,	workspaceName, baseTable);
	}

	public static AnnotationTextFeaturePump getFeaturePumpFromDynamicTheme(String themeName,
			String tableName, String geomColName, String ds, int baseSrid,
			boolean usePassthrough, double minX, double minY, double maxX, double maxY, String workspaceName, String baseTable)
	{
		AnnotationTextTheme theme = createDynamicTheme(themeName, baseTable, tableName, geomColName, ds, usePassthrough);
		// The workspace is set only when one is given.
		if(workspaceName != null)
			theme.getDecorator().setWorkspaceName(workspaceName);

		VisContext vc = new VisContext();
		vc.setMasterDataSourceName(ds);
		vc.setMasterSRID(baseSrid);
		// The same rectangle goes to the vis-context and to the pump, so both use one query
		// window.
		Rectangle2D.Double qw = new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
		vc.setQueryWindow(qw);

		return new AnnotationTextFeaturePump(theme, vc, qw);
	}

	/**
	 * @param themeName
	 * @param baseTable
	 * @param tableName
	 * @param geomColName
	 * @param ds
	 * @param usePassthrough
	 * @return
	 */
	private static AnnotationTextTheme createDynamicTheme(String themeName, String baseTable, String tableName,
			String geomColName, String ds, boolean usePassthrough)
	{
		// The base table is handed to the definition constructor here, with an SRID argument of 0.
		AnnotationTextThemeDefinition atd = new AnnotationTextThemeDefinition(
		    themeName, ds, tableName, baseTable, geomColName, 0, usePassthrough);
		return new AnnotationTextTheme(atd, null);
	}
}
