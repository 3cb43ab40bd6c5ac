package com.valtano.base;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a tree of nodes of one type from XML: each element becomes a node named after it,
 * under the node of the enclosing element. A root node given beforehand is kept when the
 * document's root element has its name. Unless duplicates are allowed (or in update mode) an
 * element whose name a child of the current node already has goes to that child.
 */
public class TreeReader extends DefaultHandler
{
    public static final Attributes EMPTY_ATTR = new AttributesImpl();

    protected BaseMainNode _mainNode;

    protected BaseTypeNode _nodeType;

    protected BaseNodeImpl _rootNode;

    /** The node of the element being read */
    protected BaseNodeImpl _currentNode;

    protected boolean _duplicatesOk;

    /** Reading updates an existing tree: elements go to the existing children of their name */
    protected boolean _update;

    public TreeReader(BaseMainNode mainNode, BaseTypeNode nodeType)
    {
        _mainNode = mainNode;
        _nodeType = nodeType;
    }

    /** Forgets the nodes of the last document read */
    public void resetState()
    {
        _currentNode = null;
    }

    public BaseNode getCurrentNode()
    {
        return _currentNode;
    }

    public BaseNode getRootNode()
    {
        return _rootNode;
    }

    public void setRootNode(BaseNode rootNode)
    {
        _rootNode = (BaseNodeImpl)rootNode;
    }

    public void setDuplicatesOk(boolean duplicatesOk)
    {
        _duplicatesOk = duplicatesOk;
    }

    public void setUpdate(boolean update)
    {
        _update = update;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
        throws SAXException
    {
        String name = localName == null || localName.isEmpty() ? qName : localName;
        BaseNodeImpl node = null;
        if (_currentNode == null)
        {
            if (_rootNode != null && name.equals(_rootNode.getName()))
                node = _rootNode;
        }
        else if (!_duplicatesOk || _update)
            node = (BaseNodeImpl)_currentNode.findChildByName(name);

        if (node == null)
        {
            node = (BaseNodeImpl)_nodeType.createNode();
            node.setName(name);
            setupNewNode(node);
            if (_currentNode == null)
                _rootNode = node;
            else
                _currentNode.insert(node, -1);
            // as a node made by a tree action: e.g. an element's parent becomes a group
            node.created(null);
        }
        _currentNode = node;
    }

    /** Called for each node created, before it is placed in the tree */
    protected void setupNewNode(BaseNode newNode)
    {
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        if (_currentNode != null)
            _currentNode = (BaseNodeImpl)_currentNode.getParentBaseNode();
    }
}
