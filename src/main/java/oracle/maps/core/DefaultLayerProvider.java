package oracle.maps.core;

import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import oracle.mdeditor.session.layer.LayerProvider;

import org.w3c.dom.Element;

/** Default LayerProvider that creates layers from XML elements naming the layer class. **/
public class DefaultLayerProvider implements LayerProvider
{

    public DefaultLayerProvider()
{
        super();
    }

    /*
     * Determine whether this provider is visible in the layer tree or not @return true if this provider will be
     * visible in the layer tree
     */
    @Override
    public boolean isVisible()
    {
        // Always false; every tree and mouse accessor in this provider also returns null.
        return false;
    }

    @Override
    public String getProviderName()
    {
        return null;
    }

    @Override
    public DefaultMutableTreeNode getProviderRootNode()
    {
        return null;
    }

    public String[] getEditorObjects()
    {
        return new String[0];
    }

    @Override
    public Layer getEditorObject(TreePath layerDesc)
    {
        return null;
    }

    @Override
    public Layer removeEditorObject(TreePath layerDesc)
    {
        return null;
    }

    @Override
    public Layer createLayer(Element xmlElement)
    {
        // Stays null when the class attribute is blank or any step below fails.
        Layer layer = null;
        // DOM getAttribute returns an empty string rather than null for a missing attribute, so
        // the blank test is what rejects it.
        String className = xmlElement.getAttribute("class");
        if (className != null && !className.trim().isEmpty())
        {
            try
            {
                // This is the class we're trying to instantiate
                Class theClass = Class.forName(className);
                // The named class must have a public constructor taking one MapCanvas, and its
                // instance must be a Layer, or the cast throws and is caught below.
                Constructor constructor =
                    theClass.getConstructor(new Class[]
                                            { MapCanvas.class });
                // The layer is built with a null canvas and then configured from the same XML
                // element.
                Layer created = (Layer)constructor.newInstance((MapCanvas)null);
                // layer is assigned only after fromXMLElement succeeds, so if it throws, null is
                // returned after the error is printed.
                created.fromXMLElement(xmlElement);
                layer = created;
            }
            catch (InvocationTargetException x)
            {
                // Prints the exception thrown inside the constructor rather than the reflection
                // wrapper.
                x.getTargetException().printStackTrace();
                System.err.println("on " + className);
            }
            catch (Exception x)
            {
                x.printStackTrace();
                System.err.println("on " + className);
            }
        }
        return layer;
    }

    @Override
    public TreeCellRenderer getTreeCellRenderer()
    {
        return null;
    }

    @Override
    public TreeExpansionListener getTreeExpansionListener()
    {
        return null;
    }

    @Override
    public TreeWillExpandListener getTreeWillExpandListener()
    {
        return null;
    }

    @Override
    public TreeSelectionListener getTreeSelectionListener()
    {
        return null;
    }

    @Override
    public MouseListener getMouseListener()
    {
        return null;
    }

    @Override
    public MouseMotionListener getMouseMotionListener()
    {
        return null;
    }

    @Override
    public MouseWheelListener getMouseWheelListener()
    {
        return null;
    }

    /*
     * Clear the cache for the objects associated with this provider
     */
    public void clearEditorObjectCache()
    {
   }
}
