package com.valtano.transform.runtime;

import com.valtano.base.AppRuntime;
import com.valtano.base.xquery.XQueryAbstractAdaptor;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.Types;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenGenExprEmit;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.codegen.xpath.XPathCodeGenContext;
import com.valtano.transform.codegen.xpath.XPathGenerateCallContext;
import com.valtano.transform.codegen.xquery.XQueryCodeGenValueNodeImpl;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprParser;
import com.valtano.transform.func.functions.PropNode;
import com.valtano.transform.func.functions.ValidateGroupNode;
import com.valtano.transform.func.functions.ValidateReportNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import org.talend.transform.runtime.api.RuntimeEngine;
import org.talend.transform.runtime.common.DescriptionItem;
import org.talend.transform.runtime.common.SeverityLevel;
import org.talend.transform.runtime.common.StatusItem;
import org.talend.transform.runtime.common.ValidationElem;

/**
 * Holds validation information. Built at code generation time and rebuilt at
 * runtime from its serialized list form. When deserialized, description
 * strings contain serialized values of nodes. The location and description
 * parts are optional.
 * <P>
 * 
 * <PRE>
 *  validateElem = { 
 *   1 ,
 *   code ,
 *   validateCode ,
 *   severity ,
 *   mapElemString ,
 *   side,
 *   [2 , lineNumber , columnNumber ] ,
 *   [3 , {nodeReason, nodeReasonDescription, value}+ ] ,
 *   [3 , {nodeReason, nodeReasonDescription, value}+ ]
 * } 
 * 
 * <PRE>
 * 
 */

@SuppressWarnings({"rawtypes","unchecked"})
public class ValidationElemImpl implements ValidationElem
{
  // Holds one description to emit at codegen time, either as fixed text or as expressions
  // evaluated when the generated query runs.
  class DescriptionExprItem
  {
    /**
     * Static description info
     */
    DescriptionItem _descriptionItem;

    /**
     * For dynamic information
     */
    ExprNode        _propExpr;

    String          _name;
    ExprNode        _descriptionExpr;
  }

  protected static final int TAG_REPORT      = 1;

  protected static final int TAG_LOCATION    = 2;

  protected static final int TAG_DESCRIPTION = 3;

  public int                _code;

  public int                _validateCode;

  public int                _severity;

  public int                _side;

  public int                _lineNumber;

  public int                _columnNumber;

  public List               _lineColumnList;

  /**
   * Descriptions only captured at code generation time
   */
  public List<DescriptionExprItem> _descriptionExprs;

  /**
   * Descriptions only captured at runtime
   */

  public List<DescriptionItem>     _descriptions;

  /**
   * non-null at codegen time
   */
  public MapElemNode        _mapElemNode;

  /**
   * String representation
   */
  public String             _mapElemString;

  public String             _location;

  public int                _nextIndex;

  /**
   * Build at codegen time
   */
  public ValidationElemImpl(ExprNode vrExprNode)
  {
    ValidateReportNode vrNode = (ValidateReportNode)vrExprNode.getFunc();

    _validateCode = vrNode.getNumber();

    // Validation groups get code 333; addSingleReport uses it to avoid adding the same group twice
    // at one level.
    if (vrNode instanceof ValidateGroupNode) {
      // Set the special validation group code
      _code = 333;
    }
    else {
      _code = 304;
    }

    _severity = vrNode.getSeverity();
    _mapElemNode = (MapElemNode)vrExprNode.getEnclosingNode();
    setupDescriptions();

    _side = _mapElemNode.getResultErrorSide();
    // setupDescriptions may already have made the list with the standard descriptions
    if (_descriptionExprs == null) {
      _descriptionExprs = new ArrayList();
    }

    String message = vrNode.getMessage();
    // The report message becomes a fixed description with reason 201, resolved at codegen time.
    if (message != null) {
      DescriptionItem di = new DescriptionItemImpl(vrExprNode.getRuntime(),
          201, Messages.ValidationElem_Reason,
          message);
      DescriptionExprItem dei = new DescriptionExprItem();
      dei._descriptionItem = di;
      _descriptionExprs.add(dei);
    }

    // Process the data arguments - could be property or map element ref
    ExprNode dataArg = (ExprNode)vrExprNode.getArgValue(
        vrNode.getDataArgNumber(), null);
    int len = dataArg.getChildCount();
    for (int i = 0; i < len; i++) {
      ExprNode dataItem = (ExprNode)dataArg.getChildAt(i);
      DescriptionExprItem dei = new DescriptionExprItem();
      // Property arguments supply both name and value at runtime. Map element references are named
      // by their string form, and other expressions get an empty name.
      if (dataItem.getFunc() instanceof PropNode) {
        dei._propExpr = dataItem;
      }
      else if (dataItem instanceof ExprMapElemRefNode) {
        dei._name = ((ExprMapElemRefNode)dataItem).toString();
        dei._descriptionExpr = dataItem;
      }
      else {
        dei._descriptionExpr = dataItem;
      }

      _descriptionExprs.add(dei);
    }
  }

  public ValidationElemImpl(MapElemNode mapElemNode)
  {
    _mapElemNode = mapElemNode;
    _side = _mapElemNode.getResultErrorSide();
    _descriptions = new ArrayList();
    setupDescriptions();
  }

  public ValidationElemImpl(int code, int validateCode, int severity,
      MapElemNode mapElemNode)
  {
    _code = code;
    _validateCode = validateCode;
    _severity = severity;
    _mapElemNode = mapElemNode;
    _descriptions = new ArrayList();
    if (_mapElemNode != null) {
      _side = _mapElemNode.getResultErrorSide();
    }
    setupDescriptions();
  }

  /**
   * Build at runtime
   */
  public ValidationElemImpl(List list, String mapElemString)
  {
    // Unserialize the location object
    consumeLocation(list);
    _mapElemString = mapElemString;
  }

  /**
   * Build at runtime
   */
  public ValidationElemImpl(List list, int startIndex)
  {
    MapExecutionContextInternal ec = MapRuntimeImpl.getThreadExecutionContext();

    _nextIndex = startIndex;

    // The list must start with TAG_REPORT at startIndex; any other tag means the list and this
    // reader disagree on the layout written by emitAsXQuery.
    int tag = ((Number)list.get(_nextIndex++)).intValue();
    if (tag != TAG_REPORT) {
      Util.impossible("Invalid tag at: " + (_nextIndex - 1) + " in: " + list);
    }

    // The six fixed fields come in the order emitAsXQuery writes them: code, validateCode,
    // severity, map element string, side.
    _code = ((Number)list.get(_nextIndex++)).intValue();
    _validateCode = ((Number)list.get(_nextIndex++)).intValue();
    _severity = ((Number)list.get(_nextIndex++)).intValue();
    _mapElemString = (String)list.get(_nextIndex++);
    _side = ((Number)list.get(_nextIndex++)).intValue();

    // A report may end the list right after its fixed fields; location and descriptions are both
    // optional on read.
    if (_nextIndex >= list.size()) {
      return;
    }
    // A tag not handled by this switch is consumed and ignored.
    tag = ((Number)list.get(_nextIndex++)).intValue();

    switch (tag) {
    // Location
      case TAG_LOCATION:
        consumeLocation(list);
        break;

      case TAG_DESCRIPTION:
        consumeDescriptions(ec.getRuntime(), list);
        break;

      case TAG_REPORT:
        // Start of the next report - leave it for the caller
        _nextIndex--;
        return;
    }

    if (_nextIndex >= list.size()) {
      return;
    }
    // Only descriptions or the next report may follow a location; a second location is not
    // expected here.
    tag = ((Number)list.get(_nextIndex++)).intValue();

    switch (tag) {
      case TAG_DESCRIPTION:
        consumeDescriptions(ec.getRuntime(), list);
        break;

      case TAG_REPORT:
        // Start of the next report - leave it for the caller
        _nextIndex--;
        return;
    }

    return;
  }

  protected void setupDescriptions()
  {
    // Create the descriptions that we always want

    _descriptions = new ArrayList();

    if (_mapElemNode == null) {
      return;
    }

    // The priorities 1000 and 1001 fix the order of these two standard descriptions relative to
    // each other.
    if (_mapElemNode.getEdiElemRef() != null) {
      DescriptionItemInternal di = addDescriptionCodegenTime(
          (RuntimeEngine)_mapElemNode.getRuntime(),
          20, _mapElemNode.getEdiElemRef(), null);
      di.setPriority(1000);
    }

    if (_mapElemNode.getEdiElemType() > 0) {
      DescriptionItemInternal di = addDescriptionCodegenTime(
          (RuntimeEngine)_mapElemNode.getRuntime(),
          22, Integer.toString(_mapElemNode
              .getEdiElemType()), _mapElemNode.getEdiElemTypeAsString());
      di.setPriority(1001);
    }

  }

  public void addDescription(RuntimeEngine runtime, int reason, String name,
      String value)
  {
    DescriptionItemInternal di = new DescriptionItemImpl((AppRuntime)runtime,
        reason, name, value);
    // Created on first use because the list-reading constructors do not set up _descriptions.
    if (_descriptions == null) {
      _descriptions = new ArrayList();
    }
    _descriptions.add(di);
  }

  public DescriptionItemInternal addDescriptionCodegenTime(RuntimeEngine runtime, int reason, String name,
      String value)
  {
    DescriptionItemInternal di = new DescriptionItemImpl((AppRuntime)runtime,
        reason, name, value);
    if (_descriptionExprs == null) {
      _descriptionExprs = new ArrayList();
    }

    DescriptionExprItem dei = new DescriptionExprItem();
    dei._descriptionItem = di;
    _descriptionExprs.add(dei);
    return di;
  }

  // Reads line then column from _nextIndex without a tag. The (List, String) constructor relies on
  // this, so its list must start directly with the two numbers.
  protected void consumeLocation(List<Number> list)
  {
    _lineNumber = list.get(_nextIndex++).intValue();
    _columnNumber = list.get(_nextIndex++).intValue();
    setLocationString();
  }

  protected void consumeDescriptions(RuntimeEngine runtime, List list)
  {
    MapExecutionContextInternal ec = MapRuntimeImpl.getThreadExecutionContext();

    // Reads {reason, name, value} triples, then keeps going while the next tag is TAG_DESCRIPTION.
    // Any other tag is put back for the caller.
    while (true) {
      int reason = ((Number)list.get(_nextIndex++)).intValue();
      String name = (String)list.get(_nextIndex++);
      Object obj = null;
      // A value left off at the very end of the list is converted from null.
      if (_nextIndex < list.size()) {
        obj = list.get(_nextIndex++);
      }

      String value = ec.getMapRuntime().getRuntimeAdaptor().valueToString(obj);
      addDescription(runtime, reason, name, value);

      // Look for a continuation of descriptions
      if (_nextIndex >= list.size()) {
        return;
      }
      int tag = ((Number)list.get(_nextIndex++)).intValue();
      if (tag != TAG_DESCRIPTION) {
        _nextIndex--;
        return;
      }
    }
  }

  protected String getMapElemString()
  {
    if (_mapElemString != null) {
      return _mapElemString;
    }
    if (_mapElemNode != null) {
      _mapElemString = _mapElemNode.toString();
    }

    return _mapElemString;
  }

  protected void setLocationString()
  {
    // For line 12, column 5 this gives "L12C5". Elements built at codegen time never set it, so
    // _location stays null for them.
    _location = "L" + _lineNumber + "C" + _columnNumber; //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Create a single validation report at runtime.
   * 
   * @param parentStatusItem
   *          null if the top level of the results
   */
  public StatusItemInternal addSingleReport(MapExecutionContextInternal ec,
      StatusItem parentStatusItem)
  {
    ExecutionStatusInternal currentResults = ec.getExecutionStatusInternal();

    // If this is a validation group, see if there is an existing matching code
    // If so, we don't add it since we are running within a group and
    // we don't want the same group to appear multiple times in a group
    if (_code == 333) {

      List searchList;
      if (parentStatusItem == null) {
        searchList = currentResults.getStatusItems();
      }
      else {
        searchList = parentStatusItem.getContainedItems();
      }
      int len = searchList.size();

      for (int i = 0; i < len; i++) {
        StatusItemInternal si = (StatusItemInternal)searchList.get(i);
        if (si.getValidationElem() != null
            && si.getValidationElem().equals(this)
            && si.getValidationElem()._code == 333) {
          // We are already in the report, so just return
          return si;
        }
      }
    }

    StatusItemInternal re = (StatusItemInternal)currentResults.createStatusItem(
        SeverityLevel.toSeverityLevel(_severity), _code);

    re.setValidateCode(_validateCode);

    re.setLineNumber(_lineNumber);
    re.setColumnNumber(_columnNumber);

    re.setDescriptionItems(_descriptions);

    re.setValidationElem(this);

    // Attach the map elem string
    String mapElemString = getMapElemString();
    if (mapElemString != null && mapElemString.length() > 0) {
      // The reference typically is a node in the input document,
      // but when doing the output validations, this is the output
      // document, which just confuses everyone. So fix it up.
      if (ec.isOutputValidating()) {
        // When validating output, input references in the string are rewritten as output
        // references.
        mapElemString = StringUtils.replace(mapElemString,
            ExprParser.INREF,
            ExprParser.OUTREF);
      }
      re.addNode(102,
          NodeTypeNumbers.MAP,
          ec.getMapRuntime().getName(),
          NodeTypeNumbers.MAP_ELEM,
          mapElemString);
    }

    // Side 1 is reported as 1 unless validating the output, everything
    // else as 2
    if (_side == 1 && ec.isOutputValidating() == false) {
      re.setSide(1);
    }
    else {
      re.setSide(2);
    }

    if (parentStatusItem != null) {
      parentStatusItem.addItem(re);

      // Bump up the severity at top level (as would happen normally with
      // addItem() on ExecutionStatus.
      if (currentResults.getSeverity() < re.getSeverity()) {
        currentResults.setSeverity(re.getSeverity());
      }
    }
    else {
      currentResults.addItem(re);
    }

    return re;
  }

  public void emitValidationReport(StringBuffer sb, CodeGenContext context,
      GenerateCallContext gcc)
  {
    RuntimeSupport.emitRuntimeSupportCall(sb, "validationReport"); //$NON-NLS-1$
    sb.append("\n  ("); //$NON-NLS-1$
    emitReportList(sb, context, gcc);
    sb.append(") (:ev:) "); //$NON-NLS-1$
  }

  /**
   * Take the value of a cast that failed and produce a cast failure result
   */
  public void emitCastFailure(StringBuffer sb, CodeGenContext context,
      GenerateCallContext gcc)
  {
    sb.append("let $castFailResult := "); //$NON-NLS-1$
    RuntimeSupport.emitRuntimeSupportCall(sb, "castFailure"); //$NON-NLS-1$
    sb.append("\n  ("); //$NON-NLS-1$
    emitReportList(sb, context, gcc);
    sb.append(","); //$NON-NLS-1$
  }

  // Close off the previous method
  // Type is the type of the expression
  public void emitCastFailureFinish(StringBuffer sb, int type)
  {
    sb.append(" cast as xs:string?) (:ecf:)"); //$NON-NLS-1$

    // Consider that there WAS a failure, but they wanted
    // to suppress it.

    sb.append("\n return if (fn:empty($castFailResult)) then "); //$NON-NLS-1$
    XQueryCodeGenValueNodeImpl.emitDefaultForType(sb, type);

    sb.append(" else ($castFailResult cast as xs:"); //$NON-NLS-1$
    sb.append(Types.xQueryType(type));
    sb.append("?)"); //$NON-NLS-1$

  }

  public void emitReportList(StringBuffer sb, CodeGenContext context,
      GenerateCallContext gcc)
  {
    sb.append(" (:vls:) ("); //$NON-NLS-1$

    emitAsXQuery(sb, context, gcc);

    MapRuntimeInternal mapRuntime = context.getCodeGen().getMapRuntime();

    // Look for all the enclosing containers and output them as well
    if (_mapElemNode != null) {
      // Starts with this element's own map node, then walks up the parents, adding each remembered
      // validation element (kind 3) after this report.
      MapElemNode lookMapElem = _mapElemNode;
      while (lookMapElem != null) {
        int veIndex = mapRuntime.getRememberedNodeIndex(MapOrStructRuntimeInternal.RN_VALIDATE_GROUPS, lookMapElem);
        if (veIndex >= 0) {
          // It is already allocated in the map runtime nodes list
          ValidationElemImpl ve = (ValidationElemImpl)mapRuntime
              .getRememberedNode(MapOrStructRuntimeInternal.RN_VALIDATE_GROUPS, veIndex);
          sb.append(","); //$NON-NLS-1$
          ve.emitAsXQuery(sb, context, gcc);
        }

        // Process all the ancestors
        lookMapElem = (MapElemNode)lookMapElem.getParentBaseNode();
      }
    }

    sb.append(") (:vle:)"); //$NON-NLS-1$
  }

  /**
   * Return the value of the map elem to use in the context of getting
   * line/column
   */
  protected String getMapElemValue(CodeGenContext context,
      GenerateCallContext gcc)
  {
    StringBuffer pathSb = new StringBuffer();

    // Generate the string so we can apply the function
    gcc = context.getCodeGenExpr().getTextForMapElem(_mapElemNode,
        pathSb,
        268435456,
        null,
        context,
        gcc,
        772);

    // A failed generation gives null, and the caller then emits no line/column lookup.
    if (gcc._failed) {
      return null;
    }

    return pathSb.toString();
  }

  public void emitAsXQuery(StringBuffer sb, CodeGenContext context,
      GenerateCallContext gcc)
  {
    // The order written here must match the reader constructor: fixed fields, then TAG_LOCATION
    // with a line/column pair, then TAG_DESCRIPTION groups.
    sb.append(Integer.toString(TAG_REPORT));
    sb.append(",");
    sb.append(Integer.toString(_code));
    sb.append(",");
    sb.append(Integer.toString(_validateCode));
    sb.append(",");
    sb.append(Integer.toString(_severity));
    sb.append(",'");
    sb.append(getMapElemString());
    sb.append("',");
    sb.append(Integer.toString(_side));
    
    // Emit the line and column (TAG_LOCATION)
    sb.append(",");
    sb.append(TAG_LOCATION);
    sb.append(",");

    emitLineAndColumn(sb, context, gcc);

    emitDescriptions(sb, context, gcc);
  }

  public void emitLineAndColumn(StringBuffer sb, CodeGenContext context,
      GenerateCallContext gcc)
  {
    String mapElemPath = null;

    // Check for an actual node
    if (_mapElemNode != null && _mapElemNode.isInput()) {
      mapElemPath = getMapElemValue(context, gcc);
    }

    if (mapElemPath != null) {
      XPathCodeGenContext xContext = (XPathCodeGenContext)context;
      XQueryAbstractAdaptor adaptor = xContext.getXQueryAdaptor();

      // If the map element path is not an instance of a node, null this out
      // e.g. it is a literal string, in which case there is no line/column
      sb.append("if (" + mapElemPath + " instance of node()) then ("); //$NON-NLS-1$ //$NON-NLS-2$

      // A processor without line or column support reports 0 instead of -1, so the node was found
      // but its position is unknown.
      if (adaptor.isSupportsLineNumber()) {
        sb.append("saxon:line-number(" + mapElemPath + ")"); //$NON-NLS-1$ //$NON-NLS-2$
      }
      else {
        sb.append("0");
      }

      if (adaptor.isSupportsColumnNumber()) {
        sb.append(",saxon:column-number(" + mapElemPath + ")"); //$NON-NLS-1$ //$NON-NLS-2$
      }
      else {
        sb.append(",0");
      }
      sb.append(") else (-1, -1)"); //$NON-NLS-1$
    }
    else {
      sb.append("(-1, -1)"); //$NON-NLS-1$
    }

  }

  /**
   * Emit any descriptions that will not be resolved until runtime
   */
  protected void emitDescriptions(StringBuffer sb, CodeGenContext context,
      GenerateCallContext gcc)
  {
    if (_descriptionExprs == null) {
      return;
    }

    CodeGenGenExprEmit cg = context._codeGen.getCodeGenExpr();

    // Repeat for descriptions
    int len = _descriptionExprs.size();
    for (int i = 0; i < len; i++) {
      DescriptionExprItem dei = _descriptionExprs.get(i);

      sb.append(",");
      sb.append(TAG_DESCRIPTION);
      sb.append(",");

      // Each item uses exactly one of three forms: a fixed description, a property expression, or
      // a value expression with an optional name.
      if (dei._descriptionItem != null) {
        // The code reason and the object {reason, name, value}
        DescriptionItem di = dei._descriptionItem;
        sb.append(di.getReason());
        sb.append(",'");
        if (di.getName() != null) {
          // Fixed names and descriptions are escaped because they are written inside single-quoted
          // literals.
          sb.append(XmlUtils.escapeString(di.getName()));
        }
        sb.append("'");
        sb.append(",'");
        if (di.getDescription() != null) {
          sb.append(XmlUtils.escapeString(di.getDescription().toString()));
        }
        sb.append("'");
      }
      else if (dei._propExpr != null) {
        // Property reference
        ExprNode propChildNode = dei._propExpr;

        sb.append(1);
        sb.append(",");

        // Generate for the name part
        ((XPathGenerateCallContext)gcc)._genParameters = 1;
        cg.generateText(sb, propChildNode, 2, null, context, gcc);
        sb.append(", ");

        // Generate for the value part
        ((XPathGenerateCallContext)gcc)._genParameters = 2;
        cg.generateText(sb, propChildNode, 2, null, context, gcc);
      }
      else {
        // Map element reference or other expression
        sb.append(1);
        sb.append(",");

        sb.append("'");
        if (dei._name != null) {
          sb.append(dei._name);
        }
        sb.append("'");
        sb.append(",");

        // Generate for the value part
        cg.generateText(sb, dei._descriptionExpr, 2, null, context, gcc);
      }

    }
  }

  @Override
  public String toString()
  {
    return getMapElemString() + ": " + _location;
  }

  // Uses only the location and the map element string, matching equals(), so group reports are
  // deduplicated by these two values only.
  public int hashCode()
  {
    String mapElemString = getMapElemString();
    final int prime = 31;
    int result = 1;
    result = prime * result + ((_location == null) ? 0 : _location.hashCode());
    result = prime * result
        + ((mapElemString == null) ? 0 : mapElemString.hashCode());
    return result;
  }

  public boolean equals(Object obj)
  {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    ValidationElemImpl other = (ValidationElemImpl)obj;
    if (_location == null) {
      if (other._location != null) {
        return false;
      }
    }
    else if (!_location.equals(other._location)) {
      return false;
    }
    // Compared through getMapElemString() so an element built from a MapElemNode matches one
    // rebuilt from its string.
    String mapElemString = getMapElemString();
    if (mapElemString == null) {
      if (other.getMapElemString() != null) {
        return false;
      }
    }
    else if (!mapElemString.equals(other.getMapElemString())) {
      return false;
    }
    return true;
  }

  public void addDescription(int reason, String name, String value)
  {
    MapExecutionContextInternal ec = 
      MapRuntimeImpl.getThreadExecutionContext();
    RuntimeEngine runtime = ec.getRuntime();
    addDescription(runtime, reason, name, value);
  }

  public int getNextIndex()
  {
    return _nextIndex;
  }

  public StatusItem addSingleReport(StatusItem statusItem) {
    MapExecutionContextInternal ec = 
      MapRuntimeImpl.getThreadExecutionContext();
    return addSingleReport(ec,statusItem);
  }

  public void setCode(int code)
  {
    _code = code;
  }

  public void setSeverity(SeverityLevel severity)
  {
    _severity = severity.getNumValue();
  }
}
