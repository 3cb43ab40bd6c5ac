/*
 * Base node of the code generation tree, which walks the tree depth-first and threads a
 * GenerateCallContext through overridable hooks. generate() stores the shared CodeGenContext, runs
 * the node's own hook, then visits each child in order. For each child it calls the child's before
 * hook, then the previous child's separator hook, then this node's before-child hook, and finally
 * the child's generate. Every hook returns the gcc that the next step receives. createContext()
 * builds the context once and caches it.
 */
package com.valtano.transform.codegen;

import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.map.MapElemNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the base of the nodes of the code generation tree.
 * 
 */
public class CodeGenBaseNodeImpl extends BaseNodeImpl
    implements CodeGenBaseNode
{
    private static final Logger _log = LoggerFactory.getLogger(CodeGenBaseNodeImpl.class);

    protected String            _nodeType = "Base";

    protected MapElemNode       _mapElemNode;

    protected boolean           _empty;

    protected CodeGenContext    _context;

    public CodeGenBaseNodeImpl(BaseTypeNode baseType)
    {
        super(baseType);
    }

    public MapElemNode getMapElemNode()
    {
        return _mapElemNode;
    }

    public void setMapElemNode(MapElemNode mapElemNode)
    {
        // mapElemNode must not be null, because its name is read on the next line.
        this._mapElemNode = mapElemNode;

        // The name is useful for debugging
        this.setName(mapElemNode.getName());
    }

    public void setEmpty(boolean empty)
    {
    	this._empty = empty;
    }

    public boolean isEmpty()
    {
    	return _empty;
    }

    public CodeGenContext createContext(CodeGen codeGen)
    {
        // Later calls return the cached context and ignore the codeGen argument.
        if (_context != null)
        {
            return _context;
        }

        // Type 314 is the code generation context
        _context = (CodeGenContext)findType(NodeTypeNumbers.CODEGEN_CONTEXT)
            .createNode();

        // This is set before init() so that init can reach the code generator.
        _context._codeGen = codeGen;

        // Without a map element, the context keeps its default input flag.
        if (_mapElemNode != null)
        {
            _context.setInput(_mapElemNode.isInput());
        }

        // Type 312 is the context stack manager
        _context.setStackManager((CodeGenContextStackManager)findType(
            NodeTypeNumbers.CODEGEN_CONTEXT_STACK_MANAGER).createNode());
        // init() runs last, once the generator, input flag and stack manager are all set.
        _context.init(this);

        return _context;
    }

    public GenerateCallContext generate(CodeGenContext context,
        GenerateCallContext gcc)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("Generate: " + this);
        }

        // This replaces any context built by createContext(), and children inherit it through
        // generateChildren().
        this._context = context;
        if (_log.isDebugEnabled())
        {
            _log.debug(dumpToTree());
        }

        // Give the subclass a chance to do something beforehand
        // (e.g. a make a node in the code generation tree)
        gcc = generateSubclass(_context, gcc);
        return generateChildren(gcc);
    }

    protected GenerateCallContext generateChildren(GenerateCallContext gcc)
    {
        CodeGenBaseNodeImpl prevChildNode = null;
        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            CodeGenBaseNodeImpl childNode = (CodeGenBaseNodeImpl)getChildAt(i);

            gcc = childNode.generateSubclassBefore(_context, gcc);

            // The condition is true only from the second child on. With children A, B, C, A's
            // separator runs before B and B's separator runs before C.
            if (len > 1 && i > 0)
            {
                gcc = prevChildNode.generateSubclassSeparator(_context,
                    childNode, gcc);
            }

            gcc = generateSubclassBeforeChild(_context, childNode, gcc);

            // Each child gets this node's context, so the whole subtree shares one context.
            gcc = childNode.generate(_context, gcc);

            prevChildNode = childNode;
        }

        // This runs once after the loop, even when there are no children.
        gcc = generateSubclassAfter(_context, gcc);
        return gcc;
    }

    protected GenerateCallContext generateSubclass(CodeGenContext codeGenContext,
        GenerateCallContext gcc)
    {
        return gcc;
    }

    protected GenerateCallContext generateSubclassBeforeChild(CodeGenContext codeGenContext,
        CodeGenBaseNode nextChild, GenerateCallContext gcc)
    {
        return gcc;
    }

    protected GenerateCallContext generateSubclassSeparator(CodeGenContext codeGenContext,
        CodeGenBaseNode nextChild, GenerateCallContext gcc)
    {
        // This uses the stored _context, not the parameter. The base context's version returns gcc
        // unchanged.
        return _context.generateSubclassSeparator(this, nextChild, gcc);
    }

    protected GenerateCallContext generateSubclassBefore(CodeGenContext codeGenContext,
        GenerateCallContext gcc)
    {
        return gcc;
    }

    protected GenerateCallContext generateSubclassAfter(CodeGenContext codeGenContext,
        GenerateCallContext gcc)
    {
        return gcc;
    }

    public CodeGenContext getContext()
    {
        return _context;
    }


    public String toString()
    {
        return _mapElemNode + " " + _nodeType + " (" + this.getClass() + ")";
    }
}
