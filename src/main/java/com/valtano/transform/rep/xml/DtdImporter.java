package com.valtano.transform.rep.xml;

import com.valtano.base.ResourceHelper;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.util.FileUtils;
import com.thaiopensource.relaxng.edit.SchemaCollection;
import com.thaiopensource.relaxng.input.dtd.DtdInputFormat;
import com.thaiopensource.relaxng.output.LocalOutputDirectory;
import com.thaiopensource.relaxng.output.OutputDirectory;
import com.thaiopensource.relaxng.output.OutputFormat;
import com.thaiopensource.relaxng.output.xsd.XsdOutputFormat;
import com.thaiopensource.resolver.BasicResolver;
import com.thaiopensource.resolver.Input;
import com.thaiopensource.resolver.Resolver;
import com.thaiopensource.resolver.ResolverException;
import com.thaiopensource.xml.em.EncodingDetectInputStream;
import com.thaiopensource.xml.util.EncodingMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.osgi.util.NLS;
import org.talend.transform.parser.xsd.XsdParser;
import org.talend.transform.parser.xsd.XsdParserParameters;
import org.talend.transform.parser.xsd.XsdParserResult;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * This first turns the dtd into an xsd and then invokes the XSD parser
 * on the result.
 * 
 * Imports a schema from DTD format.
 */
public class DtdImporter extends XsdImporter {
    
    
    /**
     * Default output encoding.
     */
    private static final String DEFAULT_OUTPUT_ENCODING = "UTF-8"; 

    /**
     * Default maximum line length.
     */
    private static final int DEFAULT_LINE_LENGTH          = 72;

    /**
     * Default indent width.
     */
    private static final int         DEFAULT_INDENT = 2;
    
    // Cached result for error handling
    protected ExecutionStatusInternal _results;

    @Override
    public XsdParserResult parse(List<Source> sources, String sourcesOrigin, String baseUri, String targetFolderName, XsdParserProgressMonitor pm) {
        // This is cached so the error handler can record items on it.
        _results = (ExecutionStatusInternal)_executionStatus;

        //
        // First transform the dtd into an xsd file and then parse it
        //
        
        List<Source> xsdSources = new ArrayList<Source>();
        sources.forEach(s -> {
          String systemId = this.dtdToXsd(s);
          // Null means the conversion failed and has already been recorded, so the source is
          // skipped.
          if (systemId != null) {
            xsdSources.add(new StreamSource(systemId));
          }
        });
        
        XsdParserParameters parms = new XsdParserParameters().setSourcesOrigin(sourcesOrigin).setSources(xsdSources);
        parms.setBaseUri(baseUri);
        parms.setFolderHandlerType(getFolderHandlerType());
        parms.setOptimized(isOptimized());
        parms.setTargetFolderName(targetFolderName);
        
        return XsdParser.parse(parms, pm);
    }
    
    
    /**
     * Converts DTD input format to XSD output format
     * 
     * @param is
     *            source of the DTD, located by its system id
     * @return The URL of the generated temporary XSD file containing the contents of the input,
     *         or null if the conversion failed
     */
    public String dtdToXsd(Source is) {
      
      ErrorHandler eh = new ErrorHandler() {
        @Override
        public void error(SAXParseException e) throws SAXException {
          // Handlers record the problem and do not throw, so loading goes on. Errors and fatal
          // errors are severity 4 and warnings are severity 2. Failure is judged afterwards from
          // the overall severity.
          _results.addItem(4, 707, e);
        }

        @Override
        public void warning(SAXParseException e) throws SAXException {
          _results.addItem(2, 707, e);
        }

        @Override
        public void fatalError(SAXParseException e) throws SAXException {
          _results.addItem(4, 707, e);
        }
      };
      
      reportProgress(Messages.XsdImportProcessor_ConvertingDtdToXsd);

      File outputFile = null;

      // Create a temporary directory in which to write the file
      try {
        // The temporary file is created only to find the system temp directory, and it is deleted
        // right away.
        outputFile = File.createTempFile("junk", ".xsd");
        File tempDir = outputFile.getParentFile();
        FileUtils.deleteFile(outputFile);
          // Each conversion gets its own uniquely named output file, so each returns its own URL.
          File outputDir = new File(tempDir + File.separator + "osdt_dtd_xsd");
        // mkdir creates only the last directory level, and its result is ignored.
        outputDir.mkdir();
          outputFile = File.createTempFile("mainOutput", ".xsd", outputDir);
        outputFile.deleteOnExit();

      try {
        DtdInputFormat inFormat = new DtdInputFormat();
        Resolver resolver = new BasicResolver() {
            @Override
            public void open(Input input) throws IOException, ResolverException {
              // System ids that resolve to a workspace resource are read through the workspace.
              // Anything else falls back to the default URI handling.
              String systemId = input.getUri();
              IResource res = ResourceHelper.resourceUrlToResource(systemId);
              if (res == null) {
                  super.open(input);
                  return;
              }

              EncodingDetectInputStream in;
              try {
                  in = new EncodingDetectInputStream(((IFile)res).getContents());
              } catch (CoreException e) {
                  IOException ioe = new IOException(NLS.bind(Messages.XsdImportProcessor_ErrorReading, systemId));
                  ioe.initCause(e);
                  throw ioe;
              }
              // The encoding is detected from the leading bytes and mapped to a Java charset name
              // for the reader.
              String enc = in.detectEncoding();
              // FIXME Can EncodingMap.getJavaName return null?
              String javaEnc = EncodingMap.getJavaName(enc);
              input.setCharacterStream(new BufferedReader(new InputStreamReader(in, javaEnc)));
              input.setEncoding(enc);
          }
        };
        XsdOutputFormat format = new XsdOutputFormat();
        String systemId = is.getSystemId();
        // Turn a plain file path into a file URL
        if (
            !systemId.startsWith("file") &&
            !systemId.startsWith("http")) {
          File inputFile = new File(systemId);
          systemId = inputFile.toURI().toURL().toString();
        }
        SchemaCollection sc = inFormat.load(systemId, new String[]{}, "xsd", eh, resolver);
        // Overall severity includes items recorded by earlier calls, since _results is shared.
        // Once any source has failed, later sources also return null here.
        if (_results.getOverallSeverity() >= 4) {
          return null;
        }
        OutputDirectory od = new LocalOutputDirectory(sc.getMainUri(), outputFile, ".xsd", DEFAULT_OUTPUT_ENCODING, DEFAULT_LINE_LENGTH, DEFAULT_INDENT);
        ((OutputFormat) format).output(sc, od, new String[]{}, "dtd", eh);
        if (_results.getOverallSeverity() >= 4) {
          return null;
        }
      } catch (Exception ex) {
        _results.addItem(4, 707, ex);
        return null;
      }
      
      return outputFile.toURI().toURL().toString();
      
      } catch (Exception e) {
        _results.addItem(4, 707, e); 
      return null;
      } 
    }

    
}
