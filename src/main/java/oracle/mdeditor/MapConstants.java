/*
 * Shared names for map layer tags, dock frames and the tools button group, plus integer positions
 * for groups of layers.
 */
package oracle.mdeditor;

public class MapConstants {

    public static final String TAG_MANIPULATOR_LAYER    = "manipulatorLayer";
    public static final String TAG_MAPNAVIGATION_LAYER  = "mapNavigationLayer";
    public static final String TAG_POINTERLOCATION_LAYER= "pointerLocationLayer";
    public static final String TAG_BACKGROUND_LAYER     = "backgroundLayer";
    public static final String TAG_FEATURETIP_LAYER     = "featureTipLayer";
    public static final String TAG_PROGRESS_LAYER       = "progresIndicatorLayer";
    public static final String TAG_SCALEBAR_LAYER       = "scaleBarLayer";
    public static final String TAG_ACTIVEOBJECTS_LAYER  = "activeObjectsLayer";
    public static final String TAG_TARGET_LAYER         = "targetLayer";
    public static final String TAG_SELECTION_LAYER      = "selectionLayer";
    public static final String TAG_SNAP_LAYER           = "snapLayer";
    public static final String TAG_TOOL_LAYER           = "toolLayer";
    public static final String TAG_CONTROL_LAYER        = "controlLayer";
    public static final String TAG_DATA_LAYER           = "dataLayer";

    public static final String DOCKFRAME_CANVAS         = "canvasFrame";
    public static final String DOCKFRAME_SESSION        = "sessionFrame";
    public static final String DOCKFRAME_TOOLS          = "toolsFrame";
    
    public static final String BUTTONGROUP_TOOLS        = "toolsBG";
    
    /**
     * The positions ascend as 0, 1, 1001 and 1002, which leaves 999 values between the data
     * position and the over-data position.
     */
    public static final Integer POSITION_BACKGROUND_LAYERS  = 0;
    public static final Integer POSITION_DATA_LAYERS        = 1;
    public static final Integer POSITION_OVERDATA_LAYERS    = 1001;
    public static final Integer POSITION_OVERHEAD_LAYERS    = 1002;

}
