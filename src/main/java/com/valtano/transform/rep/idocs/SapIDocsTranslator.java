/*
 * Builds one structure per IDoc type from SAP metadata. translate walks the types and reports each
 * to the monitor; translateType creates and registers a new structure node, writes its element
 * tree through a StructWriter, and then attaches the IDocs representations. The tree is written in
 * document order: the root, then EDI_DC40 with the fixed control fields, then each segment through
 * addSegment, which recurses into child segments. addFields turns both the fixed field lists built
 * by fields() and each segment's own metadata fields into sized, typed elements.
 */
package com.valtano.transform.rep.idocs;

import com.valtano.base.TreeAction;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.rep.StructImportErrorReporter;
import com.valtano.transform.rep.StructWriter;
import com.valtano.transform.rep.avro.AvroSchemaRepFactory;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.sap.model.SAPType;
import org.talend.sap.model.idoc.ISAPIDocTypeMetadata;
import org.talend.sap.model.idoc.ISAPSegment;
import org.talend.sap.model.idoc.ISAPSegmentField;
import org.talend.transform.schema.SchemaExternalConstants.Representation;

/**
 * Translates IDoc type metadata into structures, one per IDoc type, named "IDOCTYP[.CIMTYP]". The
 * root holds the control record EDI_DC40, then the segments in their order. A segment with
 * segments under it becomes a loop "Loop-SEGMENT" that takes the segment's occurrences and holds
 * the segment and those under it. A segment element holds the data record header (SEGNAM, whose
 * initiator is the segment type, MANDT, DOCNUM, SEGNUM, PSGNUM, HLEVEL) and then its fields, each
 * element's max size being its length in the record, so that positions are the sums of the sizes
 * before. The IDocs representation is the default one.
 */
public class SapIDocsTranslator
{
  private static final Logger _log = LoggerFactory.getLogger(SapIDocsTranslator.class);

  private final RuntimeEngineInternal _runtime;

  private final IContainer _parentDir;

  private final TreeActionComposite _createdNodeAction;

  private final StructImportErrorReporter _errorReporter;

  private final SapIDocsTranslateMonitor _monitor;

  public SapIDocsTranslator(RuntimeEngineInternal runtime, IContainer parentDir,
      TreeActionComposite createdNodeAction, StructImportErrorReporter errorReporter,
      SapIDocsTranslateMonitor monitor)
  {
    _runtime = runtime;
    _parentDir = parentDir;
    _createdNodeAction = createdNodeAction;
    _errorReporter = errorReporter;
    _monitor = monitor;
  }

  public Map<String, StructNode> translate(ISAPIDocTypeMetadata idocMeta)
  {
    // Arrays.asList gives a fixed-size list, which the loop only reads.
    return translate(Arrays.asList(idocMeta));
  }

  /**
   * A type that fails is reported (753) and the others are still translated; cancelling stops
   * before the next type. The structures made are returned by name.
   */
  public Map<String, StructNode> translate(List<ISAPIDocTypeMetadata> idocMetas)
  {
    // The LinkedHashMap keeps the structures in the order of the input list. If two types give the
    // same structure name, only the later structure stays, at the earlier one's position.
    Map<String, StructNode> structNodes = new LinkedHashMap<String, StructNode>();
    for (ISAPIDocTypeMetadata idocMeta : idocMetas)
    {
      // Cancellation is checked only before each type, so a type that has started always runs
      // through to done.
      if (_monitor.isCanceled())
      {
        break;
      }
      String docString = SapIDocsUtils.toDocString(idocMeta);
      _monitor.started(docString);
      try
      {
        StructNode structNode = translateType(idocMeta);
        structNodes.put(structNode.getName(), structNode);
      }
      catch (RuntimeException e)
      {
        // The failure becomes an import error item holding the type's description and the
        // exception message, and the loop goes on to the next type.
        _errorReporter.error(753, docString + ": " + e.getMessage(), e);
      }
      // This line is reached for failed types too, so each started call is paired with a done
      // call.
      _monitor.done(docString);
    }
    return structNodes;
  }

  private StructNode translateType(ISAPIDocTypeMetadata idocMeta)
  {
    String structName = SapIDocsUtils.toIDocStructName(idocMeta);
    // The guard keeps the message string from being built when debug logging is off.
    if (_log.isDebugEnabled())
    {
      _log.debug("Translating IDoc type " + structName);
    }
    // The new structure is placed under the parent directory, at a path ending in its name. The
    // action is added to the composite before it runs, so the composite holds it even if a later
    // step throws.
    TreeAction action = _runtime.getNodeTypeManager().getType(NodeTypeNumbers.STRUCT).createMainNodeAction(
        _parentDir.getProject(), _parentDir.getProjectRelativePath().append(structName), null, structName, null);
    _createdNodeAction.add(action);
    action.doAction(false);
    StructNode structNode = (StructNode)action.getNewNode();

    StructWriter writer = new StructWriter(structNode);
    ElemNode root = writer.startElement(structName);
    root.setDescription(SapIDocsNamingUtils.normalizeDescription(idocMeta.getDescription()));
    // TABNAM, the first control field, has length 10 at offset 0. That is where
    // SapIDocsControlSegment reads the native name from the record buffer.
    ElemNode control = writer.startElement("EDI_DC40");
    control.setDescription(Messages.SapIDocEDIDC40ControlRecord);
    // The control record's initiator is its table name, which addFields sets on TABNAM.
    addFields(writer, controlFields(), "EDI_DC40");
    writer.endElement("EDI_DC40");
    for (ISAPSegment segment : idocMeta.getSegments())
    {
      addSegment(writer, segment);
    }
    writer.endElement(structName);
    writer.close();

    SapIDocsRepNode repNode = (SapIDocsRepNode)AvroSchemaRepFactory.addDefaultRep(structNode, Representation.SAP_IDOC);
    repNode.setIdoctyp(idocMeta.getName());
    repNode.setCimtyp(idocMeta.getExtensionName());
    AvroSchemaRepFactory.addStandardReps(structNode);
    return structNode;
  }

  private void addSegment(StructWriter writer, ISAPSegment segment)
  {
    String name = SapIDocsNamingUtils.toValidStructName(segment.getName());
    // Only a segment with children gets a loop wrapper. A leaf segment is itself the outer element
    // and takes the occurrences directly.
    boolean loop = !segment.getChildren().isEmpty();
    ElemNode outer = writer.startElement(loop ? SapIDocsIDoc.LOOP_NODE_PREFIX + name : name);
    outer.setOccurMinTimes(SapIDocsUtils.toOccurMin(segment.getMinOccurs()));
    outer.setOccurMaxTimes(SapIDocsUtils.toOccurMax(segment.getMaxOccurs()));
    if (loop)
    {
      writer.startElement(name);
    }
    // getCurrentNode is the segment element in both cases: the inner one for a loop, the outer one
    // otherwise.
    ElemNode segElem = writer.getCurrentNode();
    segElem.setDescription(SapIDocsNamingUtils.normalizeDescription(segment.getDescription()));
    // The header fields come first, so SEGNAM is index 0 in addFields and gets the initiator. The
    // initiator is the segment's unconverted SAP name, not the name made valid for the element. A
    // fresh list is built for each segment.
    List<ISAPSegmentField> fields = new ArrayList<ISAPSegmentField>(headerFields());
    fields.addAll(segment.getFields());
    addFields(writer, fields, segment.getName());
    if (loop)
    {
      // The segment element is closed before the children are written. Child segments and loops
      // therefore become its siblings inside the loop, following it.
      writer.endElement(name);
      for (ISAPSegment child : segment.getChildren())
      {
        addSegment(writer, child);
      }
    }
    // outer.getName() closes whichever element was opened first, the loop or the segment.
    writer.endElement(outer.getName());
  }

  /** The first field names the record (its initiator); the others are optional. */
  private void addFields(StructWriter writer, List<? extends ISAPSegmentField> fields, String initiator)
  {
    // The index i drives both the occurrence minimum and the initiator, so the order of the list
    // matters.
    for (int i = 0; i < fields.size(); i++)
    {
      ISAPSegmentField field = fields.get(i);
      ElemNode elem = writer.startElement(SapIDocsNamingUtils.toValidStructName(field.getName()));
      elem.setDataType(toDataType(field.getDataType(), field.getLength()));
      elem.setMinSize(0);
      elem.setMaxSize(field.getLength());
      // Only the first field is required. Every field occurs at most once and may be empty, since
      // its minimum size is 0.
      elem.setOccurMinTimes(i == 0 ? 1 : 0);
      elem.setOccurMaxTimes(1);
      StringBuilder description = new StringBuilder(field.getDescription() == null ? "" : field.getDescription());
      for (int v = 0; v < field.getValueCount(); v++)
      {
        // Allowed values are appended in brackets: a description D with values A and B, described
        // as x and y, becomes "D [A x; B y]". With no values, nothing is added.
        description.append(v == 0 ? " [" : "; ").append(field.getValue(v).getValue()).append(' ')
          .append(field.getValue(v).getDescription()).append(v == field.getValueCount() - 1 ? "]" : "");
      }
      elem.setDescription(description.toString());
      if (i == 0)
      {
        elem.setDelimInitiator(initiator);
      }
      writer.endElement(elem.getName());
    }
  }

  /** NUMC and integers as int or long by length, decimals, dates, times, RAW as binary, others as strings. */
  private static int toDataType(String sapType, int length)
  {
    switch (sapType)
    {
      case "NUMC":
      case "INT1":
      case "INT2":
      case "INT4":
        // The result depends on length: a NUMC of length 6 gives 12, of 16 gives 13, and of 20
        // gives 2, the same as the default for strings.
        return length <= 9 ? 12 : length <= 18 ? 13 : 2;
      case "DEC":
      case "QUAN":
      case "CURR":
      case "FLTP":
        return 22;
      case "DATS":
        return 31;
      case "TIMS":
        return 32;
      case "RAW":
      case "LRAW":
        return 3;
      default:
        return 2;
    }
  }

  /** The fields of the data record header (EDI_DD40) before a segment's own. */
  private static List<ISAPSegmentField> headerFields()
  {
    return fields(new Object[] { "SEGNAM", 30, Messages.SapIDocSegmentHeaderSegmentName, "MANDT", 3,
        Messages.SapIDocSegmentHeaderClient, "DOCNUM", -16, Messages.SapIDocSegmentHeaderIDOCNumber, "SEGNUM", -6,
        Messages.SapIDocSegmentHeaderRecordNumber, "PSGNUM", -6, Messages.SapIDocSegmentHeaderParentRecordNumber,
        "HLEVEL", -2, Messages.SapIDocSegmentHeaderHierarchyLevel });
  }

  /** The fields of the control record EDI_DC40. */
  private static List<ISAPSegmentField> controlFields()
  {
    return fields(new Object[] { "TABNAM", 10, Messages.SapIDocEDIDC40TableName, "MANDT", 3,
        Messages.SapIDocEDIDC40Client, "DOCNUM", -16, Messages.SapIDocEDIDC40IDOCNumber, "DOCREL", 4,
        Messages.SapIDocEDIDC40SAPRelease, "STATUS", 2, Messages.SapIDocEDIDC40IDOCStatus, "DIRECT", 1,
        Messages.SapIDocEDIDC40Direction, "OUTMOD", 1, Messages.SapIDocEDIDC40OutputMode, "EXPRSS", 1,
        Messages.SapIDocEDIDC40Express, "TEST", 1, Messages.SapIDocEDIDC40TestFlag, "IDOCTYP", 30,
        Messages.SapIDocEDIDC40EDBASBasicType, "CIMTYP", 30, Messages.SapIDocEDIDC40EDCIMExtension, "MESTYP", 30,
        Messages.SapIDocEDIDC40EDMSGMessageType, "MESCOD", 3, Messages.SapIDocEDIDC40MessageCode, "MESFCT", 3,
        Messages.SapIDocEDIDC40MessageFunction, "STD", 1, Messages.SapIDocEDIDC40EDIStandard, "STDVRS", 6,
        Messages.SapIDocEDIDC40EDIStdVersion, "STDMES", 6, Messages.SapIDocEDIDC40EDIMessageType, "SNDPOR", 10,
        Messages.SapIDocEDIDC40SenderPort, "SNDPRT", 2, Messages.SapIDocEDIDC40SenderPartnerType, "SNDPFC", 2,
        Messages.SapIDocEDIDC40SenderFunction, "SNDPRN", 10, Messages.SapIDocEDIDC40SenderPartnerNo, "SNDSAD", 21,
        Messages.SapIDocEDIDC40SADRSenderAddress, "SNDLAD", 70, Messages.SapIDocEDIDC40SADRSenderAddress,
        "RCVPOR", 10, Messages.SapIDocEDIDC40ReceiverPort, "RCVPRT", 2, Messages.SapIDocEDIDC40ReceiverPartnType,
        "RCVPFC", 2, Messages.SapIDocEDIDC40RecipientPartnFunct, "RCVPRN", 10,
        Messages.SapIDocEDIDC40ReceivPartnerNo, "RCVSAD", 21, Messages.SapIDocEDIDC40SADRRecipientAddr, "RCVLAD",
        70, Messages.SapIDocEDIDC40SADRRecipientAddr, "CREDAT", 8, Messages.SapIDocEDIDC40CreatedOn, "CRETIM", 6,
        Messages.SapIDocEDIDC40CreatedAt, "REFINT", 14, Messages.SapIDocEDIDC40Transmission, "REFGRP", 14,
        Messages.SapIDocEDIDC40MessageGroup, "REFMES", 14, Messages.SapIDocEDIDC40EDIMessage, "ARCKEY", 70,
        Messages.SapIDocEDIDC40ArchiveKey, "SERIAL", 20, Messages.SapIDocEDIDC40Serialization });
  }

  /** Triples of name, length (negative for a number) and description, at running offsets. */
  private static List<ISAPSegmentField> fields(Object[] triples)
  {
    List<ISAPSegmentField> fields = new ArrayList<ISAPSegmentField>();
    int offset = 0;
    for (int i = 0; i < triples.length; i += 3)
    {
      // The sign only selects the SAP type; the length and the running offset use the absolute
      // value. For the header, DOCNUM -16 becomes a BIG_INTEGER field of length 16 at offset 33,
      // after SEGNAM (30) and MANDT (3). The six header fields end at offset 63.
      int length = Math.abs((Integer)triples[i + 1]);
      fields.add(SapIDocsFactory.createField((String)triples[i], (Integer)triples[i + 1] < 0 ? SAPType.BIG_INTEGER
          : SAPType.STRING, (String)triples[i + 2], length, offset));
      offset += length;
    }
    return fields;
  }
}
