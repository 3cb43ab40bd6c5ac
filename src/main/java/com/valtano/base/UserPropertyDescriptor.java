package com.valtano.base;

import java.io.IOException;

/**
 * A property a user defines on a function; its expressions carry a value for it.
 */
public class UserPropertyDescriptor extends ImportExportObjectImpl
{
    protected String _name;

    protected String _description;

    public UserPropertyDescriptor()
    {
    }

    @Override
    public String getName()
    {
        return _name;
    }

    @Override
    public void doExport(ImportExportContext context) throws IOException
    {
        context.exportPropString(_name, "name"); //$NON-NLS-1$
        context.exportString(_description, "description"); //$NON-NLS-1$
    }

    @Override
    public void doImportProperties(ImportExportContext context) throws IOException
    {
        _name = context.importPropString("name"); //$NON-NLS-1$
        _description = context.importString("description"); //$NON-NLS-1$
    }
}
