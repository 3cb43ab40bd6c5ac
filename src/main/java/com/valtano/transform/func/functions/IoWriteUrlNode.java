/*
 * Defines the "WriteURL" write function, whose target URL and append flag are held by its runtime
 * object rather than by this node. The URL and append accessors cast `_runtime` to `HasUrl` or
 * `IoWriteRuntime` and forward to it, so the node's bean properties read and write runtime state
 * directly. `setupPropDescriptors` places the url and append properties ahead of the inherited
 * ones. In the expression tree, the URL argument is shown as the configured URL text.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.runtime.HasUrl;
import com.valtano.transform.runtime.func.IoWriteRuntime;
import com.valtano.transform.runtime.func.IoWriteRuntimeImpl;

import java.beans.PropertyDescriptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IoWriteUrlNode extends IoWriteNode implements HasUrl
{
    @SuppressWarnings("unused")
    static private final Logger _log = LoggerFactory.getLogger(IoWriteUrlNode.class);

    /**
     * Bean property name for the URL, paired with `getUrl`/`setUrl` and used as the descriptor
     * name in `setupPropDescriptors`.
     */
    public static final String  URL    = "url";

    /**
     * Bean property name paired with `isAppend`/`setAppend`.
     */
    public static final String  APPEND = "append";

    protected String            _url;

    protected boolean           _append;

    public static final String  ARG_URL = "URL";

    public static final int     ARG_URL_INDEX = 0;
    
    public IoWriteUrlNode()
    {
        this(null);
    }

    public IoWriteUrlNode(BaseTypeNode inBaseTypeNode)
    {
        super(inBaseTypeNode);
        setName("WriteURL");
        
        setHelpId("func_iowriteurl");
        
        // URL argument
        FuncArgNode.createArg(this, ARG_URL, 2, false, true);

        // The accessors below cast `_runtime` to both `IoWriteRuntime` and `HasUrl`, so any
        // runtime put here must implement both, or those calls throw `ClassCastException`.
        _runtime = new IoWriteRuntimeImpl();
    }    

    /**
     * Always true for this function.
     */
    public boolean isWriteExternal()
    {
        return true;
    }

    public boolean isAppend()
    {
        return ((IoWriteRuntime)_runtime).isAppend();
    }

    public void setAppend(boolean inAppend)
    {
        ((IoWriteRuntime)_runtime).setAppend(inAppend);
    }

    public String getUrl()
    {
        return ((HasUrl)_runtime).getUrl();
    }

    public void setUrl(String inUrl)
    {
        ((HasUrl)_runtime).setUrl(inUrl);
    }

    public PropertyDescriptor[] setupPropDescriptors()
    {
        PropertyDescriptor[] pd = new PropertyDescriptor[] {
                PropertySupport.createPropertyDescriptor(getClass(),
                                                         URL,
                                                         new Object[] {"displayName",
                                                                       Messages.IoWriteUrlNode_URL}),
                PropertySupport.createPropertyDescriptor(getClass(),
                                                         APPEND,
                                                         new Object[] {"displayName",
                                                                       Messages.IoWriteUrlNode_Append}),

        };
        return PropertySupport.combinePds(pd, super.setupPropDescriptors());
    }

    /**
     * Only the argument named `ARG_URL` gets a value string, which is the runtime's current URL;
     * every other argument returns null.
     */
    public String exprTreeDisplayExprValueString(ExprNode inExprNode)
    {
        if (ARG_URL.equals(inExprNode.getName()))
        {
            return getUrl();
        }
        return null;
    }

}
