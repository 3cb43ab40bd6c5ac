package com.valtano.transform.struct;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides a single method to build a choice for the "is subclassed
 * by" case.
 */
public class SubclassChoiceBuilder
{
	private static final Logger _log = LoggerFactory.getLogger(SubclassChoiceBuilder.class);

	/**
	 * Update the given set of ElemNodes, adding the subclasses of the
	 * StructNodes they inherit from as choices. The other parameter is a map
	 * between the StructNodes and the name to use when creating the ElemNodes
	 * that represent the struct.
	 */
	public static void addSubclassChoices(final Set<ElemNode> inheritedElems,
			final Map<StructNode, Set> subclassMap, final Map<StructNode, String> structToElemNameMap)
	{
		if (_log.isDebugEnabled())
		{
			_log.debug("addSubclassChoices: " + inheritedElems + " subclassMap: " + subclassMap);
		}

		// Loop over each of the inherited elements and create a choice where
		// the choices are all the subclasses.
		for (final ElemNode inherited : inheritedElems)
		{
			// Elements whose inherited struct has no entry in the map are left unchanged.
			final Set<StructNode> subclasses = subclassMap.get(inherited.getInheritsFrom());
			if (subclasses == null)
			{
				continue;
			}

			// Delete all the children, drop the inheritance and turn the
			// node into a choice with all the subclasses as the cases
			inherited.nodeDeleteAllChildren(null);
			inherited.setInheritsFrom(null);

			// We make this elemNode a choice
			inherited.setGroupType(ElemNode.GROUP_CHOICE);

			for (StructNode subclass : subclasses)
			{
				// Each case is created from the same base type node and named from
				// structToElemNameMap, which gives null for a subclass with no entry.
				final ElemNode subclassElem = (ElemNode)inherited.getBaseTypeNode().createNode();

				// Give the new node the same struct node
				subclassElem.setStructNode(inherited.getStructNode());
				subclassElem.setName(structToElemNameMap.get(subclass));
				subclassElem.setInheritsFromCopyRule(ElemNode.INHERIT_COPY_ALL_EXCEPT_OCCURS_AND_NAME);
				subclassElem.setInheritsFrom(subclass);
				// Cases are appended in the iteration order of the subclass set.
				inherited.insert(subclassElem, inherited.getChildCount());
			}

			// Notify of the modification and save
			inherited.modified(0);
			// Saved once per element, after all cases are inserted.
			inherited.getStructNode().uiSave();
		}

	}
}
