/*
 * Holds the localized user-facing texts for the map package as public static String fields. When
 * the class is first loaded, the static initializer calls NLS.initializeMessages, which fills each
 * field from the messages bundle entry whose key equals the field name. Callers read the fields
 * directly or pass them to NLS.bind with arguments.
 */
package com.valtano.transform.map;

import org.eclipse.osgi.util.NLS;

/**
 * Extending NLS lets initializeMessages find and assign these fields by reflection, so they must
 * stay public, static and non-final.
 */
public class Messages extends NLS {
	/**
	 * The properties file com/valtano/transform/map/messages is resolved with the usual locale
	 * variants.
	 */
	private static final String BUNDLE_NAME = "com.valtano.transform.map.messages"; //$NON-NLS-1$
	/**
	 * Each field name is a bundle key, so renaming a field without renaming its key leaves NLS's
	 * missing-message text in the field instead of the real text.
	 */
	public static String MapElemNode_Title;
	public static String MapElemNode_0;
	public static String MapElemNode_1;
	public static String MapElemNode_CannotPasteFromOtherMap;
	public static String MapElemNode_CannotReferToInvalidMapElem;
	public static String MapElemNode_CannotUseReadIo;
	public static String MapElemNode_CannotUseWriteIo;
	public static String MapElemNode_ChangeLoopSpec;
	public static String MapElemNode_CheckingForMaps;
	public static String MapElemNode_DefaultMapping;
	public static String MapElemNode_DeleteInvalid;
	public static String MapElemNode_DropOnExprTree;
	public static String MapElemNode_DropPasteMapElem;
	public static String MapElemNode_ExpandingMapElem;
	public static String MapElemNode_ExpandingRecursiveElem;
	public static String MapElemNode_ExpandRecursive;
	public static String MapElemNode_IgnoredAlreadyHasValue;
	public static String MapElemNode_IgnoredStructElemNotExist;
	public static String MapElemNode_IgnoredTargetInputTree;
	public static String MapElemNode_IgnoredValueNotAllowed;
	public static String MapElemNode_InvalidMapElemFound;
	public static String MapElemNode_LoopChange;
	public static String MapElemNode_LoopChangeChoice;
	public static String MapElemNode_LoopCompatible;
	public static String MapElemNode_GenerateAgConcatTitle;
	public static String MapElemNode_GenerateAgConcatQuestion;
	public static String MapElemNode_GenerateAgConcatChoice;
	public static String MapElemNode_UnableToGenerateLoopChange;
	public static String MapElemNode_CancelGenerateLoopChange;
	public static String MapElemNode_NodeCannotBePastedHere;

	/**
	 * Fields with no blank line between them are filled the same way as all the others; the
	 * grouping has no effect on loading.
	 */
	public static String MapElemNode_none;
	public static String MapElemNode_on;
	public static String MapElemNode_or;

	public static String MapElemNode_ProblemDetermining;
	public static String MapElemNode_ProcesingMappingInputToOutput;
	public static String MapElemNode_RemoveRecursiveChildren;
	public static String MapElemNode_ReverseMappingProblem;
	public static String MapElemNode_RevertToParent;
	public static String MapElemNode_RevertToParentResults;
	public static String MapElemNode_Split;
	public static String MapElemNode_SplitLoops;
	public static String MapElemNode_Test;
	public static String MapElemNode_Unrolled;
	public static String MapElemNode_UnrollLoop;
	public static String MapElemNode_UnrollLoopWithQual;
	public static String MapElemNode_UsingOutputElemLoop;
	public static String MapElemNode_WhatDoYouWantToDo;
	/**
	 * Keys are prefixed with the name of the class that shows them, which keeps texts for
	 * different node types apart in one bundle.
	 */
	public static String MapNodeImpl_AStructMayNotBePastedHere;

	public static String MapNodeImpl_Description;
	public static String MapNodeImpl_DropStruct;
	public static String MapNodeImpl_Exported;
	public static String MapNodeImpl_ExprTypeEtc;
	public static String MapNodeImpl_ExternalOutput;
	public static String MapNodeImpl_InputMapElem;
	public static String MapNodeImpl_Input;
	public static String MapNodeImpl_InputPrefix;
	public static String MapNodeImpl_InputStruct;
	public static String MapNodeImpl_Map;
	public static String MapNodeImpl_MapDiffs;
	public static String MapNodeImpl_MapElems;

    /**
     * Indentation differs here, but the field is loaded like the rest.
     */
    public static String MapNodeImpl_MappingExpr;

	public static String MapNodeImpl_MapValidationResults;
	public static String MapNodeImpl_OnlyStructsMayBePastedHere;
	public static String MapNodeImpl_Output;
	public static String MapNodeImpl_OutputPrefix;
	public static String MapNodeImpl_OutputStruct;
	public static String MapNodeImpl_RepName;
	public static String MapNodeImpl_StructNeedsRoot;

	public static String MapNodeImpl_Structure1;

	public static String MapNodeImpl_Structure2;

	public static String MapNodeImpl_to;

	public static String MapNodeImpl_ValidatingAgainstInputStruct;
	public static String MapNodeImpl_ValidatingAgainstOutputStruct;
	public static String MapNodeImpl_ValidatingMap;

	public static String MapNodeImpl_ValidatingStruct;

	/**
	 * Texts for the ref header, which holds a map's parent-map references.
	 */
	public static String MapRefHeaderNode_MustDefineStructs;
	public static String MapRefHeaderNode_NoPossibleAnchor;
	public static String MapRefHeaderNode_OnlyStandard;
	public static String MapRefHeaderNode_ParentMapMissingStructs;
	/**
	 * MapRefNode.treeDisplayString binds this pattern with the node's plain display string. If the
	 * pattern has no {0}, that string is left out of the result.
	 */
	public static String MapRefNode_ReverseParen;
	public static String StandardMapNodeImpl_InheritFromParentMap;
	public static String StandardMapNodeImpl_InitialValidationOfMapExprs;
	public static String StandardMapNodeImpl_NoInheritLoop;
	public static String StandardMapNodeImpl_ValidatingInheritedMap;
	public static String StandardMapNodeImpl_ValidatingReferencesToParentMaps;
	public static String StandardMapNodeImpl_ValidationOfMapExprs;
	/**
	 * The ValueMapElemNode keys and the TransactionProperties keys below come from the same bundle
	 * as the other texts.
	 */
	public static String ValueMapElemNode_CannotPasteFromInputValue;

	public static String ValueMapElemNode_CannotPasteOnInputValue;
	public static String TransactionProperties_0;
	public static String TransactionProperties_1;
	public static String TransactionProperties_2;
	public static String TransactionProperties_3;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * The private constructor stops instances from being made; only the static fields are used.
	 */
	private Messages() {
	}
}
