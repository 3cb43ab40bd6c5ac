/*
 * Rebuilds two fixed delimited structures, OptionalQuotes and RequiredQuotes, under the
 * Representation Handlers folder of the current project. Each follows the same sequence: delete
 * any existing struct at the path, create a new one through the struct type, build its element
 * tree from a markup string, add a delimited representation, tune elements by path, then mark it
 * modified and save it. Running execute again replaces the earlier structs instead of adding
 * copies. Parse exceptions go to Util.impossible because the element strings are constants.
 */
package com.valtano.transform.rep;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.ExecutableInRuntime;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.Util;

import java.io.IOException;

import org.eclipse.core.runtime.Path;
import org.xml.sax.SAXException;

public class RepHandlerStructs implements ExecutableInRuntime
{

  public static final String VALUE = "value";

  // Folders
  public static final String REP_HANDLERS = "Representation Handlers";
  public static final String FREP_HANDLERS = REP_HANDLERS;

  public static final String OPTIONAL_QUOTES = "OptionalQuotes";
  public static final String FOPTIONAL_QUOTES = FREP_HANDLERS
      + "/" + OPTIONAL_QUOTES;

  public static final String REQUIRED_QUOTES = "RequiredQuotes";
  public static final String FREQUIRED_QUOTES = FREP_HANDLERS
      + "/" + REQUIRED_QUOTES;

  /**
   * This is a choice between a bare value and a quoted sequence of open quote, value and close
   * quote. The paths used in execute, such as "/choice/quoted/quoteOpen", mirror this nesting, so
   * editing the string means editing those paths too.
   */
  protected static final String ELEMS_OPTIONAL_QUOTES =
      "<choice><value/><quoted><quoteOpen/><value/><quoteClose/></quoted></choice>";

  /**
   * This is the quoted sequence without the enclosing choice, so its paths in execute start at
   * "/quoted".
   */
  protected static final String ELEMS_REQUIRED_QUOTES =
      "<quoted><quoteOpen/><value/><quoteClose/></quoted>";

  public RepHandlerStructs()
  {
  }

  public void execute(RuntimeEngineInternal projectRt)
  {
    StructNode sn;
    BaseTypeNode structType = projectRt.getType(NodeTypeNumbers.STRUCT);

    try {
      // Any previous copy is removed so the struct is always recreated from these settings.
      sn = projectRt.findStruct(FOPTIONAL_QUOTES);
      if (sn != null)
        sn.uiDelete();

      sn =
          (StructNode) structType.createMainNode(projectRt.getCurrentProject(),
              new Path(FOPTIONAL_QUOTES), false);

      sn.setName(OPTIONAL_QUOTES);
      sn.setDescription("Optional Quotes");
      // This must run before any findElem call, because those lookups resolve against the tree
      // built from the string.
      sn.setElemsFromString(ELEMS_OPTIONAL_QUOTES);
      sn.addRep(NodeTypeNumbers.REP_DELIMITED, null);
      // The choice is made required; both alternatives, and every part of the quoted sequence, are
      // set to occur at least once.
      sn.findElem("/choice").setGroupType(ElemNode.GROUP_CHOICE);
      sn.findElem("/choice").setOccurMinTimes(1);
      sn.findElem("/choice/value").setOccurMinTimes(1);

      sn.findElem("/choice/quoted").setGroupType(ElemNode.GROUP_SEQUENCE);
      sn.findElem("/choice/quoted").setOccurMinTimes(1);
      // The opening element is introduced by a double quote and has a maximum size of 0.
      sn.findElem("/choice/quoted/quoteOpen").setDelimInitiator("\"");
      sn.findElem("/choice/quoted/quoteOpen").setOccurMinTimes(1);
      sn.findElem("/choice/quoted/quoteOpen").setMaxSize(0);
      sn.findElem("/choice/quoted/value").setOccurMinTimes(1);
      // The closing element uses the double quote both as its release and as its initiator.
      sn.findElem("/choice/quoted/quoteClose").setDelimRelease("\"");
      sn.findElem("/choice/quoted/quoteClose").setDelimInitiator("\"");
      sn.findElem("/choice/quoted/quoteClose").setOccurMinTimes(1);
      sn.findElem("/choice/quoted/quoteClose").setMaxSize(0);

      // Must set modified so save will save it
      sn.modified(0);
      sn.uiSave();

      // This repeats the same rebuild for the required-quotes struct, with no choice level.
      sn = projectRt.findStruct(FREQUIRED_QUOTES);
      if (sn != null)
        sn.uiDelete();

      sn =
          (StructNode) structType.createMainNode(projectRt.getCurrentProject(),
              new Path(FREQUIRED_QUOTES), false);

      sn.setName(REQUIRED_QUOTES);
      sn.setDescription("Required Quotes");
      sn.setElemsFromString(ELEMS_REQUIRED_QUOTES);
      sn.addRep(NodeTypeNumbers.REP_DELIMITED, null);
      sn.findElem("/quoted").setGroupType(ElemNode.GROUP_SEQUENCE);
      sn.findElem("/quoted").setOccurMinTimes(1);
      sn.findElem("/quoted/quoteOpen").setDelimInitiator("\"");
      sn.findElem("/quoted/quoteOpen").setOccurMinTimes(1);
      sn.findElem("/quoted/quoteOpen").setMaxSize(0);
      sn.findElem("/quoted/value").setOccurMinTimes(1);
      sn.findElem("/quoted/quoteClose").setDelimRelease("\"");
      sn.findElem("/quoted/quoteClose").setDelimInitiator("\"");
      sn.findElem("/quoted/quoteClose").setOccurMinTimes(1);
      sn.findElem("/quoted/quoteClose").setMaxSize(0);

      // Must set modified so save will save it
      sn.modified(0);
      sn.uiSave();

    } catch (SAXException e) {
      // Reached only if parsing the constant element strings fails.
      Util.impossible(e);
    } catch (IOException e) {
      Util.impossible(e);
    }

  }
}
