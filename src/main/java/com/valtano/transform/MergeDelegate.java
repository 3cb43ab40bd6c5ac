package com.valtano.transform;

import com.valtano.base.BaseNode;
import com.valtano.base.CompareTreesContext;

// Delegate for merging derived code into original code
public class MergeDelegate
{
	public static void subTreeFinished(CompareTreesContext context0, BaseNode from, BaseNode mapped,
		int level)
	{
		TransformCompareTreesContext context = (TransformCompareTreesContext)context0;
	}

	// Makes the derived node as a copy of the original node
	public static BaseNode origMakeDerived(BaseNode orig, BaseNode mappedParent,
	  CompareTreesContext context)
	{
		return (BaseNode)orig.cloneNode(1);
	}

	// Sets the derived node from the original node and its ancestor
	public static boolean derivedSetOrigNode(BaseNode from, BaseNode mapped, boolean mappedMissing,
		int level, CompareTreesContext context0)
	{
		// Callers must pass a TransformCompareTreesContext, and both nodes must implement
		// MergeNode, or a ClassCastException is thrown.
		TransformCompareTreesContext context = (TransformCompareTreesContext)context0;

		// The ancestor is found from the original node and passed along, so the derived node can
		// see both the original and its ancestor.
		BaseNode fromOld = ((MergeNode)from).findAncestor(from, context);

		((MergeNode)mapped).checkAndSetFromOrig(from, fromOld, context);
		// This always returns true.
		return (true);
	}

	// Returns true if the derived node is allowed to not match an original node
	public static boolean derivedMissingOrig(BaseNode mapped, CompareTreesContext context0)
	{
		// This is always false, so every derived node has to match an original node.
		return (false);
	}

	// Returns true if the original node is allowed to not match a derived node
	public static boolean origMissingDerived(BaseNode from, BaseNode mappedParent,
		CompareTreesContext context)
	{
		// This is always true, so an original node with no derived counterpart is accepted.
		return (true);
	}
}
