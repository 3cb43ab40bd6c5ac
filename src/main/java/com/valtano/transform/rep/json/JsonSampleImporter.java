/*
 * Imports a JSON sample file as a new structure. The input is read with encoding and BOM handling,
 * parsed into a ModelFolder, and visited to create structure nodes that carry a JSON
 * representation. doImportSubclass drives these steps and stops early if the monitor is cancelled
 * or parsing fails; parse errors become status items rather than thrown exceptions. If exactly one
 * structure is created, it becomes the imported node and its representation's encoding and sample
 * document are set up; zero or several structures produce an error status. The visitor calls back
 * into createRepNode and setupAttribute during the walk.
 */
package com.valtano.transform.rep.json;

import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.importing.EncodingImporter;
import com.valtano.transform.importing.ModelImporterApi;
import com.valtano.transform.importing.ModelImporterVisitor;
import com.valtano.transform.importing.ModelRepProcessor;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;

import java.io.BufferedReader;
import java.io.Reader;
import java.util.Map;

import javax.xml.namespace.QName;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.talend.transform.org.json.JSONException;
import org.talend.transform.org.json.JSONTokenerException;
import org.talend.transform.parser.json.JsonParser;
import org.talend.transform.parser.model.ModelAttribute;
import org.talend.transform.parser.model.ModelFolder;

public class JsonSampleImporter extends EncodingImporter implements ModelRepProcessor {

   private static final String DEFAULT_JSON_FILE_ENCODING = "UTF-8";
   /**
    * Replaced on each createStructure call and handed to the visitor.
    */
   private ModelImporterApi _importApi;
   
   @Override
   public void doImportSubclass(IProgressMonitor monitor) throws Exception {
      
      // The encoding is set before the reader is opened, because the BOM-aware reader is built
      // from the input source.
      setupInputSourceEncoding();
   
      // try-with-resources closes the reader even when parsing or structure creation throws.
      try (BufferedReader reader = bufferedReaderFromBOMInputSource(_inputSource);) {
         if (reader != null && !monitor.isCanceled()) {
            IContainer dirNode = getContainerResource();
            if (dirNode instanceof IProject) {
               // When the target is a project, structures go into its "Structures" folder; any
               // other container is used as it is.
               dirNode = ((IProject) dirNode).getFolder("Structures");
            }
   
            ModelFolder dmFolder = parseJson(reader, getStructName(), dirNode.getName());
            if (dmFolder != null && !monitor.isCanceled()) {
               createStructure(dirNode, dmFolder);
   
               // The editor may be absent, in which case no node is shown.
               if (_editorApi.getEditor() != null) {
                  _editorApi.getEditor().showNode(dirNode, 0);
               }
            }
         }
      }
   }

   private ModelFolder parseJson(Reader reader, String name, String targetFolderName) {
      try {
         JsonParser parser = new JsonParser();
         return parser.parse(reader, name, targetFolderName);
      } catch (JSONTokenerException ex) {
         // Tokener errors carry a position, which is copied into the status item as an int line
         // and column.
         StatusItemInternal si = getExecutionStatusInternal().addItem(4, 1400);
         si.setLineNumber((int) ex.getLine());
         si.setColumnNumber((int) ex.getColumn());
         si.setText(ex.getMessage());
         si.setException(ex);
      } catch (JSONException x) {
         x.getLocalizedMessage();
         // Other JSON errors provide only their message text.
         StatusItemInternal si = getExecutionStatusInternal().addItem(4, 1400);
         si.setText(x.getMessage());
         si.setException(x);

      }
      // Returning null after an error makes doImportSubclass skip structure creation.
      return null;
   }

   private void createStructure(IContainer dirNode, ModelFolder dmFolder) throws Exception {
      
      _importApi = new ModelImporterApi(getEditorApi(), _createdNodeDirAction);
      ModelImporterVisitor visitor = new ModelImporterVisitor(_importApi, dirNode, this);
      visitor.visit(dmFolder);
      Map<Long, StructNode> res = visitor.getStructsByUid();      
      // The outcome depends on how many structures the visitor created: one is used, zero gives
      // the NothingParsed message, and two or more give TooManyParsed. Both messages are bound to
      // the source's system id.
      if (res.size() == 1) {
         StructNode structNode = res.values().iterator().next();         
         setImportReposNode(structNode);

         RepNode repNode = structNode.getDefaultRep();
         setupRepNodeEncoding(repNode);
         
         // getDefaultRep is called again here and returns the representation whose encoding was
         // just set up.
         setRepNode(structNode.getDefaultRep());
         setupSampleDocument();

      } else {
         
         String message = (res.size() == 0) ? NLS.bind(Messages.JsonSampleImporter_NothingParsed, _inputSource.getSystemId())
               : NLS.bind(Messages.JsonSampleImporter_TooManyParsed, _inputSource.getSystemId());
         
         StatusItemInternal si = getExecutionStatusInternal().addItem(4, 1400);
         si.setText(message);
      }

   }

   @Override
   public RepNode createRepNode(StructNode structNode, QName nsType, String rowPath) {
      // An existing JSON representation on the structure is reused, otherwise one is added; the
      // row path is set in both cases.
      JsonRepNode repNode = (JsonRepNode) structNode.getRepByType(NodeTypeNumbers.REP_JSON);
      if (repNode == null) {
         repNode = (JsonRepNode) structNode.addRep(NodeTypeNumbers.REP_JSON, null);
      }
      repNode.setRowElemPath(rowPath);
      return repNode;
   }

   @Override
   public boolean setupAttribute(ElemNode elemNode, ElemNode attrNode, ModelAttribute dmAttr) {
      // Returns false for every attribute and leaves both nodes untouched.
      return false;
   }

   private String getStructName() {
      // Use the committed node name, or the suggested one if none was committed
      if (_nodeNameCommitted == null) {
         return getSuggestedNodeName();
      }
      return _nodeNameCommitted;
   }

}
