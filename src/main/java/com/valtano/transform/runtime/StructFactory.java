/*
 * Builds struct nodes at a project path and fills their element trees: wrappers whose child
 * elements inherit from other structs, collections of a repeating record, and collections whose
 * single child inherits from another struct. Every builder goes through createStruct, which finds
 * or creates the struct, clears it if reused, lets a ContentCreator fill it by replaying SAX-style
 * start/end events through a StructReader, then creates the resource folders and saves. Content
 * creators also copy representation types and XML namespace containers from the source structs,
 * and collections get their row element path. Separate helpers shape an element into a map group
 * (entry, key, value) and read those parts back by child position.
 */
package com.valtano.transform.runtime;

import com.valtano.base.BaseNode;
import com.valtano.base.Environment;
import com.valtano.base.ResourceHelper;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.rep.ElemWriter;
import com.valtano.transform.rep.xml.XmlRepNode;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.runtime.rep.XmlRepRuntimeImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.struct.StructReader;
import com.valtano.util.XmlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.xml.sax.SAXException;

/**
 * A "utility" class that creates related structs.
 */
public class StructFactory
{
    /**
     * Element names of the map shape built by setAsMapGroup; the getMap* readers find these
     * children by position, not by name.
     */
    public static final String MAP_VALUE_NODE_NAME = "value";
    public static final String MAP_KEY_NODE_NAME = "key";
    public static final String MAP_ENTRY_NODE_NAME = "entry";

    /* Strings used for creating the struct */
    private static final String PATH_SEPARATOR = "/";
    /**
     * Every generated struct has a top element with this name in the empty namespace, and the real
     * content sits under it.
     */
    private static final String ROOT = "root";
    private static final String NAMESPACE = "";

    /**
     * Create a struct tree structure that is a wrapper for the input structs.
     *
     * This does not add the new struct to the mapping.
     */
    public static StructNode createStructWrapper(
        IProject project,
        RuntimeEngineInternal runtimeEngine,
        String structPath,
        List<StructNode> childStructNodes)
    {
        return createStructWrapper(project, runtimeEngine, structPath, childStructNodes, null);
    }

    public static StructNode createStructWrapper(
        IProject project,
        RuntimeEngineInternal runtimeEngine,
        String structPath,
        List<StructNode> structNodes,
        StructNameProvider structNameProvider)
    {
        return createStruct(
                            project,
                            runtimeEngine,
                            structPath,
                            new ContentCreator()
                            {
                                public void createContent(
                                    RuntimeEngineInternal runtimeEngine,
                                    StructNode structNode) throws SAXException
                                {
                                    createStructWrapperContent(runtimeEngine, structNode, structNodes, structNameProvider);
                                }
                            });
    }

    public static StructNode createStructWrapper(
        RuntimeEngineInternal runtimeEngine,
        String structPath,
        List<StructNode> childStructNodes)
    {
        return createStructWrapper(runtimeEngine, structPath, childStructNodes, null);
    }

    public static StructNode createStructWrapper(
        RuntimeEngineInternal runtimeEngine,
        String structPath,
        List<StructNode> childStructNodes,
        StructNameProvider structNameProvider)
    {
        return createStructWrapper(runtimeEngine.getCurrentProject(),
                                   runtimeEngine,
                                   structPath,
                                   childStructNodes,
                                   structNameProvider);
    }

    /**
     * Create a struct that is a "collection " (maxOccurs="unbounded")
     * 
     * This does not add the new struct to the mapping.
     */
    public static StructNode createStructCollection(
        IProject project,
        RuntimeEngineInternal runtimeEngine,
        String structPath,
        StructNode recordStruct)
    {
        return createStruct(
                            project,
                            runtimeEngine,
                            structPath,
                            new ContentCreator()
                            {
                                public void createContent(
                                    RuntimeEngineInternal runtimeEngine,
                                    StructNode structNode) throws SAXException
                                {
                                    createStructCollectionContent(runtimeEngine, structNode, recordStruct);
                                }
                            });
    }

    public static StructNode createStructCollection(
        RuntimeEngineInternal runtimeEngine,
        String structPath,
        StructNode recordStruct)
    {
        return createStructCollection(runtimeEngine.getCurrentProject(), runtimeEngine, structPath, recordStruct);
    }

    /**
     * Create a struct whose first element inherits from the structure passed in.
     * 
     * This does not add the new struct to the mapping.
     */
    public static StructNode createInheritedStructCollection(
        RuntimeEngineInternal runtimeEngine,
        String structPath,
        StructNode inheritedStruct)
    {
        return createStruct(
                            runtimeEngine.getCurrentProject(),
                            runtimeEngine,
                            structPath,
                            new ContentCreator()
                            {
                                public void createContent(
                                    RuntimeEngineInternal runtimeEngine,
                                    StructNode structNode) throws SAXException
                                {
                                    createStructCollectionInheritedContent(runtimeEngine, structNode, inheritedStruct);
                                }
                            });
    }

    /**
     * Creates a collection struct for each map entry, in the folder of the top level struct,
     * and wraps them all in the top level struct.
     */
    public static StructNode createStructCollectionsAndWrap(
        IProject project,
        RuntimeEngineInternal runtimeEngine,
        String topLevelStructPath,
        Map<String, StructNode> collectionsMap)
    {
        // Keeps everything up to and including the last separator, so "a/b/top" gives "a/b/" and a
        // path with no separator gives "".
        String dirPath = topLevelStructPath.indexOf(PATH_SEPARATOR) > -1
            ? topLevelStructPath.substring(0, topLevelStructPath.lastIndexOf(PATH_SEPARATOR) + 1)
            : "";

        List<StructNode> collections = new ArrayList<StructNode>();

        // The wrapper's child elements follow the map's entrySet iteration order, so the map's own
        // ordering decides the element order.
        for (Map.Entry<String, StructNode> entry : collectionsMap.entrySet())
        {
            // With dirPath "a/b/" and key "orders", the collection is created and saved at
            // "a/b/orders" before the wrapper that refers to it.
            String collectionPath = dirPath + entry.getKey();
            collections.add(createStructCollection(project, runtimeEngine, collectionPath, entry.getValue()));
        }

        return createStructWrapper(project, runtimeEngine, topLevelStructPath, collections);
    }

    /**
     * Calls <code>createStructCollectionsAndWrap</code> using
     * <code>RuntimeEngineInternal.getCurrentProject()</code> as the project context.
     */
    public static StructNode createStructCollectionsAndWrap(
        RuntimeEngineInternal runtimeEngine,
        String structPath,
        Map<String, StructNode> childStructNodes)
    {
        return createStructCollectionsAndWrap(runtimeEngine.getCurrentProject(),
                                              runtimeEngine,
                                              structPath,
                                              childStructNodes);
    }

    /**
     * Builds the map shape with the writer's nested start/end calls, so key and value end up
     * inside entry because entry is closed last; the caller must already have mapGroupNode open on
     * the writer.
     */
    public static void setAsMapGroup(ElemWriter structWriter, ElemNode mapGroupNode, ValueTypeProvider valueTypePrider)
    {
        // The group needs to be map
        mapGroupNode.setGroupType(ElemNode.GROUP_MAP);
        mapGroupNode.setDataType(0);

        // Add an entry group
        ElemNode entryNode = structWriter.startElement(MAP_ENTRY_NODE_NAME);
        entryNode.setName(MAP_ENTRY_NODE_NAME);
        entryNode.setGroupType(ElemNode.GROUP_SEQUENCE);
        entryNode.setDataType(0);
        entryNode.setOccurMinTimes(0);
        entryNode.setOccurMaxTimes(-1);

        // Add the key element
        ElemNode keyNode = structWriter.startElement(MAP_KEY_NODE_NAME);
        keyNode.setDataType(2);
        structWriter.endElement(MAP_KEY_NODE_NAME);

        // Last the value element
        ElemNode valueNode = structWriter.startElement(MAP_VALUE_NODE_NAME);
        // With no provider the value gets the same data type as the key; otherwise the provider
        // sets up the type while the value element is still open on the writer.
        if (valueTypePrider == null)
        {
            valueNode.setDataType(2);
        }
        else
        {
            valueTypePrider.setUpValueType(structWriter);
        }

        structWriter.endElement(MAP_VALUE_NODE_NAME);
        structWriter.endElement(MAP_ENTRY_NODE_NAME);
    }

    /**
     * Builds the same entry/key/value shape as the writer version by adding nodes directly, but
     * leaves the value's data type unset. The add order matters: getMapEntryKey and
     * getMapEntryValue read children 0 and 1.
     */
    public static void setAsMapGroup(ElemNode mapGroupNode, RuntimeEngineInternal runtime)
    {
        // The group needs to be map
        mapGroupNode.setGroupType(ElemNode.GROUP_MAP);
        mapGroupNode.setDataType(0);

        // Add an entry group
        ElemNode entryNode = (ElemNode)runtime.getType(NodeTypeNumbers.ELEM).createNode();
        entryNode.setName(MAP_ENTRY_NODE_NAME);
        entryNode.setGroupType(ElemNode.GROUP_SEQUENCE);
        entryNode.setDataType(0);
        entryNode.setOccurMinTimes(0);
        entryNode.setOccurMaxTimes(-1);

        mapGroupNode.add(entryNode);

        // Add the key element
        ElemNode keyNode = (ElemNode)runtime.getType(NodeTypeNumbers.ELEM).createNode();
        keyNode.setName(MAP_KEY_NODE_NAME);
        keyNode.setDataType(2);

        entryNode.add(keyNode);

        // Last the value element
        ElemNode valueNode = (ElemNode)runtime.getType(NodeTypeNumbers.ELEM).createNode();
        valueNode.setName(MAP_VALUE_NODE_NAME);

        entryNode.add(valueNode);
    }

    /**
     * Position readers that depend on the layout from setAsMapGroup: the entry is child 0 of the
     * group, and the key and value are children 0 and 1 of the entry.
     */
    public static ElemNode getMapEntry(ElemNode mapGroupNode)
    {
        return (ElemNode)mapGroupNode.getReadOnlyChildAt(0);
    }

    public static ElemNode getMapEntryKey(ElemNode mapEntryNode)
    {
        return (ElemNode)mapEntryNode.getReadOnlyChildAt(0);
    }

    public static ElemNode getMapEntryValue(ElemNode mapEntryNode)
    {
        return (ElemNode)mapEntryNode.getReadOnlyChildAt(1);
    }

    public static ElemNode getMapValue(ElemNode mapGroupNode)
    {
        // Shortcut for getMapEntryValue(getMapEntry(group)): first child of the group, then that
        // entry's second child.
        ElemNode entry = (ElemNode)mapGroupNode.getReadOnlyChildAt(0);

        return (ElemNode)entry.getReadOnlyChildAt(1);
    }

    /******************************************************************************************
     * INTERNAL METHODS
     ******************************************************************************************/
    private static StructNode createStruct(
        IProject project,
        RuntimeEngineInternal runtimeEngine,
        String structPath,
        ContentCreator contentCreator)
    {
        try
        {
            // The struct is filled before folders are created and before saving, so a reused
            // struct is already cleared and marked dirty by the time content is added.
            StructNode structNode = createOrReuseStructNode(project, runtimeEngine, structPath);
            contentCreator.createContent(runtimeEngine, structNode);
            IFile res = structNode.getResource();

            // Create the folders required for the resource, after the struct is populated
            ResourceHelper.createRequiredFolders(res, runtimeEngine.getType(NodeTypeNumbers.STRUCT));

            structNode.uiSave();

            return structNode;
        }
        catch (Exception e)
        {
            // Any failure, checked or not, reaches public callers as an unchecked RuntimeException
            // that wraps the cause; no struct is returned and saving is skipped.
            throw new RuntimeException(e);
        }
    }

    private static void createStructWrapperContent(
        RuntimeEngineInternal runtimeEngine,
        StructNode wrapperNode,
        List<StructNode> childStructNodes) throws SAXException
    {
        createStructWrapperContent(runtimeEngine, wrapperNode, childStructNodes, null);
    }

    /**
     * Reps and namespace containers are merged onto the wrapper before its elements are read in.
     * Each child struct becomes one element under root that inherits from it, named by the
     * provider when one is given and otherwise by the struct's own name.
     */
    private static void createStructWrapperContent(
        RuntimeEngineInternal runtimeEngine,
        StructNode wrapperNode,
        List<StructNode> childStructNodes,
        StructNameProvider structNameProvider) throws SAXException
    {

        inheritReps(wrapperNode, childStructNodes);
        setXmlNamespaceContainers(wrapperNode, childStructNodes);

        StructReader reader = new StructReader(wrapperNode, wrapperNode.getProjectNode(), runtimeEngine);

        reader.startDocument();
        reader.startElement(NAMESPACE, ROOT, ROOT, XmlUtils.EMPTY_ATTR);

        for (StructNode strucNode : childStructNodes)
        {
            String name = structNameProvider == null ? strucNode.getName() : structNameProvider.getName(strucNode);
            reader.startElement(NAMESPACE, name, name, XmlUtils.EMPTY_ATTR);

            ElemNode elemNode = (ElemNode)reader.getCurrentNode();
            elemNode.setInheritsFrom(strucNode);

            // Descriptions are only set when a provider exists; without one the element keeps
            // whatever description the reader gives it.
            if (structNameProvider != null)
                elemNode.setDescription(structNameProvider.getDescription(strucNode));

            reader.endElement(NAMESPACE, name, name);
        }

        reader.endElement(NAMESPACE, ROOT, ROOT);
        reader.endDocument();
    }

    /**
     * Builds root with one element named after the record struct. That element inherits from the
     * record and has minimum 0 and maximum -1, the unbounded repetition the collection needs.
     */
    private static void createStructCollectionContent(
        RuntimeEngineInternal runtimeEngine,
        StructNode collectionNode,
        StructNode recordStruct) throws SAXException
    {

        StructReader reader = new StructReader(collectionNode, collectionNode.getProjectNode(), runtimeEngine);
        reader.startDocument();
        reader.startElement(NAMESPACE, ROOT, ROOT, XmlUtils.EMPTY_ATTR);
        String name = recordStruct.getName();
        reader.startElement(NAMESPACE, name, name, XmlUtils.EMPTY_ATTR);
        ElemNode elemNode = (ElemNode)reader.getCurrentNode();
        elemNode.setInheritsFrom(recordStruct);
        elemNode.setOccurMinTimes(0);
        elemNode.setOccurMaxTimes(-1);
        reader.endElement(NAMESPACE, name, name);
        reader.endElement(NAMESPACE, ROOT, ROOT);
        reader.endDocument();

        // Reps must be inherited before setRowElemPath, because that method only reaches the reps
        // already present in the rep header.
        inheritReps(collectionNode, Arrays.asList(recordStruct));
        setRowElemPath(collectionNode);
    }

    private static void createStructCollectionInheritedContent(
        RuntimeEngineInternal runtimeEngine,
        StructNode collectionNode,
        StructNode inheritedStruct) throws SAXException
    {
        // inheritReps may already choose a default rep by type; the next line replaces that choice
        // with whatever the inherited struct returns as its default rep.
        inheritReps(collectionNode, Arrays.asList(inheritedStruct));
        collectionNode.setDefaultRep(inheritedStruct.getDefaultRep());
        setXmlNamespaceContainers(collectionNode, inheritedStruct);

        StructReader reader = new StructReader(collectionNode, collectionNode.getProjectNode(), runtimeEngine);
        reader.startDocument();
        reader.startElement(NAMESPACE, ROOT, ROOT, XmlUtils.EMPTY_ATTR);
        @SuppressWarnings("unused")
        ElemNode currentNode = (ElemNode)reader.getCurrentNode();

        // The child element copies the inherited root's local name, qualified name and namespace
        // so it matches that root in XML, and a null namespace URI becomes "" for the reader
        // calls.
        String childLocalName = inheritedStruct.getRootElem().getLocalName();
        String childQName = inheritedStruct.getRootElem().getName();

        String childNamespace = inheritedStruct.getRootElem().getNamespaceUri();
        childNamespace = childNamespace == null ? "" : childNamespace;

        reader.startElement(childNamespace, childLocalName, childQName, XmlUtils.EMPTY_ATTR);
        ElemNode childElem = (ElemNode)reader.getCurrentNode();
        // Unlike createStructCollectionContent, this child may occur at most once.
        childElem.setOccurMinTimes(0);
        childElem.setOccurMaxTimes(1);
        reader.endElement(childNamespace, childLocalName, childQName);
        reader.endElement(NAMESPACE, ROOT, ROOT);
        reader.endDocument();

        // The copy rule and the inheritance target are set after the reader has finished with the
        // element, and the copy rule is set before the target.
        childElem.setInheritsFromCopyRule(ElemNode.INHERIT_COPY_NONE);
        childElem.setInheritsFrom(inheritedStruct);
        childElem.modified(0);

        setRowElemPath(collectionNode);
    }

    /**
     * Collects the union of rep type numbers across all child structs and adds one rep of each
     * type the parent lacks. The default type comes from the first child in list order that has a
     * default rep. For example, children with types {X,Y} and default Y, then {Y,Z} with default
     * Z, give new reps X, Y and Z with Y as default. A parent that already has a rep of the
     * default type keeps its current default.
     */
    private static void inheritReps(
        StructNode parentNode,
        List<StructNode> childNodes)
    {
        Set<Integer> repTypes = new HashSet<Integer>();
        Integer defaultType = null;

        for (StructNode strucNode : childNodes)
        {
            BaseNode repHeader = strucNode.getHeader(NodeTypeNumbers.REP_HEADER);
            int len = repHeader.getChildCount();
            for (int i = 0; i < len; i++)
            {
                BaseNode child = repHeader.getChildAt(i);
                repTypes.add(child.getTypeNumber());
            }

            if (defaultType == null && strucNode.getDefaultRep() != null)
                defaultType = strucNode.getDefaultRep().getTypeNumber();
        }

        for (Integer repType : repTypes)
        {
            if (parentNode.getRepByType(repType) == null)
            {
                // The second argument to addRep is null for every rep added here.
                RepNode repNode = parentNode.addRep(parentNode.findType(repType), null);

                if (repType.equals(defaultType))
                    parentNode.setDefaultRep(repNode);
            }
        }
    }

    /**
     * Only runs when the source's default rep is an XML rep; otherwise the target's namespaces are
     * left unchanged.
     */
    private static void setXmlNamespaceContainers(
        StructNode targetNode,
        StructNode sourceStruct)
    {
        // Match the namespaces of the child struct if this struct has an XML representation
        RepNode defaultRepNode = sourceStruct.getDefaultRep();
        if (defaultRepNode instanceof XmlRepNode)
        {
            XmlRepRuntimeImpl origXmlRep = sourceStruct.getXmlRepRuntime(null);
            XmlRepRuntimeImpl thisXmlRep = targetNode.getXmlRepRuntime(null);
            origXmlRep.getNamespaceContainers()
                      .forEach(nsc -> {
                          addNamespaceContainer(thisXmlRep, nsc);
                      });
        }
    }

    /**
     * An empty target takes the first container as it is. After that, every later container,
     * including any from other child structs, is merged prefix by prefix into the target's first
     * container, so a target that starts empty ends up with a single container.
     */
    private static void addNamespaceContainer(
        XmlRepRuntimeImpl thisXmlRep,
        NamespaceContainerNode nsc)
    {
        if (thisXmlRep.getNamespaceContainers().isEmpty())
        {
            thisXmlRep.addNamespaceContainer(nsc);
        }
        else
        {
            NamespaceContainerNode targetNsc = (NamespaceContainerNode)thisXmlRep.getNamespaceContainers().get(0);
            nsc.getMap()
               .forEach((s, nn) -> {
                   targetNsc.addNamespace(nn.getName(), nn.getNamespaceUri());
               });
        }
    }

    private static void setXmlNamespaceContainers(
        StructNode targetNode,
        List<StructNode> childStructNodes)
    {
        childStructNodes.forEach(sn -> {
            setXmlNamespaceContainers(targetNode, sn);
        });
    }

    /**
     * The row path is taken from the root's first child, which is the record or inherited element
     * built by the collection content creators, so the root must already have that child.
     */
    private static void setRowElemPath(StructNode collectionNode)
    {
        String rowPath = collectionNode.getRootElem()
                                       .getChildAt(0)
                                       .getIdentifyingPath();

        BaseNode repHeader = collectionNode.getHeader(NodeTypeNumbers.REP_HEADER);
        int len = repHeader.getChildCount();
        for (int i = 0; i < len; i++)
        {
            RepNode rep = (RepNode)repHeader.getChildAt(i);
            // Reps with no runtime, or whose runtime lacks HasRowSupport, get no row path.
            if (rep.getRepRuntime() != null)
            {
                RepRuntime repRuntime = rep.getRepRuntime();
                if (repRuntime instanceof HasRowSupport)
                {
                    ((HasRowSupport)repRuntime).setRowElemPath(rowPath);
                }
            }
        }
    }

    /**
     * Returns the struct already at this path when the engine finds one, so calling a builder
     * again overwrites it in place. A reused struct loses its root element and all of its reps and
     * gets a fresh creation timestamp.
     */
    private static StructNode createOrReuseStructNode(
        IProject project,
        RuntimeEngineInternal runtimeEngine,
        String structPath)
    {
        StructNode structNode = runtimeEngine.findStruct(project, structPath);

        if (structNode == null)
        {
            structNode = (StructNode)runtimeEngine.getNodeTypeManager()
                                                  .getType(NodeTypeNumbers.STRUCT)
                                                  .createMainNode(project, new Path(structPath));
        }
        else
        {
            // Reusing the struct, we need to delete all of the children
            structNode.setRootElem(null);
            BaseNode repHeader = structNode.getHeader(NodeTypeNumbers.REP_HEADER);
            repHeader.nodeDeleteAllChildren(null);
            structNode.setCreationTimestamp(Environment.getTimestamp());
        }

        // Marked dirty in both branches so the later uiSave writes the rebuilt content.
        structNode.setDirty(true);

        return structNode;
    }

    /**
     * Called while the map value element is open on the writer, so any elements or types it writes
     * land inside the value.
     */
    public static interface ValueTypeProvider
    {
        void setUpValueType(ElemWriter structWriter);
    }

    /**
     * Supplies the element name and description each child struct gets in a wrapper; returned
     * names are used as both local and qualified names in the empty namespace.
     */
    public static interface StructNameProvider
    {
        String getName(StructNode structNode);

        String getDescription(StructNode structNode);
    }

    /**
     * Fills a struct that has just been created or cleared, before createStruct creates its
     * folders and saves it.
     */
    private static interface ContentCreator
    {
        void createContent(
            RuntimeEngineInternal runtimeEngine,
            StructNode structNode) throws SAXException;
    }
}
