/*
 * Defines the simple loop function node, which iterates over an input map element and can emit an
 * iteration when nothing matches, stream its input, or keep only items that are distinct by a
 * child element path. The distinct setting is stored as the user typed it. getDistinctChildElem
 * rewrites it against the loop's input element: it strips known rep-type prefixes, makes the path
 * relative to the looping element, then adds back the prefix of the rep that element belongs to.
 * Compatibility checks only accept another simple loop whose map element is compatible.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.NodeTypeManager;
import com.valtano.base.PathUtils;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprFuncArgNode;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.runtime.rep.RepRuntime;

import java.beans.PropertyDescriptor;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IterSeqNode extends IterNodeImpl
{
  /**
   * Separator between a rep type name and an element name inside one path segment, as in "R:Item".
   */
  private static final String INPUTREP_PREFIX_DELIM = ":";
  /**
   * Empty prefix used when the input rep is XML or unknown, so those paths stay unprefixed.
   */
  private static final String XML_REP_PREFIX = "";
  @SuppressWarnings("unused")
  private static final Logger _log = LoggerFactory
      .getLogger(IterSeqNode.class);

  public static final String EMIT_ITER_IF_EMPTY = "emitIterIfEmpty";
  public static final String STREAM = "stream";
  public static final String DISTINCT = "distinctChildElem";
  public static final String DISTINCT_OPTION = "distinctOption";
  public static final String DISTINCT_SORT_OPTION = "disableSortByDistinctElem";

  protected boolean _emitIterIfEmpty;
  private boolean _stream;

  public static final int DISTINCT_OPTION_DIRECT_CHILD = 0;
  public static final int DISTINCT_OPTION_ELEM_PATH = 1;
  /**
   * Held as an Integer; the constructor sets the direct-child option, so it is only null if a
   * caller passes null to the setter.
   */
  protected Integer _distinctOption;
  protected boolean _disableSortByDistinctElem;
  protected String _distinctChildElem;
  /**
   * Label then Integer value pairs, in the same layout as the other enum tables.
   */
  static public Object DISTINCT_OPTION_ENUM[] = new Object[] {
      Messages.IterSeqNode_DistinctOptionDirectChild,
      DISTINCT_OPTION_DIRECT_CHILD,
      Messages.IterSeqNode_DistinctOptionElemPath, DISTINCT_OPTION_ELEM_PATH, };

  public IterSeqNode()
  {
    this(null);
  }

  public IterSeqNode(BaseTypeNode rep)
  {
    super(rep);
    setName("SimpleLoop");
    setHelpId("func_iterseq");
    setDistinctOption(Integer.valueOf(DISTINCT_OPTION_DIRECT_CHILD));
  }

  @Override
  public String getShortName()
  {
    return "seq";
  }

  /**
   * These four hooks each return true, so a simple loop takes an input map element, sort keys, a
   * filter and contexts.
   */
  protected boolean isInputMapElemParam()
  {
    return true;
  }

  protected boolean isSortKeysParam()
  {
    return true;
  }

  protected boolean isFilterParam()
  {
    return true;
  }

  protected boolean isContextsParam()
  {
    return true;
  }

  // If no elements are found which match the loop element, should an
  // iteration be called anyway
  public boolean isEmitIterIfEmpty()
  {
    return _emitIterIfEmpty;
  }

  public void setEmitIterIfEmpty(boolean emit)
  {
    _emitIterIfEmpty = emit;
  }

  public boolean isStream()
  {
    return _stream;
  }

  public void setStream(boolean stream)
  {
    _stream = stream;
  }

  public Integer getDistinctOption()
  {
    return _distinctOption;
  }

  public void setDistinctOption(Integer option)
  {
    _distinctOption = option;
  }

  public boolean isDisableSortByDistinctElem()
  {
    return _disableSortByDistinctElem;
  }

  public void setDisableSortByDistinctElem(boolean disableSortByDistinctElem)
  {
    this._disableSortByDistinctElem = disableSortByDistinctElem;
  }

  public String getDistinctChildElem()
  {
    return _distinctChildElem;
  }

  /**
   * Returns null before touching the tree when no distinct element is set. Otherwise child 0 must
   * be the loop argument and its child 0 an element reference, or the casts fail; the referenced
   * node is then used as the input map element.
   */
  public String getDistinctChildElem(ExprNode exprNode)
  {
    if (_distinctChildElem == null)
      return null;

    ExprFuncArgNode loopNode = (ExprFuncArgNode)exprNode.getChildAt(0);
    ExprMapElemRefNode inputLoopingElement = (ExprMapElemRefNode)loopNode
        .getChildAt(0);
    ExprHolderNode inputMapElemNode = inputLoopingElement.getReferencedNode();

    return getDistinctChildElem((MapElemNode)inputMapElemNode);
  }

  public String getDistinctChildElem(MapElemNode inputMapElemNode)
  {
    // Without an input element there is nothing to relativize against, so the raw setting is
    // returned with no prefix handling.
    if (_distinctChildElem == null || inputMapElemNode == null)
      return _distinctChildElem;

    // strip any known rep type prefixes from the path nodes
    String distinctChildParam = removeInputRepPrefix(_distinctChildElem);

    // remove leading identifying elem path of the looping element
    String identifyingPath = inputMapElemNode.getIdentifyingPath();
    boolean isRelativized = false;
    // Example: with identifying path "Order/Item" and a stripped setting of "Order/Item/Sku", the
    // remainder is "Sku" and the path counts as relativized.
    if (distinctChildParam.startsWith(identifyingPath + "/"))
    {
      distinctChildParam = distinctChildParam.substring(
          identifyingPath.length() + 1);
      isRelativized = true;
    }

    // split along path delimiter
    List paths = PathUtils.getPathAsList(distinctChildParam);

    // InputRep Prefix
    String inputRepPrefix = getInputRepPrefix(inputMapElemNode);

    // Each segment gets the input rep prefix; e.g. "Sku" under a rep named R becomes "R:Sku", and
    // under XML stays "Sku". A leading slash is restored only when the original setting was
    // absolute and nothing was relativized.
    distinctChildParam = (_distinctChildElem.startsWith("/") && !isRelativized ? "/" : "")
        + paths
            .stream()
            .map(path -> inputRepPrefix.concat(path.toString()))
            .collect(Collectors.joining("/"));

    return distinctChildParam;
  }

  /**
   * A segment loses the part up to the first colon only when that part names a type known to the
   * node type manager. With no manager, a colon at position 0, or an unknown name, the segment is
   * kept as is. For example, "R:Order/x:Item" with only R known becomes "Order/x:Item", and a
   * leading slash is kept.
   */
  public String removeInputRepPrefix(String value)
  {
    List paths = PathUtils.getPathAsList(value);
    StringBuffer fixedPath = new StringBuffer();

    if (value.startsWith("/"))
      fixedPath.append("/");

    NodeTypeManager nodeTypeManager = getRuntime().getNodeTypeManager();

    for (int i = 0; i < paths.size(); i++)
    {
      String path = (String)paths.get(i);
      int commaIndex = path.indexOf(INPUTREP_PREFIX_DELIM);
      if (commaIndex > 0)
      {
        String prefix = path.substring(0, commaIndex);
        BaseTypeNode repType = (nodeTypeManager == null) ? null
            : nodeTypeManager.getTypeByName(prefix);
        path = (repType == null) ? path : path.substring(commaIndex + 1);
      }

      fixedPath.append(path);
      fixedPath.append((i < paths.size() - 1) ? "/" : "");
    }
    return fixedPath.toString();
  }

  /**
   * The rep type of the element's inherited runtime, when present, overrides the map's input rep
   * name.
   */
  private static String getInputRepPrefix(MapElemNode inputMapElemNode)
  {
    MapNode mapNode = (MapNode)inputMapElemNode.getMainNode();
    String inputRep = mapNode.getInputRep() == null ? null
        : mapNode.getInputRep().getName();
    RepRuntime inputRepRuntime = inputMapElemNode.getInheritedRepRuntime();
    if (inputRepRuntime != null && inputRepRuntime.getRepType() != null)
      inputRep = inputRepRuntime.getRepType().getName();

    // A rep named R yields "R:", while XML or no rep yields the empty prefix.
    return inputRep == null || inputRep.equals("XML") ? XML_REP_PREFIX
        : inputRep.concat(INPUTREP_PREFIX_DELIM);
  }

  public void setDistinctChildElem(String distinct)
  {
    _distinctChildElem = distinct;
  }

  /**
   * Only another SimpleLoop with a compatible map element can have this
   * loop as a compatible ancestor.
   */
  @Override
  public boolean isCompatAncestorOf(ExprNode otherExprNode,
      ExprNode thisExprNode)
  {
    // Cheapest test first: a function of any other type is rejected before the map element is
    // looked up.
    if (!(otherExprNode.getFunc() instanceof IterSeqNode))
      return false;

    MapElemNode otherChildMapElem = getCompatMapElem(otherExprNode);
    if (otherChildMapElem == null)
    {
      return false;
    }

    // Final decision delegates to the map-element overload against this loop's expression.
    if (!isCompatAncestorOf(otherChildMapElem, thisExprNode))
      return false;

    return true;
  }

  @Override
  public PropertyDescriptor[] setupPropDescriptors()
  {
    PropertyDescriptor[] pd = new PropertyDescriptor[] {
        PropertySupport.createPropertyDescriptor(getClass(),
          EMIT_ITER_IF_EMPTY, "displayName",
          Messages.IterSeqNode_EmitLoopIfEmpty),
        PropertySupport.createPropertyDescriptor(getClass(), STREAM,
          "displayName", Messages.IterSeqNode_Stream),
        PropertySupport.createPropertyDescriptor(getClass(), DISTINCT_OPTION,
          "displayName", Messages.IterSeqNode_DistinctOption),
        PropertySupport.createPropertyDescriptor(getClass(), DISTINCT,
          "displayName", Messages.IterSeqNode_DistinctChildElem),
        PropertySupport.createPropertyDescriptor(getClass(),
          DISTINCT_SORT_OPTION, "displayName",
          Messages.IterSeqNode_DistinctSortOption) };
    // The five loop-specific descriptors come before the inherited ones.
    return PropertySupport.combinePds(pd, super.setupPropDescriptors());
  }

  public String exprTreeDisplayString(ExprNode exprNode)
  {
    StringBuffer buf = new StringBuffer(getName());
    // Shows the raw setting, not the rep-relativized form, and only when it is non-empty.
    if (_distinctChildElem != null && !_distinctChildElem.isEmpty())
    {
      buf.append(" (");
      buf.append(Messages.IterSeqNode_DistinctChildElem);
      buf.append(": ");
      buf.append(_distinctChildElem);
      buf.append(")");
    }
    return buf.toString();
  }

}
