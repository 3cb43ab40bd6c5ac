/*
 * Exposes COBOL read and layout settings on a representation node by passing every getter and
 * setter straight to a CobolRepRuntimeImpl built in the constructor. That runtime is also
 * installed as the inherited runtime, so the node and its superclass share one settings object and
 * this class holds no copies of its own. Export writes a version marker for the REP_COBOL node
 * type, and import checks for it. Both then hand off to the superclass for the inherited
 * properties.
 */
package com.valtano.transform.rep.cobol;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.runtime.rep.CobolRepRuntimeImpl;
import com.valtano.transform.struct.RepNode;

import java.io.IOException;
import java.nio.ByteOrder;

/**
 * Representation node for COBOL data. Its properties are held by the
 * associated COBOL runtime implementation.
 */
public class CobolRepNode
    extends RepNode
{
  // Misc
  public static final String     BYTE_ORDER                                                 = "byteOrder";

  public static final String     LARGE_OCCURS_ERROR_THRESHOLD                               = "largeOccursErrorThreshold";

  // Read processing
  public static final String     PAD_DECIMALS_ON_READ_WITH_LEADING_ZEROES                   = "padDecimalsOnReadWithLeadingZeroes";

  public static final String     ALLOW_SPACES_FOR_PACKED_DECIMALS                           = "allowSpacesForPackedDecimals";

  public static final String     ALLOW_ANY_CHAR_FOR_DISPLAY_DECIMALS                        = "allowAnyCharForDisplayDecimals";

  public static final String     ALLOW_ANY_CHAR_FOR_ZONED_DECIMALS                          = "allowAnyCharForZonedDecimals";

  public static final String     ALLOW_ANY_CHAR_FOR_PACKED_DECIMALS                         = "allowAnyCharForPackedDecimals";

  public static final String     INPUT_VARIABLE_BLOCKED_FORMAT                              = "inputVariableBlockedFormat";

  public static final String     INPUT_REPLACE_ALL_CRLF_WITH_LF                             = "inputReplaceAllCRLFWithLF";

  public static final String     INPUT_ACCEPT_EARLY_END_OF_FILE                             = "inputAcceptEarlyEndOfFile";

  public static final String     INPUT_APPLY_DEFAULT_CHOICE_STRATEGY_TO_ALL_ALTERNATIVES    = "inputApplyDefaultChoiceStrategyToAllAlternatives";

  public static final String     REP_NAMESPACE_COBOL                                        = "urn:valtano:rep:cobol";

  /**
   * Passed to exportVersion when writing and to importVersion as the expected value when reading,
   * so both directions use the same number for REP_COBOL.
   */
  public static final int        CURRENT_VERSION                                            = 2;

  /**
   * Refers to the same object as the inherited _runtime. It is typed as the COBOL implementation
   * so the accessors below can call its COBOL-specific methods without a cast.
   */
  protected CobolRepRuntimeImpl  _cobolRuntimeImpl;

  public CobolRepNode()
  {
    this(null);
  }

  public CobolRepNode(BaseTypeNode localBase)
  {
    super(localBase);
    // The runtime is built from the type that the local base finds for REP_RUNTIME_COBOL. It is
    // assigned to both fields in one expression so the superclass and this class see one instance.
    _runtime = _cobolRuntimeImpl = new CobolRepRuntimeImpl(
                                                                localBase.findType(NodeTypeNumbers.REP_RUNTIME_COBOL));
    // Gives the runtime the node's name as it stands once the superclass constructor has run.
    _runtime.setName(getName());
    // Turns input trimming on for each new COBOL node.
    setTrimInput(true);
  }

  /**
   * The value lives only in the runtime, so a change made through this node or through the runtime
   * directly is seen by both.
   */
  public ByteOrder getByteOrder()
  {
    return _cobolRuntimeImpl.getByteOrder();
  }

  public void setByteOrder(ByteOrder byteOrder)
  {
    _cobolRuntimeImpl.setByteOrder(byteOrder);
  }

  public int getLargeOccursErrorThreshold()
  {
    return _cobolRuntimeImpl.getLargeOccursErrorThreshold();
  }

  /**
   * No range check is done here; any int, including zero or a negative value, goes to the runtime
   * unchanged.
   */
  public void setLargeOccursErrorThreshold(int largeOccursErrorThreshold)
  {
    _cobolRuntimeImpl
        .setLargeOccursErrorThreshold(largeOccursErrorThreshold);
  }

  public boolean isPadDecimalsOnReadWithLeadingZeroes()
  {
    return _cobolRuntimeImpl.isPadDecimalsOnReadWithLeadingZeroes();
  }

  public void setPadDecimalsOnReadWithLeadingZeroes(
      boolean padDecimalsOnReadWithLeadingZeroes)
  {
    _cobolRuntimeImpl
        .setPadDecimalsOnReadWithLeadingZeroes(
            padDecimalsOnReadWithLeadingZeroes);
  }

  public boolean isAllowSpacesForPackedDecimals()
  {
    return _cobolRuntimeImpl.isAllowSpacesForPackedDecimals();
  }

  public void setAllowSpacesForPackedDecimals(
      boolean allowSpacesForPackedDecimals)
  {
    _cobolRuntimeImpl
        .setAllowSpacesForPackedDecimals(
            allowSpacesForPackedDecimals);
  }

  public boolean isAllowAnyCharForDisplayDecimals()
  {
    return _cobolRuntimeImpl.isAllowAnyCharForDisplayDecimals();
  }

  public void setAllowAnyCharForDisplayDecimals(
      boolean allowAnyCharForDisplayDecimals)
  {
    _cobolRuntimeImpl
        .setAllowAnyCharForDisplayDecimals(
            allowAnyCharForDisplayDecimals);
  }

  public boolean isAllowAnyCharForZonedDecimals()
  {
    return _cobolRuntimeImpl.isAllowAnyCharForZonedDecimals();
  }

  public void setAllowAnyCharForZonedDecimals(
      boolean allowAnyCharForZonedDecimals)
  {
    _cobolRuntimeImpl
        .setAllowAnyCharForZonedDecimals(
            allowAnyCharForZonedDecimals);
  }

  public boolean isAllowAnyCharForPackedDecimals()
  {
    return _cobolRuntimeImpl.isAllowAnyCharForPackedDecimals();
  }

  public void setAllowAnyCharForPackedDecimals(
      boolean allowAnyCharForPackedDecimals)
  {
    _cobolRuntimeImpl
        .setAllowAnyCharForPackedDecimals(
            allowAnyCharForPackedDecimals);
  }
  
  /**
   * The three input flags below also use get rather than is, though the runtime's own getters for
   * them are named with is.
   */
  public boolean getInputVariableBlockedFormat()
  {
    return _cobolRuntimeImpl.getInputVariableBlockedFormat();
  }

  /**
   * Like the other setters, this only forwards, so the effect of the flag depends entirely on the
   * runtime implementation.
   */
  public void setInputVariableBlockedFormat(boolean inputVariableBlockedFormat)
  {
    _cobolRuntimeImpl.setInputVariableBlockedFormat(inputVariableBlockedFormat);

  }

  public boolean getInputReplaceAllCRLFWithLF()
  {
    return _cobolRuntimeImpl.isInputReplaceAllCRLFWithLF();
  }

  public void setInputReplaceAllCRLFWithLF(boolean inputReplaceAllCRLFWithLF)
  {
    _cobolRuntimeImpl.setInputReplaceAllCRLFWithLF(inputReplaceAllCRLFWithLF);
  }

  public boolean getInputAcceptEarlyEndOfFile()
  {
    return _cobolRuntimeImpl.isInputAcceptEarlyEndOfFile();
  }

  public void setInputAcceptEarlyEndOfFile(boolean inputAcceptEarlyEndOfFile)
  {
    _cobolRuntimeImpl.setInputAcceptEarlyEndOfFile(inputAcceptEarlyEndOfFile);
  }

  public boolean getInputApplyDefaultChoiceStrategyToAllAlternatives()
  {
    return _cobolRuntimeImpl
        .isInputApplyDefaultChoiceStrategyToAllAlternatives();
  }

  public void setInputApplyDefaultChoiceStrategyToAllAlternatives(
                                                                  boolean inputApplyDefaultChoiceStrategyToAllAlternatives)
  {
    _cobolRuntimeImpl
        .setInputApplyDefaultChoiceStrategyToAllAlternatives(inputApplyDefaultChoiceStrategyToAllAlternatives);
  }

  /**
   * The version marker is written before the superclass exports, so it comes ahead of the
   * inherited properties in the output.
   */
  @Override
  public void doExport(ImportExportContext context)
                                                   throws IOException
  {
    final int version = CURRENT_VERSION;
    context.exportVersion(NodeTypeNumbers.REP_COBOL, version);

    super.doExport(context);
  }

  @Override
  public void doImportProperties(ImportExportContext context)
                                                             throws IOException
  {
    // The version is checked before the superclass reads anything, which keeps the read order the
    // same as the order doExport wrote.
    context.importVersion(NodeTypeNumbers.REP_COBOL, CURRENT_VERSION);
    super.doImportProperties(context);
  }
}
