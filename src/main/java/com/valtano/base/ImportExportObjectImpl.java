/*
 * Gives every ImportExportObject method an empty default, so a subclass overrides only what it
 * stores. Export and the three import steps do nothing, there are no children, the object is not a
 * repository node, has no type, project or repository delegate, and never suspends dirty marking.
 */
package com.valtano.base;

import java.io.IOException;

import org.eclipse.core.resources.IProject;

/**
 * A plain object (not a node) that is written and read through an {@link ImportExportContext}.
 * Subclasses export their values in doExport and read them back in doImportProperties and
 * doImportObjects.
 */
public class ImportExportObjectImpl implements ImportExportObject
{
    public ImportExportObjectImpl()
    {
    }

    @Override
    public void doExport(ImportExportContext context) throws IOException
    {
    }

    @Override
    public void doImportProperties(ImportExportContext context) throws IOException
    {
    }

    @Override
    public void doImportObjects(ImportExportContext context) throws IOException
    {
    }

    @Override
    public void doImportEnd(ImportExportContext context) throws IOException
    {
    }

    @Override
    public String getName()
    {
        // The runtime class's simple name, so a subclass named Foo reports Foo unless it overrides
        // this.
        return getClass().getSimpleName();
    }

    @Override
    public int getAllChildCount()
    {
        return 0;
    }

    @Override
    public ImportExportObject getAllChildAtIE(int index)
    {
        // Null for any index, which matches the zero count.
        return null;
    }

    @Override
    public int getChildCount()
    {
        // The visible children are the same as all children here, so a subclass that overrides
        // only the two all-children methods changes both views.
        return getAllChildCount();
    }

    @Override
    public ImportExportObject getChildAtIE(int index)
    {
        return getAllChildAtIE(index);
    }

    @Override
    public boolean isIgnoreSetDirty()
    {
        return false;
    }

    @Override
    public boolean isReposNode()
    {
        return false;
    }

    @Override
    public boolean startIgnoreSetDirty()
    {
        // Nothing was suspended, so the matching endIgnoreSetDirty call has no earlier state to
        // restore and ignores its argument.
        return false;
    }

    @Override
    public void endIgnoreSetDirty(boolean prevIgnore)
    {
    }

    @Override
    public BaseTypeNode getBaseTypeNode(ImportExportContext context)
    {
        return null;
    }

    @Override
    public IProject getProjectNode()
    {
        return null;
    }

    @Override
    public ReposDelegate getReposDelegate()
    {
        return null;
    }
}
