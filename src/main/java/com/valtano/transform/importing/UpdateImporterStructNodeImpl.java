/*
 * Struct node for importing structs in update mode; it matches the update-by-key node except for
 * its runtime name and the mode passed to ImporterStructRuntimeImpl.
 */
package com.valtano.transform.importing;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.struct.StructNodeImpl;
import com.valtano.transform.struct.StructWithMapRuntime;

public class UpdateImporterStructNodeImpl
   extends StructNodeImpl
{

   public UpdateImporterStructNodeImpl(BaseTypeNode type)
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
      return Messages.UpdateImporterStructNodeImpl_0;
   }

   @Override
   public StructWithMapRuntime getStructRuntime()
   {
      // 1 selects the update import mode
      return new ImporterStructRuntimeImpl(ImporterStructRuntimeImpl.UPDATE);
   }

   @Override
   public String producesNonDocumentOutput()
   {
      // Label shared with the update-by-key importer node.
      return Messages.ImporterStructNodeImpl_ImportStructs;
   }

}
