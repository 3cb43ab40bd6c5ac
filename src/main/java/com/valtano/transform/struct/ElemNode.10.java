package com.valtano.transform.struct;
import com.valtano.base.ResourceHelper;
import com.valtano.transform.DesignException;
import com.valtano.transform.MergeNode;
import com.valtano.transform.NamespaceHolderDelegate;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.TransformCompareTreesContext;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.rep.XmlRepRuntimeImpl;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Structure element that can be derived from an original element. It merges the original's
 * settings into this node and records whether this node has drifted from what it inherits.
 */
public class ElemNode extends RuntimeElemNodeImpl implements NamespaceHolderElem, MergeNode
{
  private static final Logger _log = LoggerFactory.getLogger(ElemNode.class);

  /**
   * Three-way merge of one element. Here origElem is the current original, savedOrig is a snapshot
   * of the original as of the last merge, and this is the derived node. Every field follows the
   * same rule. If orig and derived agree, nothing happens. If orig still matches savedOrig, the
   * original has not changed, so the derived value was edited locally. That edit is kept and
   * flagged as different, unless the node was added to both sides and the derived field still
   * holds its empty value, in which case orig's value is taken. If orig no longer matches
   * savedOrig, the original has changed. It is copied into the derived node only when the derived
   * value still equals the old snapshot, or when doInitialize is set. savedOrig is then moved
   * forward to orig either way. compareType is a bit mask that selects which groups of fields take
   * part.
   */
  protected void
    checkAndSetFromOrig(ElemNode origElem, ElemNode savedOrig,
                        int compareType, boolean nodeAddedToOrigAndDerived,
                        boolean doInitialize, TransformCompareTreesContext context)
  {
    if (_log.isDebugEnabled())
    {
      _log.debug("checkAndSet: " + this + " orig: " + origElem + " compare: "
              + compareTypeToString(compareType)
              + (doInitialize ? " doInit" : "")
              + (nodeAddedToOrigAndDerived ? " nodeAddedToBoth" : ""));
    }

    // Only different > 0 matters. Each branch overwrites it, so after the method it holds the code
    // of the last field found to differ.
    int different = 0;
    // Only modified > 0 matters, for the modified(0) call and the test print. Like different, it
    // holds the code of the last field copied.
    int modified = 0;

    // Bit 1 selects the name and namespace. This group ignores savedOrig: when orig has a local
    // name, any difference is always overwritten from orig and never counts as different.
    if ((compareType & 1) != 0)
    {
      _log.debug("checkAndSet - name");
      // A null local name on orig leaves the derived name untouched.
      if (origElem.getLocalName() != null
              && (!StringUtils.equals(origElem.getLocalName(), getLocalName()) || !StringUtils
                      .equals(origElem.getNamespaceUri(), getNamespaceUri())))
      {
        _log.debug("setting from orig");
        // state is 0 before the namespace recovery and 1 after it. It never goes negative, so the
        // loop exits only through one of the breaks.
        int state = 0;

        do
        {
          try
          {
            setNameAndNamespaceUri(origElem.getLocalName(),
                                   origElem.getNamespaceUri());
            modified = 5;
            break;
          }
          catch (DesignException de)
          {
            // On the first failure for reason 115, add the orig's namespace
            // container to this xml rep and retry
            if (state == 0 && de.getReason() == 115)
            {
              // Finds the namespace container that declares orig's URI and makes it visible in
              // this node's rep. This lets the next setNameAndNamespaceUri call resolve the URI.
              NamespaceHolderDelegate origNsd = origElem.getStructNode()
                      .getNsHolderDelegate(this);
              XmlRepRuntimeImpl origXmlRep = origElem.getStructNode().getXmlRepRuntime(null);
              XmlRepRuntimeImpl thisXmlRep = getStructNode().getXmlRepRuntime(null);

              NamespaceNode origNs = origNsd.findNamespaceByUri(origElem
                              .getNamespaceUri(),
                      origXmlRep);
              NamespaceContainerNode nsc = origNs.getNamespaceContainer();
              thisXmlRep.addNamespaceContainer(nsc);
              // Reports the added container, the URI and orig's struct node as one status item, so
              // the user can see why a container appeared.
              StatusItemInternal si = (StatusItemInternal) context._results 
                .addItem(2, 25, null);
              si.addNode(nsc);
              si.addDescription(201, Messages.ElemNode_NamespaceURI, origElem.getNamespaceUri());
              si.addNode(origElem.getStructNode());
              state = 1;

              // continue around and try the setNameAndNamespace again
              modified = 10;
            }
            else
            {
              // The exception is recorded in the results and not rethrown. The name stays as it
              // was and the remaining field groups still run.
              context._results.addItem(4, 9, de);
              break;
            }
          }
        }
        while (state >= 0);
      }
    }

    // Bit 2 selects occurrence counts, visibility, nullability and element type.
    if ((compareType & 2) != 0)
    {
      _log.debug("checkAndSet - occurMinTimes");
      if (origElem.getOccurMinTimes() != getOccurMinTimes())
      {
        _log.debug("orig != derived");
        // All later fields repeat this structure. This first branch covers an unchanged original
        // with a derived value that differs from it.
        if ((savedOrig.getOccurMinTimes() == origElem.getOccurMinTimes())
                && !doInitialize)
        {
          // The node was added to both trees and the derived count is still 0, so orig's value is
          // adopted and the difference is not flagged.
          if (nodeAddedToOrigAndDerived && getOccurMinTimes() == 0)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setOccurMinTimes(origElem.getOccurMinTimes());
            modified = 25;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 30;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (savedOrig.getOccurMinTimes() == getOccurMinTimes() || doInitialize)
          {
            _log.debug("setting from orig");
            setOccurMinTimes(origElem.getOccurMinTimes());
            modified = 15;
          }
          // The snapshot always moves to orig, even when the derived value is kept. Without this,
          // the next merge would see the same change in the original again.
          savedOrig.setOccurMinTimes(origElem.getOccurMinTimes());
        }
      }

      _log.debug("checkAndSet - occurMaxTimes");
      if (origElem.getOccurMaxTimes() != getOccurMaxTimes())
      {
        _log.debug("orig != derived");
        if ((savedOrig.getOccurMaxTimes() == origElem.getOccurMaxTimes())
                && !doInitialize)
        {
          // For the maximum count, the value accepted as untouched is 1, not 0.
          if (nodeAddedToOrigAndDerived && getOccurMaxTimes() == 1)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setOccurMaxTimes(origElem.getOccurMaxTimes());
            modified = 45;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 50;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (savedOrig.getOccurMaxTimes() == getOccurMaxTimes() || doInitialize)
          {
            _log.debug("setting from orig");
            setOccurMaxTimes(origElem.getOccurMaxTimes());
            modified = 35;
          }
          savedOrig.setOccurMaxTimes(origElem.getOccurMaxTimes());
        }
      }

      _log.debug("checkAndSet - isVisible");
      if (origElem.isVisible() != isVisible())
      {
        _log.debug("orig != derived");
        if ((savedOrig.isVisible() == origElem.isVisible()) && !doInitialize)
        {
          // For visibility, the accepted value is true. A hidden derived node that was added to
          // both sides counts as a local edit.
          if (nodeAddedToOrigAndDerived && isVisible())
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setVisible(origElem.isVisible());
            modified = 65;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 70;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (savedOrig.isVisible() == isVisible() || doInitialize)
          {
            _log.debug("setting from orig");
            setVisible(origElem.isVisible());
            modified = 55;
          }
          savedOrig.setVisible(origElem.isVisible());
        }
      }

      _log.debug("checkAndSet - isNullable");
      if (origElem.isNullable() != isNullable())
      {
        _log.debug("orig != derived");
        if ((savedOrig.isNullable() == origElem.isNullable()) && !doInitialize)
        {
          // For nullability, the accepted value is false.
          if (nodeAddedToOrigAndDerived && !isNullable())
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setNullable(origElem.isNullable());
            modified = 85;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 90;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (savedOrig.isNullable() == isNullable() || doInitialize)
          {
            _log.debug("setting from orig");
            setNullable(origElem.isNullable());
            modified = 75;
          }
          savedOrig.setNullable(origElem.isNullable());
        }
      }

      _log.debug("checkAndSet - elemType");
      if (origElem.getElemType() != getElemType())
      {
        _log.debug("orig != derived");
        if ((savedOrig.getElemType() == origElem.getElemType()) && !doInitialize)
        {
          // For element type, the accepted value is 0.
          if (nodeAddedToOrigAndDerived && getElemType() == 0)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setElemType(origElem.getElemType());
            modified = 325;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 330;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (savedOrig.getElemType() == getElemType() || doInitialize)
          {
            _log.debug("setting from orig");
            setElemType(origElem.getElemType());
            modified = 315;
          }
          savedOrig.setElemType(origElem.getElemType());
        }
      }
    }

    // Bit 4 selects the sequence id. Strings are compared with StringUtils.equals, so two nulls
    // count as equal.
    if ((compareType & 4) != 0)
    {
      _log.debug("checkAndSet - sequenceId");
      if (!StringUtils.equals(origElem.getSequenceId(), getSequenceId()))
      {
        _log.debug("orig != derived");
        if ((StringUtils.equals(savedOrig.getSequenceId(), origElem.getSequenceId()))
                && !doInitialize)
        {
          if (nodeAddedToOrigAndDerived && getSequenceId() == null)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setSequenceId(origElem.getSequenceId());
            modified = 105;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 110;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (StringUtils.equals(savedOrig.getSequenceId(), getSequenceId())
                  || doInitialize)
          {
            _log.debug("setting from orig");
            setSequenceId(origElem.getSequenceId());
            modified = 95;
          }
          // The snapshot is given StringUtils.copy of orig's value, as with the other text-like
          // fields that use copy below.
          savedOrig.setSequenceId(StringUtils.copy(origElem.getSequenceId()));
        }
      }
    }

    // Bit 0x1000000 selects the inherits-from file and copy rule. Files are compared with
    // ResourceHelper.equals, not by reference.
    if ((compareType & 0x1000000) != 0)
    {
      _log.debug("checkAndSet - inheritsFrom");
      if (!ResourceHelper.equals(origElem.getInheritsFromFile(), getInheritsFromFile()))
      {
        _log.debug("orig != derived");
        if ((ResourceHelper.equals(savedOrig.getInheritsFromFile(), origElem
                .getInheritsFromFile()))
                && !doInitialize)
        {
          // Uses hasInheritsFrom() as the empty test, not a null check on the file.
          if (nodeAddedToOrigAndDerived && !hasInheritsFrom())
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setInheritsFromFile(origElem.getInheritsFromFile());
            modified = 125;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 130;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (ResourceHelper.equals(savedOrig.getInheritsFromFile(),
                                    getInheritsFromFile())
                  || doInitialize)
          {
            _log.debug("setting from orig");
            setInheritsFromFile(origElem.getInheritsFromFile());
            modified = 115;
          }
          savedOrig.setInheritsFromFile(origElem.getInheritsFromFile());
        }
      }

      _log.debug("checkAndSet - inheritsFromCopyRule");
      // The comparison uses the applied copy rule, while the setters below copy orig's plain copy
      // rule. The empty test is on this node's plain rule being 0.
      if (origElem.getAppliedInheritsFromCopyRule() != getAppliedInheritsFromCopyRule())
      {
        _log.debug("orig != derived");
        if ((savedOrig.getAppliedInheritsFromCopyRule() == origElem
                .getAppliedInheritsFromCopyRule())
                && !doInitialize)
        {
          if (nodeAddedToOrigAndDerived && getInheritsFromCopyRule() == 0)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setInheritsFromCopyRule(origElem.getInheritsFromCopyRule());
            modified = 145;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 150;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (savedOrig.getAppliedInheritsFromCopyRule() == getAppliedInheritsFromCopyRule()
                  || doInitialize)
          {
            _log.debug("setting from orig");
            setInheritsFromCopyRule(origElem.getInheritsFromCopyRule());
            modified = 135;
          }
          savedOrig.setInheritsFromCopyRule(origElem.getInheritsFromCopyRule());
        }
      }
    }

    // Bit 8 selects the description.
    if ((compareType & 8) != 0)
    {
      _log.debug("checkAndSet - description");
      if (!StringUtils.equals(origElem.getDescription(), getDescription()))
      {
        _log.debug("orig != derived");
        if ((StringUtils.equals(savedOrig.getDescription(), origElem.getDescription()))
                && !doInitialize)
        {
          if (nodeAddedToOrigAndDerived && getDescription() == null)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setDescription(origElem.getDescription());
            modified = 165;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 170;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (StringUtils.equals(savedOrig.getDescription(), getDescription())
                  || doInitialize)
          {
            _log.debug("setting from orig");
            setDescription(origElem.getDescription());
            modified = 155;
          }
          savedOrig.setDescription(StringUtils.copy(origElem.getDescription()));
        }
      }
    }

    // Bit 0x10 selects the remaining detail fields down to the external name, plus the
    // unconditional flat-subclass-root copy at the end.
    if ((compareType & 0x10) != 0)
    {
      _log.debug("checkAndSet - minSize");
      if (origElem.getMinSize() != getMinSize())
      {
        _log.debug("orig != derived");
        if ((savedOrig.getMinSize() == origElem.getMinSize()) && !doInitialize)
        {
          if (nodeAddedToOrigAndDerived && getMinSize() == 0)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setMinSize(origElem.getMinSize());
            modified = 185;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 190;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (savedOrig.getMinSize() == getMinSize() || doInitialize)
          {
            _log.debug("setting from orig");
            setMinSize(origElem.getMinSize());
            modified = 175;
          }
          savedOrig.setMinSize(origElem.getMinSize());
        }
      }

      _log.debug("checkAndSet - maxSize");
      if (origElem.getMaxSize() != getMaxSize())
      {
        _log.debug("orig != derived");
        if ((savedOrig.getMaxSize() == origElem.getMaxSize()) && !doInitialize)
        {
          // For maxSize, the accepted empty value is 0, as for minSize.
          if (nodeAddedToOrigAndDerived && getMaxSize() == 0)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setMaxSize(origElem.getMaxSize());
            modified = 205;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 210;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (savedOrig.getMaxSize() == getMaxSize() || doInitialize)
          {
            _log.debug("setting from orig");
            setMaxSize(origElem.getMaxSize());
            modified = 195;
          }
          savedOrig.setMaxSize(origElem.getMaxSize());
        }
      }

      _log.debug("checkAndSet - dataType");
      // Data type is compared as a plain int.
      if (origElem.getDataType() != getDataType())
      {
        _log.debug("orig != derived");
        if ((savedOrig.getDataType() == origElem.getDataType()) && !doInitialize)
        {
          // For data type, the accepted value is 2, not 0.
          if (nodeAddedToOrigAndDerived && getDataType() == 2)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setDataType(origElem.getDataType());
            modified = 225;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 230;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (savedOrig.getDataType() == getDataType() || doInitialize)
          {
            _log.debug("setting from orig");
            setDataType(origElem.getDataType());
            modified = 215;
          }
          savedOrig.setDataType(origElem.getDataType());
        }
      }

      _log.debug("checkAndSet - dataFormat");
      if (origElem.getDataFormat() != getDataFormat())
      {
        _log.debug("orig != derived");
        if ((savedOrig.getDataFormat() == origElem.getDataFormat()) && !doInitialize)
        {
          if (nodeAddedToOrigAndDerived && getDataFormat() == 0)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setDataFormat(origElem.getDataFormat());
            modified = 245;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 250;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (savedOrig.getDataFormat() == getDataFormat() || doInitialize)
          {
            _log.debug("setting from orig");
            setDataFormat(origElem.getDataFormat());
            modified = 235;
          }
          savedOrig.setDataFormat(origElem.getDataFormat());
        }
      }

      _log.debug("checkAndSet - decimalPositions");
      if (origElem.getDecimalPositions() != getDecimalPositions())
      {
        _log.debug("orig != derived");
        if ((savedOrig.getDecimalPositions() == origElem.getDecimalPositions())
                && !doInitialize)
        {
          if (nodeAddedToOrigAndDerived && getDecimalPositions() == 0)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setDecimalPositions(origElem.getDecimalPositions());
            modified = 265;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 270;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (savedOrig.getDecimalPositions() == getDecimalPositions() || doInitialize)
          {
            _log.debug("setting from orig");
            setDecimalPositions(origElem.getDecimalPositions());
            modified = 255;
          }
          savedOrig.setDecimalPositions(origElem.getDecimalPositions());
        }
      }

      _log.debug("checkAndSet - repHandlerStruct");
      // The rep handler struct is compared by reference (!= / ==), not by content. An equal but
      // distinct object counts as a difference.
      if (origElem.getRepHandlerStruct() != getRepHandlerStruct())
      {
        _log.debug("orig != derived");
        if ((savedOrig.getRepHandlerStruct() == origElem.getRepHandlerStruct())
                && !doInitialize)
        {
          // Only a null derived handler counts as untouched.
          if (nodeAddedToOrigAndDerived && getRepHandlerStruct() == null)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setRepHandlerStruct(origElem.getRepHandlerStruct());
            modified = 285;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 290;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (savedOrig.getRepHandlerStruct() == getRepHandlerStruct() || doInitialize)
          {
            _log.debug("setting from orig");
            setRepHandlerStruct(origElem.getRepHandlerStruct());
            modified = 275;
          }
          savedOrig.setRepHandlerStruct(origElem.getRepHandlerStruct());
        }
      }

      _log.debug("checkAndSet - groupType");
      if (origElem.getGroupType() != getGroupType())
      {
        _log.debug("orig != derived");
        if ((savedOrig.getGroupType() == origElem.getGroupType()) && !doInitialize)
        {
          if (nodeAddedToOrigAndDerived && getGroupType() == 0)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setGroupType(origElem.getGroupType());
            modified = 305;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 310;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (savedOrig.getGroupType() == getGroupType() || doInitialize)
          {
            _log.debug("setting from orig");
            setGroupType(origElem.getGroupType());
            modified = 295;
          }
          savedOrig.setGroupType(origElem.getGroupType());
        }
      }

      _log.debug("checkAndSet - ediElemRef");
      if (!StringUtils.equals(origElem.getEdiElemRef(), getEdiElemRef()))
      {
        _log.debug("orig != derived");
        if ((StringUtils.equals(savedOrig.getEdiElemRef(), origElem.getEdiElemRef()))
                && !doInitialize)
        {
          if (nodeAddedToOrigAndDerived && getEdiElemRef() == null)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setEdiElemRef(origElem.getEdiElemRef());
            modified = 345;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 350;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (StringUtils.equals(savedOrig.getEdiElemRef(), getEdiElemRef())
                  || doInitialize)
          {
            _log.debug("setting from orig");
            setEdiElemRef(origElem.getEdiElemRef());
            modified = 335;
          }
          savedOrig.setEdiElemRef(StringUtils.copy(origElem.getEdiElemRef()));
        }
      }

      _log.debug("checkAndSet - ignoreInheritedAdditions");
      if (origElem.isIgnoreInheritedAdditions() != isIgnoreInheritedAdditions())
      {
        _log.debug("orig != derived");
        if ((savedOrig.isIgnoreInheritedAdditions() == origElem
                .isIgnoreInheritedAdditions())
                && !doInitialize)
        {
          if (nodeAddedToOrigAndDerived && !isIgnoreInheritedAdditions())
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setIgnoreInheritedAdditions(origElem.isIgnoreInheritedAdditions());
            modified = 365;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 370;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (savedOrig.isIgnoreInheritedAdditions() == isIgnoreInheritedAdditions()
                  || doInitialize)
          {
            _log.debug("setting from orig");
            setIgnoreInheritedAdditions(origElem.isIgnoreInheritedAdditions());
            modified = 355;
          }
          savedOrig.setIgnoreInheritedAdditions(origElem.isIgnoreInheritedAdditions());
        }
      }

      // Compare all the text fields
      for (int i = 0; i <= 5; i++)
      {
        // Guarded so getTextName is not called when debug output is off.
        if (_log.isDebugEnabled())
          _log.debug("checkAndSet - " + getTextName(i));
        if (!StringUtils.equals(origElem.getText(i), getText(i)))
        {
          _log.debug("orig != derived");
          if ((StringUtils.equals(savedOrig.getText(i), origElem.getText(i)))
                  && !doInitialize)
          {
            if (nodeAddedToOrigAndDerived && getText(i) == null)
            {
              _log.debug("setting from orig2");
              // We are the same as the orig element - added
              setText(i, origElem.getText(i));
              modified = 385 + (10000 * i);
            }
            else
            {
              // We apparently modified something we shouldn't have...
              different = 390 + (10000 * i);
            }
          }
          else
          {
            _log.debug("savedOrig != orig");
            // There are changes - bring them over
            if (StringUtils.equals(savedOrig.getText(i), getText(i)) || doInitialize)
            {
              _log.debug("setting from orig");
              setText(i, origElem.getText(i));
              modified = 375 + (10000 * i);
            }
            savedOrig.setText(i, StringUtils.copy(origElem.getText(i)));
          }
        }
      }

      _log.debug("checkAndSet - templateAnchor");
      if (!StringUtils.equals(origElem.getTemplateAnchor(), getTemplateAnchor()))
      {
        _log.debug("orig != derived");
        if ((StringUtils.equals(savedOrig.getTemplateAnchor(),
                                origElem.getTemplateAnchor()))
                && !doInitialize)
        {
          if (nodeAddedToOrigAndDerived && getTemplateAnchor() == null)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setTemplateAnchor(origElem.getTemplateAnchor());
            modified = 405;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 410;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (StringUtils.equals(savedOrig.getTemplateAnchor(), getTemplateAnchor())
                  || doInitialize)
          {
            _log.debug("setting from orig");
            setTemplateAnchor(origElem.getTemplateAnchor());
            modified = 395;
          }
          savedOrig.setTemplateAnchor(StringUtils
                  .copy(origElem.getTemplateAnchor()));
        }
      }

      _log.debug("checkAndSet - xpathName");
      if (!StringUtils.equals(origElem.getXpathName(), getXpathName()))
      {
        _log.debug("orig != derived");
        if ((StringUtils.equals(savedOrig.getXpathName(), origElem.getXpathName()))
                && !doInitialize)
        {
          if (nodeAddedToOrigAndDerived && getXpathName() == null)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setXpathName(origElem.getXpathName());
            modified = 425;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 430;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (StringUtils.equals(savedOrig.getXpathName(), getXpathName())
                  || doInitialize)
          {
            _log.debug("setting from orig");
            setXpathName(origElem.getXpathName());
            modified = 415;
          }
          savedOrig.setXpathName(StringUtils.copy(origElem.getXpathName()));
        }
      }

      _log.debug("checkAndSet - exprs");
      // The count comes from this node. The derived node and orig are assumed to expose the same
      // expression slots.
      int len = getExprCount();
      for (int i = 0; i < len; i++)
      {
        if (_log.isDebugEnabled())
          _log.debug("checkAndSet - expr: " + getExprNames()[i]);
        // Expressions are compared with isExprSameAsOther, not equals. The third argument is 0
        // against orig and 1 against the snapshot, as the calls are written.
        if (!isExprSameAsOther(i, origElem, 0))
        {
          _log.debug("orig != derived");
          // Asked from orig's side, so the question is whether the original still matches the
          // snapshot.
          if (origElem.isExprSameAsOther(i, savedOrig, 1) && !doInitialize)
          {
            if (nodeAddedToOrigAndDerived && getExpr(i) == null)
            {
              _log.debug("setting from orig2");
              // We are the same as the orig element - added
              alignExprWithOther(i, origElem, context._exprFixupInfoList);
              modified = 445;
            }
            else
            {
              // We apparently modified something we shouldn't have...
              different = 450;
            }
          }
          else
          {
            _log.debug("savedOrig != orig");
            // There are changes - bring them over
            if (isExprSameAsOther(i, savedOrig, 1) || doInitialize)
            {
              _log.debug("setting from orig");
              alignExprWithOther(i, origElem, context._exprFixupInfoList);
              modified = 435;
            }
            // The snapshot is aligned with orig through the same fixup list, so its expressions
            // are tracked like the scalar fields.
            savedOrig.alignExprWithOther(i, origElem, context._exprFixupInfoList);
          }
        }
      }

      _log.debug("checkAndSet - startOffset");
      if (origElem.getStartOffset() != getStartOffset())
      {
        _log.debug("orig != derived");
        if ((savedOrig.getStartOffset() == origElem.getStartOffset()) && !doInitialize)
        {
          // For startOffset, the accepted empty value is 0.
          if (nodeAddedToOrigAndDerived && getStartOffset() == 0)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setStartOffset(origElem.getStartOffset());
            modified = 465;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 470;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (savedOrig.getStartOffset() == getStartOffset() || doInitialize)
          {
            _log.debug("setting from orig");
            setStartOffset(origElem.getStartOffset());
            modified = 455;
          }
          savedOrig.setStartOffset(origElem.getStartOffset());
        }
      }

      _log.debug("checkAndSet - column");
      if (origElem.getColumn() != getColumn())
      {
        _log.debug("orig != derived");
        if ((savedOrig.getColumn() == origElem.getColumn()) && !doInitialize)
        {
          // For column, the accepted empty value is 0.
          if (nodeAddedToOrigAndDerived && getColumn() == 0)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setColumn(origElem.getColumn());
            modified = 485;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 490;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (savedOrig.getColumn() == getColumn() || doInitialize)
          {
            _log.debug("setting from orig");
            setColumn(origElem.getColumn());
            modified = 475;
          }
          savedOrig.setColumn(origElem.getColumn());
        }
      }

      _log.debug("checkAndSet - delimInitator");
      if (!StringUtils.equals(origElem.getDelimInitiator(), getDelimInitiator()))
      {
        _log.debug("orig != derived");
        if ((StringUtils.equals(savedOrig.getDelimInitiator(),
                                origElem.getDelimInitiator()))
                && !doInitialize)
        {
          // Delimiters are strings, and null is the empty value accepted on an added node.
          if (nodeAddedToOrigAndDerived && getDelimInitiator() == null)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setDelimInitiator(origElem.getDelimInitiator());
            modified = 505;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 510;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (StringUtils.equals(savedOrig.getDelimInitiator(), getDelimInitiator())
                  || doInitialize)
          {
            _log.debug("setting from orig");
            setDelimInitiator(origElem.getDelimInitiator());
            modified = 495;
          }
          // Unlike the text fields above, the snapshot gets orig's delimiter value without
          // StringUtils.copy.
          savedOrig.setDelimInitiator(origElem.getDelimInitiator());
        }
      }

      _log.debug("checkAndSet - delimIncludeInitator");
      if (origElem.isDelimIncludeInitiator() != isDelimIncludeInitiator())
      {
        _log.debug("orig != derived");
        if ((savedOrig.isDelimIncludeInitiator() == origElem.isDelimIncludeInitiator())
                && !doInitialize)
        {
          // For the include-initiator flag, the accepted value is false.
          if (nodeAddedToOrigAndDerived && !isDelimIncludeInitiator())
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setDelimIncludeInitiator(origElem.isDelimIncludeInitiator());
            modified = 525;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 530;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (savedOrig.isDelimIncludeInitiator() == isDelimIncludeInitiator()
                  || doInitialize)
          {
            _log.debug("setting from orig");
            setDelimIncludeInitiator(origElem.isDelimIncludeInitiator());
            modified = 515;
          }
          savedOrig.setDelimIncludeInitiator(origElem.isDelimIncludeInitiator());
        }
      }

      _log.debug("checkAndSet - delimTerminator");
      if (!StringUtils.equals(origElem.getDelimTerminator(), getDelimTerminator()))
      {
        _log.debug("orig != derived");
        if ((StringUtils.equals(savedOrig.getDelimTerminator(),
                                origElem.getDelimTerminator()))
                && !doInitialize)
        {
          if (nodeAddedToOrigAndDerived && getDelimTerminator() == null)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setDelimTerminator(origElem.getDelimTerminator());
            modified = 545;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 550;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (StringUtils.equals(savedOrig.getDelimTerminator(), getDelimTerminator())
                  || doInitialize)
          {
            _log.debug("setting from orig");
            setDelimTerminator(origElem.getDelimTerminator());
            modified = 535;
          }
          savedOrig.setDelimTerminator(origElem.getDelimTerminator());
        }
      }

      _log.debug("checkAndSet - delimIncludeInitator");
      if (origElem.isDelimIncludeTerminator() != isDelimIncludeTerminator())
      {
        _log.debug("orig != derived");
        if ((savedOrig.isDelimIncludeTerminator() == origElem.isDelimIncludeTerminator())
                && !doInitialize)
        {
          // For the include-terminator flag, the accepted value is false.
          if (nodeAddedToOrigAndDerived && !isDelimIncludeTerminator())
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setDelimIncludeTerminator(origElem.isDelimIncludeTerminator());
            modified = 565;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 570;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (savedOrig.isDelimIncludeTerminator() == isDelimIncludeTerminator()
                  || doInitialize)
          {
            _log.debug("setting from orig");
            setDelimIncludeTerminator(origElem.isDelimIncludeTerminator());
            modified = 555;
          }
          savedOrig.setDelimIncludeTerminator(origElem.isDelimIncludeTerminator());
        }
      }

      _log.debug("checkAndSet - delimRelease");
      if (!StringUtils.equals(origElem.getDelimRelease(), getDelimRelease()))
      {
        _log.debug("orig != derived");
        if ((StringUtils.equals(savedOrig.getDelimRelease(), origElem.getDelimRelease()))
                && !doInitialize)
        {
          if (nodeAddedToOrigAndDerived && getDelimRelease() == null)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setDelimRelease(origElem.getDelimRelease());
            modified = 585;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 590;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (StringUtils.equals(savedOrig.getDelimRelease(), getDelimRelease())
                  || doInitialize)
          {
            _log.debug("setting from orig");
            setDelimRelease(origElem.getDelimRelease());
            modified = 575;
          }
          savedOrig.setDelimRelease(origElem.getDelimRelease());
        }
      }

      _log.debug("checkAndSet - ediSyntaxRules");
      if (!StringUtils.equals(origElem.getEdiSyntaxRules(), getEdiSyntaxRules()))
      {
        _log.debug("orig != derived");
        if ((StringUtils
                .equals(savedOrig.getEdiSyntaxRules(), origElem.getEdiSyntaxRules()))
                && !doInitialize)
        {
          if (nodeAddedToOrigAndDerived && getEdiSyntaxRules() == null)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setEdiSyntaxRulesNoValidate(origElem.getEdiSyntaxRules());
            modified = 605;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 610;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (StringUtils.equals(savedOrig.getEdiSyntaxRules(), getEdiSyntaxRules())
                  || doInitialize)
          {
            _log.debug("setting from orig");
            setEdiSyntaxRulesNoValidate(origElem.getEdiSyntaxRules());
            modified = 595;
          }

          // The snapshot also uses the NoValidate setter and a StringUtils.copy of orig's rules.
          savedOrig.setEdiSyntaxRulesNoValidate(StringUtils.copy(origElem
                  .getEdiSyntaxRules()));
        }
      }

      _log.debug("checkAndSet - ediElemType");
      if (origElem.getEdiElemType() != getEdiElemType())
      {
        _log.debug("orig != derived");
        if ((savedOrig.getEdiElemType() == origElem.getEdiElemType()) && !doInitialize)
        {
          // For EDI element type, the accepted empty value is 0.
          if (nodeAddedToOrigAndDerived && getEdiElemType() == 0)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setEdiElemType(origElem.getEdiElemType());
            modified = 625;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 630;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (savedOrig.getEdiElemType() == getEdiElemType() || doInitialize)
          {
            _log.debug("setting from orig");
            setEdiElemType(origElem.getEdiElemType());
            modified = 615;
          }
          savedOrig.setEdiElemType(origElem.getEdiElemType());
        }
      }

      _log.debug("checkAndSet - externalName");
      if (!StringUtils.equals(origElem.getExternalName(), getExternalName()))
      {
        _log.debug("orig != derived");
        if ((StringUtils.equals(savedOrig.getExternalName(), origElem.getExternalName()))
                && !doInitialize)
        {
          if (nodeAddedToOrigAndDerived && getExternalName() == null)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setExternalName(origElem.getExternalName());
            // This reuses the same codes as the delimiter initiator branch, so these values alone
            // do not tell the two fields apart in the test print.
            modified = 505;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 510;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (StringUtils.equals(savedOrig.getExternalName(), getExternalName())
                  || doInitialize)
          {
            _log.debug("setting from orig");
            setExternalName(origElem.getExternalName());
            modified = 495;
          }
          savedOrig.setExternalName(origElem.getExternalName());
        }
      }

      // Always copied from orig when bit 0x10 is set. It has no snapshot and never counts as
      // modified or different.
      setJavaFlatSubclassRoot(origElem.isJavaFlatSubclassRoot());

    }

    // Tell the substructure it has changed
    if (modified > 0)
    {
      // Test-only trace that prints the code of the last field copied, together with the ids of
      // both nodes.
      if (_testLogModified)
      {
        System.out.println("derivedSetOrig: " + modified
                + " der: " + Util.thisId(this)
                + " orig: " + Util.thisId(origElem));
      }
      // Called once per merge, however many fields changed, so the substructure is only notified
      // once.
      modified(0);
    }

    // Check for orig/derived discrepancies
    if (isDifferentFromInherited() && isNewInChild())
    {
      // Reads the flag as left by the previous merge. An element flagged before that is new in the
      // child stays flagged even when no field differs now.
      different = 650;
    }

    // Set the state
    setDifferentFromInherited(different > 0, context._condValOptions);
  }

}
