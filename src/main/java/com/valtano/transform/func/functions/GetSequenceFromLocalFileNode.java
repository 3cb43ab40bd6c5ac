/*
 * Evaluates to the result of RuntimeSupport.getFileSequenceNumber for one configured local file
 * path. The path lives in a single field, exposed as the editable "filePath" property. While the
 * path is null or empty, needsAttention reports code 3017 and the expression tree shows a bound
 * message instead of the path.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.RuntimeSupport;
import com.valtano.transform.runtime.internal.ExecuteContext;
import com.valtano.util.StringUtils;

import java.beans.PropertyDescriptor;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetSequenceFromLocalFileNode extends FuncNodeImpl
{
    private static final Logger _log = LoggerFactory.getLogger(GetSequenceFromLocalFileNode.class);

    /**
     * Bean-style name that pairs with getFilePath and setFilePath.
     */
    public static final String FILEPATH = "filePath";

    protected String _filePath;

    public GetSequenceFromLocalFileNode()
    {
        this(null);
    }

    public GetSequenceFromLocalFileNode(BaseTypeNode type)
    {
        super(type);
        setReturnType(13);

        setName("GetSequenceFromLocalFile");
        setHelpId("func_getseqfromlocalfile");

        _variableArgs = false;
    }

    public String getFilePath()
    {
        return _filePath;
    }

    public void setFilePath(String filePath)
    {
        _filePath = filePath;
    }

    @Override
    public int needsAttention()
    {
        // Both null and an empty string count as unset.
        if (StringUtils.isEmpty(_filePath)) {
            return 3017;
        }
        return 0;
    }

    @Override
    protected PropertyDescriptor[] setupPropDescriptors()
    {
        PropertyDescriptor[] pd = new PropertyDescriptor[] {
          PropertySupport.createPropertyDescriptor(this.getClass(), FILEPATH, new Object[] {
                  "shortDescription", Messages.GetSequenceFromLocalFileNode_0, "displayName", Messages.GetSequenceFromLocalFileNode_1
          })
        };
        // Adds the file path property to the inherited descriptors.
        return PropertySupport.combinePds(pd, super.setupPropDescriptors());
    }

    @Override
    public Object execute(int needed, ExprNode node, ExprNode userFuncExpr, ExecuteContext context)
    {
        // The arguments and context are ignored, so the result depends only on the stored path.
        return RuntimeSupport.getFileSequenceNumber(_filePath);
    }

    @Override
    public String exprTreeDisplayString(ExprNode node)
    {
        if (node.needsAttention() > 0) {
            return NLS.bind(Messages.GetSequenceFromLocalFileNode_2, getName());
        }
        // For example, with the path seq.txt this shows: GetSequenceFromLocalFile 'seq.txt'.
        return getName() + " '" + _filePath + "'";
    }
}
