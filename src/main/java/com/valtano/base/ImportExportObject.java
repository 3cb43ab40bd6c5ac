package com.valtano.base;

import java.io.IOException;

import org.eclipse.core.resources.IProject;

/**
 * An object that can be written by and read back through an {@link ImportExportContext}. Import
 * first calls doImportProperties, then doImportObjects, and at the very end of a file
 * doImportEnd.
 */
public interface ImportExportObject
{
    void doExport(ImportExportContext context) throws IOException;

    void doImportProperties(ImportExportContext context) throws IOException;

    void doImportObjects(ImportExportContext context) throws IOException;

    void doImportEnd(ImportExportContext context) throws IOException;

    String getName();

    /** Children including those kept while deleted; these are the ones exported. */
    int getAllChildCount();

    ImportExportObject getAllChildAtIE(int index);

    int getChildCount();

    ImportExportObject getChildAtIE(int index);

    boolean isIgnoreSetDirty();

    /** True for a main node stored as its own file; other files refer to it by path. */
    boolean isReposNode();

    boolean startIgnoreSetDirty();

    void endIgnoreSetDirty(boolean prevIgnore);

    BaseTypeNode getBaseTypeNode(ImportExportContext context);

    IProject getProjectNode();

    ReposDelegate getReposDelegate();
}
