/*
 * Holds a report's XSL text and runs it. The text comes from an explicitly set string when there
 * is one; otherwise it is read fresh from the node's workspace file. runReport turns a struct, map
 * or other node into printable XML, compiles the stylesheet, transforms the XML and writes the
 * bytes, and it shows failures in the results view when an editor exists. runReportOnAll walks
 * workspace folders, mirroring them as directories with one .html file per node.
 */
package com.valtano.transform.report;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.ResourceHelper;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.TransformMainNodeImpl;
import com.valtano.transform.doc.DocRefNode;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.osgi.util.NLS;

public class ReportNodeImpl extends TransformMainNodeImpl
    implements
        ReportNode
{
    // Null means that it has not been fetched or set
    protected String       _reportString;

    /**
     * This is not null if it is explicitly set. It takes precedence over the
     * resource contents until the node is exported.
     */
    protected String       _explicitlySetReportString;

    /**
     * Built again on every runReport from the current report string.
     */
    protected XslProcessor _xslProcessor;

    public ReportNodeImpl(BaseTypeNode type)
    {
        super(type);
    }

    @Override
    public BaseMainNode getMainNode()
    {
        return this;
    }

    /**
     * There is no separate root: this returns null, and setMainNodeRoot ignores its argument.
     */
    public BaseNode getMainNodeRoot()
    {
        return null;
    }

    public void setMainNodeRoot(BaseNode root)
    {
        // Do nothing
    }

    @Override
    public boolean hasValidationWarnings()
    {
        return false;
    }

    /**
     * This needs to be here because the name is used to identify other nodes
     * that refer to this, and we hide the extension.
     */
    @Override
    public String getUserName()
    {
        return BaseTypeNode.removeExtensionStatic(getName());
    }

    @Override
    public String getReportString() throws IOException, CoreException
    {
        // An explicit string wins, and the resource is not read at all.
        if (_explicitlySetReportString != null)
            return _explicitlySetReportString;

        // Refresh so we can see updates made outside
        getResource().refreshLocal(IResource.DEPTH_ZERO, null);
        // Otherwise the file alone is refreshed (depth zero) and re-read on every call, and the
        // text is cached in _reportString for exportToXml.
        _reportString = Util.getStringFromInputStream(getResource().getContents());
        return _reportString;
    }

    @Override
    public void setReportString(String str)
    {
        _explicitlySetReportString = str;
        _reportString = str;
    }

    public void exportToXml(Writer os, int options) throws IOException
    {
        // Export promotes the explicit string to the cached one and clears it, so later
        // getReportString calls read the file again.
        if (_explicitlySetReportString != null)
        {
            _reportString = _explicitlySetReportString;
            _explicitlySetReportString = null;
        }

        // If the text was never fetched, set or imported, nothing is written.
        if (_reportString == null)
            return;

        os.write(_reportString);
    }

    public void directImport(InputStream is) throws IOException
    {
        // Only the cached copy changes; getReportString still reads the file unless an explicit
        // string is set.
        _reportString = Util.getStringFromInputStream(is);
    }

    public void runReportGui(final BaseNode node, final OutputStream output)
    {
        // Runs the report under a wait cursor; any exception goes to the node runtime's showError,
        // and the progress message is bound with the node's string form.
        getEditor().showWaitCursorWhileProgress(new Runnable() {
            public void run()
            {
                try
                {
                    runReport(node, output);
                }
                catch (Exception ex)
                {
                    node.getRuntime().showError(ex);
                }
            }}, NLS.bind(Messages.ReportNodeImpl_RunningReport, node));
    }

    /**
     * This turns the XML that the node represents into a properly formatted
     * stream but does not add any header information
     *
     * @throws ParserConfigurationException
     * @throws TransformerException
     */
    public void runReport(BaseNode node, OutputStream output)
                                                             throws IOException,
                                                             ParserConfigurationException,
                                                             CoreException,
                                                             TransformerException
    {
        String xmlString = null;

        // We can run a report against a struct node, map node
        // or any generated XML.
        if (node instanceof StructNode)
        {
            // A struct is reported from its root element and a map from its output element; any
            // other node is used as it is.
            node = ((StructNode)node).getRootElem();
        }
        else if (node instanceof MapNode)
        {
            node = ((MapNode)node).getOutputMapElem();
        }

        // A struct without a root element, or a map without an output element, ends the run with
        // nothing written and the stream left open.
        if (node == null)
            return;

        xmlString = node.exportToPrintableXmlString(true);

        ExecutionStatusInternal es = new ExecutionStatusImpl(getRuntime());

        // The processor is rebuilt on every run from the current text, so edits take effect at
        // once; a compile failure that throws reaches the caller.
        _xslProcessor = new XslProcessor(getReportString(), es);

        // Anything above severity 1 stops the run before any output; XslProcessor records warnings
        // at 2 and errors at 64.
        if (es.getOverallSeverity() > 1)
        {
            // Show in results
            if (getEditor() != null)
                ((RuntimeEditor)getEditor()).showResultsView(es);
            return;
        }

        String outString = _xslProcessor.processXsl(xmlString, es);
        if (es.getOverallSeverity() > 1)
        {
            // Show in results
            if (getEditor() != null)
                ((RuntimeEditor)getEditor()).showResultsView(es);
            return;
        }

        // getBytes uses the platform default charset, and the stream is closed only here, on the
        // success path.
        output.write(outString.getBytes());
        output.close();
    }

    @Override
    public void runReportOnAll(Object obj, File rootPath)
            throws CoreException,
                TransformerConfigurationException,
                IOException,
                ParserConfigurationException,
                TransformerException
    {
        if (obj instanceof IFile)
        {
            obj = getRuntime().findMainNode((IFile)obj);
        }
        else if (obj instanceof IContainer)
        {
            // Recurse and create a directory
            IContainer container = (IContainer)obj;
            // For example, rootPath /out and a folder named docs give /out/docs; each member is
            // then processed inside it, recursing through subfolders.
            rootPath = new File(rootPath, container.getName());
            if (!rootPath.exists())
                rootPath.mkdirs();
            IResource[] members = container.members();
            for (int i = 0; i < members.length; i++)
                runReportOnAll(members[i], rootPath);
            return;
        }

        // Anything that is not a container reaches this cast, so it must be a BaseNode by this
        // point.
        BaseNode node = (BaseNode)obj;
        // A node named orders under /out/docs writes /out/docs/orders.html, replacing any existing
        // file.
        rootPath = new File(rootPath, node.getName() + ".html");
        OutputStream os = new BufferedOutputStream(new FileOutputStream(rootPath));

        try
        {
            runReport(node, os);
        }
        finally
        {
            os.close();
        }
    }

    public RepNode getRepByType(int repType)
    {
        Util.impossible("implemenent me");
        return null;
    }

    /**
     * Not used for a report
     */
    public void setRepNode(RepNode repNode)
    {
        Util.impossible("implemenent me");
    }

    @Override
    public IFolder getDocFolder(DocRefNode refNode)
    {
        String identifyingPath = refNode.getFullIdentifyingPath();
        IProject projectNode = getProjectNode();

        // The path must have at least two segments; for a/b/c the folder name is b, which is then
        // looked up in the node's project.
        String[] segments = identifyingPath.split("/");

        // The folder name is the second to last segment of the identifying
        // path
        String folderName = segments[segments.length - 2];

        return ResourceHelper.getProjectFolder(projectNode,
                                               folderName,
                                               getRuntime());
    }
}
