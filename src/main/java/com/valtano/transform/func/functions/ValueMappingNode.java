/*
 * Defines the "ValueMapping" function node, which has an "Output Value" argument and an "Input
 * Values" argument plus outputValue, inputValue and default properties. Both arguments share one
 * paste checker. For a pasted ElemNode, that checker rejects an input value already present and
 * then runs the checks of the enclosing MapValuesNode. The paste proceeds in order:
 * convertPasteSource first swaps an ElemNode source for the "General/Constant" function, and
 * afterPasteProcess then copies the element's name and description into that constant.
 * exprTreeDisplayString picks a message by which of the two values are set.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.IBaseTree;
import com.valtano.base.PasteException;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprAllowsPaste;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.struct.ElemNode;

import java.beans.PropertyDescriptor;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValueMappingNode extends FuncNodeImpl
{

    private static final Logger _log = LoggerFactory.getLogger(ValueMappingNode.class);


    public final static String OUTPUTVALUE = "outputValue"; //$NON-NLS-1$
    public final static String INPUTVALUE = "inputValue"; //$NON-NLS-1$
    public final static String DEFAULT = "default"; //$NON-NLS-1$
    public final static String INPUTVALUE_DISPLAY = "Input Values"; //$NON-NLS-1$
    public final static String OUTPUTVALUE_DISPLAY = "Output Value"; //$NON-NLS-1$

    /**
     * Argument indexes, matching the order in which the constructor creates the two arguments.
     */
    public final static int ARG_OUTPUTVALUES = 0;
    public final static int ARG_INPUTVALUES = 1;

    protected String _outputValue;
    protected String _inputValue;
    private boolean _default;

    public ValueMappingNode()
    {
        this(null);
    }

    public ValueMappingNode(BaseTypeNode parent)
    {
        super(parent);

        setName("ValueMapping"); //$NON-NLS-1$
        setHelpId("func_valuemapping"); //$NON-NLS-1$

        setReturnType(45);

        ExprAllowsPaste allowsPaste = new ExprAllowsPaste()
        {

            @Override
            public void allowsExprPaste(IBaseTree tree, ExprNode exprNode,
                BaseNodeImpl pasteCandidate, int transferAction) throws PasteException
            {

                // Sources other than ElemNode skip both the duplicate check and the MapValuesNode
                // checks.
                if (!(pasteCandidate instanceof ElemNode))
                {
                    return;
                }

                // Check for duplicate input value
                ElemNode checkValue = (ElemNode)pasteCandidate;

                // A duplicate throws PasteException out of this method, which stops the parent
                // checks below from running.
                ValueMappingNode.this.checkInputValue(exprNode, checkValue);

                // Now we do the checks from the main node

                // Should this be refactored so the MapValuesNode calls the
                // ValMap node with the exprNode?
                ExprNode mapValuesExpr = (ExprNode)exprNode.getParentBaseNode().getParentBaseNode()
                    .getParentBaseNode();
                // Requires the argument's expression to sit three parent levels below an ExprNode
                // whose function is a MapValuesNode; otherwise the casts fail.
                MapValuesNode mapValuesNode = (MapValuesNode)mapValuesExpr.getFunc();
                mapValuesNode.allowsExprPaste(tree, mapValuesExpr, pasteCandidate, transferAction);
            }

        };

        FuncArgNode funcArg = FuncArgNode.createArg(this, OUTPUTVALUE_DISPLAY, 2,
            false, true);
        funcArg.setAllowPasteChecker(allowsPaste);

        // The same checker instance is attached to both arguments, so pastes into either one get
        // identical checks.
        funcArg = FuncArgNode.createArg(this, INPUTVALUE_DISPLAY, 2, true, true);
        funcArg.setAllowPasteChecker(allowsPaste);

        _variableArgs = false;
    }

    public String getOutputValue()
    {
        return _outputValue;
    }

    public void setOutputValue(String outputValue)
    {
        _outputValue = outputValue;
    }

    public String getInputValue()
    {
        return _inputValue;
    }

    public void setInputValue(String inputValue)
    {
        _inputValue = inputValue;
    }

    public void setDefault(boolean value)
    {
        _default = value;
    }

    public boolean isDefault()
    {
        return _default;
    }

    // This is only used for paste
    @Override
    public BaseNode convertPasteSource(BaseNode pasteSource)
    {
        // Allow dropping Elem Nodes here; we use a Constant node to
        // represent them
        if (!(pasteSource instanceof ElemNode))
        {
            // Non-element sources pass through unchanged.
            return pasteSource;
        }

        // An element is replaced by the Constant function looked up from the runtime;
        // afterPasteProcess later fills it in.
        return ((RuntimeEngineInternal)getRuntime()).findFunc("General/Constant"); //$NON-NLS-1$
    }

    @Override
    public void afterPasteProcess(ExprNode pastedArgExpr, BaseNode origSource)
    {
        // Only element pastes were converted to a Constant, so any other source needs no
        // follow-up.
        if (!(origSource instanceof ElemNode))
        {
            return;
        }

        // Set the constant's value and description from the pasted element
        ConstNode constNode = (ConstNode)pastedArgExpr.getFunc();
        // The constant's value becomes the element's name, which is the value checkInputValue
        // later compares against.
        constNode.setValue(origSource.getName());
        constNode.setDescription(origSource.getDescription());

        IBaseTree tree = pastedArgExpr.getTree();
        // When the expression has no tree, no refresh is done.
        if (tree != null)
        {
            tree.refresh(pastedArgExpr);
        }
    }

    @Override
    protected PropertyDescriptor[] setupPropDescriptors()
    {
        PropertyDescriptor[] pd = new PropertyDescriptor[]
            {
                PropertySupport.createPropertyDescriptor(this.getClass(), OUTPUTVALUE, new Object[] {
                    "displayName", Messages.ValueMappingNode_OutputValue}), //$NON-NLS-1$
                PropertySupport.createPropertyDescriptor(this.getClass(), INPUTVALUE, new Object[] {
                    "displayName", Messages.ValueMappingNode_InputValue}), //$NON-NLS-1$
                PropertySupport.createPropertyDescriptor(this.getClass(), DEFAULT, new Object[] {
                    "displayName", Messages.ValueMappingNode_0}) //$NON-NLS-1$
            };

        // The "default" descriptor works through isDefault/setDefault, the boolean getter form.
        return PropertySupport.combinePds(pd, super.setupPropDescriptors());
    }

    /**
     * Walks every argument of exprNode and reads the value of each argument whose function is a
     * ConstNode; other arguments and null values are skipped. The comparison is an exact equals
     * against the element's name, so with constants "A" and "B" present, pasting an element named
     * "B" throws while "b" passes.
     */
    void checkInputValue(ExprNode exprNode, ElemNode checkValue)
    {
        // Check all the existing argument values for a duplicate
        int len = exprNode.getArgCount(null);

        for (int i = 0; i < len; i++)
        {
            ExprNode exprArg = (ExprNode)exprNode.getArgValue(i, null);
            FuncNode constNode = exprArg.getFunc();
            String foundValue = null;
            if (constNode instanceof ConstNode)
            {
                foundValue = ((ConstNode)constNode).getValue();
            }

            if (foundValue != null && foundValue.equals(checkValue.getName()))
            {
                throw new PasteException(NLS.bind(Messages.ValueMappingNode_ValueExists, checkValue), true);
            }
        }
    }

    @Override
    public String exprTreeDisplayString(ExprNode exprNode)
    {
        // Give the default indication
        String defaultValue = ""; //$NON-NLS-1$
        // The default marker is computed here but only appended in the final branch, when neither
        // value is set.
        if (isDefault())
        {
            defaultValue = " " + Messages.ValueMappingNode_1; //$NON-NLS-1$
        }

        // With output "Y" and input "X" set, the three-argument message is bound with the name,
        // "Y" and "X"; the single-value branches bind just the name and the value that is set.
        if (_outputValue != null && _inputValue != null)
        {
            return NLS.bind(Messages.ValueMappingNode_outputValueinputValue, new String[] {
                getName(), _outputValue, _inputValue});
        }
        else if (_outputValue != null && _inputValue == null)
        {
            return NLS.bind(Messages.ValueMappingNode_outputValueinputValueNotSpecified, 
                    getName(), _outputValue);
        }
        else if (_outputValue == null && _inputValue != null)
        {
            return NLS.bind(Messages.ValueMappingNode_outputValueNotSpecifiedinputValue, 
                            getName(), _inputValue);
        }
        else
        {
            return super.exprTreeDisplayString(exprNode) + defaultValue;
        }
    }
}
