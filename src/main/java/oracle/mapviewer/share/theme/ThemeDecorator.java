/*
 * Holds the rendering settings of one theme as a serializable, cloneable bean: feature and label
 * scale ranges, workspace parameters, fetch, labeling and line options, tile resizing and thread
 * count. Every setting is a public field, and most accessors just read or write one field without
 * checking the value, so assigning the field directly has the same effect. The logic lies in three
 * places. withinScaleLimits and withinLabelScaleLimits test a map scale against the two ranges.
 * setMarkerSequence turns a letter code into the int that shouldRenderMarkerSequence reads. clone
 * gives the copy its own infoColumns array.
 */
package oracle.mapviewer.share.theme;

import java.io.Serializable;

public class ThemeDecorator implements Serializable, Cloneable {

    // the default minimum distance between adjacent points on a line below
    // which the adjacent point will be eliminated from line rendering
    public final static double DEFAULT_MIN_DIST    = 0.5;
    /**
     * Initial fetchSize; setFetchSize stores any int, including zero or a negative value, without
     * checking it.
     */
    public final static int    DEFAULT_FETCH_SIZE  = 100;
    /**
     * These two equal the defaults of minScale and maxScale, and with them the range is unbounded,
     * so withinScaleLimits accepts every scale except NaN.
     */
    public final static double THEME_MIN_SCALE     = Double.POSITIVE_INFINITY;
    public final static double THEME_MAX_SCALE     = Double.NEGATIVE_INFINITY;

    // scale dependency of the theme and its various type of labels
    public double              minScale            = Double.POSITIVE_INFINITY;
    /**
     * Values of markerSequence; only MARKER_SEQUENCE_NONE makes shouldRenderMarkerSequence return
     * false.
     */
    public final static int    MARKER_SEQUENCE_NONE = 0;
    public final static int MARKER_SEQUENCE_NUMERICAL = 1;
    public final static int MARKER_SEQUENCE_ALPHABETIC = 2;

    // Options for Tile Resizing
    public static final double dUNBIASED = 1.0;
    /**
     * Numeric factors for the resizing options: unbiased is 1.0, expand is 4.0 and contract is
     * 0.25, its reciprocal.
     */
    public static final double dEXPAND_BIASED = 4.0;
    public static final double dCONTRACT_BIASED = 0.25;
    /**
     * String forms for tileResizingOption, which defaults to UNBIASED; setTileResizingOption
     * stores any string, null included, without matching it against these three.
     */
    public final static String UNBIASED = "unbiased";
    public final static String EXPAND_BIASED = "expand_biased";
    public final static String CONTRACT_BIASED = "contract_biased";

    public final static int CURRENT_THREADS = 8;

    /**
     * maxScale is the exclusive lower bound and minScale the inclusive upper bound of the scales
     * withinScaleLimits accepts, so minScale is the larger number of the pair; a minScale below
     * maxScale leaves no finite scale inside the range.
     */
    public double              maxScale            = Double.NEGATIVE_INFINITY;
    /**
     * The label range follows the same bounds rule, is tested only by withinLabelScaleLimits and
     * is independent of the theme range.
     */
    public double              minLabelScale       = Double.POSITIVE_INFINITY;
    public double              maxLabelScale       = Double.NEGATIVE_INFINITY;

    /**
     * Free-form string; setScaleType accepts any value and nothing in this class interprets it.
     */
    public String              scaleType           = "MAPVIEWER_NATIVE";

    // other decorating properties
    public boolean             labelAlwaysOn       = false;
    public boolean             clickable           = false;
    public boolean             fastUnpickle        = true;
    public boolean             sortingNeeded       = false;
    /**
     * Stored as given; neither the field nor setOpacity restricts it to the range 0 to 1.
     */
    public float               opacity             = 1.0f;
    public boolean             enabled             = true;
    public double              minDistBetweenPoints = DEFAULT_MIN_DIST;
    public boolean             reorientLines       = true;
    public boolean             prepared            = false;
    public String              workspaceName       = null;
    public String              workspaceSavedPoint = null;
    public String              workspaceDate       = null;
    public String              workspaceDateFormat = "mmddyyyyhh24miss";
    public String              workspaceDateNlsParam = null;
    public boolean             workspaceDateTsWtz = false;
    public boolean             partOfBaseMap       = false;
    public long                requestTimeout      = 0;
    public int                 minimumFeatureSizePx = 0;
    public boolean             simplifiedShapes    = true;
    public boolean             renderLabels        = true;
    public int                 fetchSize           = DEFAULT_FETCH_SIZE;
    /**
     * Null until set. setInfoColumns and getInfoColumns pass the caller's array itself, so edits
     * through either reference change this decorator; only clone copies the array.
     */
    public String[]            infoColumns         = null;
    public boolean             noRepetitiveLabel   = false;
    public boolean             allowNakedPoints    = true;
    /**
     * Holds one of the MARKER_SEQUENCE_* values, normally set by setMarkerSequence from a letter
     * code.
     */
    public int                 markerSequence      = MARKER_SEQUENCE_NONE;

    public String renderStyleName;

    /*implies whether labels for the theme will be rendered upside down, or not*/
    public boolean             upsideDownLabels       = false;

    public boolean             snapToTileScale        = false;

    /* Tile resizing option, one of UNBIASED, EXPAND_BIASED or CONTRACT_BIASED */
    public String              tileResizingOption     = UNBIASED;

    /**
     * Defaults to CURRENT_THREADS; setCurrentThreads stores any int without checking it.
     */
    public int                 currentThreads         =  CURRENT_THREADS;

    /* Upper bound on the number of features to be prepared; -1 by default */
    public long                maxFeaturesToBePrepared = -1;

    /**
     * Every field keeps its declared default; the constructor does no work.
     */
    public ThemeDecorator() {
    }

    /**
     * Starts from the field-by-field copy made by Object.clone, so primitives and String
     * references are shared. infoColumns, the only array field, gets a fresh array, so changing an
     * element in the clone leaves the original alone.
     */
    @Override
    public ThemeDecorator clone() {
        try {
            ThemeDecorator mod = (ThemeDecorator) super.clone();
            if (this.infoColumns != null) {
                mod.infoColumns = new String[this.infoColumns.length];
                // Copies element by element into the new array; the String elements themselves are
                // shared, which needs no copy because Strings are immutable.
                for (int i = 0; i < this.infoColumns.length; i++)
                    mod.infoColumns[i] = this.infoColumns[i];
            }
            return mod;
        } catch (CloneNotSupportedException e) {
            // Cannot be reached while the class implements Cloneable; it is rethrown unchecked so
            // clone needs no throws clause.
            throw new InternalError(e.toString());
        }
    }

    /**
     * Set the re-orientation option.
     *
     * @param reorientLines
     *            true or false for reorient or not.
     */
    public void setReorientLines(boolean reorientLines) {
        this.reorientLines = reorientLines;
    }

    public boolean isReorientLines() {
        return reorientLines;
    }

    /**
     * Set or reset the prepared flag of a theme.
     *
     * @param prepared
     *            true or false for prepared or not.
     */
    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void setWorkspaceName(String workspaceName) {
        this.workspaceName = workspaceName;
    }

    public String getWorkspaceName() {
        return this.workspaceName;
    }

    public void setWorkspaceSavedPoint(String workspaceSavedPoint) {
        this.workspaceSavedPoint = workspaceSavedPoint;
    }

    public String getWorkspaceSavedPoint() {
        return this.workspaceSavedPoint;
    }

    public void setWorkspaceDate(String workspaceDate) {
        this.workspaceDate = workspaceDate;
    }

    public String getWorkspaceDate() {
        return this.workspaceDate;
    }

    public void setWorkspaceDateFormat(String workspaceDateFormat) {
        this.workspaceDateFormat = workspaceDateFormat;
    }

    public String getWorkspaceDateFormat() {
        return this.workspaceDateFormat;
    }

    public void setWorkspaceDateNlsParam(String workspaceDateNlsParam) {
        this.workspaceDateNlsParam = workspaceDateNlsParam;
    }

    public String getWorkspaceDateNlsParam() {
        return this.workspaceDateNlsParam;
    }

    public void setWorkspaceDateTsWtz(boolean workspaceDateTsWtz) {
        this.workspaceDateTsWtz = workspaceDateTsWtz;
    }

    public boolean isWorkspaceDateTsWtz() {
        return workspaceDateTsWtz;
    }

    /**
     * The "base map themes" flag controls whether a theme is a part of base
     * map.
     *
     * @param pbt
     *            true or false.
     */
    public void setPartOfBaseMap(boolean pbt) {
        partOfBaseMap = pbt;
    }

    public boolean isPartOfBaseMap() {
        return partOfBaseMap;
    }

    public void setRequestTimeout(long to) {
        requestTimeout = to;
    }

    public long getRequestTimeout() {
        return requestTimeout;
    }

    public void setSimplifiedShapes(boolean simplified) {
        simplifiedShapes = simplified;
    }

    public boolean isSimplifiedShapes() {
        return simplifiedShapes;
    }

    public void setRenderLabels(boolean render) {
        renderLabels = render;
    }

    public boolean isRenderLabels() {
        return renderLabels;
    }

    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }

    public int getFetchSize() {
        return fetchSize;
    }

    public void setMinimumFeatureSizePx(int minFeatureSize) {
        minimumFeatureSizePx = minFeatureSize;
    }

    public int getMinimumFeatureSizePx() {
        return minimumFeatureSizePx;
    }

    public void setInfoColumns(String[] infoColumns) {
        this.infoColumns = infoColumns;
    }

    public String[] getInfoColumns() {
        return infoColumns;
    }

    public void setMinScale(double minScale) {
        this.minScale = minScale;
    }

    public double getMinScale() {
        return minScale;
    }

    public void setMaxScale(double maxScale) {
        this.maxScale = maxScale;
    }

    public double getMaxScale() {
        return maxScale;
    }

    public void setLabelMinScale(double minScale) {
        this.minLabelScale = minScale;
    }

    public double getLabelMinScale() {
        return minLabelScale;
    }

    public void setLabelMaxScale(double maxScale) {
        this.maxLabelScale = maxScale;
    }

    public double getLabelMaxScale() {
        return maxLabelScale;
    }

    public void setScaleType(String scaleType) {
        this.scaleType = scaleType;
    }

    public String getScaleType() {
        return scaleType;
    }

    public void setLabelAlwaysOn(boolean labelAlwaysOn) {
        this.labelAlwaysOn = labelAlwaysOn;
    }

    public boolean isLabelAlwaysOn() {
        return labelAlwaysOn;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setFastUnpickle(boolean fast) {
        fastUnpickle = fast;
    }

    public boolean isFastUnpickle() {
        return fastUnpickle;
    }

    public void setSortingNeeded(boolean sort) {
        sortingNeeded = sort;
    }

    public boolean isSortingNeeded() {
        return sortingNeeded;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public float getOpacity() {
        return opacity;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setMinDistBetweenPoints(double dist) {
        minDistBetweenPoints = dist;
    }

    public double getMinDistBetweenPoints() {
        return minDistBetweenPoints;
    }

    /**
     * Returns whether a map scale lies in the range from maxScale, exclusive, to minScale,
     * inclusive. With minScale 50000 and maxScale 10000, the scales 20000 and 50000 pass while
     * 10000 and 60000 fail.
     */
    public boolean withinScaleLimits(double mapScale) {
        // Infinite and zero scales skip the range test and count as within limits, whatever the
        // bounds are.
        if (mapScale == Double.NEGATIVE_INFINITY
                || mapScale == Double.POSITIVE_INFINITY || mapScale == 0.0)
            return true;
        // A NaN scale fails both comparisons, so the method returns false.
        return mapScale > maxScale && mapScale <= minScale;
    }

    /**
     * Same test against the label range: with minLabelScale 25000 and maxLabelScale 5000, the
     * scale 5000 fails and 25000 passes, even where the theme range excludes them.
     */
    public boolean withinLabelScaleLimits(double mapScale) {
        if (mapScale == Double.NEGATIVE_INFINITY
                || mapScale == Double.POSITIVE_INFINITY || mapScale == 0.0)
            return true;
        return mapScale > maxLabelScale && mapScale <= minLabelScale;
    }

    public void setNoRepetitiveLabel( boolean norep )
    {
      noRepetitiveLabel = norep;
    }

    public boolean getNoRepetitiveLabel()
    {
      return noRepetitiveLabel;
    }

    public boolean getAllowNakedPoints()
    {
      return allowNakedPoints;
    }

    public void setAllowNakedPoints( boolean nkpoints )
    {
      allowNakedPoints = nkpoints;
    }

    /**
     * Maps "N" to MARKER_SEQUENCE_NUMERICAL and "A" to MARKER_SEQUENCE_ALPHABETIC, ignoring case,
     * so "n" also works. null, the empty string or any other string, such as "num", resets it to
     * MARKER_SEQUENCE_NONE.
     */
    public void setMarkerSequence(String sequence)
    {
      if(sequence != null)
      {
        if(sequence.equalsIgnoreCase("N"))
          markerSequence = MARKER_SEQUENCE_NUMERICAL;
        else if(sequence.equalsIgnoreCase("A"))
          markerSequence = MARKER_SEQUENCE_ALPHABETIC;
        else
          markerSequence = MARKER_SEQUENCE_NONE;
      }
      else
        markerSequence = MARKER_SEQUENCE_NONE;

    }

    public boolean shouldRenderMarkerSequence()
    {
      return markerSequence != MARKER_SEQUENCE_NONE;
    }

    public boolean getUpsideDownLabels()
    {
      return upsideDownLabels;
    }

    public void setUpsideDownLabels( boolean down )
    {
      upsideDownLabels = down;
    }

    public boolean getSnapToTileScale()
    {
      return snapToTileScale;
    }

    public void setSnapToTileScale( boolean option )
    {
      this.snapToTileScale = option;
    }

    public String getTileResizingOption()
    {
     return tileResizingOption;
    }

    public void setTileResizingOption(String option)
    {
      this.tileResizingOption = option;
    }

    public int getCurrentThreads()
    {
      return currentThreads;
    }

    public void setCurrentThreads( int num )
    {
      this.currentThreads = num;
    }

    public long getMaxFeaturesToBePrepared()
    {
        return maxFeaturesToBePrepared;
    }

    public void setMaxFeaturesToBePrepared( long size )
    {
        this.maxFeaturesToBePrepared = size;
    }

}
