/*
 * Struct node for importing structs in update-by-key mode: it reports that it saves objects and
 * gives non-document output, and each getStructRuntime call builds a fresh
 * ImporterStructRuntimeImpl in that mode.
 */
package com.valtano.transform.importing;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.struct.StructNodeImpl;
import com.valtano.transform.struct.StructWithMapRuntime;

public class UpdateByKeyImporterStructNodeImpl
   extends StructNodeImpl
{

   public UpdateByKeyImporterStructNodeImpl(BaseTypeNode type)
   {
      super(type);
   }

   @Override
   public boolean isSavesObjects()
   {
      return true;
   }

   @Override
   public String getStructRuntimeName()
   {
      return Messages.UpdateByKeyImporterStructNodeImpl_0;
   }

   @Override
   public StructWithMapRuntime getStructRuntime()
   {
      // 2 selects the update-by-key import mode
      return new ImporterStructRuntimeImpl(ImporterStructRuntimeImpl.UPDATE_BY_KEY);
   }

   @Override
   public String producesNonDocumentOutput()
   {
      // Same import-structs label as the plain update importer node, so both nodes report one kind
      // of output.
      return Messages.ImporterStructNodeImpl_ImportStructs;
   }
}
