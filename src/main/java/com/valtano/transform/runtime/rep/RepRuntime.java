package com.valtano.transform.runtime.rep;

import com.valtano.base.BaseNode;
import com.valtano.base.SAXEventRecorder;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.IoRuntimeExecutionContext;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.struct.RepTypeNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.Serializer;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;

import org.apache.avro.Schema;
import org.talend.transform.io.config.RepConfigBase;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Runtime behaviour of one representation: how it reads and writes documents, how it is set up,
 * and the output flags the map engine queries.
 */
public interface RepRuntime extends BaseNode
{
  RepTypeNode getRepType();

  /**
   * To check that the source matches the format we are expecting, return false
   * if not.
   */
  boolean checkSource(MapExecutionContextInternal ec, Source source);

  public IoRuntimeExecutionContext getIoExecutionContext(
      MapExecutionContextInternal ec);

  /**
   * Returns true if the representation requires a root element, such as the XML
   * format. Other formats like JSON do not need a root element.
   */
  boolean isNeedsRootElem();

  /**
   * Returns the namespace URI to use for all elements of the map.
   */
  String getNamespaceUri();

  /**
   * Returns any namespace containers (list) that have all elements within that
   * container
   */
  List<NamespaceContainerNode> getNamespaceContainers();

  /**
   * True supports reading/writing documents in the rep.
   */
  boolean isSupportsDocuments();

  /**
   * True if we require a source hookup to the field defs. This is only false
   * for some of the internally generated XML formats
   */
  boolean isRequiresSource();

  boolean isProvidesDateConverter();

  /**
   * Returns true if this representation allows checking maxlength. For instance
   * this is NOT allowed for Java output, as Java strings are not limted in
   * length
   */
  boolean allowLengthChecking();

  /**
   * Returns true if this Rep Type allows elements to be qualified with
   * namespaces.
   */
  boolean isSupportsElemQualification();

  /**
   * Returns true if the specified Rep allows implicit map entries to this rep.
   * For instance, every representation can map to Java, however a converison is
   * needed.
   */
  boolean isAllowsImplicit(RepRuntime otherRep);

  /**
   * Returns a preferred typ for outputing an unnamed struct. The parameter is
   * provided to allow the correct struct to be created when this struct is the
   * output of other flavors of this rep
   */
  RepRuntime getPreferredImplicitRep(StructNode struct);

  Result getPreferredResult(MapExecutionContextInternal ec);

  /**
   * Returns true if a BinaryStream should be used for input to the reader.
   * Default is to use a CharacterStream
   */
  boolean isUseBinaryStream();

  /**
   * Return true of if the XML representation of this rep should be used when
   * performing a testRun, regardless of the properties that specify XML.
   */
  boolean isUseXmlDuringTestRun(boolean isTestRun);

  boolean isOutputOnlyVisibleElements();

  /**
   * Returns true if we omit the key value from the output field for this Rep
   * type.
   */
  boolean isOutputOmitMapEntryKeyValue();

  /**
   * Returns true if the input expects 'omit key' feature.
   */
  boolean isInputOmitMapEntryKeyValue();

  boolean isEmitEmptyOptionalElems();

  /**
   * True if the output is bound for display
   */
  boolean isShowOutputStreamResult();

  boolean isAttributesGenerated();

  boolean isExpandMandatoryElems();

  boolean isIgnoreAttributeValueExprForOptional();

  boolean requiresFullMapValidation();

  boolean isPadOutput();

  boolean isTestRunAllowed();

  /**
   * Paired with isPadOutput; the flag is mutable on the runtime instance rather than fixed per rep
   * type.
   */
  void setPadOutput(boolean padOutput);

  /**
   * Indicates if the system should trim trailing whitespace from input records
   * and sub-records.
   */
  boolean isTrimInput();

  /**
   * Sets the flag read by isTrimInput, despite the parameter name.
   */
  void setTrimInput(boolean trimOutput);

  /**
   * Returns true if the items output in this format must be cloned. This is
   * primarily for Java to prevent the items from being included in more than
   * one location in the map, as well as not allowing them to be compared with ==
   */
  boolean needsClone();

  /**
   * Returns the default value for the properties, if it's null the
   * Adapters System default is used
   */
  String getEncoding();

  /**
   * Counterpart to getEncoding, whose null result stands for the system default.
   */
  String getEncodingOrDefault();

  /**
   * Returns a reader
   */
  XMLReader getReader(ExecutionStatusInternal status,
      MapExecutionContextInternal ec, IoRuntime ioRuntime,
      RuntimeElemNode rootElem) throws SAXException;

  /**
   * Returns a Serializer
   */
  Serializer getWriter(Properties outputProps, MapExecutionContextInternal ec,
      IoRuntime ioRuntime, RuntimeElemNode rootElem);

  /**
   * Prepares this rep for one execution of the given expression and root element.
   */
  void setup(MapExecutionContextInternal ec, ExprNode expr,
      RuntimeElemNode rootElem, IoRuntime ioRuntime);

  void setUpRows(RuntimeElemNode rootElem);

  List<String> getSetUpRows();

  /**
   * Reps that do not override this never require a set-up row.
   */
  default boolean isRequiresSetUpRow() {
    return false;
  }
  
  void initializeContentHandler(MapExecutionContextInternal ec,
      ContentHandler handler, IoRuntime ioRuntime);

  /**
   * Show what this map looks like with this representation.
   */
  StreamResult showUsingRep(SAXEventRecorder recorder, Properties props,
      MapExecutionContextInternal ec, MapOrStructRuntimeInternal mapOrStruct,
      IoRuntime ioRuntime, RuntimeElemNode rootElem) throws SAXException,
      IOException;

  void build(MapExecutionContextInternal ec, RuntimeElemNode rootElem,
      IoRuntime ioRuntime);

  /**
   * Maps a runtime element to the element treated as its record.
   */
  RuntimeElemNode calcRecord(RuntimeElemNode runtimeElem);

  /**
   * Return true if this type of rep is valid only for runtime, don't allow in
   * adapters definition
   */
  boolean isRuntimeOnly();

  /**
   * Return true if the element is a row (i.e. child of the rootElement for
   * formats like EDI)
   */
  boolean isRow(RuntimeElemNode runtimeElem);
  
  // avro specific methods
  Schema getReadSchema();

  /**
   * Read and write schemas are held separately, so each can be set independently.
   */
  void setReadSchema(Schema schema);

  Schema getWriteSchema();

  void setWriteSchema(Schema schema);

  /**
   * Decimal output options; the zero-scale and implied-sign flags can be set on the instance.
   */
  boolean isFixupOutputDecimal();

  boolean isEnforceZeroScaleOnOutput();

  void setEnforceZeroScaleOnOutput(boolean enforceZeroScale);
  
  boolean isDecimalSignIsImpliedOnOutput();

  void setDecimalSignIsImpliedOnOutput(boolean decimalSignIsImplied);

  /**
   * Snapshot of this rep's current settings as a configuration object.
   */
  RepConfigBase getRepConfig();

  String getRowElemPath();
}
