package oracle.spatial.topo;

import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.HashSet;
import oracle.spatial.util.RTree;

public class TopoPrimitivesMap
{
	private HashMap edgeHashMap;
	private HashMap nodeHashMap;
	private HashMap faceHashMap;
	
	private HashSet edgeChangedList;
	private HashSet edgeAddedList;
	private HashSet edgeDeletedList;
	private HashSet nodeChangedList;
	private HashSet nodeAddedList;
	private HashSet nodeDeletedList;
	private HashSet faceChangedList;
	private HashSet faceAddedList;
	private HashSet faceDeletedList;
	
	private boolean areEdgesIndexed = false;
	private boolean areFacesIndexed = false;
	private RTree edgeRTree;
	private RTree faceRTree;

	private int nextNodeID = 1;
	private int nextEdgeID = 1;
	private int nextFaceID = 1;

	/**
	 * The placeholder node is registered under the current counter value, and that value is
	 * returned before the counter advances.
	 */
	private int newNodeID() throws TopoEntityNotFoundException
	{
		Node n = new Node(nextNodeID);
		nodeHashMap.put(new Int(nextNodeID), n);
		return nextNodeID++;
	}

	private int newFaceID() throws TopoEntityNotFoundException
	{
		Face f = new Face(nextFaceID);
		faceHashMap.put(new Int(nextFaceID), f);
		return nextFaceID++;
	}

	public void insertNode(int id, int startEdge, int containFace,
						   Point2DD coord) throws Exception
	{
		try
		{
			if(getNode(id) != null)
				throw new Exception("Node [" + id + "] already exists.");
		}
		catch(Exception ex)
		{}

		if(coord == null)
			throw new Exception("Unable to insert node with null coordinate.");

		Node n = new Node(id);
		n.startEdge = startEdge;
		n.containFace = containFace;
		n.coord = coord;
		nodeHashMap.put(new Int(id), n);
	}

	public void insertEdge(int id, int originNode, int endNode,
		int boundedFaceL, int boundedFaceR, int nextEdgeL, int prevEdgeL,
		int nextEdgeR, int prevEdgeR, Point2DD[] coords,
		boolean updateIndexTree) throws Exception
	{
		try
		{
			if(getEdge(id) != null)
				throw new Exception("Edge [" + id + "] already exists.");
		}
		catch(Exception ex)
		{}

		if(coords == null || coords.length < 1)
			throw new Exception("Invalid edge coordinates.");

		Edge e = new Edge(id);
		e.originNode = originNode;
		e.endNode = endNode;
		e.boundedFaceL = boundedFaceL;
		e.boundedFaceR = boundedFaceR;
		e.nextEdgeL = nextEdgeL;
		e.prevEdgeL = prevEdgeL;
		e.nextEdgeR = nextEdgeR;
		e.prevEdgeR = prevEdgeR;
		e.coords = coords;
		// The edge goes into the R-tree only when the tree has been built and the caller asks for
		// it. It is indexed before it is added to the map, so if addEntry throws, the map is left
		// unchanged.
		if(areEdgesIndexed && updateIndexTree)
		{
			Point2DD[] mbr = new Point2DD[2];
			mbr[0] = new Point2DD();
			mbr[1] = new Point2DD();
			// Row 0 holds the x range and row 1 the y range, taken from the two MBR corners. For
			// example, corners (1,2) and (5,7) give {{1,5},{2,7}}.
			double[][] mbrD = new double[2][2];
			e.computeMBR(mbr);
			mbrD[0][0] = mbr[0].x;
			mbrD[0][1] = mbr[1].x;
			mbrD[1][0] = mbr[0].y;
			mbrD[1][1] = mbr[1].y;
			edgeRTree.addEntry(mbrD, e);
		}
		edgeHashMap.put(new Int(id), e);
	}

	public void insertFace(int id, int boundaryEdge, int[] islandEdges,
						   int[] islandNodes, Point2DD[] mbr,
						   boolean updateIndexTree) throws Exception
	{
		try
		{
			if(getFace(id) != null)
				throw new Exception("Face [" + id + "] already exists.");
		}
		catch(Exception ex)
		{}

		Face f = new Face(id);
		f.boundaryEdge = boundaryEdge;
		// Island arrays are shared with the caller, not copied. A null argument keeps whatever the
		// Face constructor set.
		if(islandEdges != null)
		{
			f.islandEdges = islandEdges;
		}
		if(islandNodes != null)
		{
			f.islandNodes = islandNodes;
		}
		// The mbr array is stored by reference. Indexing reads mbr[0] and mbr[1], so it needs at
		// least two corners.
		f.mbr = mbr;
		if(areFacesIndexed && updateIndexTree)
		{
			double[][] mbrD = new double[2][2];
			mbrD[0][0] = f.mbr[0].x;
			mbrD[0][1] = f.mbr[1].x;
			mbrD[1][0] = f.mbr[0].y;
			mbrD[1][1] = f.mbr[1].y;
			faceRTree.addEntry(mbrD, f);
		}
		faceHashMap.put(new Int(id), f);
	}

	/**
	 * No check is made against existing ids. The next newNodeID call puts a fresh node under this
	 * id and replaces any entry already stored there.
	 */
	public void setNextNodeID(int id)
	{
		nextNodeID = id;
	}

	public void setNextEdgeID(int id)
	{
		nextEdgeID = id;
	}

	public void setNextFaceID(int id)
	{
		nextFaceID = id;
	}

	/**
	 * The change sets may never have been created, so each one is null-checked before clearing.
	 */
	public void clearChanges()
	{
		if(edgeChangedList != null) edgeChangedList.clear();
		if(edgeAddedList != null) edgeAddedList.clear();
		if(edgeDeletedList != null) edgeDeletedList.clear();
		
		if(nodeChangedList != null) nodeChangedList.clear();
		if(nodeAddedList != null) nodeAddedList.clear();
		if(nodeDeletedList != null) nodeDeletedList.clear();

		if(faceChangedList != null) faceChangedList.clear();
		if(faceAddedList != null) faceAddedList.clear();
		if(faceDeletedList != null) faceDeletedList.clear();
	}

	/**
	 * Clones a node object and returns clone copy.
	 */
	private Node cloneNode(Node node)
	{
		if(node == null) return null;

		Node n = new Node(node.getId());
		n.startEdge = node.startEdge;
		n.containFace = node.containFace;
		// The coordinate is copied so that moving the clone never moves the original.
		if(node.coord != null)
			n.coord = new Point2DD(node.coord);
		return n;
	}

	/**
	 * Clones an edge object and returns clone copy.
	 */
	private Edge cloneEdge(Edge edge)
	{
		if(edge == null) return null;

		Edge e = new Edge(edge.getId());
		e.originNode = edge.originNode;
		e.endNode = edge.endNode;
		e.boundedFaceL = edge.boundedFaceL;
		e.boundedFaceR = edge.boundedFaceR;
		e.nextEdgeL = edge.nextEdgeL;
		e.prevEdgeL = edge.prevEdgeL;
		e.nextEdgeR = edge.nextEdgeR;
		e.prevEdgeR = edge.prevEdgeR;
		if(edge.coords != null && edge.coords.length > 0)
			e.fillCoords(edge.coords);
		return e;
	}

	/**
	 * Clones a face object and returns clone copy.
	 */
	private Face cloneFace(Face face)
	{
		if(face == null) return null;

		Face f = new Face(face.getID());
		f.boundaryEdge = face.boundaryEdge;

		// Null or empty island arrays are not copied, so the clone keeps the Face constructor's
		// default.
		if(face.islandEdges != null && face.islandEdges.length > 0)
		{
			f.islandEdges = new int[face.islandEdges.length];
			for(int i = 0; i < face.islandEdges.length; ++i)
				f.islandEdges[i] = face.islandEdges[i];
		}
		
		if(face.islandNodes != null && face.islandNodes.length > 0)
		{
			f.islandNodes = new int[face.islandNodes.length];
			for(int i = 0; i < face.islandNodes.length; ++i)
				f.islandNodes[i] = face.islandNodes[i];
		}

		if(face.mbr != null)
		{
			f.mbr = new Point2DD[face.mbr.length];
			for(int i = 0; i < face.mbr.length; ++i)
				f.mbr[i] = new Point2DD(face.mbr[i]);
		}
		return f;
	}

	/**
	 * Copies node attribute values.
	 */
	private void copyNodeAttributes(Node srcNode, Node destNode)
	{
		if(srcNode == null || destNode == null) return;

		destNode.startEdge = srcNode.startEdge;
		destNode.containFace = srcNode.containFace;
		if(srcNode.coord != null)
			destNode.coord = new Point2DD(srcNode.coord);
		else
			destNode.coord = null;
	}

	/**
	 * Copies edge attribute values.
	 */
	private void copyEdgeAttributes(Edge srcEdge, Edge destEdge)
	{
		if(srcEdge == null || destEdge == null) return;

		destEdge.originNode = srcEdge.originNode;
		destEdge.endNode = srcEdge.endNode;
		destEdge.boundedFaceL = srcEdge.boundedFaceL;
		destEdge.boundedFaceR = srcEdge.boundedFaceR;
		destEdge.nextEdgeL = srcEdge.nextEdgeL;
		destEdge.prevEdgeL = srcEdge.prevEdgeL;
		destEdge.nextEdgeR = srcEdge.nextEdgeR;
		destEdge.prevEdgeR = srcEdge.prevEdgeR;
		if(srcEdge.coords != null && srcEdge.coords.length > 0)
			destEdge.fillCoords(srcEdge.coords);
		else
			destEdge.coords = new Point2DD[0];
	}

	/**
	 * Copies face attribute values.
	 */
	private void copyFaceAttributes(Face srcFace, Face destFace)
	{
		if(srcFace == null || destFace == null) return;

		destFace.boundaryEdge = srcFace.boundaryEdge;

		if(srcFace.islandEdges != null && srcFace.islandEdges.length > 0)
		{
			destFace.islandEdges = new int[srcFace.islandEdges.length];
			for(int i = 0; i < srcFace.islandEdges.length; ++i)
				destFace.islandEdges[i] = srcFace.islandEdges[i];
		}
		else
		{
			destFace.islandEdges = new int[0];
		}
		
		if(srcFace.islandNodes != null && srcFace.islandNodes.length > 0)
		{
			destFace.islandNodes = new int[srcFace.islandNodes.length];
			for(int i = 0; i < srcFace.islandNodes.length; ++i)
				destFace.islandNodes[i] = srcFace.islandNodes[i];
		}
		else
		{
			destFace.islandNodes = new int[0];
		}

		if(srcFace.mbr != null)
		{
			destFace.mbr = new Point2DD[srcFace.mbr.length];
			for(int i = 0; i < srcFace.mbr.length; ++i)
				destFace.mbr[i] = new Point2DD(srcFace.mbr[i]);
		}
		else
		{
			destFace.mbr = null;
		}
	}

	public Rectangle2D getNodeMBR(int node)
	{
		Node nd = null;
		try { nd = getNode(node); }
		catch(TopoEntityNotFoundException ex) { return null; }
		if(nd == null) return null;
		Point2DD coord = nd.getCoord();
		if(coord == null) return null;
		Rectangle2D mbr = new Rectangle2D.Double();
		mbr.add(coord.getX(), coord.getY());
		return mbr;
	}

	public Rectangle2D getEdgeMBR(int edge)
	{
		Edge ed = null;
		try { ed = getEdge(edge); }
		catch(TopoEntityNotFoundException ex) { return null; }
		if(ed == null) return null;
		Point2DD[] coords = ed.getCoords();
		if(coords == null || coords.length == 0) return null;
		Rectangle2D mbr = new Rectangle2D.Double();
		for(int i = 0; i < coords.length; ++i)
			mbr.add(coords[i].getX(), coords[i].getY());
		return mbr;
	}

	public Rectangle2D getFaceMBR(int face)
	{
		Face fc = null;
		try { fc = getFace(face); }
		catch(TopoEntityNotFoundException ex) { return null; }
		if(fc == null) return null;
		Point2DD[] faceMbr = fc.getMbr();
		if(faceMbr == null || faceMbr.length == 0) return null;
		// The two corners are taken as minimum and maximum. For example, (1,2) and (5,7) give x=1,
		// y=2, width 4, height 5.
		Rectangle2D mbr = new Rectangle2D.Double(
			faceMbr[0].getX(), faceMbr[0].getY(),
			faceMbr[1].getX() - faceMbr[0].getX(),
			faceMbr[1].getY() - faceMbr[0].getY());
		return mbr;
	}

	/**
	 * Integer key for the primitive hash maps.
	 */
	class Int
	{
		int i;
		
		Int(int i) { this.i = i; }
		
		Int() { i = 0; }
		
		@Override
		public int hashCode()
		{
			return i;
		}
		
		@Override
		public boolean equals(Object o)
		{
			if(((Int) o).i == i)
				return true;
			return false;
		}
	}
}
