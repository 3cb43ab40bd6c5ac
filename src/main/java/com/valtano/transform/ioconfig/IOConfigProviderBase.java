/*
 * Static helpers shared by IO config providers. They classify an IO function node by its concrete
 * type, compute relative paths between runtime element nodes, build map keys tagged with a
 * direction prefix, and assemble an ElementIOConfig for a single element. createElementIOConfig
 * finds the element's record through the representation runtime and turns that record into an Avro
 * schema string. It then looks up the representation config and the factory class name for the
 * direction, and passes them with the URL and append flag to IOConfigUtils.
 */
package com.valtano.transform.ioconfig;

import com.valtano.transform.exporting.ExporterAvro;
import com.valtano.transform.exporting.ExporterAvroException;
import com.valtano.transform.exporting.ExporterAvroFactory;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.functions.IoReadMapInputNode;
import com.valtano.transform.func.functions.IoReadNestedNode;
import com.valtano.transform.func.functions.IoReadUrlNode;
import com.valtano.transform.func.functions.IoWriteUrlNode;
import com.valtano.transform.rep.config.RepConfigExtensionManager;
import com.valtano.transform.rep.config.UnsupportedRepException;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.rep.RepRuntime;

import java.io.IOException;

import org.talend.transform.io.config.Direction;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.IOConfigUtils;
import org.talend.transform.io.config.RepConfigBase;

/**
 * Base class for IO config providers.
 */
public abstract class IOConfigProviderBase {

    /**
     * Key prefixes that keep input and output entries for the same path distinct within one map;
     * see getKey.
     */
    public static final String IN = "in$";  //$NON-NLS-1$
    public static final String OUT = "out$";  //$NON-NLS-1$

    public static String getAvroSchemaAsString(RuntimeElemNode elemNode, RepRuntime repRuntime)
            throws IOException {
        try {
            ExporterAvro exporter = ExporterAvroFactory.create(repRuntime);
            // Failures from the Avro exporter are wrapped in IOException, so callers handle a
            // single checked type.
            return exporter.export(elemNode, repRuntime).toString();
        } catch (ExporterAvroException e) {
            throw new IOException(e);
        }
    }

    public static ElementIOConfig createElementIOConfig(RuntimeElemNode elemNode,
            RepRuntime repRuntime, Direction direction, String url, boolean appendToOutputFile) 
        		throws IOException, UnsupportedRepException  {
        // The record node is passed as the node and the element as the ancestor, so the stored
        // path leads from the element to its record.
        RuntimeElemNode recordNode = repRuntime.calcRecord(elemNode);
        String relativeRecordPath = getRelativePath(recordNode, elemNode);
        String schemaAsString = getAvroSchemaAsString(recordNode, repRuntime);
        RepConfigBase repConfig = RepConfigExtensionManager.getInstance().getRepConfig(repRuntime);
        String factoryClassName = RepConfigExtensionManager.getInstance().getFactoryClassName(repRuntime, direction);
        return IOConfigUtils.buildElementIOConfig(schemaAsString,
                repConfig, factoryClassName, url, appendToOutputFile, relativeRecordPath, null);
    }

    /**
     * The path from node up to parent, prefixed with the parent's name unless node is a root or
     * equals parent. For example, if getPathToAncestor gives "/item" and the parent is named
     * "order", the result is "order/item".
     */
    public static String getRelativePath(RuntimeElemNode node, RuntimeElemNode parent) {
        String relativePath = node.getPathToAncestor(parent);
        
		// Prepend the name of the parent if it is not the same as the node
		if (!node.isRoot() && !parent.equals(node)) {
			relativePath = parent.getName() + relativePath;			
		}
        return relativePath;
    }
    
    public static boolean isReadUrlFunc(FuncNode ioFunc) {
        return ioFunc instanceof IoReadUrlNode;
    }

    public static boolean isWriteUrlFunc(FuncNode ioFunc) {
        return ioFunc instanceof IoWriteUrlNode;
    }

    /**
     * True when the node is either a read URL or a write URL function.
     */
    public static boolean isReadOrWriteUrlFunc(FuncNode ioFunc) {
        if (!isReadUrlFunc(ioFunc) && !isWriteUrlFunc(ioFunc)) {
            return false;
        }
        return true;
    }

    public static boolean isReadNestedFunc(FuncNode ioFunc) {
        return ioFunc instanceof IoReadNestedNode;
    }

    public static boolean isReadMapInputFunc(FuncNode ioFunc) {
        return ioFunc instanceof IoReadMapInputNode;
    }

    /**
     * For example, path "/m/in" with INPUT gives "in$/m/in"; any other direction value gets the
     * "out$" prefix.
     */
    public static String getKey(String path, Direction direction) {
        return  direction == Direction.INPUT ? IN + path : OUT + path;
    }

}
