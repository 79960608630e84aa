/*
 * Drives MapUndoManager with logging edits to check that a change block is undone and redone as a
 * unit, and that empty or unmatched blocks leave nothing behind. A final case clicks a pen tool
 * twice on the same spot on a canvas and checks that one undo clears the line it started.
 */
package oracle.maps.core;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotUndoException;
import oracle.maps.layer.BasicLayer;
import oracle.maps.tools.PenTool;
import org.junit.jupiter.api.Test;

/** Undo/redo of the editor: a block of edits is undone and redone as one step. */
class MapUndoManagerTest {

    /**
     * Writes each undo and redo to a shared log so the order can be checked; the super calls keep
     * the base class's state checks.
     */
    static class Step extends AbstractUndoableEdit {
        final List<String> log; final String name;
        Step(List<String> log, String name) { this.log = log; this.name = name; }
        public void undo() { super.undo(); log.add("undo " + name); }
        public void redo() { super.redo(); log.add("redo " + name); }
    }

    @Test
    void blockIsUndoneAndRedoneAsOneStep() {
        List<String> log = new ArrayList<>();
        MapUndoManager um = new MapUndoManager();
        int[] notified = {0};
        um.addChangeListener(e -> notified[0]++);
        um.addEdit(new Step(log, "first"));
        um.startChangeBlock("move");
        um.addEdit(new Step(log, "a"));
        um.addEdit(new Step(log, "b"));
        // Undo is refused while the block is still open.
        assertThrows(CannotUndoException.class, um::undo);
        um.endChangeBlock("move");
        // The listener is notified twice in all, not once for each added edit.
        assertEquals(2, notified[0]);

        um.undo();
        // The block's edits are undone in reverse order, b before a, and redone below in order, a
        // before b.
        assertEquals(List.of("undo b", "undo a"), log);
        um.redo();
        assertEquals(List.of("undo b", "undo a", "redo a", "redo b"), log);
        um.undo();
        // The first undo takes back the whole block and the second the lone edit before it, which
        // leaves nothing to undo.
        um.undo();
        assertEquals("undo first", log.get(log.size() - 1));
        assertFalse(um.canUndo());
    }

    @Test
    void emptyBlockLeavesNoEditAndUnmatchedEndIsIgnored() {
        MapUndoManager um = new MapUndoManager();
        // Ending a block that was never started returns null.
        assertNull(um.endChangeBlock("none"));
        um.startChangeBlock("empty");
        // A block with no edits returns null and adds nothing to the manager.
        assertNull(um.endChangeBlock("empty"));
        assertEquals(0, um.getNumberOfEdits());
    }

    @Test
    void repeatedPenClickIsUndoneWithItsPoint() throws Exception {
        MapCanvas canvas = new MapCanvas();
        canvas.setSize(400, 200);
        EventQueue.invokeAndWait(() -> { });
        canvas.getMapRegion().setDataWindow(new Rectangle2D.Double(0, 0, 200, 100));
        BasicLayer target = new BasicLayer(canvas);
        canvas.getLayerManager().add(target);
        canvas.getLayerManager().tag(target, "targetLayer");
        PenTool pen = new PenTool(canvas);
        pen.setModifier(PenTool.PENLINE);
        // the second click on the same spot adds no point, so it leaves nothing to undo
        for (int i = 0; i < 2; i++)
            pen.handleEvent(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, 0, 0, 40, 50, 1, false, MouseEvent.BUTTON1));
        MapUndoManager um = canvas.getUndoManager();
        // One undo removes the single point and ends the pen's line, so the tool is no longer in
        // action.
        um.undo();
        assertFalse(pen.isInAction());
        assertFalse(um.canUndo());
    }
}
