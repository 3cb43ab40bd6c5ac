/*
 * Dispatches validation code generation on the stored validate type. Occurrence, expression and
 * syntax checks go to subclasses through abstract hooks, while data-type and value-set checks are
 * handled here. The type, syntax rules and occurrence count are set through setters before
 * generateSubclass runs. It reads them and returns the incoming GenerateCallContext unchanged. The
 * element checked is the inherited _mapElemNode.
 */
package com.valtano.transform.codegen;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.runtime.MapRuntimeInternal;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.struct.ElemNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CodeGenValidateNodeImpl extends CodeGenExprNodeImpl
        implements CodeGenValidateNode
{
    private static final Logger _log = LoggerFactory.getLogger(CodeGenValidateNodeImpl.class);

    protected int _validateType;

    protected String _syntaxRules;

    protected int _occurTimes;

    /**
     * Because this is true, a MIN_OCCURS type falls through into the shared occurs check instead
     * of breaking out.
     */
    protected static final boolean MINTIMES = true;

    public CodeGenValidateNodeImpl(BaseTypeNode parent)
    {
        super(parent);
        _nodeType = "Validate";
    }

    public int getValidateType()
    {
        return _validateType;
    }

    public void setValidateType(int validateType)
    {
        _validateType = validateType;
    }

    public String getSyntaxRules()
    {
        return _syntaxRules;
    }

    public void setSyntaxRules(String syntaxRules)
    {
        _syntaxRules = syntaxRules;
    }

    public int getOccurTimes()
    {
        return _occurTimes;
    }

    public void setOccurTimes(int occurTimes)
    {
        _occurTimes = occurTimes;
    }

    /**
     * Called for both MIN_OCCURS and MAX_OCCURS; minTimes tells which bound occurTimes gives.
     */
    abstract protected void computeNodeStructValidateOccurs(CodeGenContext context,
                                                            int occurTimes,
                                                            boolean minTimes,
                                                            GenerateCallContext gcc);

    abstract protected void computeNodeValidateExpr(CodeGenContext context,
                                                    ExprNode exprNode,
                                                    GenerateCallContext gcc);

    abstract protected void computeNodeEdiSyntax(CodeGenContext context,
                                                 GenerateCallContext gcc);

    protected GenerateCallContext computeNodeStructValidateDataType(CodeGenContext context,
                                                                    GenerateCallContext gcc)
    {
        // Data type 0 is unknown
        if (_mapElemNode.getDataType() == 0) {

            // An element whose data type is 0 gets a status item recorded against it and its side;
            // the context is returned either way.
            StatusItemImpl re = context._codeGen._results.addItem(2, 211);
            re.addNode(_mapElemNode);
            re.setSideFromMapElem(_mapElemNode);
            return gcc;
        }
        return gcc;
    }

    protected int computeNodeStructValidateValues(CodeGenContext context,
                                                  GenerateCallContext gcc)
    {
        // The element's value-set index is handed to CodeGen.rememberMapElemValues with the map
        // runtime, and generateSubclass discards the returned int.
        int valueSetInd = _mapElemNode.getValueSetIndex();

        MapRuntimeInternal mapRuntime = context.getCodeGen().getMapRuntime();

        return CodeGen.rememberMapElemValues(mapRuntime, valueSetInd, _mapElemNode);
    }

    protected GenerateCallContext generateSubclass(CodeGenContext context,
                                                   GenerateCallContext gcc)
    {
        switch (_validateType) {
        case MIN_OCCURS:
            // With MINTIMES true this break is never taken; for example, type 0 calls the occurs
            // hook with minTimes true and type 1 with false.
            if (!CodeGenValidateNodeImpl.MINTIMES) {
                break;
            }
            //$FALL-THROUGH$
        case MAX_OCCURS:
            computeNodeStructValidateOccurs(context,
                    _occurTimes,
                    _validateType == MIN_OCCURS,
                    gcc);
            break;
        case DATATYPE:
            _log.debug("generating datatype validation");
            computeNodeStructValidateDataType(context, gcc);
            break;
        case VALUES:
            _log.debug("generating values validation");
            computeNodeStructValidateValues(context, gcc);
            break;
        case EXPR:
            // Expression index 1 holds the validation expression
            ExprNode validateExprNode = _mapElemNode.getExpr(ElemNode.VALIDATE_EXPR);
            // Records any attention problems on the expression in the results before the subclass
            // hook runs; the expression is used without a null check, so EXPR validation requires
            // one at that index.
            validateExprNode.checkNeedsAttention(context._codeGen._results);
            computeNodeValidateExpr(context, validateExprNode, gcc);
            break;
        // A type outside 0 to 5 matches no case and leaves gcc untouched.
        case CodeGenValidateNode.SYNTAX_RULES:
            computeNodeEdiSyntax(context, gcc);
        }
        return gcc;
    }

    public String toString()
    {
        // Indexes the name table directly, so the type must be within 0 to 5 here.
        return super.toString() + " " + _validateTypes[_validateType];
    }
}
