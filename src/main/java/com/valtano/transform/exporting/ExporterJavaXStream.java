/*
 * Supplies the XStream imports and annotations that the base exporter writes at each hook, so the
 * generated beans map to XML through XStream: classes and fields get element aliases, lists become
 * implicit collections, attributes are marked as such, and attribute wrappers use a converter
 * whose "content" field holds the element value.
 */
package com.valtano.transform.exporting;

import com.valtano.transform.struct.ElemNode;

import java.io.PrintWriter;

public class ExporterJavaXStream extends ExporterJavaBase<ExporterJavaXStream> {

  private static final String XSTREAM_IMPORT_LINE1 = "import com.thoughtworks.xstream.annotations.XStreamAlias;";
  private static final String XSTREAM_IMPORT_LINE2 = "import com.thoughtworks.xstream.annotations.XStreamAsAttribute;";
  private static final String XSTREAM_IMPORT_LINE3 = "import com.thoughtworks.xstream.annotations.XStreamConverter;";
  private static final String XSTREAM_IMPORT_LINE4 = "import com.thoughtworks.xstream.annotations.XStreamImplicit;";
  private static final String XSTREAM_IMPORT_LINE5 = "import com.thoughtworks.xstream.converters.extended.ToAttributedValueConverter;";
  
  private static final String XSTREAM_ALIAS = "@XStreamAlias(\"%s\")";
  /**
   * An implicit collection writes each list item as a repeated element named after the element,
   * with no wrapping element.
   */
  private static final String XSTREAM_IMPLICIT = "@XStreamImplicit(itemFieldName=\"%s\")";
  private static final String XSTREAM_ATTRIBUTE = "@XStreamAsAttribute";
  /**
   * ToAttributedValueConverter maps the wrapper's "content" field to the element's text and its
   * other fields to attributes.
   */
  private static final String XSTREAM_PRIMITIVE_WITH_ATTRIBUTES = "@XStreamConverter(value=ToAttributedValueConverter.class, strings={\"content\"})";
  
  @Override
  public void addImports(PrintWriter w, int indent) {
    formatLine(String.format(XSTREAM_IMPORT_LINE1), w, indent);
    formatLine(String.format(XSTREAM_IMPORT_LINE2), w, indent);
    formatLine(String.format(XSTREAM_IMPORT_LINE3), w, indent);
    formatLine(String.format(XSTREAM_IMPORT_LINE4), w, indent);
    formatLine(String.format(XSTREAM_IMPORT_LINE5), w, indent);
    w.println();
  }

  /**
   * Annotates the class with the alias of its XML element.
   */
  @Override
  public void addClassAnnotations(ElemNode elem, String className, PrintWriter w, int indent) {
    formatLine(String.format(XSTREAM_ALIAS, elem.getName()), w, indent);
  }

  @Override
  public void addFieldAnnotations(ElemNode elem, PrintWriter w, int indent) {
    formatLine(String.format(XSTREAM_ALIAS, elem.getName()), w, indent);
  }

  @Override
  public void addArrayAnnotations(ElemNode elem, PrintWriter w, int indent) {
    formatLine(String.format(XSTREAM_IMPLICIT, elem.getName()), w, indent);
  }
  
    @Override
  public void addXmlAttributeAnnotations(ElemNode elem, PrintWriter w, int indent) {
    // The element is not used, because XStreamAsAttribute carries no name.
    formatLine(XSTREAM_ATTRIBUTE, w, indent);
  }

  @Override
  public void addXmlAttributesWrapperAnnotations(ElemNode elem, PrintWriter w, int indent) {
    formatLine(XSTREAM_PRIMITIVE_WITH_ATTRIBUTES, w, indent);
  }
  
  @Override
  public ExporterJavaXStream self() {
    return this;
  }
}
