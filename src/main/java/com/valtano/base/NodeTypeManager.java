package com.valtano.base;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The node types of a runtime, by number; the types that stand for a repository folder (by the
 * folder's name); and the old type names still found in files, with the numbers they now have.
 */
public class NodeTypeManager
{
    protected AppRuntime _runtime;

    protected Map<Integer, BaseTypeNode> _types = new TreeMap<Integer, BaseTypeNode>();

    protected Map<String, BaseTypeNode> _repTypes = new HashMap<String, BaseTypeNode>();

    protected Map<String, Integer> _oldTypes = new HashMap<String, Integer>();

    protected Map<String, BaseTypeNode> _typesByName;

    public NodeTypeManager(AppRuntime runtime)
    {
        _runtime = runtime;
        // The generic type: removed types map to it, and the runtime's own actions target it
        new BaseTypeNode(this, runtime);
    }

    /** Called by the BaseTypeNode constructor; a later type of the same number replaces it. */
    public synchronized void addType(BaseTypeNode type)
    {
        _types.put(type.getTypeNumber(), type);
        _typesByName = null;
    }

    public synchronized BaseTypeNode getType(int typeNumber)
    {
        return _types.get(typeNumber);
    }

    /** The type with the name (or short name) */
    public synchronized BaseTypeNode getTypeByName(String name)
    {
        if (_typesByName == null)
        {
            _typesByName = new HashMap<String, BaseTypeNode>();
            for (BaseTypeNode type : _types.values())
            {
                if (type.getShortName() != null)
                    _typesByName.putIfAbsent(type.getShortName(), type);
                if (type.getName() != null)
                    _typesByName.putIfAbsent(type.getName(), type);
            }
        }
        return _typesByName.get(name);
    }

    /** Pairs of old name and current number: { "struct", 150, "map", 190, ... } */
    public synchronized void addOldTypes(Object[] oldToNew)
    {
        for (int i = 0; i + 1 < oldToNew.length; i += 2)
            _oldTypes.put((String)oldToNew[i], (Integer)oldToNew[i + 1]);
    }

    /** The current type of an old type name, or of a current name */
    public synchronized BaseTypeNode getOldType(String oldName)
    {
        Integer number = _oldTypes.get(oldName);
        return number != null ? getType(number) : getTypeByName(oldName);
    }

    public synchronized BaseTypeNode getNodeTypeForRepType(String repType)
    {
        return repType == null ? null : _repTypes.get(repType);
    }

    public synchronized void setNodeTypeForRepType(String repType, BaseTypeNode type)
    {
        _repTypes.put(repType, type);
    }

    /** Every type has been made: the lookup by name is built afresh. */
    public synchronized void afterNodeTypesInit()
    {
        _typesByName = null;
        getTypeByName(""); //$NON-NLS-1$
    }
}
