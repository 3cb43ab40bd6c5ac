package com.valtano.transform.rep.java;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.ConverterLookup;
import com.thoughtworks.xstream.core.ReferenceByIdMarshaller;
import com.thoughtworks.xstream.core.SequenceGenerator;
import com.thoughtworks.xstream.core.util.ObjectIdDictionary;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

import java.util.Stack;

/**
 * This class has been modified to write out the object even if it has already
 * been referenced. It keeps track of the objects that are currently on the
 * stack (being marshalled) and if an object is seen that is still being
 * marshalled we use the object's ID and write the reference instead of the
 * full object.
 */
public class ReferenceByIdCopyMarshaller extends ReferenceByIdMarshaller {
  /**
   * Items whose marshal call is still running. Push comes before converter.marshal and pop after
   * it, so this mirrors the current nesting. Membership is checked by identity, not equals().
   */
  private Stack        _itemStack = new Stack();

  // The ids given so far (XStream keeps its own private)
  private final ObjectIdDictionary references = new ObjectIdDictionary();

  public ReferenceByIdCopyMarshaller(final HierarchicalStreamWriter writer, final ConverterLookup converterLookup,
      final Mapper mapper, ReferenceByIdMarshaller.IDGenerator block) {
    super(writer, converterLookup, mapper, block);
  }

  public ReferenceByIdCopyMarshaller(final HierarchicalStreamWriter writer, final ConverterLookup converterLookup,
      final Mapper mapper) {
    this(writer, converterLookup, mapper, new SequenceGenerator(1));
  }

  /**
   * Immutable value types and arrays are always written in full and never get an id. Any other
   * object is written in full every time it appears, except when it turns up inside its own
   * marshalling. There it becomes a reference.
   */
  public void convert(Object item, Converter converter) {
    final Class type = item.getClass();

    if (getMapper().isImmutableValueType(type) || type.isArray()) {
      converter.marshal(item, writer, this);
    } else {

      // Check if the the object is still being marshalled, if so we need
      // to output a reference to it.
      if (isOnStack(item)) {
        // The item is on the stack, so the else branch already associated an id with it.
        Object existingReferenceKey = references.lookupId(item);
        String attributeName = getMapper().aliasForSystemAttribute("reference");
        // With no alias for the reference attribute, nothing is written for the back-reference.
        if (attributeName != null) {
          writer.addAttribute(attributeName, existingReferenceKey.toString());
        }

      } else {
        // An object that was already marshalled keeps its first id. Only a new object gets a fresh
        // key.
        Object existingReferenceKey = references.lookupId(item);
        if (existingReferenceKey == null) {
          existingReferenceKey = createReferenceKey(null, item);
          references.associateId(item, existingReferenceKey);
        }
        fireValidReference(existingReferenceKey);

        // The pop is not in a finally. If marshal throws, the item stays on the stack.
        _itemStack.push(item);
        converter.marshal(item, writer, this);
        _itemStack.pop();

      }
    }

  }

  private boolean isOnStack(Object item) {
    for (int i = 0; i < _itemStack.size(); i++) {
      if (_itemStack.get(i) == item) {
        return true;
      }
    }
    return false;
  }

}
