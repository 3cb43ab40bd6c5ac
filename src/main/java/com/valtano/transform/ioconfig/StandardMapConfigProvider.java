/*
 * Decides whether IO configuration can be generated for a map's input or output side and, if so,
 * builds the IOConfig. Validation walks the map element tree and checks each element's IO function
 * against the direction and its representation against the registered representation configs.
 * Building creates a root ElementIOConfig for the side's map element, then recurses over the
 * children. A URL read or write function adds a top-level entry that becomes the parent for its
 * subtree, while nested reads and map-input reads attach to the current parent. On the output side
 * the recursion may also activate a shared StreamingConfig, whose paths are then stored on the
 * root entry.
 */
package com.valtano.transform.ioconfig;

import com.valtano.base.BaseNode;
import com.valtano.transform.EditorApi;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprRefCommonNode;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.functions.IoReadUrlNode;
import com.valtano.transform.func.functions.IoWriteUrlNode;
import com.valtano.transform.func.functions.IterSeqNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.rep.config.RepConfigExtensionManager;
import com.valtano.transform.rep.config.UnsupportedRepException;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.runtime.rep.RepRuntimeFactory;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.talend.transform.io.config.Direction;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.IOConfig;
import org.talend.transform.io.config.IOConfigUtils;
import org.talend.transform.io.config.RepConfigBase;

/**
 * This class validates a map and creates IO configuration for the map.
 */
public final class StandardMapConfigProvider extends IOConfigProviderBase {

	/**
	 * Returns false when the side has no map element, when the resolved representation runtime has
	 * no registered config, or when UnsupportedRepException is thrown; otherwise it runs the
	 * recursive element check.
	 */
	public static boolean canGenerateIOConfig(MapNode mapNode, Direction direction) throws IOException {
		try {
			MapElemNode mapElemNode = direction == Direction.INPUT ? mapNode.getInputMapElem() : mapNode.getOutputMapElem();
			if (mapElemNode == null) {
				return false;
			}
			
			RepRuntime repRuntime = getRepRuntime(mapNode, direction);
			if (!RepConfigExtensionManager.getInstance().hasRepConfig(repRuntime)) {
				// Unsupported representation.
				return false;
			}
			return canGenerateIOConfig(mapElemNode, direction);
		} catch (UnsupportedRepException e) {
			return false;
		}
	}

	/**
	 * Resolves in order: the runtime set on the map, then the representation node's runtime, then
	 * the structure's XML representation, and finally a newly created XML runtime. Switching on a
	 * null direction throws NullPointerException.
	 */
	private static RepRuntime getRepRuntime(MapNode mapNode, Direction direction) {
		RepRuntime repRuntime = null;
		switch (direction) {
		case INPUT:
			repRuntime = mapNode.getInputRepRuntime();
			if (repRuntime == null) {
				RepNode inputRep = mapNode.getInputRep();
				if (inputRep != null) {
					repRuntime = inputRep.getRepRuntime();
				}
			}
			if (repRuntime == null) {
				repRuntime = getXMLRepRuntime(mapNode.getInputStruct());
			}
			if (repRuntime == null) {
				repRuntime = createXMLRepRuntime();
			}
			break;
		case OUTPUT:
			repRuntime = mapNode.getOutputRepRuntime();
			if (repRuntime == null) {
				RepNode outputRep = mapNode.getOutputRep();
				if (outputRep != null) {
					repRuntime = outputRep.getRepRuntime();
				}
			}
			if (repRuntime == null) {
				repRuntime = getXMLRepRuntime(mapNode.getOutputStruct());
			}
			if (repRuntime == null) {
				repRuntime = createXMLRepRuntime();
			}
			break;
		}
		return repRuntime;
	}

	/**
	 * Returns null for a missing structure or one without an XML representation, which lets the
	 * caller fall through to creating one.
	 */
	private static RepRuntime getXMLRepRuntime(StructNode structure) {
		if (structure != null) {
			// 172 is the XML representation type
			RepNode repNode = structure.getRepByType(NodeTypeNumbers.REP_XML);
			if (repNode != null) {
				return repNode.getRepRuntime();
			}
		}
		return null;
	}

	/**
	 * Needs EditorApi to supply the internal runtime that the new XML representation runtime is
	 * bound to.
	 */
	private static RepRuntime createXMLRepRuntime() {
		EditorApi api = EditorApi.getEditorApi();
		return RepRuntimeFactory.createRepRuntime(NodeTypeNumbers.REP_NAME_XML,
				api.getRuntimeInternal());
	}

	/**
	 * Checks whether the representation related to the given element node is
	 * compatible with IO config.
	 * 
	 * @param mapElemNode the element node to check.
	 * @return true if compatible, false - otherwise.
	 * @throws UnsupportedRepException if the {@link RepConfig} extension is not available.
	 */
	private static boolean isRepCompatible(MapElemNode mapElemNode) throws UnsupportedRepException {
		// Uses only the element's own runtime, without the map-level fallbacks of getRepRuntime.
		RepRuntime repRuntime = mapElemNode.getRepRuntime();
		return RepConfigExtensionManager.getInstance().hasRepConfig(repRuntime);
	}

	/**
	 * Recursively checks map elements marked as IO to determine ability to generate IO configrations.
	 * 
	 * @param elemNode element node to start search from.
	 * @param direction {@link Direction} enum value
	 * @return true if can generate IO configurations, false - otherwise.
	 * @throws UnsupportedRepException if {@link RepConfig} extension is not available.
	 */
	private static boolean canGenerateIOConfig(
			MapElemNode elemNode,
			Direction direction)
			throws UnsupportedRepException {
		// Expression slot 5 holds the IO function
		ExprNode ioExpr = elemNode.getExpr(ElemNode.IO_EXPR);
		// An element without an IO expression imposes no condition itself; only its children are
		// checked.
		if (ioExpr != null) {
			FuncNode ioFunc = ioExpr.getFunc();
			// A URL function must match the side, read for INPUT and write for OUTPUT. A write URL
			// found during an input check fails the whole map.
			if (isReadOrWriteUrlFunc(ioFunc)) {
				if ((direction == Direction.INPUT
						&& !isReadUrlFunc(ioFunc))
					|| (direction == Direction.OUTPUT
						&& !isWriteUrlFunc(ioFunc))) {
					return false;
				}
				if (!isRepCompatible(elemNode)) {
					return false;
				}
			} else if (isReadNestedFunc(ioFunc)) {
				if (direction != Direction.INPUT) {
					return false;
				}
				if (!isRepCompatible(elemNode)) {
					return false;
				}
			}
		}
		// Any failing MapElemNode descendant fails the whole map. Other child types are ignored,
		// and unlike generation this check does not filter on isStructElemExists.
		for (Object child : elemNode.getChildren()) {
			if (child instanceof MapElemNode) {
				if (!canGenerateIOConfig((MapElemNode)child, direction)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * An UnsupportedRepException yields null, which IOConfigExporter treats as nothing to export;
	 * an IOException still propagates.
	 */
	public static IOConfig getIOConfig(MapNode mapNode, Direction direction, StreamingConfig streamingConfig) throws IOException {
		try {
			Map<String, ElementIOConfig> elementIOConfigs = getElementIOConfigs(mapNode, direction, streamingConfig);
			return IOConfig.newBuilder().setDirection(direction).setElementIOConfigs(elementIOConfigs).build();
		} catch (UnsupportedRepException e) {
			return null;
		}
	}

	private static Map<String, ElementIOConfig> getElementIOConfigs(
			MapNode mapNode,
			Direction direction,
			StreamingConfig streamingConfig) throws IOException, UnsupportedRepException {
		// LinkedHashMap keeps insertion order, so the root entry comes first and URL entries
		// follow in depth-first order.
		Map<String, ElementIOConfig> elementIOConfigs = new LinkedHashMap<>();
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

	private static void populateInputElementIOConfigs(MapNode mapNode, Map<String, ElementIOConfig> elementIOConfigs, StreamingConfig streamingConfig) throws IOException,
			UnsupportedRepException {
		RepRuntime inputRepRuntime = getRepRuntime(mapNode, Direction.INPUT);
		MapElemNode inputMapElem = mapNode.getInputMapElem();
		// The map element's absolute path forms the key, while the record's absolute path goes
		// into the config.
		String absoluteInputElemPath = inputMapElem.getPathToRoot();
		RuntimeElemNode recordElement = inputRepRuntime.calcRecord(inputMapElem);
		String absoluteRecordPath = recordElement.getPathToRoot();
		String schemaAsString = getAvroSchemaAsString(recordElement, inputRepRuntime);
		RepConfigBase inputRepConfig = RepConfigExtensionManager.getInstance().getRepConfig(inputRepRuntime);
		String readerFactoryClassName = RepConfigExtensionManager.getInstance().getReaderFactoryClassName(inputRepRuntime);
		// The root gets no URL and no append flag; URLs come only from URL functions found during
		// recursion.
		ElementIOConfig rootElementIOConfig = IOConfigUtils.buildElementIOConfig(schemaAsString, inputRepConfig, readerFactoryClassName, null, false, absoluteRecordPath, null);
		// If the root element itself carries a URL function, the recursion puts a new entry under
		// this same key and replaces this one.
		elementIOConfigs.put(getKey(absoluteInputElemPath, Direction.INPUT), rootElementIOConfig);
		// The root config and element start as the current URL parent. The record element stays
		// fixed for the whole recursion, and null keeps the input pass from activating streaming.
		generateElementIOConfigs(elementIOConfigs, inputMapElem, rootElementIOConfig, recordElement, inputMapElem, Direction.INPUT, null);
		// The input pass never activates streaming itself, since it passes null above. The path is
		// set only if this StreamingConfig was already activated, for example by an earlier output
		// pass, and on the entry left after the recursion.
		if(streamingConfig != null && streamingConfig.isActivated()) {
			elementIOConfigs.get(getKey(absoluteInputElemPath, Direction.INPUT)).setStreamElementPath(streamingConfig.getInputStreamElementPath());
		}
	}

	private static void populateOutputElementIOConfigs(MapNode mapNode, Map<String, ElementIOConfig> elementIOConfigs, StreamingConfig streamingConfig) throws IOException,
			UnsupportedRepException {
		RepRuntime outputRepRuntime = getRepRuntime(mapNode, Direction.OUTPUT);
		MapElemNode outputMapElem = mapNode.getOutputMapElem();
		// Mirrors the input pass, but uses the writer factory and passes streamingConfig so the
		// recursion can activate it.
		String absoluteOutputElemPath = outputMapElem.getPathToRoot();
		RuntimeElemNode recordElement = outputRepRuntime.calcRecord(outputMapElem);
		String absoluteRecordPath = recordElement.getPathToRoot();
		String schemaAsString = getAvroSchemaAsString(recordElement, outputRepRuntime);
		RepConfigBase outputRepConfig = RepConfigExtensionManager.getInstance().getRepConfig(outputRepRuntime);
		String writerFactoryClassName = RepConfigExtensionManager.getInstance().getWriterFactoryClassName(outputRepRuntime);
		ElementIOConfig rootElementIOConfig = IOConfigUtils.buildElementIOConfig(schemaAsString, outputRepConfig, writerFactoryClassName, null, false, absoluteRecordPath, null);
		elementIOConfigs.put(getKey(absoluteOutputElemPath, Direction.OUTPUT), rootElementIOConfig);
		generateElementIOConfigs(elementIOConfigs, outputMapElem, rootElementIOConfig, recordElement, outputMapElem, Direction.OUTPUT, streamingConfig);
		// After the recursion, stores the output stream element path on whichever entry now holds
		// the root key.
		if(streamingConfig != null && streamingConfig.isActivated()) {
			elementIOConfigs.get(getKey(absoluteOutputElemPath, Direction.OUTPUT)).setStreamElementPath(streamingConfig.getOutputStreamElementPath());
		}
	}

	/**
	 * Recursively iterates elements and creates the corresponding element IO configurations as well as
	 * streaming configuration.
	 * 
	 * @param elementIOConfigs map of element IO configurations.
	 * @param urlElemNode last encountered input or output URL element.
	 * @param urlElementIOConfig last encountered input or output stream. 
	 * @param recordElement last encountered record element.
	 * @param mapElemNode map element node used to construct element IO configuration and
	 * 		  iterate over children.
	 * @param direction {@link Direction} enum value.
	 * @param streamingConfig streaming configuration.
	 * @throws IOException in case cannot generate element IO configurations.
	 * @throws UnsupportedRepException if {@link RepConfig} extension is not available.
	 */
	private static void generateElementIOConfigs(
			Map<String, ElementIOConfig> elementIOConfigs,
			MapElemNode urlElemNode,
			ElementIOConfig urlElementIOConfig,
			RuntimeElemNode recordElement,
			MapElemNode mapElemNode,
			Direction direction,
			StreamingConfig streamingConfig)
					throws IOException, UnsupportedRepException {
		// Local copies mean a URL element found here becomes the parent only for this subtree;
		// siblings keep the caller's values.
		ElementIOConfig currentUrlElementIOConfig = urlElementIOConfig;
		MapElemNode currentUrlElemNode = urlElemNode;
		// Expression slot 5 holds the IO function
		ExprNode ioExpr = mapElemNode.getExpr(ElemNode.IO_EXPR);
		if (ioExpr != null) {
			FuncNode ioFunc = ioExpr.getFunc();
			if (isReadOrWriteUrlFunc(ioFunc)) {
				String url = null;
				boolean appendToOutputFile = false;
				// The URL is read only when the function type matches the direction; otherwise url
				// stays null and append stays false.
				if (direction == Direction.INPUT && ioFunc instanceof IoReadUrlNode) {
					IoReadUrlNode readUrlFunc = (IoReadUrlNode)ioFunc;
					url = readUrlFunc.getUrl();
				} else if (direction == Direction.OUTPUT && ioFunc instanceof IoWriteUrlNode) {
					IoWriteUrlNode writeUrlFunc = (IoWriteUrlNode)ioFunc;
					url = writeUrlFunc.getUrl();
					appendToOutputFile = writeUrlFunc.isAppend();
				}
				RepRuntime repRuntime = mapElemNode.getRepRuntime();
				// Falls back to the map-level runtime resolution when the element has no runtime
				// of its own.
				if (repRuntime == null) {
					repRuntime = getRepRuntime(mapElemNode.getMapNode(), direction);
				}
				ElementIOConfig newUrlElementIOConfig = createElementIOConfig(mapElemNode, repRuntime, direction, url, appendToOutputFile);
				String absoluteElemPath = mapElemNode.getPathToRoot();
				// Keyed by the direction-tagged absolute path, so a later put with the same path
				// and direction replaces this entry.
				elementIOConfigs.put(getKey(absoluteElemPath, direction), newUrlElementIOConfig);
				currentUrlElementIOConfig = newUrlElementIOConfig;
				currentUrlElemNode = mapElemNode;
			} else if (isReadNestedFunc(ioFunc)) {
				// The nested path is relative to the root pass's record element, not to the
				// current URL element's record.
				String nestedPath = getRelativePath(mapElemNode, recordElement);
				ElementIOConfig nestedElemIOConfig = createElementIOConfig(mapElemNode, mapElemNode.getRepRuntime(), direction, null, false);
				// Attaches the config to the nearest URL ancestor's config, or to the root config
				// when there is none.
				currentUrlElementIOConfig.addNestedElementIOConfig(nestedPath, nestedElemIOConfig);
			} else if (isReadMapInputFunc(ioFunc) && !mapElemNode.isRoot()) {
				ElementIOConfig readMapInputIOConfig = createElementIOConfig(mapElemNode, mapElemNode.getRepRuntime(), direction, null, false);
				String absoluteElemPath = mapElemNode.getPathToRoot();
				currentUrlElementIOConfig.setMapInputElementIOConfig(getKey(absoluteElemPath, direction), readMapInputIOConfig);
			}
		}
		// Streaming detection runs only on the output pass, and only when a StreamingConfig is
		// supplied.
		if(direction == Direction.OUTPUT && streamingConfig != null) {
			// Expression slot 0 holds the iteration function
			ExprNode iterExpr =	mapElemNode.getExpr(ElemNode.ITER_EXPR);
			if(iterExpr != null) {
				FuncNode iterFunc = iterExpr.getFunc();
				if(iterFunc instanceof IterSeqNode) {
					IterSeqNode iterSeqNode = (IterSeqNode)iterFunc;
					// Only the first streaming sequence found in depth-first order activates
					// streaming; once it is activated, later ones are ignored.
					if(iterSeqNode.isStream() && !streamingConfig.isActivated()) {
						ExprNode inputMapElemArg = iterSeqNode.getInputMapElemArg(iterExpr, null);
						// With no argument child, or with a first child that is not a reference,
						// streaming stays inactive and later elements may still activate it.
						if (inputMapElemArg.getChildCount() > 0) {
							BaseNode child = inputMapElemArg.getChildAt(0);
							if (child instanceof ExprRefCommonNode) {
								ExprRefCommonNode exprRefNode = (ExprRefCommonNode)child;
								ExprHolderNode referencedNode = exprRefNode.getReferencedNode();
								String refNodePath = referencedNode.getPathToRoot();
								// The input path is the referenced node's path and the output path
								// is this element's path, for example an element iterating over an
								// input element reference.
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
			// Children without a structure element are skipped together with their whole subtrees.
			if (child instanceof MapElemNode && ((MapElemNode)child).isStructElemExists()) {
				generateElementIOConfigs(
						elementIOConfigs, currentUrlElemNode, currentUrlElementIOConfig,
						recordElement, (MapElemNode)child, direction, streamingConfig);
			}
		}
	}

}
