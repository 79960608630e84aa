/*
 * Builds a map navigation panel: eight pan buttons in a 3x3 grid with an empty centre, and zoom-in
 * and zoom-out buttons stacked below in the middle column. A vertical zoom slider sits between the
 * zoom buttons only if slideBarEnabled is true when the constructor runs. The panel attaches no
 * behaviour of its own. Callers wire each button through addActionListener4Button, using the
 * BUTTON_* keys that the constructor registers in mapButtons. The inner OMSliderUI paints the
 * slider with an image thumb, ticks shifted left and a single-line track.
 */
package oracle.mdeditor.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Hashtable;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

import oracle.maps.core.MapCanvas;
import oracle.mdeditor.resources.icons.Icons;

public class MapNavigationPanel extends JPanel 
{
    

    /**
     * Keys accepted by addActionListener4Button; the constructor maps each one to exactly one
     * button in mapButtons.
     */
    public static String BUTTON_LEFT="left";
    public static String BUTTON_RIGHT="right";
    public static String BUTTON_UP="up";
    public static String BUTTON_DOWN="down";
    public static String BUTTON_UPLEFT="upleft";
    public static String BUTTON_UPRIGHT="upright";
    public static String BUTTON_DOWNLEFT="downleft";
    public static String BUTTON_DOWNRIGHT="downright";
    public static String BUTTON_ZOOMIN="zoomin";
    public static String BUTTON_ZOOMOUT="zoomout";
    
    /**
     * Key-to-button lookup, filled once in the constructor; a Hashtable rejects null keys, so a
     * null key passed to get throws NullPointerException.
     */
    protected Hashtable<String,AbstractButton> mapButtons=new Hashtable<String,AbstractButton>();
    
    private MapCanvas drawPanel=null;
    
    private GridBagLayout layout=new GridBagLayout();
    private JButton left=new JButton(Icons.getIcon("pan_west.gif"));
    private JButton right=new JButton(Icons.getIcon("pan_east.gif"));
    private JButton up=new JButton(Icons.getIcon("pan_north.gif"));
    private JButton down=new JButton(Icons.getIcon("pan_south.gif"));
    private JButton upleft=new JButton(Icons.getIcon("pan_nw.gif"));
    private JButton upright=new JButton(Icons.getIcon("pan_ne.gif"));
    private JButton downleft=new JButton(Icons.getIcon("pan_sw.gif"));
    private JButton downright=new JButton(Icons.getIcon("pan_se.gif"));
    private JButton zoomin=new JButton(Icons.getIcon("nav_zoomin.gif"));
    private JButton zoomout=new JButton(Icons.getIcon("nav_zoomout.gif"));
    /**
     * Same ten buttons as the fields above; used only by the constructor's styling loop.
     */
    private JButton buttons[]={left,right,up,down,upleft,upright,downleft,downright,zoomin,zoomout};
    

    private boolean slideBarEnabled=false;
    
    /**
     * Returned by getPanShift; nothing shown changes it, so it stays 100.
     */
    private int panDelta=100;
    
    /**
     * Initial value 50 in the 0 to 100 range; with tick spacing 5 there are 21 ticks (0, 5, ...,
     * 100), and snapToTicks keeps the value on a multiple of 5.
     */
    private int sliderValue=50;
    private int tickSpacing=5;
    private JSlider slideBar=new JSlider(JSlider.VERTICAL,0,100,sliderValue);
    
    /** Creates a new instance of MapNavigationPanel */
    public MapNavigationPanel() 
    {
        int i,adjustXPadding,adjustYPadding;

        setLayout(layout);
        mapButtons.put(BUTTON_LEFT, left);
        mapButtons.put(BUTTON_RIGHT,right);
        mapButtons.put(BUTTON_UP,up);
        mapButtons.put(BUTTON_DOWN,down);
        mapButtons.put(BUTTON_UPLEFT,upleft);
        mapButtons.put(BUTTON_UPRIGHT,upright);
        mapButtons.put(BUTTON_DOWNLEFT,downleft);
        mapButtons.put(BUTTON_DOWNRIGHT,downright);
        mapButtons.put(BUTTON_ZOOMIN,zoomin);
        mapButtons.put(BUTTON_ZOOMOUT,zoomout);  
        
        // Removes the border and background from every button so only the icon shows over the
        // panel, and gives them all a shared component name.
        for(i=0;i<buttons.length;i++)
        {
            JButton cB=buttons[i];
            cB.setBorderPainted(false);
            cB.setOpaque(false);
            cB.setName("MapNavPanelButton");
        }
        
        slideBar.setOpaque(false);
        // The custom UI is installed before the tick settings, so the calls below apply to the
        // slider that OMSliderUI paints.
        slideBar.setUI(new OMSliderUI(slideBar));
        slideBar.setMajorTickSpacing(tickSpacing);
        slideBar.setPaintTicks(true);
        slideBar.setSnapToTicks(true);
        
        // You need to adjust these to get the layout to look right per the design
        adjustXPadding=0;
        // A negative ipady makes GridBagLayout size each button 7 pixels shorter than its minimum
        // height, which packs the rows closer; weightx 1.0 on every cell splits extra width evenly
        // across the three columns.
        adjustYPadding=-7;        
        // -- up 
        add(upleft,new GridBagConstraints(0,0,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,0,0,0),
                                          adjustXPadding,adjustYPadding));
        add(up,new GridBagConstraints(1,0,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,0,0,0),
                                      adjustXPadding,adjustYPadding));
        add(upright,new GridBagConstraints(2,0,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,0,0,0),
                                           adjustXPadding,adjustYPadding));
        // -- middle
        add(left,new GridBagConstraints(0,1,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,0,0,0),
                                        adjustXPadding,adjustYPadding));
        // Column 1 of row 1 gets no component, leaving the gap between the left and right buttons.
        add(right,new GridBagConstraints(2,1,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,0,0,0),
                                         adjustXPadding,adjustYPadding));
        // -- bottom
        add(downleft,new GridBagConstraints(0,2,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,0,0,0),
                                            adjustXPadding,adjustYPadding));
        add(down,new GridBagConstraints(1,2,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,0,0,0),
                                        adjustXPadding,adjustYPadding));
        // The zoom controls use column 1, rows 3 to 5. Without the slider, row 4 is empty and no
        // cell has vertical weight, so the grid keeps its preferred height. With the slider, its
        // weighty of 1.0 makes it take all extra height.
        add(downright,new GridBagConstraints(2,2,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,0,0,0),
                                             adjustXPadding,adjustYPadding));
        // -- zoom in 
        add(zoomin,new GridBagConstraints(1,3,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,0,0,0),
                                            adjustXPadding,adjustYPadding));
        // -- slide bar
        if (slideBarEnabled)
            add(slideBar,new GridBagConstraints(1,4,1,1,1.0,1.0,GridBagConstraints.CENTER,
                                                GridBagConstraints.VERTICAL,new Insets(0,0,0,0),0,0));
        
        // -- zoom out
        add(zoomout,new GridBagConstraints(1,5,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,0,0,0),
                                            adjustXPadding,adjustYPadding));
    }
    
    /**
     * Only stores the reference; no listener is attached and no layout changes.
     */
    public void setDrawPanel(MapCanvas drawPanel)
    {
        this.drawPanel=drawPanel;
    }
    
    /**
     * Slider look for the zoom bar; only paintTrack checks the orientation, and the other
     * overrides apply to either one.
     */
    private class OMSliderUI extends BasicSliderUI 
    {
        private Image im =null;
        
        public OMSliderUI(JSlider slider) 
        {
            super(slider);
        }
        
        /** 
         * How to draw the knob that the slider moves;
         */
        @Override
        public void paintThumb(Graphics g) 
        {
            try
            {
                // The thumb image is re-read from the icon resources on every paint and drawn 7
                // pixels right of the thumb box. Any exception, such as a missing resource or a
                // read failure, falls back to the default thumb.
                URL url=new URL(Icons.class.getResource("nav_zoomslider.gif"),"nav_zoomslider.gif");
                im = ImageIO.read(url);
                g.drawImage(im,thumbRect.x+7,thumbRect.y, null);
                        
            }
            catch(Exception e)
            {
                super.paintThumb(g);
            }
        }
        
        /**  
         *  No focus indicator is drawn.
         */
        @Override
        public void paintFocus(Graphics g) 
        {   // no op
        }
        
        @Override
        public void paintTicks(Graphics g)
        {
            // Shifts the tick marks 10 pixels left, then restores the origin so later painting in
            // the same Graphics is not offset.
            g.translate(-10,0);
            super.paintTicks(g);
            g.translate(10,0);
        }
        
        @Override
        public void paintTrack(Graphics g) 
        {
            Rectangle trackBounds = trackRect;
            int cx=0, ch=0;
            
            // The whole track is drawn 4 pixels to the right; the matching translate at the end
            // undoes it for either orientation.
            g.translate(4,0);
            if ( slider.getOrientation() == JSlider.HORIZONTAL ) 
            {
                super.paintTrack(g);
            } 
            else 
            {
                cx = (trackBounds.width / 2) - 2;
                ch = trackBounds.height;
                
                g.translate( trackBounds.x + cx, trackBounds.y );
                
                g.setColor(Color.black);
                g.drawLine(1, 1, 1, ch-2);
                
                g.translate( -(trackBounds.x + cx), -(trackBounds.y) );
            }
            
            g.translate(-4,0);
        }        
    }  
    
    /**
     * An unknown key is ignored without error; several listeners may be added to the same button.
     */
    public void addActionListener4Button(String button,ActionListener al)
    {
        AbstractButton ab=mapButtons.get(button);
        if (ab==null)
            return;
        ab.addActionListener(al);
    }
    
    public int getPanShift()
    {
        return panDelta;
    }
}
