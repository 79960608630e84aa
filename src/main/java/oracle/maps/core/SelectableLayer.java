/*
 * Declares selection queries and changes over a layer's own geo objects, with registration of
 * listeners for selection changes.
 */
package oracle.maps.core;

import java.util.List;

/**
 *
 * A Layer that manages the selection of its own GeoObjects.
 *
 */
public interface SelectableLayer extends GeoObjectLayer
{
    boolean isSelected(GeoObject obj);
    boolean clearSelection();
    int numSelected();
    List<GeoObject> getSelection();
    List<GeoObject> getSelection(GeoObject obj);
    boolean setSelection(List<GeoObject> objList);
    boolean select(List<GeoObject> objList);
    boolean unselect(List<GeoObject> objList);
    /**
     * Registered listeners are called through selectionChanged with a SelectionEvent.
     */
    void addSelectionListener(SelectionListener l);
    void removeSelectionListener(SelectionListener l);
}
