/*
 * Structure node whose runtime imports structures instead of producing a document: it reports
 * itself as executable and as saving objects. Each call to getStructRuntime builds a new runtime
 * in IMPORT mode, which means the non-updating reader clears any existing root and row elements.
 */
package com.valtano.transform.importing;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.struct.StructNodeImpl;
import com.valtano.transform.struct.StructWithMapRuntime;

public class ImporterStructNodeImpl extends StructNodeImpl
{

    public ImporterStructNodeImpl(BaseTypeNode node) {
        super(node);
    }

    @Override
    public boolean isExecutable() {
        return true;
    }

    @Override
    public boolean isSavesObjects() {
        return true;
    }

    @Override
    public String getStructRuntimeName() {
        return Messages.ImporterStructNodeImpl_StructureImporter;
    }

    @Override
    public StructWithMapRuntime getStructRuntime() {
        return new ImporterStructRuntimeImpl(ImporterStructRuntimeImpl.IMPORT);
    }

    @Override
    public String producesNonDocumentOutput() {
        return Messages.ImporterStructNodeImpl_ImportStructs;
    }
}
