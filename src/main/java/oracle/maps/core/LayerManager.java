/*
 * Keeps an ordered set of map layers for one canvas, where each layer has an integer position and
 * optional string tags, and layers sharing a position form a contiguous group in ascending
 * position order. Storage is a circular doubly linked list around a sentinel header, plus a
 * TreeMap from each position to the first node of its group and a HashMap from layer to node.
 * Every insert and removal goes through addBefore and the private remove, which keep these three
 * structures consistent. Adding a layer subscribes the manager to the layer's property, selection
 * and edit events and passes them on to the manager's own listeners. Structural changes are
 * announced to change listeners as LayerManagerEvents. Views from subSet and filterSet are new
 * managers filled without events, and toXMLElement and fromXMLElement write and rebuild the set
 * through layer providers.
 */
package oracle.maps.core;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import oracle.mdeditor.session.layer.LayerProvider;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class LayerManager implements Collection<Layer>, EditChangeListener, SelectionListener, PropertyChangeListener {

  /**
   * Handle over one list node, returned by the entry iterators; it reads the live node, so
   * position and layer follow later swaps, while getTags hands out a fresh copy on each call.
   */
  public static final class Entry {

    private final LinkedEntry<Integer, Layer> e;

    public Entry(LinkedEntry<Integer, Layer> e) {
      this.e = e;
    }

    public Integer getPosition() {
      return e.position;
    }

    public Layer getLayer() {
      return e.element;
    }

    public Collection<String> getTags() {
      // A node that was never tagged has a null set; callers get an empty set instead, and edits
      // to the returned set never reach the manager.
      return e.tags == null ? new TreeSet<String>() : new TreeSet<String>(e.tags);
    }
  }

  /**
   * Node of the circular list. Its tags are created lazily by tag, and the private remove sets its
   * links and fields to null after unlinking it.
   */
  private class LinkedEntry<P, Q> {
    LinkedEntry<P, Q> previous = null;
    LinkedEntry<P, Q> next = null;
    P position = null;
    Q element = null;
    TreeSet<String> tags = null;

    LinkedEntry(P position, Q element, TreeSet<String> tags, LinkedEntry<P, Q> next, LinkedEntry<P, Q> previous) {
      this.position = position;
      this.element = element;
      this.tags = tags;
      this.next = next;
      this.previous = previous;
    }
  }

  /**
   * Walks nodes from a starting node; the field next is the node the following next() call
   * returns, and reaching the header ends forward travel. Starting at the header leaves nothing
   * ahead but, on a non-empty list, the last node behind.
   */
  private class EntryIterator implements java.util.ListIterator<Entry> {

    LinkedEntry<Integer, Layer> next = null;

    public EntryIterator(LinkedEntry<Integer, Layer> linkedEntry) {
      this.next = linkedEntry;
    }

    @Override
    public boolean hasNext() {
      return next != null && next != header;
    }

    @Override
    public Entry next() {
      // The current node is wrapped before advancing, so the caller sees the node the cursor stood
      // on.
      Entry result = new Entry(next);
      next = next.next;
      return result;
    }

    @Override
    public boolean hasPrevious() {
      // Backward travel stops once the node before the cursor is the header, so the first element
      // is the last one returned.
      return next != null && next.previous != header;
    }

    @Override
    public Entry previous() {
      Entry result = new Entry(next.previous);
      next = next.previous;
      return result;
    }

    /**
     * Index queries and changes through the iterator are unsupported; positions are not list
     * indexes.
     */
    @Override
    public int nextIndex() {
      throw new UnsupportedOperationException();
    }

    @Override
    public int previousIndex() {
      throw new UnsupportedOperationException();
    }

    @Override
    public void set(Entry e) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void add(Entry e) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Same traversal as EntryIterator, exposing only the layer of each node.
   */
  private class LayerIterator implements ListIterator<Layer> {

    EntryIterator itr = null;

    public LayerIterator(LinkedEntry<Integer, Layer> linkedEntry) {
      this.itr = new EntryIterator(linkedEntry);
    }

    @Override
    public boolean hasNext() {
      return itr.hasNext();
    }

    @Override
    public Layer next() {
      return itr.next().getLayer();
    }

    @Override
    public boolean hasPrevious() {
      return itr.hasPrevious();
    }

    @Override
    public Layer previous() {
      return itr.previous().getLayer();
    }

    @Override
    public void set(Layer e) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void add(Layer e) {
      throw new UnsupportedOperationException();
    }

    @Override
    public int nextIndex() {
      throw new UnsupportedOperationException();
    }

    @Override
    public int previousIndex() {
      throw new UnsupportedOperationException();
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Swaps the directions of EntryIterator. Built on the header, the first next() yields
   * header.previous, the last node. For a list A,B it yields B, then A, then stops because
   * A.previous is the header.
   */
  private class DescendingEntryItrtr extends EntryIterator {
    public DescendingEntryItrtr(LinkedEntry<Integer, Layer> linkedEntry) {
      super(linkedEntry);
    }

    @Override
    public boolean hasNext() {
      return super.hasPrevious();
    }

    @Override
    public Entry next() {
      return super.previous();
    }

    @Override
    public boolean hasPrevious() {
      return super.hasNext();
    }

    @Override
    public Entry previous() {
      return super.next();
    }
  }

  /**
   * Descending counterpart for layers, with the same swap of directions.
   */
  private class DescendingItrtr extends LayerIterator {
    public DescendingItrtr(LinkedEntry<Integer, Layer> linkedEntry) {
      super(linkedEntry);
    }

    @Override
    public boolean hasNext() {
      return super.hasPrevious();
    }

    @Override
    public Layer next() {
      return super.previous();
    }

    @Override
    public boolean hasPrevious() {
      return super.hasNext();
    }

    @Override
    public Layer previous() {
      return super.next();
    }
  }

  /**
   * Accepts a layer only when its tag set contains every requested tag; p is the {position, tags}
   * array that filterSet builds.
   */
  private class TagFilter implements Filter<Layer> {

    private String[] tags = null;

    public TagFilter(String[] tags) {
      this.tags = tags;
    }

    public TagFilter(String tag) {
      this.tags = new String[] { tag };
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean accept(Layer l, Object[] p) {
      // Layers never tagged carry a null set and are rejected, even when the requested tag array
      // is empty.
      if (p[1] == null)
        return false;
      TreeSet<String> pt = (TreeSet<String>)p[1];
      for (String tag : tags) {
        if (!pt.contains(tag))
          return false;
      }
      return true;
    }
  }

  /**
   * Matches layers whose getName equals the given name exactly; a layer with a null name never
   * matches.
   */
  private class NameFilter implements Filter<Layer> {

    private String name = null;

    public NameFilter(String name) {
      this.name = name;
    }

    @Override
    public boolean accept(Layer l, Object[] p) {
      return l.getName() != null && l.getName().equals(name);
    }
  }

  /**
   * Canvas that added layers are attached to; setMapCanvas keeps it non-null.
   */
  protected MapCanvas canvas = null;
  /**
   * Maps each position to the first node of its group; ceilingEntry and higherEntry on it find
   * group boundaries for inserts, lookups and ranges. A key is present only while at least one
   * node carries that position.
   */
  protected TreeMap<Integer, LinkedEntry<Integer, Layer>> positionStartMap = new TreeMap<Integer, LinkedEntry<Integer, Layer>>();
  /**
   * Index from layer to node; it defines membership and size, and moveUp and moveDown rewrite it
   * after swapping layers between nodes.
   */
  protected HashMap<Layer, LinkedEntry<Integer, Layer>> entries = new HashMap<Layer, LinkedEntry<Integer, Layer>>();
  /**
   * Sentinel with null position and element. header.next is the first node and header.previous the
   * last; on an empty list both point back to the header.
   */
  protected LinkedEntry<Integer, Layer> header = new LinkedEntry<Integer, Layer>(null, null, null, null, null);
  /**
   * Holds selection, edit and change listeners together, told apart by the class key stored with
   * each.
   */
  protected EventListenerList listenerList = new EventListenerList();
  protected PropertyChangeSupport propChangeSupport = new PropertyChangeSupport(this);

  public LayerManager(final MapCanvas canvas) {
    setMapCanvas(canvas);
    // Closing the ring on the sentinel lets inserts and removals relink neighbours without null
    // checks.
    header.next = header.previous = header;
  }

  public LayerManager(final MapCanvas canvas, final Collection<? extends Layer> lm) {
    this(canvas);
    addAll(lm);
  }

  @Override
  public synchronized boolean add(final Layer layer) {
    // Without a position the layer joins the end of the last group, or position 1 when the manager
    // is empty.
    return addLast(layer, null, null, true);
  }

  public synchronized boolean add(final Layer layer, final Integer position) {
    return addLast(layer, position, null, true);
  }

  public synchronized boolean addFirst(final Layer layer) {
    return addFirst(layer, null, null, true);
  }

  public synchronized boolean addFirst(final Layer layer, Integer position) {
    return addFirst(layer, position, null, true);
  }

  /**
   * Puts the layer at the front of its position group. ceilingEntry finds the first node whose
   * position is at least the target, and the new node is linked before it. With groups 1:[A,B] and
   * 3:[C], addFirst(E,1) links E before A and moves key 1 to E, while addFirst(E,2) links E before
   * C and creates key 2. A null layer or one already present returns false.
   */
  private synchronized boolean addFirst(final Layer layer, Integer position, final TreeSet<String> tags, final boolean fireEvent) {
    if (layer != null && !contains(layer)) {
      // A missing position defaults to the smallest present one, so the layer goes to the very
      // front.
      if (position == null) {
        if (isEmpty())
          position = 1; // Start with 1
        else
          position = positionStartMap.firstKey();
      }
      LinkedEntry<Integer, Layer> startPos = header;
      final Map.Entry<Integer, LinkedEntry<Integer, Layer>> ceiling = positionStartMap.ceilingEntry(position);
      if (ceiling != null)
        startPos = ceiling.getValue();

      if (addBefore(position, layer, tags, startPos, fireEvent) != null)
        return true;
    }
    return false;
  }

  public synchronized boolean addLast(final Layer layer) {
    return addLast(layer, null, null, true);
  }

  public synchronized boolean addLast(final Layer layer, Integer position) {
    return addLast(layer, position, null, true);
  }

  /**
   * Puts the layer at the end of its position group. higherEntry finds the start of the next
   * larger position, or the header, and the new node is linked before it. With groups 1:[A,B] and
   * 3:[C], addLast(D,1) links D between B and C and leaves the map unchanged, while addLast(D,5)
   * links D before the header.
   */
  private synchronized boolean addLast(final Layer layer, Integer position, final TreeSet<String> tags, final boolean fireEvent) {
    if (layer != null && !contains(layer)) {
      // A missing position defaults to the largest present one, so the layer goes to the very end.
      if (position == null) {
        if (isEmpty())
          position = 1; // Start with 1
        else
          position = positionStartMap.lastKey();
      }
      LinkedEntry<Integer, Layer> startPos = header;
      final Map.Entry<Integer, LinkedEntry<Integer, Layer>> ceiling = positionStartMap.higherEntry(position); // We want higher than existing position

      if (ceiling != null)
        startPos = ceiling.getValue();

      if (addBefore(position, layer, tags, startPos, fireEvent) != null)
        return true;
    }
    return false;
  }

  public synchronized Layer removeFirst() {
    // On an empty list header.next is the header, which the private remove rejects, so null is
    // returned.
    return remove(header.next, true);
  }

  public synchronized Layer removeFirst(Integer position) {
    // Removes the first node of the group, or returns null when that position has no group.
    return remove(positionStartMap.get(position), true);
  }

  public synchronized Layer removeLast() {
    return remove(header.previous, true);
  }

  /**
   * The node before the next higher group, or before the header, is this group's last node only if
   * it carries this position; otherwise no group exists and null is returned.
   */
  public synchronized Layer removeLast(final Integer position) {
    LinkedEntry<Integer, Layer> high = header;
    final Map.Entry<Integer, LinkedEntry<Integer, Layer>> mh = positionStartMap.higherEntry(position); // We want higher than existing position
    if (mh != null)
      high = mh.getValue();
    if (!position.equals(high.previous.position))
      return null;

    return remove(high.previous, true);
  }

  /**
   * Walks from the front with a counter starting at -1, so the loop reads i+1 layers and keeps the
   * last one; for i=0 it reads once and returns the first layer.
   */
  public synchronized Layer get(final int i) {
    if (i < 0 || i >= size())
      throw new IndexOutOfBoundsException("Index [" + i + "] out of bounds 0-" + (size() - 1));
    Layer res = null;
    final Iterator<Layer> itr = iterator();
    for (int c = -1; c < i && itr.hasNext();c++)
      res = itr.next();
    return res;
  }

  public synchronized Layer getFirst() {
    // Returns null on an empty list, since header.element is null.
    return header.next.element;
  }

  public synchronized Layer getFirst(final Integer position) {
    Layer result = null;
    final LinkedEntry<Integer, Layer> e = positionStartMap.get(position);
    if (e != null)
      result = e.element;

    return result;
  }

  public synchronized Layer getLast() {
    return header.previous.element;
  }

  /**
   * Same boundary test as removeLast(Integer), but it reads the layer instead of removing it.
   */
  public synchronized Layer getLast(final Integer position) {
    LinkedEntry<Integer, Layer> high = header;
    final Map.Entry<Integer, LinkedEntry<Integer, Layer>> mh = positionStartMap.higherEntry(position); // We want higher than existing position
    if (mh != null)
      high = mh.getValue();
    if (!position.equals(high.previous.position))
      return null;

    return high.previous.element;
  }

  @Override
  public synchronized boolean addAll(Collection<? extends Layer> c) {
    boolean changed = false;
    if (c instanceof LayerManager) {
      final LayerManager lm = (LayerManager)c;
      for (LinkedEntry<Integer, Layer> e = lm.header.next;e != lm.header;e = e.next) {
        if (addLast(e.element, e.position, e.tags, true))
          changed = true;
      }
    }
    else {
      for (final Layer l : c)
        if (addLast(l))
          changed = true;
    }
    return changed;
  }

  public synchronized boolean tag(final Layer layer, final String tag) {
    return tag(layer, new String[] { tag });
  }

  /**
   * Creates the tag set on first use and collects only newly added tags, so repeating an existing
   * tag adds nothing. One LAYER_TAGGED event lists the new tags; an unknown layer or no new tags
   * returns false and fires nothing.
   */
  public synchronized boolean tag(final Layer layer, final String[] tags) {
    final ArrayList<String> added = new ArrayList<String>(tags.length);
    final LinkedEntry<Integer, Layer> e = entry(layer);
    if (e != null) {
      if (e.tags == null)
        e.tags = new TreeSet<String>();
      for (final String tag : tags)
        if (e.tags.add(tag))
          added.add(tag);
    }
    if (added.size() > 0)
      fireStateChanged(new LayerManagerEvent(this, LayerManagerEvent.LAYER_TAGGED, layer, e.position, added));

    return added.size() > 0;
  }

  /**
   * Removes the tag from every layer, each layer firing its own LAYER_UNTAGGED event when it
   * changed; the result is true either way.
   */
  public synchronized boolean untag(final String tag) {
    final Iterator<Layer> itr = iterator();
    while (itr.hasNext())
      untag(itr.next(), tag);

    return true;

  }

  public synchronized boolean untag(final Layer layer, final String tag) {
    return untag(layer, new String[] { tag });
  }

  /**
   * Only tags actually present are collected, and layers without tags are skipped. A set emptied
   * here stays an empty set rather than becoming null, which equals treats as different.
   */
  public synchronized boolean untag(final Layer layer, final String[] tags) {
    final ArrayList<String> removed = new ArrayList<String>(tags.length);
    final LinkedEntry<Integer, Layer> e = entry(layer);
    if (e != null && e.tags != null && e.tags.size() > 0) {
      for (final String tag : tags)
        if (e.tags.remove(tag))
          removed.add(tag);
    }
    if (removed.size() > 0)
      fireStateChanged(new LayerManagerEvent(this, LayerManagerEvent.LAYER_UNTAGGED, layer, e.position, removed));

    return removed.size() > 0;
  }

  public synchronized Integer getPosition(final Layer layer) {
    Integer res = null;
    final LinkedEntry<Integer, Layer> e = entry(layer);
    if (e != null)
      res = e.position;
    return res;
  }

  /**
   * Returns null for an unknown layer, but an empty set for a known layer that was never tagged;
   * both results are copies.
   */
  public synchronized Collection<String> getTags(final Layer layer) {
    final LinkedEntry<Integer, Layer> e = entry(layer);
    if (e == null)
      return null;
    return e.tags != null ? new TreeSet<String>(e.tags) : new TreeSet<String>();
  }

  /**
   * Unlinks the layer and relinks it at the front of the target group with events off, so its
   * listeners stay registered and added or removed is not called again; its tags carry over. One
   * LAYER_POSITION_CHANGED event gives the requested and old positions, and the old one is
   * returned, or null for an unknown layer. A null request still places the layer at the smallest
   * position, but the event reports null.
   */
  public synchronized Integer setPositionFirst(final Layer layer, final Integer position) {
    Integer res = null;
    final LinkedEntry<Integer, Layer> e = entry(layer);
    if (e != null) {
      res = e.position;
      // Read before removal, because the private remove clears the node's fields.
      final TreeSet<String> tags = e.tags;
      remove(e, false);
      addFirst(layer, position, tags, false);
      fireStateChanged(new LayerManagerEvent(this, LayerManagerEvent.LAYER_POSITION_CHANGED, layer, position, res));
    }
    return res;
  }

  /**
   * Same as setPositionFirst, except that the layer goes to the end of the target group.
   */
  public synchronized Integer setPositionLast(final Layer layer, final Integer position) {
    Integer res = null;
    final LinkedEntry<Integer, Layer> e = entry(layer);
    if (e != null) {
      res = e.position;
      final TreeSet<String> tags = e.tags;
      remove(e, false);
      addLast(layer, position, tags, false);
      fireStateChanged(new LayerManagerEvent(this, LayerManagerEvent.LAYER_POSITION_CHANGED, layer, position, res));
    }
    return res;
  }

  /**
   * Swaps the layer's contents with the node above instead of relinking, so nodes keep their
   * places and only element, tags and sometimes position change; inside one group the start map
   * stays correct unchanged. Returns the layer's new position, or null when the layer is unknown,
   * already first, or would cross groups without crossPositions.
   */
  public synchronized Integer moveUp(final Layer layer, final boolean crossPositions) {
    final LinkedEntry<Integer, Layer> e = entry(layer);
    if (e != null) {
      if (e.previous == header)
        return null;
      // When crossing into the previous group the node is its own group's start, so that key is
      // dropped if the node was the group's only member, or handed to the following node
      // otherwise.
      if (!e.position.equals(e.previous.position)) {
        if (!crossPositions)
          return null;

        if (e.next == header || !e.position.equals(e.next.position))
          positionStartMap.remove(e.position);
        else
          positionStartMap.put(e.position, e.next);
      }
      final TreeSet<String> myTags = e.tags;
      final Integer oldPosition = e.position;
      e.element = e.previous.element;
      e.tags = e.previous.tags;
      // The lower node takes the upper group's position, so both swapped layers end up in that
      // group. With 1:[A,B] and 2:[C,D], moveUp(C,true) gives A,C,B at 1 and D at 2, and returns
      // 1.
      e.position = e.previous.position;
      e.previous.element = layer;
      e.previous.tags = myTags;
      // Both layers changed nodes, so the index is rewritten for each.
      entries.put(e.element, e);
      entries.put(e.previous.element, e.previous);
      fireStateChanged(new LayerManagerEvent(this, LayerManagerEvent.LAYER_POSITION_CHANGED, layer, e.position, oldPosition));
      return e.position;
    }
    return null;
  }

  /**
   * Mirror of moveUp using the following node: returns the new position, or null when the layer is
   * unknown, already last, or would cross groups without crossPositions.
   */
  public synchronized Integer moveDown(final Layer layer, final boolean crossPositions) {
    final LinkedEntry<Integer, Layer> e = entry(layer);
    if (e != null) {
      if (e.next == header)
        return null;
      // When crossing, the node is its group's last member; its key is dropped only if it was also
      // the first, and the node becomes the start of the next group because it takes that group's
      // position below.
      if (!e.position.equals(e.next.position)) {
        if (!crossPositions)
          return null;

        if (e.previous == header || !e.position.equals(e.previous.position))
          positionStartMap.remove(e.position);
        positionStartMap.put(e.next.position, e);
      }
      final TreeSet<String> myTags = e.tags;
      final Integer oldPosition = e.position;
      e.element = e.next.element;
      e.tags = e.next.tags;
      // With 1:[A,B] and 2:[C,D], moveDown(B,true) gives A at 1 and C,B,D at 2, and returns 2.
      e.position = e.next.position;
      e.next.element = layer;
      e.next.tags = myTags;
      entries.put(e.element, e);
      entries.put(e.next.element, e.next);
      fireStateChanged(new LayerManagerEvent(this, LayerManagerEvent.LAYER_POSITION_CHANGED, layer, e.position, oldPosition));
      return e.position;
    }
    return null;
  }

  /**
   * Builds a separate manager on the same canvas holding the accepted layers in this order; the
   * filter sees each layer plus {position, tags}. Accepted nodes are appended before the view's
   * header with events off, so the view adds no listeners and calls no added, and the tag sets are
   * shared. The size check follows each insertion, so a stopAt of zero or less still yields one
   * layer when any is accepted.
   */
  public synchronized LayerManager filterSet(final Filter<Layer> filter, final int stopAt) {
    final LayerManager view = new LayerManager(canvas);
    for (LinkedEntry<Integer, Layer> e = header.next;e != header;e = e.next) {
      if (filter.accept(e.element, new Object[] { e.position, e.tags })) {
        view.addBefore(e.position, e.element, e.tags, view.header, false);
        if (view.size() >= stopAt)
          break;
      }
    }
    return view;
  }

  public synchronized LayerManager filterSet(final Filter<Layer> filter) {
    return filterSet(filter, Integer.MAX_VALUE);
  }

  public synchronized LayerManager filterSetByTags(final String[] tags) {
    return filterSet(new TagFilter(tags));
  }

  /**
   * Scans in list order and returns the first layer whose tags include the tag; each entry visited
   * copies its tag set.
   */
  public synchronized Layer getLayerByTag(final String tag) {
    final Iterator<LayerManager.Entry> itr = entryIterator();
    while (itr.hasNext()) {
      final LayerManager.Entry e = itr.next();
      if (e.getTags().contains(tag))
        return e.getLayer();
    }
    return null;
  }

  /**
   * Returns the first layer in list order whose name equals the given one; a null name finds
   * nothing.
   */
  public synchronized Layer getLayerByName(final String name) {
    if (name == null)
      return null;
    final Iterator<LayerManager.Entry> itr = entryIterator();
    while (itr.hasNext()) {
      final LayerManager.Entry e = itr.next();
      if (name.equals(e.getLayer().getName()))
        return e.getLayer();
    }
    return null;
  }

  public synchronized Layer getLayerByPosition(final Integer position) {
    return getFirst(position);
  }

  /**
   * Starts at the first node of the smallest position at least the given one. When no such
   * position exists, the iterator stands on the header, with nothing ahead and the whole list
   * behind.
   */
  public synchronized ListIterator<LayerManager.Entry> entryIterator(final Integer position) {
    LinkedEntry<Integer, Layer> e = header;
    final Map.Entry<Integer, LinkedEntry<Integer, Layer>> m = positionStartMap.ceilingEntry(position);
    if (m != null)
      e = m.getValue();
    return new EntryIterator(e);
  }

  public synchronized ListIterator<Layer> layerIterator(final Integer position) {
    LinkedEntry<Integer, Layer> e = header;
    final Map.Entry<Integer, LinkedEntry<Integer, Layer>> m = positionStartMap.ceilingEntry(position);
    if (m != null)
      e = m.getValue();
    return new LayerIterator(e);
  }

  /**
   * Starts on the layer's node, so next() returns that layer first; an unknown layer gives a
   * cursor with neither next nor previous.
   */
  public synchronized ListIterator<Entry> entryIterator(final Layer layer) {
    return new EntryIterator(entry(layer));
  }

  public synchronized ListIterator<Layer> layerIterator(final Layer layer) {
    return new LayerIterator(entry(layer));
  }

  public synchronized Iterator<Entry> entryIterator() {
    return new EntryIterator(header.next);
  }

  public synchronized Iterator<Layer> layerIterator() {
    return new LayerIterator(header.next);
  }

  /**
   * Starting on the header makes the first next() return the last node.
   */
  public synchronized Iterator<Entry> descendingEntryIterator() {
    return new DescendingEntryItrtr(header);
  }

  public synchronized Iterator<Layer> descendingLayerIterator() {
    return new DescendingItrtr(header);
  }

  @Override
  public synchronized Iterator<Layer> iterator() {
    return new LayerIterator(header.next);
  }

  /**
   * Copies the nodes between two position boundaries into a new manager, with events off and tag
   * sets shared. The start is the first group at or above fromPosition, or strictly above it when
   * exclusive. The end is found by higherEntry on toPosition when inclusive or by ceilingEntry
   * when exclusive, else the header. With groups 1, 3 and 5, subSet(2,true,5,false) starts at
   * group 3, stops at group 5 and copies group 3 only.
   */
  @SuppressWarnings("unchecked")
  public synchronized LayerManager subSet(final Integer fromPosition, final boolean fromInclusive, final Integer toPosition, final boolean toInclusive) {
    final LayerManager view = new LayerManager(canvas);
    if (!isEmpty() && fromPosition != null && toPosition != null) {
      final Map.Entry<Integer, LinkedEntry<Integer, Layer>> mf = fromInclusive ? positionStartMap.ceilingEntry(fromPosition)
                                                                               : positionStartMap.higherEntry(fromPosition);
      if (mf == null)
        return view;

      // The end entry is exclusive: the first entry past the range
      final Map.Entry<Integer, LinkedEntry<Integer, Layer>> mt = toInclusive ? positionStartMap.higherEntry(toPosition)
                                                                             : positionStartMap.ceilingEntry(toPosition);

      final LinkedEntry<Integer, Layer> fromEntry = mf.getValue();
      LinkedEntry<Integer, Layer> toEntry = header;
      if (mt != null)
        toEntry = mt.getValue();

      // A reversed range such as from 5 to 2 puts the start after the end; walking forward from
      // there would pass the header instead of reaching the end, so an empty view is returned.
      if (toEntry != header)
        if (((Comparable<Integer>)fromEntry.position).compareTo(toEntry.position) > 0)
          return view;

      for (LinkedEntry<Integer, Layer> e = fromEntry;e != toEntry;e = e.next)
        view.addBefore(e.position, e.element, e.tags, view.header, false);
    }
    return view;
  }

  public synchronized LayerManager subSet(final Integer fromPosition, final Integer toPosition) {
    return subSet(fromPosition, true, toPosition, false);
  }

  /**
   * TreeMap.firstKey throws NoSuchElementException when the manager is empty.
   */
  public synchronized LayerManager headSet(final Integer toPosition) {
    return subSet(positionStartMap.firstKey(), true, toPosition, false);
  }

  public synchronized LayerManager headSet(final Integer toPosition, final boolean inclusive) {
    return subSet(positionStartMap.firstKey(), true, toPosition, inclusive);
  }

  /**
   * lastKey throws NoSuchElementException on an empty manager; the inclusive upper bound makes the
   * view run to the end.
   */
  public synchronized LayerManager tailSet(final Integer fromPosition) {
    return subSet(fromPosition, true, positionStartMap.lastKey(), true);
  }

  public synchronized LayerManager tailSet(final Integer fromPosition, final boolean inclusive) {
    return subSet(fromPosition, inclusive, positionStartMap.lastKey(), true);
  }

  /**
   * Two managers are equal when they hold the same layers in the same order with equal positions
   * and tags; a null tag set and an empty one count as different.
   */
  @Override
  public synchronized boolean equals(final Object o) {
    if (this == o)
      return true;

    if (o instanceof LayerManager) {
      final LayerManager lm = (LayerManager)o;
      if (size() != lm.size())
        return false;

      LinkedEntry<Integer, Layer> e = header.next;
      LinkedEntry<Integer, Layer> s = lm.header.next;

      while (e != header && s != lm.header) {
        if (e.position.equals(s.position) && e.element.equals(s.element) &&
            !(e.tags == null ^ s.tags == null) && (e.tags == null || e.tags.equals(s.tags))) {
          e = e.next;
          s = s.next;
        }
        else
          return false;
      }
      return true;
    }

    return false;
  }

  @Override
  public synchronized void clear() {
    LinkedEntry<Integer, Layer> next;
    // Each node is removed with events, so every layer loses the manager's listeners, gets
    // removed(canvas), and a LAYER_REMOVED event fires; the successor is read first because remove
    // clears the node's links.
    for (LinkedEntry<Integer, Layer> e = header.next;e != header;e = next) {
      next = e.next;
      remove(e, true);
    }
    header.next = header;
    header.previous = header;
    positionStartMap.clear();
    entries.clear();
  }

  @Override
  public synchronized boolean contains(final Object o) {
    return entry(o) != null;
  }

  @Override
  public synchronized boolean containsAll(final Collection<?> c) {
    for (final Object o : c)
      if (!contains(o))
        return false;
    return true;
  }

  @Override
  public synchronized boolean isEmpty() {
    return size() == 0;
  }

  @Override
  public synchronized boolean remove(final Object o) {
    final LinkedEntry<Integer, Layer> e = entry(o);
    // An unknown object gives a null node, which remove rejects, so the result is false.
    return remove(e, true) != null;
  }

  @Override
  public synchronized boolean removeAll(final Collection<?> c) {
    boolean changed = false;
    for (final Object o : c)
      if (remove(o))
        changed = true;
    return changed;
  }

  @Override
  public synchronized boolean retainAll(final Collection<?> c) {
    boolean changed = false;
    LinkedEntry<Integer, Layer> next;
    for (LinkedEntry<Integer, Layer> e = header.next;e != header;e = next) {
      // Saved before removing, for the same reason as in clear.
      next = e.next;
      if (!c.contains(e.element)) {
        remove(e, true);
        changed = true;
      }
    }
    return changed;
  }

  @Override
  public synchronized int size() {
    // Size comes from the layer index, not from counting nodes.
    return entries.size();
  }

  @Override
  public synchronized Layer[] toArray() {
    final Layer[] result = new Layer[size()];
    int i = 0;
    for (LinkedEntry<Integer, Layer> e = header.next;e != header;e = e.next)
      result[i++] = e.element;
    return result;
  }

  @SuppressWarnings("unchecked")
  @Override
  public synchronized <T> T[] toArray(T[] a) {
    // Follows the Collection contract: an array that is too small is replaced by a new one of the
    // same component type, and in a longer array the slot after the last layer is set to null.
    if (a.length < size())
      a = (T[])java.lang.reflect.Array.newInstance(a.getClass().getComponentType(), size());
    int i = 0;
    final Object[] result = a;
    for (LinkedEntry<Integer, Layer> e = header.next;e != header;e = e.next)
      result[i++] = e.element;
    if (a.length > size())
      a[size()] = null;
    return a;
  }

  public synchronized void clearAllHover() {
    final Iterator<Layer> itr = iterator();
    while (itr.hasNext()) {
      final Layer l = itr.next();
      if (l instanceof HoverableLayer)
        ((HoverableLayer)l).clearHover();
    }
  }

  public synchronized void clearAllSelections() {
    final Iterator<Layer> itr = iterator();
    while (itr.hasNext()) {
      final Layer l = itr.next();
      if (l instanceof SelectableLayer)
        ((SelectableLayer)l).clearSelection();
    }
  }

  /**
   * Gathers the selections of every SelectableLayer, in list order, into one new list.
   */
  public synchronized java.util.List<GeoObject> getAllSelections() {
    final Vector<GeoObject> res = new Vector<GeoObject>();
    final Iterator<Layer> itr = iterator();
    while (itr.hasNext()) {
      final Layer l = itr.next();
      if (l instanceof SelectableLayer)
        res.addAll(((SelectableLayer)l).getSelection());
    }
    return res;
  }

  /**
   * Writes each entry as an entry element under a layerManager root in a fresh XMLDocument, with
   * providerID when the layer has one, order as the zero-based list index, position, one tag child
   * per tag, and the layer's own element adopted into this document. fromXMLElement reads the same
   * shape and uses order to restore the sequence.
   */
  public synchronized Element toXMLElement() {
    final XMLDocument doc = new XMLDocument();
    doc.setXmlVersion("1.0");
    Element root = doc.createElement("layerManager");
    doc.appendChild(root);

    int order = 0;
    final Iterator<Entry> itr = entryIterator();
    while (itr.hasNext()) {
      final Entry e = itr.next();
      final Element layerElem = doc.createElement("entry");
      root.appendChild(layerElem);
      final String provID = e.getLayer().getProviderID();

      if (provID != null)
        layerElem.setAttribute("providerID", e.getLayer().getProviderID());

      layerElem.setAttribute("order", "" + (order++));
      layerElem.setAttribute("position", e.getPosition().toString());

      for (final String tag : e.getTags()) {
        Element tagElem = doc.createElement("tag");
        Text tagTxt = doc.createTextNode(tag);
        tagElem.appendChild(tagTxt);
        layerElem.appendChild(tagElem);
      }
      layerElem.appendChild(doc.adoptNode(e.getLayer().toXMLElement()));
    }
    return root;
  }

  @Override
  public synchronized String toString() {
    // Plain-text dump per entry of list order, position, layer name and tags, with a comma and a
    // space after each tag.
    final StringBuilder sb = new StringBuilder();
    int order = 0;
    final Iterator<Entry> itr = entryIterator();
    while (itr.hasNext()) {
      final Entry e = itr.next();
      sb.append("Order: " + (order++) + "\n");
      sb.append("Position: " + e.getPosition() + "\n");
      sb.append("Layer:" + e.getLayer().getName() + "\n");
      sb.append("Tags: ");
      for (final String tag : e.getTags())
        sb.append(tag + ", ");
      sb.append("\n");
      sb.append("\n");
    }
    return sb.toString();
  }

  @SuppressWarnings("unchecked")
  public void fromXMLElement(final Element element, final Map<String, LayerProvider> layerProviders) {
    clear();
    if (element == null || layerProviders == null || layerProviders.size() == 0)
      return;
    // Each child must be an element with position, order and providerID attributes. Its tag
    // elements hold its tags, and its other element child is the layer definition.
    final NodeList layerNodeList = element.getChildNodes();
    // Sized by the child count, so order values must run from zero to one less than that count.
    final LinkedEntry[] layerEntries = new LinkedEntry[layerNodeList.getLength()];
    for (int i = 0; i < layerNodeList.getLength(); i++) {
      Node layerNode = layerNodeList.item(i);
      NamedNodeMap attrs = layerNode.getAttributes();
      Integer position = Integer.parseInt(attrs.getNamedItem("position").getTextContent());
      int order = Integer.parseInt(attrs.getNamedItem("order").getTextContent());
      TreeSet<String> tags = new TreeSet<String>();
      Element layerDefinition = null;
      NodeList children = layerNode.getChildNodes();
      for (int j = 0; j < children.getLength(); j++) {
        Node child = children.item(j);
        if (!(child instanceof Element))
          continue;
        if ("tag".equals(child.getNodeName()))
          tags.add(child.getTextContent());
        else
          layerDefinition = (Element)child;
      }
      String providerID = attrs.getNamedItem("providerID").getTextContent();
      LayerProvider provider = layerProviders.get(providerID);
      Layer layer = provider.createLayer(layerDefinition);
      LinkedEntry<Integer, Layer> entry = new LinkedEntry<Integer, Layer>(position, layer, tags, null, null);
      // Store unordered into array for later
      layerEntries[order] = entry;
    }

    for (int i = 0; i < layerEntries.length; i++) {
      LinkedEntry<Integer, Layer> e = layerEntries[i];
      // addLast puts each layer behind earlier ones of the same position, so within a group the
      // order sequence is kept.
      addLast(e.element, e.position);
      tag(e.element, e.tags.toArray(new String[e.tags.size()]));
    }
  }

  /**
   * Re-fires a layer's property change to this manager's listeners with the layer, not the
   * manager, as source. A temporary PropertyChangeSupport built on that source gets every
   * registered listener, and named registrations come back as proxies that it files under their
   * property names again. Nothing is delivered when old and new values are equal and non-null.
   */
  @Override
  public synchronized void propertyChange(final PropertyChangeEvent evt) {
    final PropertyChangeSupport pc = new PropertyChangeSupport(evt.getSource());
    for (final PropertyChangeListener lstnr : propChangeSupport.getPropertyChangeListeners())
      pc.addPropertyChangeListener(lstnr);
    pc.firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
  }

  public void addPropertyChangeListener(final PropertyChangeListener listener) {
    propChangeSupport.addPropertyChangeListener(listener);
  }

  public void addPropertyChangeListener(final String propertyName, final PropertyChangeListener listener) {
    propChangeSupport.addPropertyChangeListener(propertyName, listener);
  }

  public PropertyChangeListener[] getPropertyChangeListeners() {
    return propChangeSupport.getPropertyChangeListeners();
  }

  public PropertyChangeListener[] getPropertyChangeListeners(final String propertyName) {
    return propChangeSupport.getPropertyChangeListeners(propertyName);
  }

  public void removePropertyChangeListener(final PropertyChangeListener listener) {
    propChangeSupport.removePropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(final String propertyName, final PropertyChangeListener listener) {
    propChangeSupport.removePropertyChangeListener(propertyName, listener);
  }

  @Override
  public synchronized void selectionChanged(final SelectionEvent evt) {
    // Selection events from managed layers go unchanged to this manager's selection listeners.
    fireSelectionChanged(evt);
  }

  public synchronized void addSelectionListener(final SelectionListener l) {
    listenerList.add(SelectionListener.class, l);
  }

  public synchronized void removeSelectionListener(final SelectionListener l) {
    listenerList.remove(SelectionListener.class, l);
  }

  protected synchronized void fireSelectionChanged(final SelectionEvent evt) {
    final Object[] listeners = listenerList.getListenerList();
    // EventListenerList stores class and listener in pairs, so the loop steps by two from the end
    // and the listeners added last are told first.
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      if (listeners[i] == SelectionListener.class)
        ((SelectionListener)listeners[i+1]).selectionChanged(evt);
    }
  }

  @Override
  public void editStateChanged(ChangeEvent e) {
    // Edit changes from managed layers go on to this manager's edit listeners.
    fireEditStateChanged(e);
  }

  public synchronized void addEditChangeListener(final EditChangeListener l) {
    listenerList.add(EditChangeListener.class, l);
  }

  public synchronized void removeEditChangeListener(final EditChangeListener l) {
    listenerList.remove(EditChangeListener.class, l);
  }

  protected synchronized void fireEditStateChanged(final ChangeEvent evt) {
    final Object[] listeners = listenerList.getListenerList();
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      if (listeners[i] == EditChangeListener.class)
        ((EditChangeListener)listeners[i+1]).editStateChanged(evt);
    }
  }

  public synchronized void addChangeListener(final ChangeListener l) {
    listenerList.add(ChangeListener.class, l);
  }

  public synchronized void removeChangeListener(final ChangeListener l) {
    listenerList.remove(ChangeListener.class, l);
  }

  protected synchronized void fireStateChanged(ChangeEvent event) {
    final Object[] listeners = listenerList.getListenerList();
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      if (listeners[i] == ChangeListener.class) {
        // A null event is replaced by a plain ChangeEvent from this manager, created only when a
        // ChangeListener is registered and then reused for the rest.
        if (event == null)
          event = new ChangeEvent(this);

        ((ChangeListener)listeners[i + 1]).stateChanged(event);
      }
    }
  }

  /**
   * Unlinks one node, keeps the index and start map in step, and returns its layer, or null for a
   * null node, the header or an empty manager. With fireEvent false the layer keeps the manager's
   * listeners and gets no removed call, which the set-position methods rely on when they re-add
   * it.
   */
  private synchronized Layer remove(final LinkedEntry<Integer, Layer> e, final boolean fireEvent) {
    if (e == null || e == header || size() == 0)
      return null;

    final Integer position = e.position;
    final Layer result = e.element;
    final TreeSet<String> tags = e.tags;
    // When the node starts its group, the key moves to the next node if it shares the position;
    // otherwise the group is gone and the key is dropped. At the end of the list next is the
    // header, whose null position never matches.
    if (e == positionStartMap.get(position)) {
      if (!e.position.equals(e.next.position))
        positionStartMap.remove(position);
      else
        positionStartMap.put(position, e.next);
    }
    entries.remove(result);
    e.previous.next = e.next;
    e.next.previous = e.previous;
    // Clearing the fields cuts the node off; an Entry still wrapping it then reports null.
    e.previous = null;
    e.next = null;
    e.position = null;
    e.element = null;
    e.tags = null;

    if (fireEvent)
    {
      result.removePropertyChangeListener(this);
      if (result instanceof SelectableLayer)
        ((SelectableLayer)result).removeSelectionListener(this);
      if (result instanceof EditableLayer)
        ((EditableLayer)result).removeEditChangeListener(this);
      result.removed(canvas);

      // The event carries the position and tags read before the node was cleared.
      fireStateChanged(new LayerManagerEvent(this, LayerManagerEvent.LAYER_REMOVED, result, position, tags));
    }
    return result;
  }

  private synchronized LinkedEntry<Integer, Layer> entry(final Object o) {
    // Any object that is not a Layer, or an empty manager, gives null.
    if (size() > 0 && o instanceof Layer)
      return entries.get(o);
    return null;
  }

  /**
   * Links a new node just before the given node and updates the index and start map; callers
   * choose that node so position order holds. The new node becomes its group's start when the
   * position had no group yet, or when it is inserted before the current start of the same
   * position. A null position or layer adds nothing and returns null.
   */
  private synchronized LinkedEntry<Integer, Layer> addBefore(final Integer position, final Layer layer, final TreeSet<String> tags, final LinkedEntry<Integer, Layer> entry, final boolean fireEvent) {
    if (position != null && layer != null) {
      final LinkedEntry<Integer, Layer> newEntry = new LinkedEntry<Integer, Layer>(position, layer, tags, entry, entry.previous);
      newEntry.previous.next = newEntry;
      newEntry.next.previous = newEntry;
      final LinkedEntry<Integer, Layer> startPos = positionStartMap.get(position);
      if (startPos == null || entry == startPos && position.equals(entry.position))
        positionStartMap.put(position, newEntry);
      entries.put(layer, newEntry);

      final MapCanvas oldParent = layer.getCanvas();
      // A layer still attached to another canvas is first removed from that canvas's manager, with
      // that manager's events; this runs whether or not events are on here.
      if (!canvas.equals(oldParent) && oldParent != null)
        oldParent.getLayerManager().remove(layer);

      // With events on, the manager subscribes to the layer, calls added(canvas) and fires
      // LAYER_ADDED; views and repositioning skip all of this.
      if (fireEvent) {
        layer.addPropertyChangeListener(this);
        if (layer instanceof SelectableLayer)
          ((SelectableLayer)layer).addSelectionListener(this);
        if (layer instanceof EditableLayer)
          ((EditableLayer)layer).addEditChangeListener(this);

        layer.added(canvas);
        fireStateChanged(new LayerManagerEvent(this, LayerManagerEvent.LAYER_ADDED, layer, position));
      }
      return newEntry;
    }
    return null;
  }

  public MapCanvas getMapCanvas() {
    return canvas;
  }

  public void setMapCanvas(final MapCanvas canvas) {
    // Null is rejected because addBefore calls canvas.equals on every insert.
    if (canvas == null)
      throw new IllegalArgumentException("canvas is null");
    this.canvas = canvas;
  }
}
