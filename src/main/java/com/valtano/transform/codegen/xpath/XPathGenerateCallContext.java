package com.valtano.transform.codegen.xpath;

import com.valtano.transform.Types;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeSupport;
import com.valtano.transform.struct.RepNode;

public class XPathGenerateCallContext extends GenerateCallContext
{
    // The original code that we were building right before starting the
    // data generation
    public int _sbPosition;

    // What kind of parameter we are generating within an nvpair call
    public static final int GP_NAME = 1;
    public static final int GP_VALUE = 2;
    public int _genParameters;

    // A value that needs a nil determination to be made
    public boolean _needNil;

    // If we have emitted the "text {}" around data (and data formatting)
    public boolean _textEmitted;

    // If we have emitted any necessary wrapper
    public boolean _wrapperEmitted;

    // If we have emitted the data save
    public boolean _saveValueEmitted;

    // The source rep node for the data being generated - may be null
    public RepNode _repNode;

    // The context for this generate
    public CodeGenContext _context;

    // The element where this instruction is being performed - this is the
    // destination map structure (input for forward, output for return)
    public MapElemNode _mapElemNode;

    /**
     * Emit a run of zeros as long as the minimum size of the element.
     */
    protected void emitPadding(StringBuffer sb, RuntimeElemNode runtimeElem)
    {
        // Example: a minimum size of 3 yields "000"; a minimum size of zero or less appends
        // nothing.
        String padValue = "";
        int len = runtimeElem.getMinSize();
        for (int i = 0; i < len; i++) {
            padValue += "0";
        }
        sb.append(padValue);
    }

    /**
     * Emits the start of the "text {}" block and any save or formatting
     * wrapper calls required by the data type, only once.
     */
    @Override
    public void emitStartTextIfRequired(StringBuffer sb)
    {
        // Makes the method run at most once per context, so a second call cannot open a second
        // "text {" block or repeat the wrapper calls.
        if (_textEmitted)
            return;

        _textEmitted = true;

        sb.append("  text { ");

        boolean padOutput = false;
        // Without a rep node no padding is requested.
        if (_repNode != null && _repNode.isPadOutput())
            padOutput = true;

        // The save call is opened before any type wrapper, so it encloses the wrapped value. Each
        // call here is left open after its leading arguments and a trailing comma; the data and
        // closing parentheses must be emitted later. _saveValueEmitted and _wrapperEmitted record
        // which calls are open.
        if (_context.getCodeGen().getReferencedAsOutput().contains(_mapElemNode)) {
            _saveValueEmitted = true;
            RuntimeSupport.emitRuntimeSupportCall(sb, "saveOutputValue");
            sb.append("\n  ('");
            sb.append(_mapElemNode.toString());
            sb.append("',");
        }

        // Only one branch applies. Type 2 and category 100 get a wrapper only when padding is
        // requested and the minimum size is positive; the date, type 22 and category 102 branches
        // always open one.
        if (_mapElemNode.getDataType() == 2) {
            if (padOutput && _mapElemNode.getMinSize() > 0) {
                RuntimeSupport.emitRuntimeSupportCall(sb, "fixupOutputString");
                sb.append("\n  (");
                sb.append(_mapElemNode.getOccurMinTimes());
                sb.append(",");
                sb.append(_mapElemNode.getMinSize());
                sb.append(",");
                _wrapperEmitted = true;
            }
        } else if (Types.isCategory(100, _mapElemNode.getDataType())) {
            if (padOutput && _mapElemNode.getMinSize() > 0) {
                RuntimeSupport.emitRuntimeSupportCall(sb, "formatNumber");
                sb.append("\n  (");
                sb.append(_mapElemNode.getOccurMinTimes());
                sb.append(",'");
                // The padding is passed as a quoted literal; a minimum size of 4 gives '0000'.
                emitPadding(sb, _mapElemNode);
                sb.append("',");
                _wrapperEmitted = true;
            }
        } else if (RuntimeSupport.isNeedsDateConvert(_repNode == null ? null : _repNode.getRepRuntime(),
                _mapElemNode.getDataType())) {
            RuntimeSupport.emitRuntimeSupportCall(sb, "convertDataDate");
            sb.append("\n  (false(),");
            sb.append(_mapElemNode.getDataType());
            sb.append(",");
            sb.append(_mapElemNode.getDataFormat());
            sb.append(",");
            sb.append(_mapElemNode.getMinSize());
            sb.append(",");
            sb.append(_mapElemNode.getMaxSize());
            sb.append(",'");
            sb.append(_mapElemNode.getIdentifyingPath());
            sb.append("',");
            _wrapperEmitted = true;
        } else if (_mapElemNode.getDataType() == 22) {
            RuntimeSupport.emitRuntimeSupportCall(sb, "fixupOutputImpliedDecimal");
            sb.append("\n  (");
            sb.append(_mapElemNode.getOccurMinTimes());
            sb.append(",'");
            // The padding argument is always present for this wrapper, as '' when no padding
            // applies, so the argument positions do not change.
            if (padOutput && _mapElemNode.getMinSize() > 0) {
                emitPadding(sb, _mapElemNode);
            }
            sb.append("',");
            sb.append(_mapElemNode.getDecimalPositions());
            sb.append(",");
            _wrapperEmitted = true;
            // Force the data to be cast to a numeric
            _forceCast = true;
        } else if (Types.isCategory(102, _mapElemNode.getDataType())) {
            RuntimeSupport.emitRuntimeSupportCall(sb, "fixupOutputFloat");
            sb.append("\n  (");
            sb.append(_mapElemNode.getOccurMinTimes());
            sb.append(",'");
            // As with type 22, an empty '' keeps the padding argument in place when no padding
            // applies.
            if (padOutput && _mapElemNode.getMinSize() > 0) {
                emitPadding(sb, _mapElemNode);
            }
            sb.append("',");
            _wrapperEmitted = true;
            // Force the data to be cast to a float
            _forceCast = true;
        }
    }
}
