/*
 * Shows two geometries side by side as 64x64 red thumbnails, with a radio button under each, so
 * the user can choose which part becomes the new feature. Each thumbnail is drawn by scaling the
 * geometry's bounding box into the image through an XFViewPort transform. Clicking a button
 * records 1 or 2, and getLastSelected returns that value.
 */
package oracle.mdeditor.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import oracle.mdeditor.ui.resources.MessagesBundle;
import oracle.sdovis.XFViewPort;
import oracle.sdovis.style.StyleColor;
import oracle.spatial.geometry.JGeometry;

public class NewGeomSelectPanel extends JPanel
{
    /**
     * Stays -1 until a button is clicked; setSelected on the first button fires no ActionEvent, so
     * -1 is returned while that preselected choice is left untouched.
     */
    int lastSelected=-1;
    
    /** Creates a new instance of NewGeomSelectPanel */
    public NewGeomSelectPanel(JGeometry part1,JGeometry part2)
    {
        JLabel selfeatLabel=new JLabel(MessagesBundle.getMessage("Part_tobe_new_feature"));
        
        Image icon1=generateGeometryIcon(new StyleColor(Color.RED,Color.RED),part1);
        // A null thumbnail gives a label with no icon rather than failing.
        JLabel jPanel1=new JLabel(icon1==null?null:new ImageIcon(icon1));
        
        Image icon2=generateGeometryIcon(new StyleColor(Color.RED,Color.RED),part2);
        JLabel jPanel2=new JLabel(icon2==null?null:new ImageIcon(icon2));
        
        JRadioButton firstRButton = new JRadioButton();
        firstRButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                lastSelected=1;
            }
            });

        JRadioButton secondRButton = new JRadioButton();
        secondRButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                lastSelected=2;
            }
            });

        
        ButtonGroup bg = new ButtonGroup();
        bg.add(firstRButton);
        bg.add(secondRButton);
        firstRButton.setSelected(true);
        
        setLayout(new GridBagLayout());
        // The prompt spans both columns; thumbnails sit in row 1 and their radio buttons right
        // below in row 2.
        add(selfeatLabel, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0
             ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));    
        add(jPanel1, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
             ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));    
        add(jPanel2, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
             ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));    
        add(firstRButton, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
             ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 10, 0), 0, 0));    
        add(secondRButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
             ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 10, 0), 0, 0));    
        
    }
        
    
    public int getLastSelected()
    {
        return lastSelected;
    }

    
    /**
     * Returns null for a null style or geometry, or when painting throws; otherwise a white 64x64
     * RGB image with the geometry drawn in the style.
     */
    private Image generateGeometryIcon(StyleColor sty,JGeometry geom)
    {
       Image img=null;
        
       if (sty==null||geom==null)
           return null;
      
       int width=64;
       int height=64;
       
       // create a buffered image for drawing
       img=new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
       // paint a white background
       Graphics2D g2=(Graphics2D)img.getGraphics();
       g2.setColor(Color.white);
       g2.fillRect(0,0,width,height);
       // calculate the viewport for XFViewport rendering
       XFViewPort mXFViewPort=new XFViewPort();
       // set device view port with 2 pixel padding
       mXFViewPort.setDeviceView(new Rectangle2D.Double(2.0,2.0,width-4.0,height-4.0));
       double[] mbr=geom.getMBR();
       
       // The MBR array holds all minimum coordinates, then all maximum ones, so index length/2 is
       // max x for any dimension. Example: [10, 20, 30, 60] gives dx 20 and dy 40; a 3D [x1, y1,
       // z1, x2, y2, z2] gives x2 - x1 and y2 - y1.
       double dx=mbr[mbr.length/2]-mbr[0];
       double dy=mbr[mbr.length/2+1]-mbr[1];
    
       mXFViewPort.setStrict(true);
    
       // Maps the geometry's bounding box onto the 60x60 device area inset by 2 pixels.
       mXFViewPort.setDataView(new Rectangle2D.Double(mbr[0],mbr[1],dx,dy));
       // calculate the transformation
       AffineTransform mAT=mXFViewPort.getAffineTransform();
       // generate a shape based on the transformation
       Shape shp=geom.createShape(mAT,true);
    
       try 
       {
           // On a painting failure the partly drawn image is flushed and null is returned, so the
           // caller shows an empty label.
           sty.apply(null,g2,shp,geom.getType(),null);
       }
       catch(Exception ex)
       {
           img.flush();
           img=null;
           return img;
       }
       finally
       {
           // Runs on both the success and the failure path, so the graphics context is always
           // released.
           g2.dispose();
       }
       return img;
    }    
}
