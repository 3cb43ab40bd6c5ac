package com.valtano.transform.ioconfig;

import com.valtano.base.BaseNode;
import com.valtano.transform.exporting.ExporterAvro;
import com.valtano.transform.exporting.ExporterAvroException;
import com.valtano.transform.exporting.ExporterAvroFactory;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprRefCommonNode;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.functions.IoReadNestedNode;
import com.valtano.transform.func.functions.IoReadUrlNode;
import com.valtano.transform.func.functions.IoWriteUrlNode;
import com.valtano.transform.func.functions.IterSeqNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.rep.config.RepConfigExtensionManager;
import com.valtano.transform.rep.config.UnsupportedRepException;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.talend.transform.io.config.Direction;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.IOConfig;

/**
 * Builds the input or output IOConfig for a map from its input or output map element, with one
 * entry per URL-bound element, keyed by direction prefix and absolute path.
 */
public final class MapIOConfigProvider {

    /**
     * Prefixes keep input and output entries for the same element path distinct, for example path
     * p becomes "in$" + p or "out$" + p.
     */
    private static final String IN = "in$";
    private static final String OUT = "out$";

    /**
     * Checks if can generate an input/output config for the given transformation.
     * The following checks are performed:
     * <ol>
     * <li>Must have the input (or output) map element defined for the direction
     * <li>Rep run-time used by that map element must have a rep config
     * <li>Every map element below it must be compatible with the direction
     * </ol>
     *
     * @param mapNode the map to check
     * @param direction direction of the process
     * @return true if the conditions are OK to generate i/o config from this map
     * @throws IOException Exception
     */
    public static boolean canGenerateIOConfig(MapNode mapNode, Direction direction)
            throws IOException {
        // An unsupported rep anywhere in the check makes the answer false rather than an error.
        try {
            switch (direction) {
                case INPUT:
                    MapElemNode inputMapElem = mapNode.getInputMapElem();
                    if (inputMapElem != null) {
                        RepRuntime inputRepRuntime = mapNode.getInputRepRuntime();
                        if (RepConfigExtensionManager.getInstance().hasRepConfig(inputRepRuntime)) {
                            // The root has passed its map-level rep check, but it and every
                            // descendant must still pass the element checks.
                            return canGenerateIOConfig(inputMapElem, direction);
                        }
                    }
                    break;
                case OUTPUT:
                    MapElemNode outputMapElem = mapNode.getOutputMapElem();
                    if (outputMapElem != null) {
                        RepRuntime outputRepRuntime = mapNode.getOutputRepRuntime();
                        if (RepConfigExtensionManager.getInstance().hasRepConfig(outputRepRuntime)) {
                            return canGenerateIOConfig(outputMapElem, direction);
                        }
                    }
                    break;
            }
        } catch (UnsupportedRepException e) {
            // OK to ignore
        }

        return false;
    }

    /**
     * Only the element's own rep runtime is checked, not its record's.
     */
    private static boolean isRepCompatible(MapElemNode mapElemNode)
            throws UnsupportedRepException {
        // Check the io rep runtime
        RepRuntime repRuntime = mapElemNode.getRepRuntime();
        return RepConfigExtensionManager.getInstance().hasRepConfig(repRuntime);
    }

    /**
     * Checks if can generate an input/output config for the given expr from the given
     * mapping element node. The heuristic currently implemented is based on:
     * <ol>
     * <li>the expr for the given map is for a Read/Write URL function and there are
     * configs and supported adaptors for each and intermediate levels.
     * </ol>
     *
     * @param mapElemNode the map element node to check
     * @param direction direction of the process
     * @return true if can generate input/output config for the given expr
     * @throws UnsupportedRepException when the rep is not supported.
     */
    private static boolean canGenerateIOConfig(MapElemNode mapElemNode, Direction direction)
            throws UnsupportedRepException {
        // expression index 5 holds the io function
        ExprNode ioExpr = mapElemNode.getExpr(ElemNode.IO_EXPR);
        // Without an io function at index 5, this element adds no constraint and only its children
        // decide.
        if (ioExpr != null) {
            FuncNode ioFunc = ioExpr.getFunc();
            if (isReadOrWriteUrlFunc(ioFunc)) {
                // A URL function of the other direction fails the whole map, not just this
                // subtree.
                if (direction == Direction.INPUT && isReadUrlFunc(ioFunc)
                        || direction == Direction.OUTPUT && isWriteUrlFunc(ioFunc)) {
                    if (!isRepCompatible(mapElemNode)) {
                        return false;
                    }
                } else {
                    return false;
                }
            } else if (isReadNestedFunc(ioFunc)) {
                // Nested reads are supported for input only, so one under an output map fails the
                // check.
                if (direction == Direction.INPUT) {
                    if (!isRepCompatible(mapElemNode)) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        }
        // Every descendant map element is checked, including those without a struct element that
        // generation later skips.
        for (Object child : mapElemNode.getChildren()) {
            if (child instanceof MapElemNode) {
                if (!canGenerateIOConfig((MapElemNode) child, direction)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static IOConfig getIOConfig(MapNode mapNode, Direction direction,
            StreamingConfig streamingConfig) throws IOException {
        try {
            Map<String, ElementIOConfig> elementIOConfigs = getElementIOConfigs(mapNode,
                    direction, streamingConfig);
            return IOConfig.newBuilder().setDirection(direction)
                    .setElementIOConfigs(elementIOConfigs).build();
        } catch (UnsupportedRepException e) {
            // unsupported rep: no config
        }
        // Callers get null, not an exception, when a rep has no config support.
        return null;
    }

    /**
     * Generates a list with input/output configs for each portion of the map that can
     * be transformed using an avro/json representation. The heuristic implemented is
     * based on the following rules:
     * <ol>
     * <li> a config is added for the root map element of the given direction;
     * <li> a config is added for each map element node having a read-url (input) or
     * write-url (output) function on the expression, and it becomes the current config
     * for its children;
     * <li> a nested config is added to the current config for each map element node
     * having a read-nested function on the expression.
     * </ol>
     *
     * @param mapNode the map to generate the list of input/output configs
     * @param direction direction
     * @param streamingConfig streaming configuration, may be null
     * @return a map containing each of the input/output configs
     * @throws IOException Exception
     * @throws UnsupportedRepException UnsupportedRepException
     */
    private static Map<String, ElementIOConfig> getElementIOConfigs(MapNode mapNode,
            Direction direction, StreamingConfig streamingConfig)
            throws IOException, UnsupportedRepException {
        // Insertion order is kept so the root entry comes first, followed by URL elements in
        // depth-first, pre-order order.
        Map<String, ElementIOConfig> elementIOConfigs = new LinkedHashMap<String, ElementIOConfig>();
        switch (direction) {
            case INPUT:
                populateInputElementIOConfigs(mapNode, elementIOConfigs, streamingConfig);
                break;
            case OUTPUT:
                populateOutputElementIOConfigs(mapNode, elementIOConfigs, streamingConfig);
                break;
        }
        return elementIOConfigs;
    }

    private static void populateInputElementIOConfigs(MapNode mapNode,
            Map<String, ElementIOConfig> elementIOConfigs,
            StreamingConfig streamingConfig)
            throws IOException, UnsupportedRepException {
        // Get rep runtime
        RepRuntime inputRepRuntime = mapNode.getInputRepRuntime();
        MapElemNode inputMapElem = mapNode.getInputMapElem();
        // The map key uses the element path, while the config carries the path of the record
        // computed from it.
        String absoluteInputElemPath = inputMapElem.getPathToRoot();
        RuntimeElemNode recordElement = inputRepRuntime.calcRecord(inputMapElem);
        String absoluteRecordPath = recordElement.getPathToRoot();

        // Add the root node
        String schemaAsString = getAvroSchemaAsString(recordElement, inputRepRuntime);
        Object inputRepConfig = RepConfigExtensionManager.getInstance()
                .getRepConfig(inputRepRuntime);
        String readerFactoryClassName = RepConfigExtensionManager.getInstance().getReaderFactoryClassName(inputRepRuntime);
        // The root config uses absolute record paths and no URL, unlike the relative paths used
        // for URL and nested configs.
        ElementIOConfig rootElementIOConfig =
                buildElementIOConfig(schemaAsString, inputRepConfig, readerFactoryClassName, null, false, absoluteRecordPath, null);

        // streamElementPath
        if (streamingConfig != null && streamingConfig.isActivated()) {
            // Set before traversal because input traversal never changes the streaming config, so
            // the caller's values are final here.
            rootElementIOConfig.setStreamElementPath(streamingConfig.getInputStreamElementPath());
        }

        elementIOConfigs.put(getKey(absoluteInputElemPath, Direction.INPUT), rootElementIOConfig);
        // Passing the root element as both the URL node and the start node lets the root itself be
        // scanned for io functions; no streaming config is passed, so input never detects
        // streaming.
        generateElementIOConfigs(elementIOConfigs, inputMapElem, rootElementIOConfig, inputMapElem,
                Direction.INPUT, null);
    }

    private static void populateOutputElementIOConfigs(MapNode mapNode,
            Map<String, ElementIOConfig> elementIOConfigs,
            StreamingConfig streamingConfig)
            throws IOException, UnsupportedRepException {
        // Get rep runtime
        RepRuntime outputRepRuntime = mapNode.getOutputRepRuntime();
        MapElemNode outputMapElem = mapNode.getOutputMapElem();

        String absoluteOutputElemPath = outputMapElem.getPathToRoot();
        RuntimeElemNode recordElement = outputRepRuntime.calcRecord(outputMapElem);
        String absoluteRecordPath = recordElement.getPathToRoot();

        // Add the root node
        String schemaAsString = getAvroSchemaAsString(recordElement, outputRepRuntime);
        Object outputRepConfig = RepConfigExtensionManager.getInstance()
                .getRepConfig(outputRepRuntime);
        String writerFactoryClassName = RepConfigExtensionManager.getInstance().getWriterFactoryClassName(outputRepRuntime);
        ElementIOConfig rootElementIOConfig =
                buildElementIOConfig(schemaAsString, outputRepConfig, writerFactoryClassName, null, false, absoluteRecordPath, null);
        elementIOConfigs.put(getKey(absoluteOutputElemPath, Direction.OUTPUT), rootElementIOConfig);

        // Traversal may activate streaming and fill in its path, so the root's stream path must be
        // set only afterwards.
        generateElementIOConfigs(elementIOConfigs, outputMapElem, rootElementIOConfig, outputMapElem,
                Direction.OUTPUT, streamingConfig);

        // streamElementPath
        if (streamingConfig != null && streamingConfig.isActivated()) {
            // The root config object is still referenced from the map, so setting it here updates
            // the stored entry.
            rootElementIOConfig.setStreamElementPath(streamingConfig.getOutputStreamElementPath());
        }
    }

    private static boolean isReadUrlFunc(FuncNode ioFunc) {
        return ioFunc instanceof IoReadUrlNode;
    }

    private static boolean isWriteUrlFunc(FuncNode ioFunc) {
        return ioFunc instanceof IoWriteUrlNode;
    }

    private static boolean isReadOrWriteUrlFunc(FuncNode ioFunc) {
        return isReadUrlFunc(ioFunc) || isWriteUrlFunc(ioFunc);
    }

    private static boolean isReadNestedFunc(FuncNode ioFunc) {
        return ioFunc instanceof IoReadNestedNode;
    }

    private static ElementIOConfig createElementIOConfig(MapElemNode mapElemNode,
            Direction direction, String url, boolean appendToOutputFile)
            throws IOException, UnsupportedRepException {
        // Get rep runtime
        RepRuntime repRuntime = mapElemNode.getRepRuntime();
        // Get avro schema as string
        MapElemNode recordMapNode = (MapElemNode) repRuntime.calcRecord(mapElemNode);
        // Unlike the root, a URL or nested config records its record path relative to its own
        // element.
        String relativeRecordPath = getRelativePath(recordMapNode, mapElemNode);
        String schemaAsString = getAvroSchemaAsString(recordMapNode, repRuntime);
        // Get rep config
        Object repConfig = RepConfigExtensionManager.getInstance().getRepConfig(repRuntime);
        // Get factory class name
        String factoryClassName = RepConfigExtensionManager.getInstance().getFactoryClassName(repRuntime, direction);
        // Create element io config
        ElementIOConfig elementIOConfig = buildElementIOConfig(schemaAsString,repConfig, factoryClassName, url,
                appendToOutputFile, relativeRecordPath, null);
        return elementIOConfig;
    }

    /**
     * Gets the path of the node relative to the ancestor. Unless the node is the root
     * or the ancestor itself, the ancestor's name is prefixed to the path.
     *
     * @param node the map element node
     * @param parent the ancestor
     * @return the relative path from the ancestor to the node
     */
    private static String getRelativePath(MapElemNode node, MapElemNode parent) {
        String relativePath = node.getPathToAncestor(parent);
        // The ancestor's name is added only when the node is neither the root nor the ancestor
        // itself, so a node relative to itself gets only getPathToAncestor's result.
        if (!node.isRoot() && !parent.equals(node)) {
            relativePath = parent.getName() + relativePath;
        }
        return relativePath;
    }

    private static void generateElementIOConfigs(Map<String, ElementIOConfig> elementIOConfigs,
            MapElemNode urlElemNode, ElementIOConfig urlElementIOConfig, MapElemNode mapElemNode,
            Direction direction, StreamingConfig streamingConfig) throws IOException, UnsupportedRepException {
        // These locals, not the arguments, are replaced on a URL element, so a new URL config
        // becomes the base only for that element's subtree while siblings keep the enclosing one.
        ElementIOConfig currentUrlElementIOConfig = urlElementIOConfig;
        MapElemNode currentUrlElemNode = urlElemNode;
        // expression index 5 holds the io function
        ExprNode inputExpr = mapElemNode.getExpr(ElemNode.IO_EXPR);
        if (inputExpr != null) {
            FuncNode ioFunc = inputExpr.getFunc();
            if (isReadOrWriteUrlFunc(ioFunc)) {
                // Url stays null and append stays false when the function's direction does not
                // match; this method does not reject the mismatch itself.
                String url = null;
                boolean appendToOutputFile = false;
                if (direction == Direction.INPUT && ioFunc instanceof IoReadUrlNode) {
                    IoReadUrlNode readUrlFunc = (IoReadUrlNode) ioFunc;
                    url = readUrlFunc.getUrl();
                } else if (direction == Direction.OUTPUT
                        && ioFunc instanceof IoWriteUrlNode) {
                    IoWriteUrlNode writeUrlFunc = (IoWriteUrlNode) ioFunc;
                    url = writeUrlFunc.getUrl();
                    appendToOutputFile = writeUrlFunc.isAppend();
                }
                ElementIOConfig newUrlElementIOConfig = createElementIOConfig(mapElemNode, direction,
                        url, appendToOutputFile);
                String absoluteElemPath = mapElemNode.getPathToRoot();
                // A URL element at the root path produces the same key and replaces the entry put
                // earlier.
                elementIOConfigs.put(getKey(absoluteElemPath, direction), newUrlElementIOConfig);
                currentUrlElementIOConfig = newUrlElementIOConfig;
                currentUrlElemNode = mapElemNode;
            } else if (isReadNestedFunc(ioFunc)) {
                // Nested configs hang off the nearest enclosing URL config, or the root config,
                // with a path relative to that element.
                String nestedPath = getRelativePath(mapElemNode, currentUrlElemNode);
                ElementIOConfig nestedElemIOConfig = createElementIOConfig(mapElemNode, direction,
                        null, false);
                Map<String, ElementIOConfig> nestedElementIOConfigs = currentUrlElementIOConfig
                        .getNestedElementIOConfigs();
                // The nested map is created on first use; a repeated nested path replaces the
                // earlier entry, and the map keeps no order.
                if (nestedElementIOConfigs == null) {
                    nestedElementIOConfigs = new HashMap<String, ElementIOConfig>();
                    currentUrlElementIOConfig.setNestedElementIOConfigs(nestedElementIOConfigs);
                }
                nestedElementIOConfigs.put(nestedPath, nestedElemIOConfig);
            }
        }

        // Streaming detection runs only for output, and only when the caller supplied a streaming
        // config.
        if (direction == Direction.OUTPUT && streamingConfig != null) {
            // expression index 0 holds the iteration function
            ExprNode exprIter = mapElemNode.getExpr(ElemNode.ITER_EXPR);
            if (exprIter != null) {
                FuncNode funcIter = exprIter.getFunc();
                if (funcIter instanceof IterSeqNode) {
                    IterSeqNode funcIterNode = (IterSeqNode) funcIter;
                    // Once activated, later streaming iterations are ignored, so the first one
                    // found in pre-order traversal wins.
                    if (funcIterNode.isStream() && !streamingConfig.isActivated()) {
                        ExprNode exprInputMap = funcIterNode.getInputMapElemArg(exprIter, null);
                        if (exprInputMap.getChildCount() > 0) {
                            // Only a reference in the first argument position gives the streamed
                            // element; any other form leaves streaming inactive.
                            BaseNode atIndex = exprInputMap.getChildAt(0);
                            if (atIndex instanceof ExprRefCommonNode) {
                                ExprRefCommonNode ref = (ExprRefCommonNode) atIndex;
                                ExprHolderNode node = ref.getReferencedNode();
                                String refNodePath = node.getPathToRoot();

                                streamingConfig.setActivated(true);
                                streamingConfig.setInputStreamElementPath(refNodePath);
                                streamingConfig.setOutputStreamElementPath(mapElemNode.getPathToRoot());

                            }
                        }
                    }
                }
            }
        }

        for (Object child : mapElemNode.getChildren()) {
            // Children without a struct element are neither configured nor searched further.
            if (child instanceof MapElemNode && ((MapElemNode)child).isStructElemExists()) {
                generateElementIOConfigs(elementIOConfigs, currentUrlElemNode,
                        currentUrlElementIOConfig, (MapElemNode) child, direction, streamingConfig);
            }
        }
    }

    private static String getKey(String path, Direction direction) {
        return direction == Direction.INPUT ? IN + path : OUT + path;
    }

    private static ElementIOConfig buildElementIOConfig(String schemaAsString,
            Object repConfig, String factoryClassName, String url, boolean appendToOutputFile,
            String recordPath, String streamElementPath) {
        // Every call here passes a null stream path; the root's path is set afterwards on the
        // built config.
        ElementIOConfig.Builder builder = ElementIOConfig.newBuilder()
                .setSchemaAsString(schemaAsString)
                .setRepConfig(repConfig)
                .setFactoryClass(factoryClassName)
                .setRecordElementPath(recordPath)
                .setStreamElementPath(streamElementPath);
        // The append flag is stored only together with a URL, so it is dropped when there is no
        // URL.
        if (url != null) {
            builder = builder.setUrl(url)
                    .setAppendToFile(appendToOutputFile);
        }
        return builder.build();
    }

    /**
     * Generates the Avro schema as a string from the given element node and rep
     * runtime.
     *
     * @param elemNode the element node to generate the schema
     * @param repRuntime rep runtime
     * @return the Avro schema as a string
     * @throws IOException Exception
     */
    private static String getAvroSchemaAsString(RuntimeElemNode elemNode, RepRuntime repRuntime)
            throws IOException {
        try {
            ExporterAvro exporter = ExporterAvroFactory.create(repRuntime);
            return exporter.export(elemNode, repRuntime).toString();
        } catch (ExporterAvroException e) {
            // Wrapping keeps IOException as the single checked failure type for schema export.
            throw new IOException(e);
        }
    }

}
