/*
 * Finds struct nodes by workspace path. It tests whether a struct sits directly in the single-row
 * tables folder, and maps a struct to the struct of the same name in that folder.
 */
package com.valtano.transform.db;

import com.valtano.base.AppRuntime;
import com.valtano.transform.struct.StructNode;

import org.eclipse.core.runtime.IPath;

public class DatabaseNodeHelper
{
   public static boolean isSingleTableStruct( StructNode structNode )
   {
      IPath path = structNode.getResource().getFullPath();
      // The second-to-last segment is the parent folder: /proj/db/Tables/Orders gives "Tables".
      String dir = path.segment( path.segmentCount() - 2 );

      return dir.equals( DatabaseNode.DIR_SINGLE_TABLES );
   }

   public static StructNode findSingleTableStruct(
         AppRuntime runtime, StructNode structNode )
   {
      IPath path = structNode.getResource().getFullPath();
      // Remove the last two segments to get the database folder
      IPath dir = path.removeLastSegments( 2 );
      // Continuing the example, /proj/db/Tables/Orders becomes /proj/db/Single Row Tables/Orders.
      dir = dir.append( DatabaseNode.DIR_SINGLE_TABLES );
      dir = dir.append( structNode.getName() );

      // The cast assumes any node found at that path is a StructNode.
      return (StructNode)runtime.findMainNodeFullPath( dir );
   }

}
