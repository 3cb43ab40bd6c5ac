package com.valtano.transform.runtime;

import com.valtano.base.BaseNode;
import com.valtano.base.NodeAndIndex;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.ByteLocator;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;

import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import javax.xml.XMLConstants;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Filter that finds the elem associated with the input XML event.
 * The events are generally from a structure
 * driven reader, so they conform to the structure and thus can typically be
 * found quickly using the standard algorithm and a traversal through child
 * index values
 */
@SuppressWarnings("nls")
public class ElemLookupFilter extends XMLFilterImpl
{
    private static final Logger _log = LoggerFactory.getLogger(ElemLookupFilter.class);

    /**
     * One open element: the matched node, the cursor into its children and, for an ANY, how deeply
     * nested its contents are. It implements NodeAndIndex so that a child lookup can report the
     * position it matched.
     */
    protected class StackElem implements NodeAndIndex
        {
        String _elemName;

        String _namespace;

        RuntimeElemNode _elem;

        public ByteLocator _startLocator;

        // The index of the current child we are working with
        // This is distinct from _childrenSeen since we might have seen
        // children but not yet determined the index.
        // TODO - needs to be per each type of children...we
        // could be working on several child objects of a complex type...
        // for now is assumed only 1
        int _currentChildIndex;

        // anyDepth counts the depth of ANYs within this element
        // if will be 0 for all but the ANY underneath the elem
        // Only relevant if this stack elem is an ANY
        int _anyDepth;

        // How many times have we checked for a child for this element
        public int _childrenSeen;

        // The list of children for currentElem
        List<RuntimeElemNode> _children;

        protected StackElem(String elemName, String namespace)
            {
            _elemName = elemName;
            _namespace = namespace;
            }

        public void setBaseNode(BaseNode node)
            {
            _elem = (RuntimeElemNode)node;
            }

        public BaseNode getBaseNode()
            {
            return _elem;
            }

        @Override
        public void setIndex(int index)
            {
            _currentChildIndex = index;
            }

        public int getIndex()
            {
            return _currentChildIndex;
            }

        /**
         * The children list is fetched on the first call and then cached. It is read-only or not,
         * and visible or all, depending on the flags. With both _useReadOnly and _onlyVisible
         * false the list stays null, so this always returns null; startDocument refuses that
         * combination.
         */
        public RuntimeElemNode getChild(String uri, String localName, int startingInd)
            {
            if (_children == null)
                {
              if (_useReadOnly)
                {
                if (_onlyVisible)
                  {
                  _children = _elem.getReadOnlyVisibleChildren();
                  }
                else
                  {
                _children = _elem.getReadOnlyChildren();
                  }
                }
              else
                {
                if (_onlyVisible)
                  {
                  _children = _elem.getVisibleChildren();
                  }
                }
                }

            // Without a list of children nothing can be found
            if (_children != null)
                {
                // The search begins at startingInd. Passing this lets the lookup record the
                // matched position through setIndex, which moves _currentChildIndex for the next
                // sibling.
                return (RuntimeElemNode)_elem.getFirstChildAndRecord(_children, startingInd, uri,
                    localName, this);
                }
            return null;
            }


        @Override
        public String toString()
            {
            StringBuffer sb = new StringBuffer();
            if (_elem != null)
                sb.append("Elem: " + _elem.toString());
            sb.append(" elemName: " + _elemName);
            sb.append(" namespace: " + _namespace);
            return sb.toString();
            }
        }

    /**  The element provided by the caller */
    protected RuntimeElemNode _rootElem;

    /**
     * Holds one entry per found element. Elements inside an ANY are never pushed; the ANY's
     * _anyDepth counts them instead.
     */
    protected Stack<StackElem> _stack = new Stack<>();

    /**
     * Nesting depth below an element that could not be found. Each ignored start adds one and each
     * end takes one away, so it returns to 0 at the end tag of the failed element. While above 0,
     * events are not looked up and, unless _callDownstreamAlways is set, not forwarded.
     */
    protected int _ignoreCount;

    protected MapExecutionContextInternal _ec;

    protected boolean _input;

    protected boolean _onlyVisible;

    protected boolean _reportNotFoundErrors = true;

    protected boolean _useReadOnly = true;
    
    protected boolean _callDownstreamAlways = false;

    public static final boolean INPUT = true;

    public ElemLookupFilter(RuntimeElemNode rootElem,
                    MapExecutionContextInternal ec, boolean input)
        {
        _rootElem = rootElem;
        _ec = ec;
        _input = input;
        _onlyVisible = true;
        }

    public void setExecutionContext(MapExecutionContextInternal ec)
        {
        _ec = ec;
        }

    public void setInput(boolean input)
        {
        _input = input;
        }

    public void setOnlyVisible(boolean onlyVisible)
        {
        _onlyVisible = onlyVisible;
        }

    protected StackElem getStackElem(String localName, String namespace)
        {
        return new StackElem(localName, namespace);
        }

    /**
     * Returns null while ignoring, even though the stack still holds the last found element.
     */
    protected StackElem getCurrentStackElem()
        {
        if (_ignoreCount > 0)
            {
            return null;
            }
        StackElem se = null;
        if (_stack.size() > 0)
            {
            se = (StackElem)_stack.peek();
            }
        if (se != null)
            {
            return se;
            }
        return null;
        }

    /**
     * Returns the current RuntimeElemNode, null if events below an element
     * that was not found are being ignored or nothing is on the stack.
     */
    public RuntimeElemNode getCurrentElem()
        {
        StackElem se = getCurrentStackElem();
        if (se == null)
            {
            return null;
            }
        return se._elem;
        }

    /**
     * Return the current path, but with namespace identifiers in it so that it
     * is unambiguous
     */
    public String getCurrentVisiblePath()
        {
        // Entries ("urn:a", "Order") and ("", "Line") give "/urn:a:Order/Line".
        StringBuffer sb = new StringBuffer();
        int len = _stack.size();

        for (int i = 0; i < len; i++)
            {
            sb.append("/");
            String namespace = ((StackElem)_stack.get(i))._namespace;
            if (!StringUtils.isEmpty(namespace))
                {
                sb.append(namespace);
                sb.append(":");
                }
            sb.append(((StackElem)_stack.get(i))._elemName);
            }
        
        return sb.toString();
        }

    /**
     * Matches an xsi:type value against the children of parentElem that declare an xsi:type
     * attribute. Only the local part is compared, so "po:USAddress" and "USAddress" both match a
     * child whose type resolves to "USAddress". The first match wins, and null is returned when
     * nothing matches.
     */
    protected RuntimeElemNode findElemByAbstractType(RuntimeElemNode parentElem, Attributes atts,
                    int abstractTypeIndex)
        {
        String typeValue = atts.getValue(abstractTypeIndex);

        // See if the type value matches one of the possible types
        int colon = typeValue.indexOf(":");
        String typeLocal;
        if (colon >= 0)
            {
            typeLocal = typeValue.substring(colon + 1);
            }
        else
            {
            typeLocal = typeValue;
            }

        // Look at the children to find the right type
        int len;
        if (_useReadOnly)
          {
        len = parentElem.getReadOnlyChildCount();
          }
        else
          {
          len = parentElem.getChildCount();
          }
        for (int i = 0; i < len; i++)
            {
            RuntimeElemNode elem;
            if (_useReadOnly)
              {
              elem = (RuntimeElemNode)parentElem.getReadOnlyChildAt(i);
              }
            else
              {
            elem = (RuntimeElemNode)parentElem.getChildAt(i);
              }
            RuntimeElemNode typeAttr = RuntimeElemHelper.getAttribute(elem, "xsi:type");
            if (typeAttr != null
                            && typeAttr.getNamespaceUri()
                                            .equals(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI))
                {
                RuntimeElemHelper.UriLocalnamePair up = RuntimeElemHelper.getUriLocalnameForElem(typeAttr.getDefaultValue(),
                                null, _ec.getMapRuntime().getNamespaceMap(),
                                _ec.getExecutionStatusInternal());
                if (typeLocal.equals(up._localname))
                    return elem;
                }
            }

        return null;
        }

    @Override
    public void startDocument() throws SAXException
        {
        super.startDocument();

        // Without read only children, only the visible children can be
        // searched
        if (!_useReadOnly)
          {
          // Refused because getChild would have no children list to search.
          if (!_onlyVisible)
            {
          Util.impossible("This configuration is not supported");
            }
          }
        }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
                    throws SAXException
        {
        // The outer finally forwards the event only after the stack is updated, so downstream
        // handlers already see the new element as current. For an element that was not found,
        // _ignoreCount is raised first and the event is dropped.
        try
          {
        if (_ignoreCount > 0)
            {
            if (_log.isDebugEnabled())
                {
                _log.debug("ignored: " + localName + " ignoreCount: " + _ignoreCount);
                }
            _ignoreCount++;
            return;
            }

        // In cases where we are showing single input (root & below shown)
        // we have to peel off the root
        if (MapOutputContentHandler.isShowRoot(_stack, localName))
            {
            // The outer finally forwards the event
            return;
            }

        StackElem se = getStackElem(localName, uri);

        RuntimeElemNode foundElem = null;
        // The inner finally keeps startCondValidateAllow and endCondValidateAllow balanced on
        // every exit, including the early returns for ANY contents and for elements that were not
        // found.
        try
          {
          if (!_useReadOnly)
            {
            ElemNode.startCondValidateAllow();
            }
            
        int abstractTypeIndex = atts.getIndex(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "type");
        int qualifierAttrIndex = atts.getIndex("", "__osdtQualElemIndex");
        // If we have to reset to a different location
        String path = atts.getValue("__osdtElemPath");

        StackElem parentSe = null;
        int startingInd = -1;

        if (_stack.size() > 0)
            {
            parentSe = _stack.peek();
            // Even if the lookup fails, we need to count the child on the
            // parent
            parentSe._childrenSeen++;
            // 6 is the ANY elem type
            if (parentSe._elem.getElemType() == ElemNode.ELEM_ANY)
              {
              // A node been seen below the ANY, increment the depth, we
              // can't perform any more actions here, there will be no more
              // events about elements further down
              // Even If the elem cannot be found, the ANY will be findable,
              // only the stuff underneath is lost
              parentSe._anyDepth++;
                if (_log.isDebugEnabled())
                    {
                  _log.debug("start ANY: " + localName + " anyDepth: " + parentSe._anyDepth);
                    }
                // Contents of an ANY are neither looked up nor pushed. endElement decrements
                // _anyDepth for them and pops the ANY only when the depth reaches 0.
                return;
                }

                startingInd = parentSe._currentChildIndex;
                // With a negative index on the parent no lookup is attempted, so the element ends
                // up not found.
                if (startingInd >= 0)
                {
              RuntimeElemNode parentElem = (RuntimeElemNode)parentSe._elem;

              if (abstractTypeIndex >= 0)
                {
                    // This must come before the lookup by qualifier if we are
                    // going to prefer the child type
                    se._elem = findElemByAbstractType(parentElem, atts, abstractTypeIndex);
                }

              // The qualifier lookup runs only when xsi:type gave nothing, and only when a map
              // runtime exists. Its attribute value must parse as an int.
              if (se._elem == null)
                {
                if (qualifierAttrIndex >= 0 && _ec.getMapRuntime() != null)
                  {
                  int qualifierIndex = Integer.parseInt(atts.getValue(qualifierAttrIndex));
                  se._elem = (RuntimeElemNode)_ec.getMapRuntime().getRememberedNode(
                                                                                    MapOrStructRuntimeInternal.RN_QUALIFIED_ELEMS,
                                                                                    qualifierIndex);
                  }
                  }

              if (se._elem == null)
                {
                        // The plain name lookup runs last because the type and qualifier matches
                        // take precedence.
                        se._elem = (RuntimeElemNode)parentSe.getChild(uri, localName, startingInd);

                        if (se._elem == null && _onlyVisible)
                          {
                          // This last ditch attempt must come after the lookup by qualifier
                          // Look to see if this node has a qualifier in it
                          Iterator iterator = parentSe._children.iterator();
                    // This fallback compares only localName, with no namespace, against the name
                    // of each child's parent node and takes that parent. It relies on _children
                    // having been filled by getChild just above.
                    while (iterator.hasNext())
                            {
                      RuntimeElemNode childElem = (RuntimeElemNode)iterator.next();
                      if (localName.equals(childElem.getParentBaseNode().getName()))
                                {
                                se._elem = (RuntimeElemNode)childElem.getParentBaseNode();
                                break;
                                }
                      }
                          }
              }
            }
        }
        else{
        // ONLY the top element matching is a problem since we have
        // no parent to verify that the name matches
        if (_rootElem.isVisible())
          {
                // The visible root is accepted whatever its name. If the root is not visible and
                // there is no xsi:type, the element is not found.
                se._elem = _rootElem;
                }
        else if (abstractTypeIndex >= 0)
          {
          se._elem = findElemByAbstractType(_rootElem, atts, abstractTypeIndex);
                }
           }

        // If the path was specified and is not what we found, change it
        if (path != null && (se._elem == null || !se._elem.getIdentifyingPath().equals(path))) {
                    if (_log.isDebugEnabled())
                        {
                        _log.debug("adjusting path to: " + path);
                        }
                // __osdtElemPath overrides whatever was matched and is resolved from _rootElem. A
                // path that resolves to nothing makes the element not found.
                se._elem = (RuntimeElemNode)_rootElem.findChildByPath(path);
            }

        foundElem = (RuntimeElemNode)se._elem;
        if (foundElem == null)
            {
            // TODO - improve this error message
            if (_log.isWarnEnabled())
                {
                _log.warn("ELEM NOT FOUND: " + se + " localname: " + localName + " size: "
                                + _stack.size() + " IGNORING BELOW");
                }

            // Reset the index we got, so that it is not changed, it may be
                // used on a subsequent search
                if (parentSe != null) {
                // Restores the parent cursor that the failed lookup may have moved, so the next
                // sibling searches from the same place.
                parentSe._currentChildIndex = startingInd;
                }

            // Don't report an error if there is no context
            if (_ec != null && _reportNotFoundErrors)
                {
                StatusItemInternal re = _ec.getExecutionStatusInternal().addItem(2, 321);
                // The text is the parent element followed by "/" and the missing name; for the top
                // element it is just the name.
                re.setText(NLS.bind(Messages.ElemLookupFilter_ElemName, (parentSe != null && parentSe._elem != null ? parentSe._elem + "/" : "")) + localName);
                re.setSide(_input);
                }

            // The next event will be the content of this element which will
            // have to be ignored
                _ignoreCount++;

            return;
            }

            // If we are processing an ANY, we
            // need to track depth on the stack so we keep putting events
            // out until we get to the end of the ANY and remove it
        if (foundElem.getElemType() == ElemNode.ELEM_ANY)
          {
          // Starting at 1 counts the ANY itself, so its own end tag brings the depth to 0 and pops
          // it.
          se._anyDepth += 1;
            }

        _stack.push(se);
        if (_log.isDebugEnabled())
            {
            _log.debug("push: " + se + " localname: " + localName + " size: " + _stack.size());
            }
        // End of try clause at the beginning
        return;
          }
        finally
          {
          if (!_useReadOnly)
            {
            ElemNode.endCondValidateAllow();
            }
          }
        }
        finally
          {
          // Pass the event on unless it is below an element that was not found
          if (_ignoreCount == 0 || _callDownstreamAlways)
            {
        super.startElement(uri, localName, qName, atts);
            }
          }
        }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
        {
        // We must always call super first so that the node is still on the
                // stack when events are processed
                if (_ignoreCount == 0  || _callDownstreamAlways) {
          super.endElement(uri, localName, qName);
                    }
        // For the failed element itself the count is 1 here, so its end tag is not forwarded
        // either, and it drops back to 0.
        if (_ignoreCount > 0)
            {
            if (_log.isDebugEnabled())
                {
                _log.debug("ignored: " + localName + " ignoreCount: " + _ignoreCount);
                }
            _ignoreCount--;
            return;
            }

        // In cases where we are showing single input (root & below shown)
        // we have to peel off the root
        if (MapOutputContentHandler.isShowRoot(_stack, localName))
          {
          return;
          }

        StackElem se = (StackElem)_stack.peek();

            // 6 is the ANY elem type
            if (se._elem.getElemType() == ElemNode.ELEM_ANY)
            {
            // Worked example: the ANY is pushed with depth 1, a child start makes it 2, the child
            // end makes it 1 and keeps it, and the ANY's end makes it 0 and pops it.
            if (_log.isDebugEnabled())
                {
                _log.debug("stop ANY: " + localName + " anyDepth: " + se._anyDepth);
                }
            // If we are deep inside the ANY, leave it on the stack
            // and decrement the level
            if (--se._anyDepth > 0)
                {
                return;
                }
            // Otherwise we're all done with it
            }

        se = (StackElem)_stack.pop();
        if (_log.isDebugEnabled())
            {
            _log.debug("pop: " + se + " localname: " + localName + " size: " + _stack.size());
            }
        }

    }
