/*
 * Defines a no-argument function that returns the current date-time, with its offset, as a string
 * formatted by DateTimeFormatter.ISO_DATE_TIME.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.Environment;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.internal.ExecuteContext;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetCurrentDateTimeNode extends FuncNodeImpl
{

    @SuppressWarnings("unused")
    private static final Logger _log = LoggerFactory.getLogger(GetCurrentDateTimeNode.class);

    public GetCurrentDateTimeNode()
    {
        this(null);
    }

    public GetCurrentDateTimeNode(BaseTypeNode parent)
    {
        super(parent);
        setReturnType(30);
        setName("GetCurrentDateTime");
        setHelpId("func_getcurrentdatetime");
        _variableArgs = false;
    }

    @Override
    public Object execute(int instruction, ExprNode parentExpr,
            ExprNode mainFuncExpr, ExecuteContext context)
    {
        OffsetDateTime dt = OffsetDateTime.now();
        // In batch test mode the live clock value is replaced by Environment._testDateTime, so
        // repeated runs produce identical output.
        if (Environment.isBatchTestMode()) {
            // Constant value during testing
            dt = Environment._testDateTime;
        }
        // ISO_DATE_TIME writes the date, the time and the offset, and writes fractional seconds
        // only when they are nonzero.
        return DateTimeFormatter.ISO_DATE_TIME.format(dt);
    }

}
