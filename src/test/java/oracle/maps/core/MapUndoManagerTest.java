package oracle.maps.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotUndoException;
import org.junit.jupiter.api.Test;

/** Undo/redo of the editor: a block of edits is undone and redone as one step. */
class MapUndoManagerTest {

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
        assertThrows(CannotUndoException.class, um::undo);
        um.endChangeBlock("move");
        assertEquals(2, notified[0]);

        um.undo();
        assertEquals(List.of("undo b", "undo a"), log);
        um.redo();
        assertEquals(List.of("undo b", "undo a", "redo a", "redo b"), log);
        um.undo();
        um.undo();
        assertEquals("undo first", log.get(log.size() - 1));
        assertFalse(um.canUndo());
    }

    @Test
    void emptyBlockLeavesNoEditAndUnmatchedEndIsIgnored() {
        MapUndoManager um = new MapUndoManager();
        assertNull(um.endChangeBlock("none"));
        um.startChangeBlock("empty");
        assertNull(um.endChangeBlock("empty"));
        assertEquals(0, um.getNumberOfEdits());
    }
}
