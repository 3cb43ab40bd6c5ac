/*
 * Models a Translate function node that holds two string properties, the characters to replace and
 * their replacements. Both are editable through bean descriptors and are emitted as a translate
 * call. The constructor creates the input, characters-to-replace and replacement-characters args
 * in that order, and populateExpression reads the child buffers at the matching indices 0, 1 and
 * 2. The tree label shows both strings only once each of them has been set.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;

import java.beans.PropertyDescriptor;

import org.eclipse.osgi.util.NLS;

/**
 * Translate node
 */
public class TranslateNode extends FuncNodeImpl
{
   // _____________________________________________________________________________

   public static final String CHARACTERS_TO_BE_REPLACED = "charactersToBeReplaced";

   /**
    * Both property names correspond to the accessor pairs
    * getCharactersToBeReplaced/setCharactersToBeReplaced and
    * getReplacementCharacters/setReplacementCharacters, so rename them together.
    */
   public static final String REPLACEMENT_CHARACTERS    = "replacementCharacters";

   public static final String CHARACTERS_TO_BE_REPLACED_ARG_NAME = "Characters to be replaced";

   public static final String REPLACEMENT_CHARACTERS_ARG_NAME    = "Replacement characters";

   // _____________________________________________________________________________

   private String             _charactersToBeReplaced;

   /**
    * Both fields start as null, and until both are set the display label is just the node name.
    */
   private String             _replacementCharacters;

   // _____________________________________________________________________________

   public TranslateNode(BaseTypeNode parent)
   {
      super(parent);
      setReturnType(2);
      setName("Translate");
      setVarArgType(2);
      setHelpId("func_translate");
      // Create args
      FuncArgNode.createArg(this, "Input Value", 2);
      // The creation order sets the child indices that populateExpression uses: input is 0,
      // characters to replace is 1, replacement characters is 2.
      FuncArgNode.createArg(this, CHARACTERS_TO_BE_REPLACED_ARG_NAME, 2, false, true);
      FuncArgNode.createArg(this, REPLACEMENT_CHARACTERS_ARG_NAME, 2, false, true);
      //Set the property flags
      _variableArgs = false;
      _requiresArg = false;
   }

   // ___________________________________________________________

   public String getCharactersToBeReplaced()
   {
      return _charactersToBeReplaced;
   }

   public void setCharactersToBeReplaced(String charactersToBeReplaced)
   {
      _charactersToBeReplaced = charactersToBeReplaced;
   }

   // ___________________________________________________________

   public String getReplacementCharacters()
   {
      return _replacementCharacters;
   }

   public void setReplacementCharacters(String replacementCharacters)
   {
      _replacementCharacters = replacementCharacters;
   }

   // ___________________________________________________________

   protected PropertyDescriptor[] setupPropDescriptors()
   {
      PropertyDescriptor[] pd = {
         PropertySupport.createPropertyDescriptor(
                                                  getClass(),
                                                  CHARACTERS_TO_BE_REPLACED,
                                                  new Object[] {
                                                     "shortDescription",
                                                     Messages.TranslateNode_CharactersToBeReplacedDesc,
                                                     "displayName",
                                                     Messages.TranslateNode_CharactersToBeReplaced
                                                  }),
         PropertySupport.createPropertyDescriptor(
                                                  getClass(),
                                                  REPLACEMENT_CHARACTERS,
                                                  new Object[] {
                                                     "shortDescription",
                                                     Messages.TranslateNode_ReplacementCharactersDesc,
                                                     "displayName",
                                                     Messages.TranslateNode_ReplacementCharacters
                                                  })
      };

      // The two descriptors are merged with the superclass's, so inherited properties remain
      // editable.
      return PropertySupport.combinePds(pd, super.setupPropDescriptors());
   }

   // _____________________________________________________________________________

   public String exprTreeDisplayString(ExprNode exprNode)
   {
      StringBuffer buf = new StringBuffer(getName());
      
      // Both strings must be non-null. If either is null, the parenthesized part is left out and
      // only the name is returned.
      if (_charactersToBeReplaced != null && _replacementCharacters != null) {
         buf.append(" (");
         String arg1 = "'" + _charactersToBeReplaced + "'";
         String arg2 = "'" + _replacementCharacters + "'";
         // NLS.bind fills the message's {0} and {1} placeholders with the quoted strings in order.
         // For abc and xyz, they appear as 'abc' and 'xyz'.
         String msg = NLS.bind(Messages.TranslateNode_ReplacingBy,
               new String[] { arg1, arg2 });
         buf.append(msg);
         buf.append(")");
      }
      return buf.toString();
   }

   // ##########
   // Expression functions
   // ##########

   public void populateExpression(StringBuffer mainStringBuffer, int nodeIndex, ExprNode holder, StringBuffer[] childStringBuffers)
   {
      mainStringBuffer.append("translate");

      StringBuffer inputBuffer = getChildStringBuffer(childStringBuffers, 0);
      // Both strings are resolved by getProperty from the stored value and the child buffers at
      // indices 1 and 2, while the input comes directly from child 0.
      StringBuffer arg1Buffer = asStringBuffer(getProperty(getCharactersToBeReplaced(), childStringBuffers, 1));
      StringBuffer arg2Buffer = asStringBuffer(getProperty(getReplacementCharacters(), childStringBuffers, 2));

      // No flag is added here, so the generated call gets exactly three arguments: input,
      // characters to replace, replacement characters.
      populateExpressionWithChildren(mainStringBuffer, asArray(inputBuffer, arg1Buffer, arg2Buffer));
   }


}
