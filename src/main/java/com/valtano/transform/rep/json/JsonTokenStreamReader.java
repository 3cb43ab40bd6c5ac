package com.valtano.transform.rep.json;

import com.valtano.transform.rep.Messages;
import com.valtano.transform.rep.json.tokener.JSONException;
import com.valtano.transform.rep.json.tokener.JSONObject;
import com.valtano.transform.rep.json.tokener.JSONTokener;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.func.LimitedReader;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;
import org.xml.sax.SAXException;

/**
 * This class reads a JSON object from a source character reader, guided by an Avro schema, and
 * records the positions of its elements in a location cache.
 */
public class JsonTokenStreamReader extends AbstractJsonReader {

  private JsonLocationCache locationCache;

  private Schema avroSchema;

  private final MapExecutionContextInternal _ec;

  /**
   * Construct a JSON SAX Parser with limiting ability
   * 
   * @param ec
   *          execution context to deal with limiting and exceptions
   * @param ioRuntime
   *          io runtime to operate on source
   */
  public JsonTokenStreamReader(final MapExecutionContextInternal ec, IoRuntime ioRuntime,
      Schema schema) {
    super(ec, ioRuntime);
    _ec = ec;
    this.avroSchema = schema;
  }

  public void setLocationCache(JsonLocationCache locationCache) {
    this.locationCache = locationCache;
  }

  /**
   * -1 means no limit. Only a test context with a non-negative maxInputCharacters sets one, and 0
   * is a valid limit.
   */
  protected long getReaderLimit() {
    long limit = -1;
    if (_ec.getTestContext() != null) {
      int maxInputCharacters = _ec.getTestContext().getMaxInputCharacters();
      if (maxInputCharacters >= 0) {
        limit = maxInputCharacters;
      }
    }
    return limit;
  }

  protected JSONTokener createJsonTokener() {
    Reader jsonTokenerReader = _reader;
    long limit = getReaderLimit();
    if (limit >= 0) {
      jsonTokenerReader = new LimitedReader(_reader, limit, _ec);
    }
    return new JSONTokener(jsonTokenerReader);
  }

  /**
   * Parses the document text as a JSON object and records the element positions in the location cache.
   * 
   * @throws IOException
   * @throws SAXException
   */
  @Override
  public void parseSubclass() throws IOException, SAXException {
    JSONTokener x = createJsonTokener();
    // The root object is named after the schema's original name. It has no chosen alternative (-1)
    // and no key positions.
    readJsonObject(x, AvroSchemaUtils.getOriginalName(avroSchema), avroSchema, -1, null);
  }

  /**
   * This overload does not call updatePosition, so the element starts at the last recorded
   * position. readValueObject relies on this after it updates the position before reading the
   * scalar.
   */
  protected void startJsonElement(JsonElementType type, String elementName, final Schema schema,
      int alternativeIndex, JsonLocationCache.Positions keyPositions) throws SAXException, IOException {
    locationCache.startWrite(type, elementName, schema, alternativeIndex, keyPositions);
  }

  /**
   * The position is updated first so the start is recorded where the element begins.
   */
  protected void startJsonElement(JsonElementType type, JSONTokener x, String elementName, final Schema schema,
      int alternativeIndex, JsonLocationCache.Positions keyPositions) throws SAXException, IOException {
    updatePosition(x);
    locationCache.startWrite(type, elementName, schema, alternativeIndex, keyPositions);
  }

  protected void endJsonElement(JsonElementType type, JSONTokener x, String elementName, final Schema schema)
      throws SAXException, IOException {
    updatePosition(x);
    locationCache.endWrite(type, elementName);
  }

  /**
   * Key positions bracket the key token. Start is taken before the key is read and end after it.
   */
  protected JsonLocationCache.Positions startKeyPositions(JSONTokener x) {
    JsonLocationCache.Positions keyPositions = new JsonLocationCache.Positions();
    keyPositions.start((int)x.getCurPosition().getLine(), (int)x.getCurPosition().getCol());
    return keyPositions;
  }

  protected void endKeyPositions(JSONTokener x, JsonLocationCache.Positions keyPositions) {
    keyPositions.end((int)x.getCurPosition().getLine(), (int)x.getCurPosition().getCol());
  }

  /**
   * Trims the key and replaces each space with an underscore, for example " first name " becomes
   * "first_name". Tabs and other whitespace inside the key are kept.
   */
  protected String validateKey(String key) {
    return key.trim().replaceAll(" ", "_");
  }

  /**
   * Reads and processes a JSON Object into a sequence of key/value SAX events.
   * 
   * @param x
   *          the JSONTokener
   * @throws JSONException
   *           if a parsing error occurs
   * @throws SAXException
   *           if a SAX error occurs
   * @throws IOException
   *           if an I/O error occurs
   */
  protected void readJsonObject(JSONTokener x, String name, final Schema schema, int alternativeIndex,
      JsonLocationCache.Positions keyPositions) throws JSONException, SAXException, IOException {
    startJsonElement(JsonElementType.OBJECT, x, name, schema, alternativeIndex, keyPositions);

    char c;
    String key;
    Schema memberSchema = null;
    int memberAlternativeIndex = -1;

    JsonLocationCache.Positions memberKeyPositions = null;
    // Looping from '{' to '}'
    c = x.nextClean('{');
    while (true) {
      c = x.nextClean();
      switch (c) {
      case '}':
        endJsonElement(JsonElementType.OBJECT, x, name, schema);
        return;
      default:
        // Not looking at a single character, so back up to inspect the field
        x.back();

        memberKeyPositions = startKeyPositions(x);
        key = validateKey(x.nextValue().toString());
        endKeyPositions(x, memberKeyPositions);

        if (AvroSchemaUtils.isChoice(schema)) {
          // Record and Map cases
          if (AvroSchemaUtils.hasType(schema, Schema.Type.RECORD, true)) {
            memberAlternativeIndex = -1;
            int numberOfRecord = AvroSchemaUtils.getNumberOfRecord(schema);
            // With exactly one record in the union, the first record that has a field named by the
            // key is chosen. Otherwise the key is matched against record names.
            if (numberOfRecord == 1) {
              // There is only the one record in the union, then it could be a non-avro structure
              // Assume it is OK when it has the value
              memberAlternativeIndex = getAlternativeSchemaIndexFromFieldName(schema, key);
            }
            if (memberAlternativeIndex < 0) {
              // Search names of records
              memberAlternativeIndex = getAlternativeSchemaIndexFromRecordName(schema, key);
            }
          } else if (AvroSchemaUtils.hasType(schema, Schema.Type.MAP, true)) {
            // A map union uses its first MAP alternative whatever the key.
            memberAlternativeIndex = getAlternativeSchemaIndex(schema, Schema.Type.MAP);
          } else {
            // A union with no record or map alternative cannot hold a JSON object.
            throw new IllegalStateException(Messages.JsonTokenStreamReader_InvalidSchemaForJsonObject);
          }

          memberSchema = AvroSchemaUtils.getAlternativeByIndex(schema, memberAlternativeIndex);
        } else {
          memberSchema = getMemberSchema(schema, key);
        }

        c = x.nextClean(':');

        readJsonObjectMember(x, memberSchema, key, memberAlternativeIndex, memberKeyPositions);

        // Pairs are separated by ,
        c = x.nextClean();
        switch (c) {
        // A comma just returns to the loop head, so a trailing comma before '}' is accepted.
        case ',':
          break;
        case '}':
          // pop back to allow the exit case above
          x.back();
          break;
        default:
          throw x.syntaxError(
              Messages.bind(Messages.JsonTokenStreamReader_JsonObjectSyntaxError, Character.valueOf(c)));
        }
      }
    }
  }

  /**
   * Record: the named field's schema, and an unknown key throws. Map: the value schema. Array: the
   * element schema. Any other schema gives null.
   */
  protected Schema getMemberSchema(Schema schema, String memberKey) {
    Schema memberSchema = null;

    if (AvroSchemaUtils.isRecord(schema, true)) {
      Schema.Field field = retrieveField(schema, memberKey);
      if (field == null) {
        // Field does not exist within schema
        throw new IllegalStateException(
            Messages.bind(Messages.JsonTokenStreamReader_UnknownFieldInStructure, memberKey));
      }
      memberSchema = field.schema();
    } else if (AvroSchemaUtils.isMap(schema, true)) {
      memberSchema = AvroSchemaUtils.getSchemaOfMapValue(schema);
    } else if (AvroSchemaUtils.isArray(schema, true)) {
      // This is the case of MIXED members
      memberSchema = AvroSchemaUtils.getSchemaOfArrayElement(schema);
    }

    return memberSchema;
  }

  /**
   * Returns the index of the first record alternative that has the field, or -1. Non-record
   * alternatives are skipped.
   */
  protected int getAlternativeSchemaIndexFromFieldName(Schema unionSchema, String fieldName) {
    int alternativeIndex = -1;

    List<Schema> alternatives = unionSchema.getTypes();
    for (int altIndex = 0; altIndex < alternatives.size(); altIndex++) {
      Schema alternative = alternatives.get(altIndex);

      if (AvroSchemaUtils.isRecord(alternative, true)) {
        Schema record = AvroSchemaUtils.getRecord(alternative);
        if (AvroSchemaUtils.hasField(record, fieldName)) {
          // The first match is the one
          alternativeIndex = altIndex;
          break;
        }
      }
    }

    return alternativeIndex;
  }

  /**
   * Exactly one record alternative may carry the name. No match, or two records with that name,
   * throws IllegalStateException because the choice would be ambiguous.
   */
  protected int getAlternativeSchemaIndexFromRecordName(Schema unionSchema, String recordName) {
    int alternativeIndex = -1;

    List<Schema> alternatives = unionSchema.getTypes();
    for (int altIndex = 0; altIndex < alternatives.size(); altIndex++) {
      Schema alternative = alternatives.get(altIndex);
      if (AvroSchemaUtils.isRecord(alternative, true)
          && AvroSchemaUtils.getOriginalName(alternative).equals(recordName)) {
        if (alternativeIndex != -1) {
          // Only one record of the given type is allowed, else cannot determine it
          alternativeIndex = -1;
          break;
        }
        alternativeIndex = altIndex;
      }
    }
    if (alternativeIndex < 0) {
      throw new IllegalStateException(Messages.bind(Messages.JsonTokenStreamReader_InvalidAlternativeInStructure,
          new Object[] { JsonElementType.OBJECT, recordName }));
    }
    return alternativeIndex;
  }

  /**
   * Union order decides, not the order of types. For example, types INT, LONG against a union of
   * null, long and int give 1.
   */
  protected int getAlternativeSchemaIndex(Schema unionSchema, Schema.Type... types) {
    List<Schema> alternatives = unionSchema.getTypes();
    for (int altIndex = 0; altIndex < alternatives.size(); altIndex++) {
      Schema alternative = alternatives.get(altIndex);
      Schema.Type altType = alternative.getType();
      for (Schema.Type type : types) {
        if (type == altType) {
          return altIndex;
        }
      }
    }
    return -1;
  }

  /**
   * Handle reading JSON values, checking for mixed data
   * 
   * @param x
   * @param memberSchema
   * @param memberKey
   * @param alternativeIndex
   * @throws SAXException
   * @throws IOException
   */
  protected void readJsonObjectMember(JSONTokener x, Schema memberSchema, String memberKey, int alternativeIndex,
      JsonLocationCache.Positions keyPositions) throws SAXException, IOException {
    // Dispatches on the first non-blank character. back() pushes it back so each reader sees its
    // own opening character.
    char c = x.nextClean();
    switch (c) {
    case '"':
      // A string JsonElementType, write it and advance past the string end
      x.back();
      readValueString(x, memberKey, memberSchema, alternativeIndex, keyPositions);
      break;
    case '[':
      // An array of JSON values
      x.back();
      readJsonArray(x, memberKey, memberSchema, alternativeIndex, keyPositions);
      break;
    case '{':
      // Start a nested JSON object
      x.back();
      readJsonObject(x, memberKey, memberSchema, alternativeIndex, keyPositions);
      break;
    default:
      // some other object type, advance to the next token
      x.back();
      readValueObject(x, memberKey, memberSchema, alternativeIndex, keyPositions);
    }
  }

  protected void readJsonArray(JSONTokener x, String name, final Schema schema, int alternativeIndex,
      JsonLocationCache.Positions keyPositions) throws SAXException, IOException {
    // For a union the first ARRAY alternative supplies the element schema. Start and end still
    // record the union schema with that alternative index.
    Schema arraySchema = schema;
    if (AvroSchemaUtils.isChoice(schema)) {
      alternativeIndex = getAlternativeSchemaIndex(schema, Schema.Type.ARRAY);
      if (alternativeIndex < 0) {
        throw new IllegalStateException(Messages.bind(Messages.JsonTokenStreamReader_InvalidAlternativeInStructure,
            new Object[] { JsonElementType.ARRAY, name }));
      }
      arraySchema = AvroSchemaUtils.getAlternativeByIndex(schema, alternativeIndex);
    }

    startJsonElement(JsonElementType.ARRAY, x, name, schema, alternativeIndex, keyPositions);

    char c = x.nextClean('[');
    while (true) {
      c = x.nextClean();
      switch (c) {
      // Commas are skipped wherever they appear, so "[,1,,2]" yields two elements.
      case ',':
        // Array values are separated by ,
        continue;
      case ']':
        endJsonElement(JsonElementType.ARRAY, x, name, schema);
        return;
      default:
        x.back();
        readJsonArrayElement(x, name, arraySchema, alternativeIndex);
      }
    }
  }

  protected void readJsonArrayElement(JSONTokener x, String name, final Schema schema, int alternativeIndex)
      throws SAXException, IOException {
    // Avro throws here when the schema is not an array.
    Schema arrayElementType = schema.getElementType();
    char c = x.nextClean();
    switch (c) {
    case '"':
      // A string JsonElementType, write it and advance past the string end
      x.back();
      // Array elements have no key, so no key positions are passed.
      readValueString(x, name, arrayElementType, alternativeIndex, null);
      break;
    case '[':
      // An array of JSON values
      x.back();
      readJsonArray(x, name, arrayElementType, alternativeIndex, null);
      break;
    case '{':
      // Start a nested JSON object
      x.back();
      readJsonObject(x, name, arrayElementType, alternativeIndex, null);
      break;
    default:
      // some other object type, advance to the next token
      x.back();
      readValueObject(x, name, arrayElementType, alternativeIndex, null);
    }
  }

  private void readValueString(JSONTokener x, String name, final Schema schema, int alternativeIndex,
      JsonLocationCache.Positions keyPositions) throws SAXException, IOException {
    int altIndex = alternativeIndex;
    if (AvroSchemaUtils.isChoice(schema)) {
      altIndex = getAlternativeSchemaIndex(schema, Schema.Type.STRING);
      if (altIndex < 0) {
        throw new IllegalStateException(Messages.bind(Messages.JsonTokenStreamReader_InvalidAlternativeInStructure,
            new Object[] { JsonElementType.STRING, name }));
      }
    }
    startJsonElement(JsonElementType.STRING, x, name, schema, altIndex, keyPositions);

    // nextClean consumes the opening quote and nextString reads through the closing one.
    x.nextClean();
    x.nextString('"');

    endJsonElement(JsonElementType.STRING, x, name, schema);
  }

  private void readValueObject(JSONTokener x, String name, final Schema schema, int alternativeIndex,
      JsonLocationCache.Positions keyPositions) throws SAXException, IOException {
    // The position is taken before the token is read. The start calls below pass no tokener so
    // this position is kept, and end records the position after the token.
    updatePosition(x);

    char c = x.nextClean();
    String string = x.nextObject(c);
    Object obj = JSONObject.stringToValue(string);
    boolean isNull = JSONObject.NULL.equals(obj);
    String value = obj.toString();
    // Any non-null value other than exactly "true" or "false" is classified as NUMBER.
    JsonElementType valueType = getJsonElementType(value);

    int altIndex = alternativeIndex;
    // Null values skip alternative selection and keep the incoming alternativeIndex.
    if (AvroSchemaUtils.isChoice(schema) && !isNull) {
      Schema.Type valueSchemaType = null;
      if (valueType == JsonElementType.NUMBER) {
        valueSchemaType = AvroSchemaUtils.getPrimitiveType(value);
      } else {
        valueSchemaType = Schema.Type.BOOLEAN;
      }
      altIndex = getAlternativeSchemaIndex(schema, getCompatibleTypes(valueSchemaType));
      if (altIndex < 0) {
        throw new IllegalStateException(Messages.bind(Messages.JsonTokenStreamReader_InvalidAlternativeInStructure,
            new Object[] { valueType, name }));
      }
    }

    if (isNull) {
      startJsonElement(JsonElementType.NULL, null, name, schema, altIndex, keyPositions);

      endJsonElement(JsonElementType.NULL, x, name, schema);
    } else {
      startJsonElement(valueType, null, name, schema, altIndex, keyPositions);

      endJsonElement(valueType, x, name, schema);
    }
  }

  /**
   * These are widenings. INT accepts int, long, float or double alternatives, LONG accepts long or
   * double, and FLOAT accepts float or double. For example, 5 in a union of double then int picks
   * index 0, the double.
   */
  protected Schema.Type[] getCompatibleTypes(Schema.Type type) {
    Schema.Type[] compatibleTypes = null;

    switch (type) {
    case INT:
      compatibleTypes = new Schema.Type[] { Schema.Type.INT, Schema.Type.LONG, Schema.Type.FLOAT, Schema.Type.DOUBLE };
      break;
    case LONG:
      compatibleTypes = new Schema.Type[] { Schema.Type.LONG, Schema.Type.DOUBLE };
      break;
    case FLOAT:
      compatibleTypes = new Schema.Type[] { Schema.Type.FLOAT, Schema.Type.DOUBLE };
      break;
    default:
      compatibleTypes = new Schema.Type[] { type };
      break;
    }
    return compatibleTypes;
  }

  protected Schema.Field retrieveField(Schema schema, String name) {
    Schema record = AvroSchemaUtils.getRecord(schema);
    return AvroSchemaUtils.getFieldByName(record, name);
  }

  protected JsonElementType getJsonElementType(String value) {
    // Is it a number?
    boolean isNumber = true;
    if ("true".equals(value) || "false".equals(value)) {
      isNumber = false;
    }

    if (isNumber) {
      return JsonElementType.NUMBER;
    }
    return JsonElementType.BOOLEAN;
  }

}
