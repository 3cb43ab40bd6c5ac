/*
 * Repository node for SAP IDocs. Its IDoc, basic type and message type values and its two trim
 * flags are stored on a paired SapIDocsRepRuntimeImpl. Export and import wrap the parent's
 * handling with a version marker for this node type.
 */
package com.valtano.transform.rep.idocs;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.runtime.rep.SapIDocsRepRuntimeImpl;
import com.valtano.transform.struct.RepNode;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SapIDocsRepNode extends RepNode
  implements SapIDocsIDocProperties {
  private static final Logger _log = LoggerFactory
      .getLogger(SapIDocsRepNode.class);

  /**
   * Namespace and property-name string constants for the IDocs repository.
   */
  public static final String REP_NAMESPACE_IDOCS = "urn:valtano:rep:idocs";

  public static final String IDOCTYP = "idoctyp";

  public static final String CIMTYP = "cimtyp";

  public static final String MESTYP = "mestyp";

  public static final String IS_TRIM_TRAILING_EMPTY_FIELDS = "isTrimTrailingEmptyFields";

  public static final String IS_TRIM_TRAILING_ZERO_FIELDS = "isTrimTrailingZeroFields";

  /**
   * Version number written on export and passed to the version check on import.
   */
  public static final int CURRENT_VERSION = 2;

  /**
   * Refers to the same object as the inherited _runtime field, typed so the IDoc accessors can
   * reach its specific methods.
   */
  protected SapIDocsRepRuntimeImpl _runtimeRep;

  public SapIDocsRepNode() {
    this(null);
  }

  public SapIDocsRepNode(BaseTypeNode baseType) {
    super(baseType);
    // 704 is the type id of the IDocs rep runtime
    _runtime = _runtimeRep = new SapIDocsRepRuntimeImpl(baseType.findType(NodeTypeNumbers.REP_RUNTIME_IDOCS));
    // Copies the node's current name onto its runtime when the node is built.
    _runtime.setName(getName());
  }

  @Override
  public void doExport(ImportExportContext context) throws IOException {
    // 181 is the tool id of the IDocs rep
    context.exportVersion(NodeTypeNumbers.REP_IDOCS, CURRENT_VERSION);
    // Writes the version marker before the parent writes its data, so import has to read the
    // marker first.
    super.doExport(context);
  }

  @Override
  public void doImportProperties(ImportExportContext context) throws IOException {
    context.importVersion(NodeTypeNumbers.REP_IDOCS, CURRENT_VERSION);
    // Reads the version marker before the parent properties, in the same order that doExport
    // writes them.
    super.doImportProperties(context);
  }

  /** IDoc Type associated with the message type (idoctyp). */
  @Override
  public String getIdoctyp() {
    return _runtimeRep.getIdoctyp();
  }

  @Override
  public void setIdoctyp(String idoctyp) {
    _runtimeRep.setIdoctyp(idoctyp);
  }

  @Override
  public String getCimtyp() {
    return _runtimeRep.getCimtyp();
  }

  @Override
  public void setCimtyp(String cimtyp) {
    _runtimeRep.setCimtyp(cimtyp);
  }

  @Override
  public String getMestyp() {
    return _runtimeRep.getMestyp();
  }

  @Override
  public void setMestyp(String mestyp) {
    _runtimeRep.setMestyp(mestyp);
  }

  /**
   * The trim flags are read from and written to the runtime, so the node stores no copy of its
   * own.
   */
  public boolean isTrimTrailingEmptyFields() {
    return _runtimeRep.isTrimTrailingEmptyFields();
  }

  public void setTrimTrailingEmptyFields(boolean trimTrailingEmptyFields) {
    _runtimeRep.setTrimTrailingEmptyFields(trimTrailingEmptyFields);
  }

  public boolean isTrimTrailingZeroFields() {
    return _runtimeRep.isTrimTrailingZeroFields();
  }

  public void setTrimTrailingZeroFields(boolean trimTrailingZeroFields) {
    _runtimeRep.setTrimTrailingZeroFields(trimTrailingZeroFields);
  }

}
