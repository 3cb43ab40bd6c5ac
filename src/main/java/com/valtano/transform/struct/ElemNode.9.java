package com.valtano.transform.struct;

import com.valtano.base.BaseNode;
import com.valtano.base.CompareTreesContext;
import com.valtano.base.ResourceHelper;
import com.valtano.transform.MergeDelegate;
import com.valtano.transform.MergeNode;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.TransformCompareTreesContext;
import com.valtano.transform.Types;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import java.util.ArrayList;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A struct element that can be compared with, and merged against, its inherited or original
 * element.
 */
public class ElemNode extends RuntimeElemNodeImpl
                             implements NamespaceHolderElem, MergeNode
{
    private static final Logger _log = LoggerFactory.getLogger(ElemNode.class);

    public boolean derivedMissingOrig(CompareTreesContext context)
    {
        _log.debug("derivedMissingOrig");

        // Merge mode
        if ((context._userData & 0x400000) != 0)
            return MergeDelegate.derivedMissingOrig(this, context);
        
        // When a saved original copy exists, this element is deleted and true is returned.
        // Otherwise it stays and is marked as different from its inherited element.
        if (getSavedOrigCopy() != null)
        {
            // Unhook from the inherited element before deleting ourself
            setInheritedElem(null);

            // Restoring the previous flag in finally keeps an enclosing ignore-dirty section
            // intact, even if the delete throws.
            boolean prevIgnore = startIgnoreSetDirty();
            try
            {
                nodeDelete();
            }
            finally
            {
                endIgnoreSetDirty(prevIgnore);
            }
            return true;
        }

        TransformCompareTreesContext tcontext = (TransformCompareTreesContext)context;
        setDifferentFromInherited(true, tcontext._condValOptions);
        return false;
    }

    public boolean origMissingDerived(BaseNode derivedParent,
                                      CompareTreesContext context)
    {
        TransformCompareTreesContext tcontext = 
            (TransformCompareTreesContext)context;

            // Merge mode
            if ((context._userData & 0x400000) != 0)
                return MergeDelegate.origMissingDerived(this, derivedParent, tcontext);

        // This mode decides whether an original element with no map counterpart should be added to
        // the map.
        if ((context._userData & 0x1000) != 0)
        {
            if (getElemType() == 5)
                return false;

            // In this mode the derived parent must be a MapElemNode, or the cast throws.
            MapElemNode parentMapElem = (MapElemNode)derivedParent;
            ElemNode parentElem = (ElemNode)getParentBaseNode();
            
            // Count the siblings that have this name
            int count = 0;
            int len = parentElem.getChildCount();
            for (int i = 0; i < len; i++)
            {
                if (parentElem.getChildAt(i).getName() != null &&
                    parentElem.getChildAt(i).getName().equals(getName()))
                    count++;
            }

            // Unique only when this element is the sole child with its name. Children with null
            // names are skipped, so a null name leaves count at 0 and nothing is moved.
            if (count == 1)
            {
                // If the parent map elem has a child with the same name, move it
                // to our position and make us its original
                BaseNode childWithSameName = parentMapElem.findChildByName(getName());
                if (childWithSameName != null)
                {
                    childWithSameName.move(getPositionInParent());
                    // The moved map child adopts this element as its original, so the element is
                    // not added a second time.
                    childWithSameName.derivedSetOrigNode(this, false, 0,
                                                         tcontext);
                    return false;
                }
            }
            
            if (!canValidateMapElem(tcontext, parentMapElem))
            {
                return false;
            }

            // Ignore parents that allow recursive expansion but were not expanded
            if (((tcontext._mapStructValOptions & 0x80) == 0)
                && ! parentMapElem.isRecursiveExpanded() &&
                parentMapElem.allowsRecursiveExpand())
            {
                return false;
            }

            // See if we are used or any of our decendents are used
            if (parentMapElem.isUsedOrAnyDescendentUsed())
                return true;
            
            if ((tcontext._mapStructValOptions & 0x40) != 0)
                return true;

            return false;
        }
        
        // Missing from the inherited struct
        if ((context._userData & 0x20000)
            != 0)
        {
            ElemNode parentNode = (ElemNode)derivedParent;
            // A parent that does not inherit takes every addition.
            if (! parentNode.hasInheritsFrom())
            {
                if (_log.isDebugEnabled())
                    _log.debug("origMissingDerived: parent._inheritsFrom NULL: " +
                               " adding ");
                return true;
            }

            // An element that still needs inherit initialisation is added even when the parent
            // ignores inherited additions, because this check comes first.
            if (parentNode.isNeedInheritInit())
            {
                if (_log.isDebugEnabled())
                    _log.debug("origMissingDerived: adding (init inherit)");
                return true;
            }

            if (parentNode.isIgnoreInheritedAdditions())
            {
                if (_log.isDebugEnabled())
                    _log.debug("origMissingDerived: NOT adding - ignoreInherited" +
                               "Additions");
                return false;
            }

            // Condition-validation option 0x10 suppresses the addition even when the parent would
            // accept it.
            if ((tcontext._condValOptions & 0x10) != 0)
            {
                return false;
            }

            _log.debug("origMissingDerived: adding");
            return true;
        }

        return false;
    }
    
    /**
     * Integer differences are recorded as their decimal text.
     */
    private void diffInteger(ElemNode other, List<ElemDiff> diffs,
                             String name, long origValue, long otherValue, int diffType)
    {
        diffString(other, diffs, name, Long.toString(origValue), Long.toString(otherValue),
                   diffType);
    }

    private String lookupEnum(long value, Object[] enumValues)
    {
        String stringVal = "??? not found";
        // The array holds pairs of name then value, so an odd length would read past the end. A
        // value that is neither Long nor Integer counts as -1. When values repeat, the last
        // matching name wins.
        for (int i = 0; i < enumValues.length; i+=2)
        {
            long longVal = -1;
            if (enumValues[i + 1] instanceof Long)
                longVal = ((Long)enumValues[i + 1]).longValue();
            else if (enumValues[i + 1] instanceof Integer)
                longVal = ((Integer)enumValues[i + 1]).intValue();
            
            if (value == longVal)
                stringVal = (String)enumValues[i];
        }
        return stringVal;
    }
    
    /**
     * Enum codes are shown by name, using the supplied table of name and value pairs.
     */
    private void diffEnum(ElemNode other, List<ElemDiff> diffs,
                          String name, long origValue, long otherValue, Object[] enumValues,
                          int diffType)
    {
        diffString(other, diffs, name, lookupEnum(origValue, enumValues), lookupEnum(otherValue, enumValues),
                   diffType);
    }

    private void diffBoolean(ElemNode other, List<ElemDiff> diffs,
                             String name, boolean origValue, boolean otherValue,
                             int diffType)
    {
        diffString(other, diffs, name, Boolean.toString(origValue), Boolean.toString(otherValue),
                   diffType);
    }
    
    /**
     * Structs are compared through their toString form. A null struct is shown as "none".
     */
    private void diffStruct(ElemNode other, List<ElemDiff> diffs,
                             String name, StructNode origValue, StructNode otherValue,
                             int diffType)
    {
        String origStr = null;
        String otherStr = null;
        if (origValue != null)
            origStr = origValue.toString();
        if (otherValue != null)
            otherStr = otherValue.toString();
        
        diffString(other, diffs, name, origStr, otherStr, diffType);
    }

    /**
     * Replaces each newline with a single space, for example "a\nb" becomes "a b".
     */
    private String fixDiffString(String diffString)
    {
        // Replace newlines so that we keep the formatting of the output
        return StringUtils.replace(diffString, "\n", " ");
    }
    
    private void diffString(ElemNode other, List<ElemDiff> diffs,
                            String name, String origValue, String otherValue,
                            int diffType)
    {
        ElemDiff diff = new ElemDiff();
        String origStr = origValue;
        String otherStr = otherValue;
        // Null values are shown as the "none" message rather than the text "null".
        if (origValue == null)
            origStr = Messages.ElemNode_None;
        if (otherValue == null)
            otherStr = Messages.ElemNode_None;

        // The name and both values have their newlines flattened so that each difference stays on
        // one output line.
        diff._field = fixDiffString(name);
        diff._value1 = fixDiffString(origStr);
        diff._value2 = fixDiffString(otherStr);
            
        // Only 1 (overridden) and 2 (not copied) are valid. Any other value goes to
        // Util.impossible.
        switch (diffType)
        {
        case 1:
            diff._reason = Messages.ElemNode_Overridden;
            break;
            
        case 2:
            diff._reason = Messages.ElemNode_NotCopied;
            break;

        default:
            Util.impossible("Invalid diffType: " + diffType);
            break;
        }
        diffs.add(diff);
    }

    public static final Object[] INHERIT_COPY_RULE_TYPES;
    
    public static final Object[] ELEM_TYPES;
    
    public static final Object[] GROUP_TYPES;

    public static final Object[] DF_TYPES;
    
    /**
     * This is a class to record differences between two elements.
     */
    public static class ElemDiffs
    {
        public String _elem2Label;
        public ElemNode _elem1;
        public ElemNode _elem2;
        public List<ElemDiff> _diffs;

        @Override
        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append(_elem1 + " other: " + _elem2 + "\n");
            for (ElemDiff ed : _diffs)
            {
                sb.append(ed);
                sb.append("\n");
            }
            return sb.toString();
        }
    }

    /**
     * One differing field, with both values and the reason for the difference.
     */
    public static class ElemDiff
    {
        public String _field;
        public String _value1;
        public String _value2;
        public String _reason;

        @Override
        public String toString()
        {
            return _field + " val1: " + _value1 + " val2: " + _value2 +
                " reason: " + _reason;
        }
    }

    protected void createDiffList(ElemNode other, List<ElemDiffs> elemDiffs,
                                  int copyRule, int compareType)
    {
        List<ElemDiff> diffs = new ArrayList<ElemDiff>();
        getDifferencesFrom(other, copyRule, compareType, diffs);
        // An entry is added only when at least one difference was found, so elemDiffs may stay
        // empty.
        if (diffs.size() > 0)
        {
            ElemDiffs ed = new ElemDiffs();
            ed._elem2Label = Messages.ElemNode_InheritedElem;
            ed._diffs = diffs;
            ed._elem1 = this;
            ed._elem2 = other;
            elemDiffs.add(ed);
        }
    }

    /**
     * This compares this element to the inherited element, taking the copy
     * rule into account. If there is an element at the inheritsFrom location,
     * it is compared as well.
     */
    public List<ElemDiffs>
    getDifferencesFromInherited()
    {
        List<ElemDiffs> elemDiffs = new ArrayList();

        int copyRule = getInheritsFromCopyRule();
        if (getInheritsFromFile() != null)
        {
            if (getInheritedElem() != null)
            {
                // 0x1000000: also compare the inheritsFrom settings
                int compareType =
                    figureCompareType(getInheritedElem(), false) | 0x1000000;
                createDiffList(getInheritedElem(), elemDiffs, copyRule, compareType);
            }
            // Skipped when copyRule is 0, because figureCompareType would then return an empty
            // mask and nothing would be compared.
            if (getInheritedElemAtInheritsFrom() != null && copyRule != 0)
            {
                // Compare the aspects covered by the copy rule
                int compareType =
                    figureCompareType(getInheritedElemAtInheritsFrom(), true);
                createDiffList(getInheritedElemAtInheritsFrom(), elemDiffs, copyRule,
                               compareType);
            }
        } else
        {
            // Compare all aspects, with every copy rule bit set
            createDiffList(getInheritedElem(), elemDiffs, 31,
                           16777247);
        }
        
        return elemDiffs;
    }

    protected String getDifferencesHeader(ElemNode other)
    {
        // Header
        StringBuffer sb = new StringBuffer();
        sb.append(Messages.ElemNode_InheritedElemNl);
        sb.append(other.toString());
        sb.append(" (");
        sb.append(other.getStructNode().getFullIdentifyingPath());
        sb.append(")\n\n");
        // The first two column headings are cut to exactly 20 characters. The last two are padded
        // but may run longer.
        sb.append(StringUtils.rightPad(Messages.ElemNode_FieldName, 20).substring(0, 20));
        sb.append(" ");
        sb.append(StringUtils.rightPad(Messages.ElemNode_ThisElem, 20).substring(0, 20));
        sb.append(" ");
        sb.append(StringUtils.rightPad(Messages.ElemNode_InheritedElem, 20));
        sb.append(" ");
        sb.append(StringUtils.rightPad(Messages.ElemNode_Reason, 20));
        sb.append("\n");
        return sb.toString();
    }
    
    /**
     * Returns the differences between this element and the other one in all
     * aspects. Will return null if there are no differences.
     */
    public ElemDiffs getDifferencesFrom(ElemNode other)
    {
        List<ElemDiffs> elemDiffs = new ArrayList();
        // A copy rule of 0 applies no inheritance reasons, and every aspect is compared. At most
        // one ElemDiffs can be produced.
        createDiffList(other, elemDiffs, 0, 16777247);
        if (elemDiffs.size() > 0)
        {
            // No label for the other element
            ElemDiffs ed = elemDiffs.get(0);
            // The label is cleared because this comparison is not against an inherited element.
            ed._elem2Label = null;
            return ed;
        } else
            return null;
    }

    /**
     * Adds the differences between this element and the other one, in the
     * aspects selected by compareType, to diffs. The copyRule decides the
     * reason given for each difference. Returns the list as a string.
     */
    protected String getDifferencesFrom(ElemNode other, int copyRule, int compareType,
                                        List<ElemDiff> diffs)
    {
        // 1: overridden, 2: not copied
        int diffTypeName = 1;
        int diffTypeDescription = 1;
        int diffTypeOccurs = 1;
        int diffTypeSequenceId = 1;
        int diffTypeNormal = 1;

        // Check for copyRule
        if (hasInheritsFrom())
        {
            // A difference is reported as "not copied" only when this element inherits and the
            // copy rule leaves that aspect's bit clear. Otherwise every difference is reported as
            // "overridden".
            if ((copyRule & 1) == 0)
                diffTypeName = 2;
            if ((copyRule & 8) == 0)
                diffTypeDescription = 2;
            if ((copyRule & 2) == 0)
                diffTypeOccurs = 2;
            if ((copyRule & 4) == 0)
                diffTypeSequenceId = 2;
            if ((copyRule & 0x10) == 0)
                diffTypeNormal = 2;
        }

        if ((compareType & 1) != 0)
        {
            if (! StringUtils.equals(getName(), other.getName()))
                diffString(other, diffs, Messages.ElemNode_Name, getName(), other.getName(),
                           diffTypeName);
        }
        
        if ((compareType & 8) != 0)
        {
            if (! StringUtils.equals(getDescription(), other.getDescription()))
                diffString(other, diffs, Messages.ElemNode_Description, getDescription(), other.getDescription(),
                           diffTypeDescription);
        }

        if ((compareType & 4) != 0)
        {
            if (! StringUtils.equals(getSequenceId(), other.getSequenceId()))
            {
                diffString(other, diffs, Messages.ElemNode_SequenceId, getSequenceId(), other.getSequenceId(),
                           diffTypeSequenceId);
            }
        }
        
        if ((compareType & 2) != 0)
        {
            if (getOccurMinTimes() != other.getOccurMinTimes())
                diffInteger(other, diffs, Messages.ElemNode_OccurMinTimes,
                            getOccurMinTimes(), other.getOccurMinTimes(),
                            diffTypeOccurs);
            if (getOccurMaxTimes() != other.getOccurMaxTimes())
                diffInteger(other, diffs, Messages.ElemNode_OccurMaxTimes,
                            getOccurMaxTimes(), other.getOccurMaxTimes(),
                            diffTypeOccurs);
            // Visible and nullable are grouped under the occurs aspect and share its copy rule
            // bit.
            if (isVisible() != other.isVisible())
                diffBoolean(other, diffs, Messages.ElemNode_Visible,
                            isVisible(), other.isVisible(),
                            diffTypeOccurs);
            if (isNullable() != other.isNullable())
                diffBoolean(other, diffs, Messages.ElemNode_Nullable,
                            isNullable(), other.isNullable(),
                            diffTypeOccurs);
        }

        if  ((compareType & 0x1000000) != 0)
        {
            if (! ResourceHelper.equals(getInheritsFromFile(), other.getInheritsFromFile()))
                diffStruct(other, diffs, Messages.ElemNode_InheritsFrom,
                            getInheritsFrom(), other.getInheritsFrom(),
                            diffTypeNormal);
            if (getInheritsFromCopyRule() != other.getInheritsFromCopyRule())
                diffEnum(other, diffs, Messages.ElemNode_InheritCopyRule,
                         getInheritsFromCopyRule(), other.getInheritsFromCopyRule(),
                         INHERIT_COPY_RULE_TYPES,
                         diffTypeNormal);
        }
        
        if ((compareType & 0x10) != 0)
        {
            if (getMinSize() != other.getMinSize())
                diffInteger(other, diffs, Messages.ElemNode_MinSize,
                            getMinSize(), other.getMinSize(),
                            diffTypeNormal);
            if (getMaxSize() != other.getMaxSize())
                diffInteger(other, diffs, Messages.ElemNode_MaxSize,
                            getMaxSize(), other.getMaxSize(),
                            diffTypeNormal);
            if (getDataType() != other.getDataType())
                diffEnum(other, diffs, Messages.ElemNode_DataType,
                         getDataType(), other.getDataType(),
                         Types.TYPES_ENUM,
                         diffTypeNormal);
            if (getDataFormat() != other.getDataFormat())
                diffEnum(other, diffs, Messages.ElemNode_DataFormat,
                         getDataFormat(), other.getDataFormat(),
                         DF_TYPES,
                         diffTypeNormal);
            
            if (getDecimalPositions() != other.getDecimalPositions())
                diffInteger(other, diffs, Messages.ElemNode_DecimalPosition,
                            getDecimalPositions(), other.getDecimalPositions(),
                            diffTypeNormal);
            
            if (getGroupType() != other.getGroupType())
                diffEnum(other, diffs, Messages.ElemNode_GroupType,
                         getGroupType(), other.getGroupType(),
                         GROUP_TYPES,
                         diffTypeNormal);
            
            if (getElemType() != other.getElemType())
                diffEnum(other, diffs, Messages.ElemNode_ElemType,
                         getElemType(), other.getElemType(),
                         ELEM_TYPES,
                         diffTypeNormal);
            
            if (isIgnoreInheritedAdditions() != other.isIgnoreInheritedAdditions())
                diffBoolean(other, diffs, Messages.ElemNode_IgnoreInheritedAdditions,
                            isIgnoreInheritedAdditions(), other.isIgnoreInheritedAdditions(),
                            diffTypeNormal);
            
            if (! StringUtils.equals(getEdiElemRef(), other.getEdiElemRef()))
                diffString(other, diffs, Messages.ElemNode_EdiElemRef,
                           getEdiElemRef(), other.getEdiElemRef(),
                           diffTypeNormal);
            
            if (! StringUtils.equals(getOtherCompareJunk(), other.getOtherCompareJunk()))
                diffString(other, diffs, Messages.ElemNode_OtherCompareValues,
                           getOtherCompareJunk(), other.getOtherCompareJunk(),
                           diffTypeNormal);

            // Text slots 0 through 5 inclusive are compared, six in all.
            for (int i = 0; i <= 5; i++)
            {
                if (! StringUtils.equals(getText(i), other.getText(i)))
                    diffString(other, diffs, getTextName(i),
                               getText(i), other.getText(i),
                               diffTypeNormal);
            }
            
            if (! StringUtils.equals(getTemplateAnchor(), other.getTemplateAnchor()))
                diffString(other, diffs, Messages.ElemNode_TemplateAnchor,
                           getTemplateAnchor(), other.getTemplateAnchor(),
                           diffTypeNormal);
            
            if (! StringUtils.equals(getXpathName(), other.getXpathName()))
                diffString(other, diffs, Messages.ElemNode_XPathName,
                           getXpathName(), other.getXpathName(),
                           diffTypeNormal);

            // Check so see if the expressions match
            int len = getExprCount();
            // The loop is bounded by this element's expression count. The other element is read at
            // the same indexes.
            for (int i = 0; i < len; i++)
            {
                if (! isExprSameAsOther(i, other, 0))
                    diffString(other, diffs, getExprDisplayNames()[i] + " " + Messages.ElemNode_Expression,
                               getExprText(i), other.getExprText(i),
                               diffTypeNormal);
            }

            if ((getStartOffset() != other.getStartOffset()))
                diffInteger(other, diffs, Messages.ElemNode_StartOffset,
                            getStartOffset(), other.getStartOffset(),
                            diffTypeNormal);

            if (getColumn() != other.getColumn())
                diffInteger(other, diffs, Messages.ElemNode_Column,
                            getColumn(), other.getColumn(),
                            diffTypeNormal);

            if (! StringUtils.equals(getDelimInitiator(), other.getDelimInitiator()))
                diffString(other, diffs, Messages.ElemNode_DelimInitiator,
                           getDelimInitiator(), other.getDelimInitiator(),
                           diffTypeNormal);

            if (isDelimIncludeInitiator() != other.isDelimIncludeInitiator())
                diffBoolean(other, diffs, Messages.ElemNode_DelimIncludeInit,
                            isDelimIncludeInitiator(), other.isDelimIncludeInitiator(),
                            diffTypeNormal);

            if (! StringUtils.equals(getDelimTerminator(), other.getDelimTerminator()))
                diffString(other, diffs, Messages.ElemNode_DelimTerminator,
                           getDelimTerminator(), other.getDelimTerminator(),
                           diffTypeNormal);

            if (isDelimIncludeTerminator() != other.isDelimIncludeTerminator())
                diffBoolean(other, diffs, Messages.ElemNode_DelimIncludeTerm,
                            isDelimIncludeTerminator(), other.isDelimIncludeTerminator(),
                            diffTypeNormal);

            if (! StringUtils.equals(getDelimRelease(), other.getDelimRelease()))
                diffString(other, diffs, Messages.ElemNode_DelimRelease,
                           getDelimRelease(), other.getDelimRelease(),
                           diffTypeNormal);

            if (getEdiElemType() != other.getEdiElemType())
                diffInteger(other, diffs, Messages.ElemNode_EdiElemType,
                            getEdiElemType(), other.getEdiElemType(),
                            diffTypeNormal);

            if (! StringUtils.equals(getExternalName(), other.getExternalName()))
                diffString(other, diffs, Messages.ElemNode_ExternalName,
                           getExternalName(), other.getExternalName(),
                           diffTypeNormal);
         }

        // This lists every entry in diffs, including any that were already there before the call.
        return diffs.toString();
    }

    /**
     * Based on the copy rule of this element, figures out which aspects to
     * compare. Returns a bit mask of flags indicating which items to compare.
     */
    protected int figureCompareType(ElemNode origElem, boolean origIsAtInheritsFrom)
    {
        int copyRule = getInheritsFromCopyRule();
        if (origIsAtInheritsFrom)
        {
            // Compare the aspects covered by the copy rule
            return copyRule;
        }
        else
        {
            // Compare the rest (16777247 is all compare flags)
            return (16777247 - copyRule);
        }
    }

    /**
     * The names follow the same bit meanings used by getDifferencesFrom.
     */
    private String compareTypeToString(int options)
    {
        String output = "";
        if ((options & 1) != 0)
            output = output + " NAME";
        if ((options & 8) != 0)
            output = output + " DESCRIPTION";
        if ((options & 2) != 0)
            output = output + " OCCURS";
        if ((options & 4) != 0)
            output = output + " SEQUENCEID";
        if ((options & 0x1000000) != 0)
            output = output + " INHERITS_FROM";
        if ((options & 0x10) != 0)
            output = output + " REMAINDER";
        return output;
    }
    
    /**
     * Finds the element in the ancestor struct at the same path as origElem.
     */
    @Override
    public BaseNode findAncestor(BaseNode origElem,
                                        TransformCompareTreesContext context)
    {
        TransformCompareTreesContext tcontext = context;
        ElemNode root = tcontext._ancestorStruct.getRootElem();
        if (root == null)
            return null;

        // The ancestor element is found by this element's own path from the root. The result is
        // null when the ancestor struct has no root element.
        return root.findChildByPath(origElem.getPathToRoot());
    }

    /**
     * Sets this element's properties from the saved original, comparing all
     * aspects.
     */
    @Override
    public void checkAndSetFromOrig(BaseNode origElem, BaseNode savedOrig, TransformCompareTreesContext context)
    {
        // All aspects are checked when setting from the saved original.
        checkAndSetFromOrig((ElemNode)origElem, (ElemNode)savedOrig, 16777247, false, false, context);
    }
}
