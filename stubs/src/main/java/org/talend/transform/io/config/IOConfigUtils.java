// Stand-in for the maker's IO library (org.talend.transform.io.config), which can't be had; written from this project's callers.
package org.talend.transform.io.config;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Builds element configs, and writes and reads the IO configurations as plain JSON: one member per
 * set field, named like the field without its leading underscore, enums by name, nulls left out.
 */
public final class IOConfigUtils {

    private static final FieldNamingStrategy NAMING = f -> f.getName().replaceFirst("^_", "");

    private static final Gson GSON = new GsonBuilder().setFieldNamingStrategy(NAMING)
            .disableHtmlEscaping().setPrettyPrinting().create();

    private IOConfigUtils() {
    }

    public static ElementIOConfig buildElementIOConfig(String schemaAsString, RepConfigBase<?> repConfig,
            String factoryClassName, String url, boolean appendToFile, String recordElementPath,
            String streamElementPath) {
        ElementIOConfig.Builder builder = ElementIOConfig.newBuilder().setSchemaAsString(schemaAsString)
                .setRepConfig(repConfig).setFactoryClass(factoryClassName)
                .setRecordElementPath(recordElementPath).setStreamElementPath(streamElementPath);
        // The append flag only means something for a url.
        if (url != null) {
            builder.setUrl(url).setAppendToFile(appendToFile);
        }
        return builder.build();
    }

    /** Writes an IO configuration (IOConfig, NextMapConfig, XQueryRunConfig, a rep config). */
    public static String toJson(Object config) {
        return GSON.toJson(config);
    }

    /**
     * Reads a configuration written by toJson. The rep config of an element comes back as a map of
     * its members, since its type is not written.
     */
    public static <C> C fromJson(String json, Class<C> type) {
        return GSON.fromJson(json, type);
    }
}
