/*
 * Holds the Avro settings of an element as a map keyed by fixed property names, and writes and
 * reads them through an import/export context. Setters store only values that differ from the
 * defaults and remove the key otherwise. Getters return the default when a key is absent, so the
 * map records only deviations while callers always see a value for the numeric and boolean
 * settings. Export and import handle the same eight properties in the same order.
 */
package com.valtano.transform.runtime;

import com.valtano.base.ImportExportContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AvroElemProps extends HashMap<String, Object>
{
    // names of Avro props
    public static final String AVRO_NAME = "avroName";

    public static final String AVRO_NAMESPACE = "avroNamespace";

    public static final String AVRO_JAVACLASS = "avroJavaClass";

    public static final String AVRO_NULL_POSITION = "avroNullPosition";

    public static final String AVRO_OPTIONAL_ARRAY = "avroOptionalArray";

    public static final String AVRO_ARRAY_DIMENSION = "avroArrayDimension";

    public static final String AVRO_ARRAY_OPTIONAL_ITEM = "avroArrayOptionalItem";

    public static final String AVRO_ARRAY_OPTIONAL_ITEM_NULL_POSITION =
        "avroArrayOptionalItemNullPosition";

    public static final int DEFAULT_NULL_POSITION = 0;

    public static final boolean DEFAULT_ARRAY_DIMENSION = false;

    public static final boolean DEFAULT_OPTIONAL_ARRAY = false;

    public static final boolean DEFAULT_ARRAY_OPTIONAL_ITEM = false;

    /**
     * Appends the eight property names in the order doExport writes them; the given list is added
     * to, not cleared.
     */
    public static void addPropNames(List<String> propNames)
    {
        propNames.add(AVRO_NAME);
        propNames.add(AVRO_NAMESPACE);
        propNames.add(AVRO_JAVACLASS);
        propNames.add(AVRO_NULL_POSITION);
        propNames.add(AVRO_OPTIONAL_ARRAY);
        propNames.add(AVRO_ARRAY_DIMENSION);
        propNames.add(AVRO_ARRAY_OPTIONAL_ITEM);
        propNames.add(AVRO_ARRAY_OPTIONAL_ITEM_NULL_POSITION);
    }

    /**
     * Numeric and boolean values are read through their getters, so an absent key is exported as
     * its default, for example a null position of 0.
     */
    public void doExport(ImportExportContext context) throws IOException
    {
        context.exportPropString(getAvroName(), AVRO_NAME);
        context.exportPropString(getAvroNamespace(), AVRO_NAMESPACE);
        context.exportPropString(getAvroJavaClass(), AVRO_JAVACLASS);
        context.exportPropInt(getAvroNullPosition(), AVRO_NULL_POSITION);
        context.exportPropBoolean(isAvroOptionalArray(), AVRO_OPTIONAL_ARRAY);
        context.exportPropBoolean(isAvroArrayDimension(), AVRO_ARRAY_DIMENSION);
        context.exportPropBoolean(isAvroArrayOptionalItem(), AVRO_ARRAY_OPTIONAL_ITEM);
        context.exportPropInt(getAvroArrayOptionalItemNullPosition(),
            AVRO_ARRAY_OPTIONAL_ITEM_NULL_POSITION);
    }

    /**
     * Each imported value goes through its setter, so a null value or one equal to its default
     * leaves the key absent.
     */
    public void doImportProperties(ImportExportContext context) throws IOException
    {
        setAvroName(context.importPropString(AVRO_NAME));
        setAvroNamespace(context.importPropString(AVRO_NAMESPACE));
        setAvroJavaClass(context.importPropString(AVRO_JAVACLASS));
        setAvroNullPosition(context.importPropInt(AVRO_NULL_POSITION));
        setAvroOptionalArray(context.importPropBoolean(AVRO_OPTIONAL_ARRAY));
        setAvroArrayDimension(context.importPropBoolean(AVRO_ARRAY_DIMENSION));
        setAvroArrayOptionalItem(context.importPropBoolean(AVRO_ARRAY_OPTIONAL_ITEM));
        setAvroArrayOptionalItemNullPosition(
            context.importPropInt(AVRO_ARRAY_OPTIONAL_ITEM_NULL_POSITION));
    }

    public String getAvroName()
    {
        return (String) get(AVRO_NAME);
    }

    public void setAvroName(String avroName)
    {
        putOrRemove(AVRO_NAME, avroName);
    }

    public String getAvroNamespace()
    {
        return (String) get(AVRO_NAMESPACE);
    }

    public void setAvroNamespace(String avroNamespace)
    {
        putOrRemove(AVRO_NAMESPACE, avroNamespace);
    }

    public String getAvroJavaClass()
    {
        return (String) get(AVRO_JAVACLASS);
    }

    public void setAvroJavaClass(String avroJavaClass)
    {
        putOrRemove(AVRO_JAVACLASS, avroJavaClass);
    }

    public Integer getAvroNullPosition()
    {
        // The cast fails if something other than an Integer was put under this key directly
        // through the map.
        Integer pos = (Integer) get(AVRO_NULL_POSITION);
        return pos == null ? DEFAULT_NULL_POSITION : pos.intValue();
    }

    public void setAvroNullPosition(Integer avroNullPosition)
    {
        // setAvroNullPosition(0) removes the key because 0 is the default, setAvroNullPosition(2)
        // stores 2, and null removes the key as well.
        putOrRemove(AVRO_NULL_POSITION, avroNullPosition, DEFAULT_NULL_POSITION);
    }

    public Boolean isAvroOptionalArray()
    {
        Boolean opt = (Boolean) get(AVRO_OPTIONAL_ARRAY);
        return opt == null ? DEFAULT_OPTIONAL_ARRAY : opt.booleanValue();
    }

    public void setAvroOptionalArray(Boolean opt)
    {
        // false and null both leave the key absent; only true is stored.
        putOrRemove(AVRO_OPTIONAL_ARRAY, opt, DEFAULT_OPTIONAL_ARRAY);
    }

    public Boolean isAvroArrayDimension()
    {
        Boolean opt = (Boolean) get(AVRO_ARRAY_DIMENSION);
        return opt == null ? DEFAULT_ARRAY_DIMENSION : opt.booleanValue();
    }

    public void setAvroArrayDimension(Boolean opt)
    {
        putOrRemove(AVRO_ARRAY_DIMENSION, opt, DEFAULT_ARRAY_DIMENSION);
    }

    public Boolean isAvroArrayOptionalItem()
    {
        Boolean opt = (Boolean) get(AVRO_ARRAY_OPTIONAL_ITEM);
        return opt == null ? DEFAULT_ARRAY_OPTIONAL_ITEM : opt.booleanValue();
    }

    public void setAvroArrayOptionalItem(Boolean opt)
    {
        putOrRemove(AVRO_ARRAY_OPTIONAL_ITEM, opt, DEFAULT_ARRAY_OPTIONAL_ITEM);
    }

    public Integer getAvroArrayOptionalItemNullPosition()
    {
        Integer pos = (Integer) get(AVRO_ARRAY_OPTIONAL_ITEM_NULL_POSITION);
        return pos == null ? DEFAULT_NULL_POSITION : pos.intValue();
    }

    public void setAvroArrayOptionalItemNullPosition(Integer avroNullPosition)
    {
        putOrRemove(AVRO_ARRAY_OPTIONAL_ITEM_NULL_POSITION, avroNullPosition, DEFAULT_NULL_POSITION);
    }

    /**
     * With a null default, any non-null value is stored and null removes the key, so a string
     * setting is either present or absent.
     */
    private void putOrRemove(String key, Object value)
    {
        putOrRemove(key, value, null);
    }

    private void putOrRemove(String key, Object value, Object defaultVal)
    {
        // The default is compared with equals, so an Integer 0 matches DEFAULT_NULL_POSITION after
        // autoboxing; the removal is skipped when nothing is stored.
        if (value != null && !value.equals(defaultVal))
        {
            put(key, value);
        }
        else if (get(key) != null)
        {
            remove(key);
        }
    }

    @Override
    public int hashCode()
    {
        // Delegates to HashMap, which hashes the entries, so maps that equals accepts as equal
        // also share a hash code.
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;

        AvroElemProps other = (AvroElemProps) obj;

        // Sizes are compared first so that a map holding extra keys cannot pass the entry-by-entry
        // check.
        if (other.size() != size())
            return false;

        for (Map.Entry<String, Object> entry : entrySet())
        {
            // A null value in this map matches either a missing key or a null value in the other.
            if (entry.getValue() == null)
            {
                if (other.get(entry.getKey()) != null)
                    return false;
            }
            else if (!entry.getValue().equals(other.get(entry.getKey())))
                return false;
        }

        return true;
    }

}
