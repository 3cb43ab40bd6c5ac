/*
 * Finds the structure element that matches an element of a DSQL map model, and builds a
 * slash-separated path to it. visit fetches the input or output structure and collects the map
 * element's ancestors plus the element itself. It then walks down from the root element in step
 * with that list, while Context tracks the current node and the path so far. visitElement chooses
 * how to step by the node's kind, and each kind expects a matching DSQL element type; a DSQL ARRAY
 * is accepted in place of its item, which skips one entry. A mismatch ends the walk quietly, so
 * the result is the deepest node reached. Repeated child names get one-based [n] suffixes in the
 * path.
 */
package com.valtano.transform.struct.dsql;

import com.valtano.transform.runtime.RuntimeElemHelper;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.ElemNodeUtils;
import com.valtano.transform.struct.StructNode;

import java.util.ArrayList;
import java.util.List;

import org.talend.transform.dsql.map.model.DSQLMap;
import org.talend.transform.dsql.map.model.DSQLMapArray;
import org.talend.transform.dsql.map.model.DSQLMapElem;
import org.talend.transform.dsql.map.model.DSQLMapElemType;
import org.talend.transform.dsql.map.model.DSQLMapModelUtils;

public class DSQLMapModelStructElemFinder
{
	/**
	 * This map is the one passed to the constructor; find and getTdmPath always search it, and the
	 * method arguments name only the element and the direction.
	 */
	private DSQLMap dsqlMap;
	
	public DSQLMapModelStructElemFinder(DSQLMap dsqlMap)
	{
		this.dsqlMap = dsqlMap;
	}
	
	/**
	 * This method is protected, so a subclass can change where the input or output structure comes
	 * from.
	 */
	protected StructNode getStructure(DSQLMap dsqlMap, boolean input)
	{
		return DSQLMapModelStructureUtils.getStructure(dsqlMap, input);
	}

    public ElemNode find(DSQLMapElem mapElem, boolean input)
    {
        // find and getTdmPath each repeat the whole walk. They return null only when no structure
        // exists for the direction; otherwise they return the deepest match, which may be only a
        // prefix of the wanted path.
        Context ctx = visit(mapElem, input);
        return ctx != null ? ctx.getElemNode() : null;
    }

    public String getTdmPath(DSQLMapElem mapElem, boolean input)
    {
        Context ctx = visit(mapElem, input);
        return ctx != null ? ctx.getPath() : null;
    }
    
    private Context visit(DSQLMapElem mapElem, boolean input) 
    {
        Context context = null;
        StructNode structure = getStructure(dsqlMap, input);
        if (structure != null)
        {
	        // The walk pairs the first entry of this list with the structure's root element, so
	        // the list is consumed from its front.
	        List<DSQLMapElem> ancestors = DSQLMapModelUtils.getAncestors(mapElem);
	        ElemNode rootElem = structure.getRootElem();   
	        context = new Context(rootElem);          
	
	        // When the element has no ancestors, the context stays at the root and the path is
	        // just "/" plus the root's name. Otherwise the element itself is appended, so the walk
	        // can reach it as the last entry.
	        if (!ancestors.isEmpty())
	        {
	        	ancestors.add(mapElem);
	        	visitElement(context, ancestors, ancestors.get(0), 0);
	        }
        }
        return context;
    }
	
	private void visitElement(Context context, List<DSQLMapElem> ancestors, DSQLMapElem mapElem, int index)
	{
		ElemNode elemNode = context.getElemNode();
		// The dimension check comes first, so a repeating node is matched against a DSQL ARRAY
		// whatever its group type is.
		if (elemNode.isDimension())
		{
			visitDimension(context, ancestors, mapElem, index);
		}
		else
		{
			// Group codes 1 and 3 share the record walk, 0 goes to the primitive walk, 2 to choice
			// and 6 to map; any other code throws.
			int groupType = getGroupType(elemNode);
			switch(groupType)
			{
				case 0:
					visitPrimitive(context, ancestors, mapElem, index);
					break;
				case 1:
				case 3:
					visitRecord(context, ancestors, mapElem, index);
					break;
				case 2:
					visitChoice(context, ancestors, mapElem, index);
					break;
				case 6:
					visitMap(context, ancestors, mapElem, index);
					break;
				default:
					throw new IllegalArgumentException();
			}
		}
	}
	
	private void visitPrimitive(Context context, List<DSQLMapElem> ancestors, DSQLMapElem mapElem, int index)
	{
		ElemNode elemNode = context.getElemNode();
		// The index < size - 1 test makes sure a further entry exists. A primitive with attributes
		// is walked as a record, so an attribute can be its child.
		if (hasAttributes(elemNode) && index < ancestors.size() - 1)
		{
			visitElem(context, ancestors, mapElem, index, DSQLMapElemType.RECORD);
		}
		else if (elemNode.isEnum() && index < ancestors.size() - 1)
		{
			// The enum walk starts at the entry after the current one, since the current entry was
			// already matched to this node.
			visitEnum(context, ancestors, index + 1);
		}
	}
	
	private void visitEnum(Context context, List<DSQLMapElem> ancestors, int index)
	{
		ElemNode elemNode = context.getElemNode();
		DSQLMapElem mapElem = ancestors.get(index);
		// If that entry is the ENUM itself and another entry follows, the walk steps past it to
		// the symbol. Only an element whose parent is an ENUM is matched, by name, and the walk
		// stops there without recursing.
		if (isEnum(mapElem) && index < ancestors.size() - 1)
		{
			mapElem = ancestors.get(index + 1);
		}
		
		if (isEnumValue(mapElem))
		{
			String symbol = mapElem.getName();
			ElemNode childNode =  getChildByName(elemNode, symbol);
			if (childNode != null) 
			{
				context.enter(childNode);
			}
		}
	}
	
	private boolean isEnum(DSQLMapElem mapElem) 
	{
		if (mapElem.getElemType() == DSQLMapElemType.ENUM)
		{
			return true;
		}
		return false;
	}
	
	private boolean isEnumValue(DSQLMapElem mapElem)
	{
		if (mapElem.getParent() != null && mapElem.getParent().getElemType() == DSQLMapElemType.ENUM)
		{
			return true;
		}
		return false;
	}
	
	private void visitDimension(Context context, List<DSQLMapElem> ancestors, DSQLMapElem mapElem, int index)
	{
		visitElem(context, ancestors, mapElem, index, DSQLMapElemType.ARRAY);
	}
	
	private void visitMap(Context context, List<DSQLMapElem> ancestors, DSQLMapElem mapElem, int index)
	{
		visitElem(context, ancestors, mapElem, index, DSQLMapElemType.MAP);
	}
	
	private void visitChoice(Context context, List<DSQLMapElem> ancestors, DSQLMapElem mapElem, int index)
	{
		visitElem(context, ancestors, mapElem, index, DSQLMapElemType.CHOICE);
	}
	
	private void visitRecord(Context context, List<DSQLMapElem> ancestors, DSQLMapElem mapElem, int index)
	{
		visitElem(context, ancestors, mapElem, index, DSQLMapElemType.RECORD);
	}	
	
	private boolean isExpectedType(DSQLMapElem mapElem, DSQLMapElemType expectedType) 
	{
		if (mapElem.getElemType() != expectedType)
		{
			// A MAP_ENTRY is accepted where a RECORD is expected.
			if (expectedType == DSQLMapElemType.RECORD && mapElem.getElemType() == DSQLMapElemType.MAP_ENTRY) 
			{
				return true;
			}
			return false;
		}
		return true;
	}
	
	/**
	 * The method returns the index of the next entry to match: index + 1 on a direct type match,
	 * or -1 on a mismatch. When the entry is an ARRAY whose item matches, it returns index + 2,
	 * skipping the following entry. For example, with an ARRAY at index 1 holding a RECORD item
	 * and RECORD expected, it returns 3.
	 */
	private int checkMapElemType(DSQLMapElem mapElem, int index, DSQLMapElemType expectedType)
	{		
		int nextIndex = index + 1;
		if (!isExpectedType(mapElem, expectedType)) 
		{
			if (mapElem.getElemType() != DSQLMapElemType.ARRAY)
			{
				return -1;
			}
			
			// DSQL Array 							=> TDM isArray()
			//  - > RECORD || MAP || PRIMITIVE 		=> TDM Record || MAP || PRIMITIVE
			
			DSQLMapArray array = (DSQLMapArray) mapElem;
			DSQLMapElem arrayItem = array.getItem();
			if (!isExpectedType(arrayItem, expectedType))
			{
				return -1;
			}
			nextIndex++;
		}
		return nextIndex;
	}
	
	private void visitElem(Context context, List<DSQLMapElem> ancestors, DSQLMapElem mapElem, int index, DSQLMapElemType dsqlGroupType)
	{
		int nextIndex = checkMapElemType(mapElem, index, dsqlGroupType);
		// A type mismatch, or running out of entries, ends the walk with the context still at the
		// current node.
		if (nextIndex < 0 || nextIndex >= ancestors.size())
		{
			return;
		}
	
		ElemNode elemNode = context.getElemNode();		
		DSQLMapElem nextMapElem = ancestors.get(nextIndex);		
		// This one-element array is an out-parameter; it stays -1 unless a choice among duplicate
		// names was made, and then no index is written into the path.
		int[] pos= { -1 };
		ElemNode childNode = getChildNode(nextMapElem, elemNode, pos);
		if (childNode != null)
		{
			context.enter(childNode, pos[0]);
			visitElement(context, ancestors, nextMapElem, nextIndex);
		}
	}
	
    private ElemNode getChildNode(DSQLMapElem mapElem, ElemNode elemNode, int[] pos) 
    {
        ElemNode tdmNode = elemNode;
        // For an inherited node, children are looked up on the node it inherits from, and the
        // child found there becomes the new current node.
        if (ElemNodeUtils.isInherited(elemNode)) 
        {
        	tdmNode = ElemNodeUtils.getInherited(elemNode);
    	}
        String tdmName = mapElem.getOriginalName();
        // Only a map element with an original name can resolve duplicate child names by position;
        // a lookup by plain name takes the first match.
        if (tdmName != null) 
        {
        	return getChildByName(tdmNode, tdmName, mapElem, pos);
        }

        tdmName = mapElem.getName();
        return getChildByName(tdmNode, tdmName);
    }
    
    private String getTdmName(DSQLMapElem mapElem) 
    {
        String tdmName = mapElem.getOriginalName();
        return tdmName != null ? tdmName : mapElem.getName();
    }
    
    private ElemNode getChildByName(ElemNode elemNode, String tdmName, DSQLMapElem mapElem, int[] pos) 
    {
    	List<ElemNode> childNodes = new ArrayList<ElemNode>();
        for (int i = 0; i < elemNode.getChildCount(); i++) 
        {
            String childName = elemNode.getChildNameAt(i);
            if (tdmName.equals(childName)) 
            {
                childNodes.add((ElemNode)elemNode.getChildAt(i));
            }
        }
        
        // With exactly one match, no position is recorded. With several matches, the map element's
        // position among same-named siblings picks one; a position out of range gives null.
        if (childNodes.size() == 1) 
        {
        	return childNodes.get(0);
        }
        else if (childNodes.size() > 1)
        {
        	int position = getPosition(mapElem, tdmName);
        	if (position >= 0 && position < childNodes.size()) 
        	{
        		pos[0] = position;
        		return childNodes.get(position);
        	}
        }
        return null;
    }
    
    /**
     * The method counts the parent's children, in order, whose structure name equals tdmName, up
     * to and including mapElem, and returns a zero-based position. For children a, b, a where the
     * last one is mapElem, it returns 1. It returns -1 when the parent is missing or is not a
     * group.
     */
    private int getPosition(DSQLMapElem mapElem, String tdmName) 
    {
        int pos = -1;
        DSQLMapElem parent = mapElem.getParent();
        if (parent != null && DSQLMapModelUtils.isGroup(parent)) 
        {
        	List<DSQLMapElem> children = DSQLMapModelUtils.getChildren(parent);
        	for(DSQLMapElem child : children) 
        	{
        		if (tdmName.equals(getTdmName(child))) 
        		{
        			pos++;
        		}
        		if (child == mapElem) 
        		{
        			break;
        		}
        	}
        }
        return pos;
    }

    private ElemNode getChildByName(ElemNode elemNode, String name) 
    {
        for (int i = 0; i < elemNode.getChildCount(); i++) 
        {
            String childName = elemNode.getChildNameAt(i);
            if (name.equals(childName)) 
            {
                return (ElemNode)elemNode.getChildAt(i);
            }
        }
        return null;
    }	
    
    private int getGroupType(ElemNode tdmNode)
    {
        if (tdmNode.getGroupType() == ElemNode.GROUP_NONE)
        {
            // A GROUP_NONE node that inherits from another structure and has read-only children
            // takes the group type of that structure's root element.
            if (tdmNode.hasInheritsFrom() && 
                tdmNode.getReadOnlyChildCount() > 0)
            {
                return tdmNode.getInheritsFrom().getRootElem().getGroupType();
            }
            return tdmNode.getGroupType();
        }
        if (ElemNodeUtils.isInherited(tdmNode))
        {
            return tdmNode.getGroupType();
        }
        // A group node that is not inherited and has no read-only children is treated as primitive
        // (0).
        if (tdmNode.getReadOnlyChildCount() == 0)
        {
            return 0;
        }
        return tdmNode.getGroupType();
    }
    
    /**
     * The check recurses down the chain of inherited nodes until one has attributes or the chain
     * ends.
     */
    private boolean hasAttributes(ElemNode tdmNode)
    {
        if (RuntimeElemHelper.hasAttributes(tdmNode))
        {
            return true;
        }
        if (ElemNodeUtils.isInherited(tdmNode))
        {
            return hasAttributes(ElemNodeUtils.getInherited(tdmNode));
        }
        return false;
    }    
    
    private static class Context
    {
    	private static final String SEP = "/";
    	
    	/**
    	 * elemNode is the current node of the walk, and buf holds the path to it, always starting
    	 * with "/" and the root's name.
    	 */
    	private ElemNode elemNode;
    	private StringBuilder buf;
    	
    	public Context(ElemNode elemNode) 
    	{   
    		this.elemNode = elemNode;
    		buf = new StringBuilder();
    		buf.append(SEP);
    		buf.append(elemNode.getName());
    	}
    	
    	public void enter(ElemNode elemNode) 
    	{
    		enter(elemNode, -1);
    	}
    	
    	/**
    	 * pos is zero-based and written one-based, so entering "x" with pos 1 appends "/x[2]"; a
    	 * negative pos adds no suffix.
    	 */
    	public void enter(ElemNode elemNode, int pos) 
    	{
    		buf.append(SEP);
    		buf.append(elemNode.getName());
    		if (pos >= 0) 
    		{
    			buf.append("[");
    			buf.append(pos + 1);
    			buf.append("]");
    		}
    		this.elemNode = elemNode;
    	}
    	
    	public ElemNode getElemNode()
    	{
    		return elemNode;
    	}
    	
    	public String getPath() 
    	{
    		return buf.toString();
    	}
    }
}
