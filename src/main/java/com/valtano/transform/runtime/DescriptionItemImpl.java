/*
 * Holds one description attached to a status entry: a reason code, a name, a priority and an
 * arbitrary description object. When the description is a BaseNode, the constructor records its
 * type number, plus the type and identifying path of its main node. From those paths, getNode can
 * resolve the node again through the AppRuntime after the item has been rebuilt via the setters.
 * doExport writes the name, then either the node location or the description text, then the reason
 * and priority, into an ImportExportContext; writeNodeReason renders the same location for text
 * messages. compareTo orders by priority alone, while equals and hashCode compare the stored
 * values but not the node objects or the runtime.
 */
package com.valtano.transform.runtime;

import com.valtano.base.AppRuntime;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.ImportExportObjectImpl;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.struct.StructNode;

import java.io.IOException;

import org.talend.transform.runtime.common.ExecutionStatusReport;

/**
 * Implementation of the DescriptionItem interface
 */
public class DescriptionItemImpl extends ImportExportObjectImpl
        implements DescriptionItemInternal, java.lang.Comparable {

    // Type numbers and paths locating the described node; the nodes
    // themselves are resolved lazily from these
    int _reason;
    /**
     * Zero means no main node is known; it is set only when the described node has a main node
     * other than itself, or through setMainType.
     */
    int _mainType;
    String _mainPath;
    /**
     * Cached main node, looked up from _mainPath by getNode when it is missing.
     */
    BaseNode _mainNode;
    /**
     * Zero means no node type is known; getNodeType, getElementLabel and the ELEMENT export all
     * test for it.
     */
    int _nodeType;
    /**
     * Filled lazily by getNodePath from _node.toString(), or set directly through setNodePath.
     */
    String _nodePath;
    BaseNode _node;

    /**
     * Starts at zero, and doExport skips writing a zero priority.
     */
    int _priority;
    String _name;
    /**
     * Any object; a BaseNode here drives the node fields, and any other value is exported through
     * its toString.
     */
    Object _description;

    // Used to look up node types and main nodes
    AppRuntime _runtime;

    /**
     * Keys under which doExport and exportNodeReason write each value.
     */
    protected static final String NAME = "name";
    protected static final String MAIN = "main";
    protected static final String ELEMENT = "element";
    protected static final String DESCRIPTION = "description";
    protected static final String REASON = "reason";
    protected static final String REASON_NAME = "reasonName";
    protected static final String PRIORITY = "priority";

    DescriptionItemImpl(AppRuntime runtime, int reason, String name, Object description) {
        _reason = reason;
        _name = name;
        _runtime = runtime;
        _description = description;

        // Determine what "node" is being described
        if (description != null) {
            // A description that is not a BaseNode leaves every node field at zero or null, so
            // only its text can be exported.
            if (description instanceof BaseNode) {
                BaseNode node = (BaseNode) description;
                _nodeType = node.getBaseTypeNode().getTypeNumber();
                _node = node;
                _mainNode = node.getMainNode();
            }
        }

        // Handle the case where we are describing a main node
        if (_mainNode == description) {
            // The described node is its own main node, so the main type and path stay unset and
            // only the element fields describe it, while _node still holds it.
            _mainNode = null;
        }

        if (_mainNode != null) {
            _mainType = _mainNode.getBaseTypeNode().getTypeNumber();
            _mainPath = _mainNode.getIdentifyingPath();
        }
    }

    @Override
    public String getNodePath() {
        // The path is taken from _node once and cached, so later changes to the node's toString
        // are not picked up; it stays null when there is neither a node nor a set path.
        if (_node != null && _nodePath == null) {
            _nodePath = _node.toString();
        }
        return _nodePath;
    }

    @Override
    public void setMainType(int type) {
        _mainType = type;
    }

    @Override
    public void setNodeType(int type) {
        _nodeType = type;
    }

    @Override
    public void setMainPath(String path) {
        _mainPath = path;
    }

    @Override
    public void setNodePath(String path) {
        _nodePath = path;
    }

    // Resolves the node from the stored paths if needed
    @Override
    public BaseNode getNode() {
        // Resolution runs only when a path is known but the node is not, as for an item rebuilt
        // through the setters: the main node is found by _mainPath, then the element by findElem
        // for a struct or findMapElem for a map, and any other main node type leaves _node null.
        if (_node == null && _nodePath != null) {
            if (_mainNode == null && _mainPath != null) {
                _mainNode = _runtime.findMainNode(_mainPath);
            }
            if (_mainNode != null) {
                if (_mainNode instanceof StructNode) {
                    _node = ((StructNode) _mainNode).findElem(_nodePath);
                }
                else if (_mainNode instanceof MapNode) {
                    _node = ((MapNode) _mainNode).findMapElem(_nodePath);
                }
            }
        }
        return _node;
    }

    // This is the type of the node in the tree that the Reason refers to
    @Override
    public BaseTypeNode getNodeType() {
        // Zero means no type is recorded, so null is returned without asking the type manager.
        if (_nodeType == 0) {
            return null;
        }
        return _runtime.getNodeTypeManager().getType(_nodeType);
    }

    public String getReasonName() {
        // The flag here is false, while the REASON_NAME export passes true, so the two names can
        // differ.
        return ExecutionStatusReport.reasonToString(_reason, false);
    }

    @Override
    public Object getDescription() {
        return _description;
    }

    @Override
    public String getName() {
        return _name;
    }

    public int getPriority() {
        return _priority;
    }

    @Override
    public void setPriority(int priority) {
        _priority = priority;
    }

    @Override
    public int getReason() {
        return _reason;
    }

    @Override
    public boolean isNodeReason() {
        // Only codes 101 through 109 inclusive count as node reasons; for example 105 exports the
        // main and element paths, while 110 exports the description text.
        if (_reason >= 101
                && _reason <= 109) {
            return true;
        }
        return false;
    }

    public void doExport(ImportExportContext context) throws IOException {
        context.setExportAsCopy(true);
        context.exportString(_name, NAME);
        if (isNodeReason()) {
            exportNodeReason(context);
        }
        else {
            if (_description != null) {
                context.exportString(_description.toString(), DESCRIPTION);
            }
        }

        // If there is a reason, export that too
        if (_reason != 0) {
            context.exportString(Integer.toString(_reason), REASON);
            context.exportString(ExecutionStatusReport.reasonToString(_reason, true), REASON_NAME);
        }
        if (_priority != 0) {
            context.exportString(Integer.toString(_priority), PRIORITY);
        }
    }

    protected void exportNodeReason(ImportExportContext context) throws IOException {
        if (_mainType != 0 && _runtime.getNodeTypeManager() != null) {
            String mainPath = BaseTypeNode.removeExtensionStatic(_mainPath);
            // Struct and map main nodes are written under their type's name as the key; every
            // other type uses the key "main".
            switch (_mainType) {
            case NodeTypeNumbers.STRUCT:
            case NodeTypeNumbers.MAP:
                // Use the main type name as the element name
                context.exportString(mainPath, _runtime.getNodeTypeManager().getType(_mainType).getName());
                break;
            default:
                context.exportString(mainPath, MAIN);
            }
        }

        // Export the element path only when its node type is known
        if (getNodePath() != null && _nodeType != 0 && _runtime.getNodeTypeManager() != null) {
            context.exportString(getNodePath(), ELEMENT);
        }
    }

    // Use this in a text message - return true if something was written
    public boolean writeNodeReason(StringBuffer sb) {
        // With both labels known the output is "<container label>: <main path> - <element label>:
        // <node path>"; with only the element label it is the second half; with neither, nothing
        // is appended and false is returned.
        boolean written = false;
        if (getContainerLabel() != null) {
            sb.append(getContainerLabel());
            sb.append(": ");
            sb.append(getContainerPath());
            if (getNodePath() != null && getElementLabel() != null) {
                sb.append(" - ");
            }
            written = true;
        }
        if (getNodePath() != null && getElementLabel() != null) {
            sb.append(getElementLabel());
            sb.append(": ");
            sb.append(getNodePath());
            written = true;
        }
        return written;
    }

    // A string representing the category of the container that this
    // reason applies. Use a string because this applies to both
    // runtime engine and interactive use.
    public String getContainerLabel() {
        // Null when no main type is known, which also makes writeNodeReason skip the container
        // part.
        if (_mainType != 0 && _runtime.getNodeTypeManager() != null) {
            return _runtime.getNodeTypeManager().getType(_mainType).getName();
        }
        return null;
    }

    public String getContainerPath() {
        return _mainPath;
    }

    // A string representing the category of the element that this
    // reason applies.
    public String getElementLabel() {
        if (_nodeType != 0 && _runtime.getNodeTypeManager() != null) {
            return _runtime.getNodeTypeManager().getType(_nodeType).getName();
        }
        return null;
    }

    public String getElementPath() {
        return getNodePath();
    }

    @Override
    public String toString() {
        return ExecutionStatusReport.toString(this);
    }

    @Override
    /**
     * Order the items based on priority. NOTE: This method being available
     * causes anything equal (for example in a TreeSet) to be removed
     */
    public int compareTo(Object o) {
        // Objects of other classes compare as 0; equal priorities also return 0 even when equals
        // is false, so items that all keep the default priority 0 collapse to a single entry in a
        // sorted set.
        if (o instanceof DescriptionItemImpl) {
            DescriptionItemImpl di = (DescriptionItemImpl) o;
            if (_priority == di._priority) {
                return 0;
            }
            return (_priority < di._priority) ? -1 : 1;
        }
        return 0;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same fields as equals, so equal items hash alike; _node, _mainNode and _runtime
        // take part in neither.
        result = prime * result + ((_description == null) ? 0 : _description.hashCode());
        result = prime * result + ((_mainPath == null) ? 0 : _mainPath.hashCode());
        result = prime * result + _mainType;
        result = prime * result + ((_name == null) ? 0 : _name.hashCode());
        result = prime * result + ((_nodePath == null) ? 0 : _nodePath.hashCode());
        result = prime * result + _nodeType;
        result = prime * result + _priority;
        result = prime * result + _reason;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DescriptionItemImpl other = (DescriptionItemImpl) obj;
        if (_description == null) {
            if (other._description != null)
                return false;
        }
        else if (!_description.equals(other._description))
            return false;
        if (_mainPath == null) {
            if (other._mainPath != null)
                return false;
        }
        else if (!_mainPath.equals(other._mainPath))
            return false;
        if (_mainType != other._mainType)
            return false;
        if (_name == null) {
            if (other._name != null)
                return false;
        }
        else if (!_name.equals(other._name))
            return false;
        if (_nodePath == null) {
            if (other._nodePath != null)
                return false;
        }
        else if (!_nodePath.equals(other._nodePath))
            return false;
        if (_nodeType != other._nodeType)
            return false;
        if (_priority != other._priority)
            return false;
        if (_reason != other._reason)
            return false;
        return true;
    }

}
