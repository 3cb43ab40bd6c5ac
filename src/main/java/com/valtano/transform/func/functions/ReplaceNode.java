/*
 * Models a Replace function node. It holds a pattern, a replacement string and a first-occurrence
 * flag as bean properties, exposes them through property descriptors for editing, and writes them
 * out as a call named replace when an expression is generated. The constructor creates three
 * arguments in the order input value, pattern, replacement. populateExpression reads the child
 * buffers at the same indices 0, 1 and 2. The flag is never an argument: it is read from the field
 * and appended as a fourth call argument.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;

import java.beans.PropertyDescriptor;

/**
 * Replace node
 */
public class ReplaceNode extends FuncNodeImpl
{
   // _____________________________________________________________________________

   public static final String PATTERN            = "pattern";
   /**
    * These property names correspond to the accessor pairs getPattern/setPattern,
    * getReplacementString/setReplacementString and isFirstOccurrence/setFirstOccurrence below, so
    * rename them together.
    */
   public static final String REPLACEMENT_STRING = "replacementString";
   public static final String FIRST_OCCURRENCE   = "firstOccurrence";

   public static final String PATTERN_ARG_NAME            = "Pattern";
   public static final String REPLACEMENT_STRING_ARG_NAME = "Replacement string";
   public static final String FIRST_OCCURRENCE_ARG_NAME   = "First Occurrence";

   // _____________________________________________________________________________

   private String             _pattern;
   private String             _replacementString;
   /**
    * Defaults to false, so a new node shows the all-occurrences label and emits false as the
    * fourth call argument until the property is changed.
    */
   private boolean            _firstOccurrence    = false;

   // _____________________________________________________________________________

   public ReplaceNode(BaseTypeNode parent)
   {
      super(parent);
      setReturnType(2);
      setName("Replace");
      setVarArgType(2);
      setHelpId("func_replace");
      // Create args
      FuncArgNode.createArg(this, "Input Value", 2);
      // The creation order fixes the child indices used in populateExpression: input is 0, pattern
      // is 1, replacement is 2.
      FuncArgNode.createArg(this, PATTERN_ARG_NAME, 2, false, true);
      FuncArgNode.createArg(this, REPLACEMENT_STRING_ARG_NAME, 2, false, true);
      // Set the property flags
      _variableArgs = false;
      _requiresArg = false;
   }

   // ___________________________________________________________

   public String getPattern()
   {
      return _pattern;
   }

   public void setPattern(String pattern)
   {
      _pattern = pattern;
   }

   // ___________________________________________________________

   public String getReplacementString()
   {
      return _replacementString;
   }

   public void setReplacementString(String replacementString)
   {
      _replacementString = replacementString;
   }

   // ___________________________________________________________

   public boolean isFirstOccurrence()
   {
      return _firstOccurrence;
   }

   public void setFirstOccurrence(boolean firstOccurrence)
   {
      _firstOccurrence = firstOccurrence;
   }

   // ___________________________________________________________

   protected PropertyDescriptor[] setupPropDescriptors()
   {
      PropertyDescriptor[] pd = {
         PropertySupport.createPropertyDescriptor(getClass(), PATTERN, new Object[] {
            "shortDescription",
            Messages.ReplaceNode_PatternDesc,
            "displayName",
            Messages.ReplaceNode_Pattern
         }),
         PropertySupport.createPropertyDescriptor(getClass(), REPLACEMENT_STRING, new Object[] {
            "shortDescription",
            Messages.ReplaceNode_ReplacementStringDesc,
            "displayName",
            Messages.ReplaceNode_ReplacementString
         }),
         PropertySupport.createPropertyDescriptor(getClass(), FIRST_OCCURRENCE, new Object[] {
            "shortDescription",
            Messages.ReplaceNode_FirstOccurrenceDesc,
            "displayName",
            Messages.ReplaceNode_FirstOccurrence
         })
      };

      // Merges this node's three descriptors with those from the superclass, so inherited
      // properties stay editable alongside the new ones.
      return PropertySupport.combinePds(pd, super.setupPropDescriptors());
   }

   // _____________________________________________________________________________

   public String exprTreeDisplayString(ExprNode exprNode)
   {
      // The label ignores exprNode and depends only on the flag. With the name Replace and the
      // flag false, it reads Replace, a space, then the all-occurrences message in parentheses.
      StringBuffer buf = new StringBuffer(getName());
      buf.append(" (");
      if (_firstOccurrence)
         buf.append(Messages.ReplaceNode_OnlyFirstOccurrence);
      else
         buf.append(Messages.ReplaceNode_AllOccurrences);
      buf.append(")");
      return buf.toString();
   }

   // ##########
   // Expression functions
   // ##########

   public void populateExpression(StringBuffer mainStringBuffer, int nodeIndex, ExprNode holder, StringBuffer[] childStringBuffers)
   {
      mainStringBuffer.append("replace");

      StringBuffer inputBuffer = getChildStringBuffer(childStringBuffers, 0);
      // Pattern and replacement are resolved by getProperty from the stored property together with
      // the child buffers at indices 1 and 2, while the input at index 0 comes straight from the
      // child buffers.
      StringBuffer patternBuffer = asStringBuffer(getProperty(getPattern(), childStringBuffers, 1));
      StringBuffer replacementBuffer = asStringBuffer(getProperty(getReplacementString(), childStringBuffers, 2));
      // The flag has no matching child argument, so it is always taken from the field and
      // converted to a buffer.
      StringBuffer firstOccurrenceBuffer = asStringBuffer(_firstOccurrence);

      // The four buffers are passed in this order, so the generated replace call receives input,
      // pattern, replacement and flag in that sequence.
      populateExpressionWithChildren(mainStringBuffer, asArray(inputBuffer, patternBuffer, replacementBuffer, firstOccurrenceBuffer));
   }



}
