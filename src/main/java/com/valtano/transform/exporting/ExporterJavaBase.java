/*
 * Turns a structure tree into the source text of one Java bean, writes it to a temporary file and
 * returns an input stream over that file. exportStructure resets the per-run naming state.
 * exportMain then makes two passes: a planning pass counts progress work and reserves class names
 * for inherited structures that are reused unchanged, and a generation pass writes the root class,
 * its fields and accessors, nested classes for groups, and the reserved inherited classes. Class
 * names are tracked across the whole run, while field names are made unique per generated class.
 * Subclasses supply the imports and framework annotations through the abstract hooks.
 */
package com.valtano.transform.exporting;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.Types;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.JavaUtils;
import com.valtano.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.SubMonitor;

/**
 * T is the concrete subclass returned by self(), so the chained setters keep the subclass type.
 */
public abstract class ExporterJavaBase<T extends ExporterJavaBase> {

  /**
   * Number of spaces added for each nesting level of generated classes.
   */
  private static final int INDENT_SPACES = 4;
  private static final String PACKAGE_DECLARATION = "package %s;";
  private static final String FIELD_DECLARATION = "private %s %s;";
  private static final String GETTER_LINE_1 = "public %s get%s() {";
  private static final String GETTER_LINE_2 = "    return %s;";
  private static final String SETTER_LINE_1 = "public void set%s(%s %s) {";
  private static final String SETTER_LINE_2 = "    this.%s = %s;";
  private static final String ROOT_CLASS_DECLARATION = "public class %s {";
  private static final String INNER_CLASS_DECLARATION = "static class %s {";
  private static final String ARRAY_DECLARATION = "java.util.List<%s>";
  private static final String ATTRIBUTES_WRAPPER_DECLARATION = "Attributes_%s";
  private static final String CLOSING_BRACKET = "}";

  // Maps primitive type names to their boxed class names
  private static final Map<String, String> BOXED = new HashMap<>();

  /**
   * When null or empty, genMainClass writes no package line.
   */
  private String _packageName;
  /**
   * When true, data type 30 becomes java.time.LocalDateTime instead of java.time.OffsetDateTime.
   */
  private boolean _mapDateTimeTolocalDateTime;
  
  /**
   * Class names currently in use. The root name and the inherited-class names stay on it for the
   * whole run, and group names are pushed and then popped once their class is written.
   */
  private Stack<String> _classNames;
  /**
   * Maps each inherited structure that is reused unchanged to its single class name. planGroup
   * fills it and genGroup and genMainClass read it.
   */
  private Map<StructNode, String> _structToClassName;
  /**
   * Filled by createClassName. genGroup looks up the class of an element's use-children-of target
   * here, so that target must have been named earlier in the run.
   */
  private Map<ElemNode, String> _elemToClassName; 

  static {
    BOXED.put("byte", "Byte");
    BOXED.put("char", "Character");
    BOXED.put("short", "Short");
    BOXED.put("int", "Integer");
    BOXED.put("long", "Long");
    BOXED.put("float", "Float");
    BOXED.put("double", "Double");
    BOXED.put("boolean", "Boolean");
    BOXED.put("void", "Void");
  }
  
  /**
   * Methods that handle the framework-specific details.
   */
  public abstract void addImports(PrintWriter w, int indent);
  public abstract void addClassAnnotations(ElemNode elem, String className, PrintWriter w, int indent);
  public abstract void addFieldAnnotations(ElemNode elem, PrintWriter w, int indent);
  public abstract void addArrayAnnotations(ElemNode elem, PrintWriter w, int indent);
  public abstract void addXmlAttributeAnnotations(ElemNode elem, PrintWriter w, int indent);
  public abstract void addXmlAttributesWrapperAnnotations(ElemNode elem, PrintWriter w, int indent);

  /**
   * Exports the structure in a Java bean with the framework-specific annotations.
   * 
   * @param structNode
   * @param monitor
   * @return The input stream of a temporary file which contains the generated Java content.
   * @throws IOException 
   */
  public InputStream exportStructure(StructNode structNode, SubMonitor monitor) throws IOException {
      // In case the same export object is used again
    _classNames = new Stack<>();
    _structToClassName = new HashMap<>();
    _elemToClassName = new HashMap<>();
    
    // The temporary file is named after the structure and is removed when the JVM exits.
    File tempFile = Files.createTempFile(structNode.getName(), ".java").toFile();
    tempFile.deleteOnExit();      
    // Paired with endCondValidateAllow in the finally block, so the flag is reset even when
    // writing throws.
    ElemNode.startCondValidateAllow();

    BufferedInputStream stream;
    try (PrintWriter w = new PrintWriter(tempFile, "UTF-8")) {

      exportMain(structNode, w, monitor);
      // The stream is opened on the written file and is returned to the caller, which must close
      // it.
      stream = new BufferedInputStream(new FileInputStream(tempFile));

    } finally {
      // Indicate that CondValidate can be used again now that export is finished
      ElemNode.endCondValidateAllow();
    }
    
    return stream;
  }

  private void exportMain(StructNode structNode, PrintWriter w, SubMonitor monitor) {
    ElemNode rootElem = structNode.getRootElem();
    // The root class is named first, so any later class with the same name gets a numeric suffix.
    String mainClassName = createClassName(structNode.getName(), rootElem);
    
    // Plan the contents of the java
    plan(rootElem, monitor);
    // On cancel, nothing is written, and exportStructure still returns a stream over the empty
    // file.
    if (monitor.isCanceled()) {
      return;
    }
    
    // Do the java generation
    genMainClass(rootElem, mainClassName, w, monitor);
    if (monitor.isCanceled()) {
      return;
    }
  }
  
  /**
   * Preprocess the data structure to create the inner classes.
   * @param rootElem
   * @param monitor 
   */
  private Map<StructNode, String> plan(ElemNode rootElem, SubMonitor monitor) {
    Map<StructNode, String> _structToClassName = new HashMap<>();
    
    // Each planChild call adds one unit per element it visits, nested ones included. For example,
    // a root with two leaves and one sequence holding three leaves gives 2 + 1 + 3 = 6.
    int workUnits = 0;
    for (int i = 0; i < rootElem.getChildCount(); i++) {
      workUnits = planChild((ElemNode) rootElem.getChildAt(i), workUnits, monitor);
    }

    // Sets the amount of work that genChild's and genMainClass's worked(1) calls draw down.
    monitor.setWorkRemaining(workUnits);
    return _structToClassName;
  }
  
  private int planChild(ElemNode elem, int workUnits, SubMonitor monitor) {
    if (monitor.isCanceled()) {
      return workUnits;
    }
    
    // Group types: 2 is a choice, 1, 3 and 6 are groups
    switch (elem.getGroupType()) {
      case ElemNode.GROUP_SEQUENCE:
      case ElemNode.GROUP_ALL:
      case ElemNode.GROUP_MAP:
        workUnits = planGroup(elem, workUnits, monitor);
        break;
      case ElemNode.GROUP_CHOICE:
        workUnits = planChoice(elem, workUnits, monitor);
        break;
      default:
        // Nothing
        break;
    }
    
    workUnits++;
    
    return workUnits;
  }
  
  private int planChoice(ElemNode choiceElem, int workUnits, SubMonitor monitor) {
    for (int i = 0; i < choiceElem.getChildCount(); i++) {
      workUnits = planChild((ElemNode) choiceElem.getChildAt(i), workUnits, monitor);
    }

    return workUnits;
  }
    
  private int planGroup(ElemNode groupElem, int workUnits, SubMonitor monitor) {
    // We don't need to generate anything at this point if we can reuse one of the inherited classes.
    if (isNonModifiedInherited(groupElem)) {
      StructNode inhStruct = groupElem.getInheritsFrom();
      
      // We've already processed this one
      if (_structToClassName.containsKey(inhStruct)) {
        return workUnits;
      }
      
      ElemNode inhNode = inhStruct.getRootElem();
      String innerClassName = createClassName(inhNode.getName(), inhNode);
      _structToClassName.put(inhStruct, innerClassName);
    }
    
    for (int i = 0; i < groupElem.getChildCount(); i++ ) {
      workUnits = planChild((ElemNode) groupElem.getChildAt(i), workUnits, monitor);
    }
    
    return workUnits;
  }
  
  private boolean isNonModifiedInherited(ElemNode elem) {
    if (elem.hasInheritsFrom() && !elem.isDifferentFromInherited()) {
      return true;
    }
    return false;
  }

  private boolean hasUseChildrenOf(ElemNode tdmNode) {
    if (tdmNode.getUseChildrenOf() != null) {
      return true;
    }
    return false;
  }

  private void genMainClass(ElemNode elem, String className, PrintWriter w, SubMonitor monitor) {
    int indent = 0;
    // The package line and a blank line are written only when a package name is set.
    if (_packageName != null && !_packageName.isEmpty()) {
      formatLine(String.format(PACKAGE_DECLARATION, _packageName), w, indent);
      w.println();
    }

    addImports(w, indent);
    
    addClassAnnotations(elem, className, w, indent);
    
    formatLine(String.format(ROOT_CLASS_DECLARATION, className), w, indent);
    
    // The root's fields are indented one level and get a fresh field-name set.
    genContent(elem, new HashSet<>(), w, INDENT_SPACES, monitor);
    
    // Go through inner classes that were created
    for (Map.Entry<StructNode, String> entry : _structToClassName.entrySet()) {
      if (monitor.isCanceled()) {
        return;
      }

      genInnerClass(entry.getKey().getRootElem(), entry.getValue(), w, INDENT_SPACES, monitor);
    }
    
    formatLine(String.format(CLOSING_BRACKET), w, indent);
    
    monitor.worked(1);
  }
  
  private void genInnerClass(ElemNode elem, String className, PrintWriter w, int indent, SubMonitor monitor) {
    formatLine(String.format(INNER_CLASS_DECLARATION, className), w, indent);
    genContent(elem, new HashSet<>(), w, indent + INDENT_SPACES, monitor);
    formatLine(String.format(CLOSING_BRACKET), w, indent);
  }

  private void genContent(ElemNode elem, Set<String> fieldNames, PrintWriter w, int indent, SubMonitor monitor) {
    for (int i = 0; i < elem.getChildCount(); i++) {
      if (monitor.isCanceled()) {
        return;
      }
      ElemNode childElem = (ElemNode) elem.getChildAt(i);
      genChild(childElem, fieldNames, w, indent, monitor);
    }
  } 
  
  private void genChild(ElemNode elem, Set<String> fieldNames, PrintWriter w, int indent, SubMonitor monitor) {
    if (monitor.isCanceled()) {
      return;
    }
        
    monitor.subTask(elem.toString());
        
    // The order of checks matters. An attributes node becomes attribute fields. Choice groups and
    // invisible elements are flattened, so their children become fields of the current class and
    // share its field-name set. Other groups, and elements that reuse another element's children,
    // become class-typed fields. Everything else becomes a primitive field.
    if (ElemNode.isAttributes(elem)) {
      genAttributes(elem, fieldNames, w, indent);
    } else if (elem.getGroupType() == ElemNode.GROUP_CHOICE) {
      genContent(elem, fieldNames, w, indent, monitor);
    } else if (!elem.isVisible()) {
      genContent(elem, fieldNames, w, indent, monitor);
    } else if (elem.getGroupType() != ElemNode.GROUP_NONE) {
      genGroup(elem, fieldNames, w, indent, monitor);
    } else if(hasUseChildrenOf(elem)) {
      genGroup(elem, fieldNames, w, indent, monitor);
    } else {
      genPrimitive(elem, fieldNames, w, indent);
    }
    
    monitor.worked(1);
  }

  private void genGroup(ElemNode groupElem, Set<String> fieldNames, PrintWriter w, int indent, SubMonitor monitor) {
    // Unchanged inherited groups use the class reserved during planning, and use-children-of
    // groups use the target element's class. Only the remaining groups get their own nested class,
    // written just before the field.
    if (isNonModifiedInherited(groupElem)) {
      String className = _structToClassName.get(groupElem.getInheritsFrom());
      addField(groupElem, className, fieldNames, w, indent);
      
    } else if(hasUseChildrenOf(groupElem)) {
      String className = _elemToClassName.get(groupElem.getUseChildrenOf());
      addField(groupElem, className, fieldNames, w, indent);      
      
    } else {      
      // Create a subclass
      String className = createClassName(groupElem.getName(), groupElem);
      genInnerClass(groupElem, className, w, indent, monitor);      
      // Pops this group's name, so the stack again holds only the enclosing names. Nested names
      // pushed inside genInnerClass have already been popped by their own genGroup calls.
      _classNames.pop();
      
      addField(groupElem, className, fieldNames, w, indent);
    }
  }
  
  private void genPrimitive(ElemNode primElem, Set<String> fieldNames, PrintWriter w, int indent) {
    String fieldType = getJavaTypeName(primElem);

    // A value element whose first child is an attributes node becomes a wrapper class instead of a
    // plain field.
    if (hasAttributes(primElem)) {
      wrapPrimitiveWithAttributes(primElem, fieldType, fieldNames, w, indent);
    } else {
      addField(primElem, fieldType, fieldNames, w, indent);
    }
  }

  private void genAttributes(ElemNode attrsElem, Set<String> fieldNames, PrintWriter w, int indent) {
    for (int i = 0; i < attrsElem.getChildCount(); i++) {
      ElemNode attrElem = (ElemNode) attrsElem.getChildAt(i);
      addXmlAttributeAnnotations(attrElem, w, indent);
      String fieldType = getJavaTypeName(attrElem);
      addField(attrElem, fieldType, fieldNames, w, indent);
    }
  }

  private void wrapPrimitiveWithAttributes(ElemNode primElem, String fieldType, Set<String> fieldNames, PrintWriter w, int indent) {
    addXmlAttributesWrapperAnnotations(primElem, w, indent);

    // Add new wrapper class whose "content" field carries the element value
    String className = JavaUtils.fixJavaClassName(primElem.getName());
    className = String.format(ATTRIBUTES_WRAPPER_DECLARATION, className);
    
    formatLine(String.format(INNER_CLASS_DECLARATION, className), w, indent);
    // The wrapper gets its own field-name set. Its first child is the attributes node that
    // hasAttributes checked.
    genAttributes((ElemNode) primElem.getChildAt(0), new HashSet<>(), w, indent + INDENT_SPACES);
    addFieldContent("content", fieldType, w, indent + INDENT_SPACES);
    formatLine(String.format(CLOSING_BRACKET), w, indent);
    
    // Add field to the class
    addField(primElem, className, fieldNames, w, indent);
  }
  
  private boolean hasAttributes(ElemNode elem) {
    if (elem.getChildCount() > 0 && ElemNode.isAttributes((RuntimeElemNode) elem.getChildAt(0))) {
      return true;
    }
    return false;
  }

  private void addField(ElemNode elem, String fieldType, Set<String> fieldNames, PrintWriter w, int indent) {
    if (elem.isArray()) {
      addArrayField(elem, fieldType, fieldNames, w, indent);
    } else {
      addSimpleField(elem, fieldType, fieldNames, w, indent);
    }
  }

  private void addSimpleField(ElemNode elem, String fieldType, Set<String> fieldNames, PrintWriter w, int indent) {    
    addFieldAnnotations(elem, w, indent);
    addFieldContent(elem, fieldType, fieldNames, w, indent);
  }

  private void addArrayField(ElemNode elem, String fieldType, Set<String> fieldNames, PrintWriter w, int indent) {
    addArrayAnnotations(elem, w, indent);
    // Lists need reference types, so for example int becomes java.util.List<Integer>, while String
    // stays java.util.List<String>.
    addFieldContent(elem, String.format(ARRAY_DECLARATION, box(fieldType)), fieldNames, w, indent);
  }

  private void addFieldContent(ElemNode elem, String fieldType, Set<String> fieldNames, PrintWriter w, int indent) {
    String fieldName = createFieldName(elem.getName(), fieldNames);
    addFieldContent(fieldName, fieldType, w, indent);
  }
  
  /**
   * For example, a field "name" of type String yields "private String name;", then getName()
   * returning name and setName(String name) assigning this.name, each closed by its own bracket.
   */
  private void addFieldContent(String fieldName, String fieldType, PrintWriter w, int indent) {
    String propertyName = upperCaseFirst(fieldName);
    String javaFieldName = fieldName;
    formatLine(String.format(FIELD_DECLARATION, fieldType, javaFieldName), w, indent);
    formatLine(String.format(GETTER_LINE_1, fieldType, propertyName), w, indent);
    formatLine(String.format(GETTER_LINE_2, javaFieldName), w, indent);
    formatLine(String.format(CLOSING_BRACKET), w, indent);
    formatLine(String.format(SETTER_LINE_1, propertyName, fieldType, javaFieldName), w, indent);
    formatLine(String.format(SETTER_LINE_2, javaFieldName, javaFieldName), w, indent);
    formatLine(String.format(CLOSING_BRACKET), w, indent);
  }
  
  private String box(String fieldType) {
    String boxed = BOXED.get(fieldType);
    return (boxed == null) ? fieldType : boxed;
  }
    
  private String createClassName(String proposedName, ElemNode elem) {
    String initialClassName = Util.fixJavaKeyword(JavaUtils.fixJavaClassName(proposedName));
    String className = initialClassName;
    int i = 1;
    // For example, if "Order" and "Order_1" are already taken, the loop tries "Order_1" and then
    // settles on "Order_2".
    while (_classNames.contains(className)) {
      className = initialClassName + "_" + (i++);
    }
    _classNames.push(className);
    _elemToClassName.put(elem, className);
    return className;
  }
  
  private String createFieldName(String elemName, Set<String> fieldNames) {
    String javaName = JavaUtils.fixJavaFieldName(elemName);
    String initialFieldName = Util.fixJavaKeyword(lowerCaseFirst(javaName));
    String fieldName = initialFieldName;
    int i = 1;
    // For example, a second element named "Name" becomes "name" after lower-casing, finds it taken
    // and gets "name_1". The set is per class, so equal names in different classes do not clash.
    while (fieldNames.contains(fieldName)) {
      fieldName = initialFieldName + "_" + (i++);
    }
    fieldNames.add(fieldName);
    return fieldName;
  }
  
  private String getJavaTypeName(ElemNode primElem) {
    Class<?> c = Types.typeToJavaClass(primElem.getDataType());

    // java.lang types use their simple name, so String gives "String". Primitive classes such as
    // int fall through both checks to getName, which gives "int".
    if (c.getTypeName().startsWith("java.lang")) {
      return c.getSimpleName();
    }

    if (c.isArray()) {
      return c.getTypeName();
    }

    // Date and time types (30, 31, 32) map to java.time classes
    if (primElem.getDataType() == 30) {
      if (_mapDateTimeTolocalDateTime) {
        return "java.time.LocalDateTime";
      }
      return "java.time.OffsetDateTime";
      
    } else if (primElem.getDataType() == 31) {
      return "java.time.LocalDate";
      
    } else if (primElem.getDataType() == 32) {
      return "java.time.LocalTime";
    }
    
    // Any other class is written fully qualified, such as java.math.BigDecimal.
    return c.getName();
  }

  public void formatLine(String content, PrintWriter w, int indent) {
    // The indent is a count of spaces, not of levels.
    for (int i = 0; i < indent; i++) {
      w.append(' ');
    }
    w.append(content);
    w.println();
  }
  
  private String lowerCaseFirst(String s) {
    // Expects a non-empty string, because an empty one throws ArrayIndexOutOfBoundsException at
    // c[0]. upperCaseFirst has the same requirement.
    char[] c = s.toCharArray();
    c[0] = Character.toLowerCase(c[0]);
    return new String(c);
  }

  private String upperCaseFirst(String s) {
    char[] c = s.toCharArray();
    c[0] = Character.toUpperCase(c[0]);
    return new String(c);
  }

  public IPath fixFileLocation(IPath location, IPath destinationPath, String packageName) {
    // Drops everything up to and including the first "Structures" segment. For example, location
    // /ws/proj/Structures/sub with destination /ws gives proj/Structures/sub, then sub, and
    // finally /ws/sub/ with the package name appended.
    IPath relativeLocation = location.makeRelativeTo(destinationPath);
    for (int i = 0; i < relativeLocation.segmentCount(); i++) {
      if ("Structures".equals(relativeLocation.segment(i))) {
        relativeLocation = relativeLocation.removeFirstSegments(i + 1);
        break;
      }
    }
    return destinationPath.append(relativeLocation).append(packageName);
  }
  
  public String fixFilePath(IFile file) {
    // The result is the file name without its extension, passed through fixJavaClassName and
    // followed by ".java".
    String newPath = BaseTypeNode.removeExtensionStatic(file.getName());
    // fixJavaClassName is applied to the name first, then the .java extension is appended.
    newPath = JavaUtils.fixJavaClassName(newPath);
    newPath = newPath + ".java";
    return newPath;
  }
  
  public abstract T self();

  public String getPackageName() {
    return _packageName;
  }

  public T setPackageName(String packageName) {
    this._packageName = packageName;
    return self();
  }
  
  public boolean isMapDateTimeTolocalDateTime() {
    return _mapDateTimeTolocalDateTime;
  }

  public T setMapDateTimeTolocalDateTime(boolean mapDateTimeTolocalDateTime) {
    this._mapDateTimeTolocalDateTime = mapDateTimeTolocalDateTime;
    return self();
  }
  
}
