package com.valtano.transform.rep.idocs;

import com.google.gson.Gson;
import com.valtano.transform.rep.Messages;
import com.valtano.util.StringUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.talend.sap.impl.model.idoc.SAPIDocTypeMetadata;
import org.talend.sap.model.idoc.ISAPIDocType;
import org.talend.sap.model.idoc.ISAPIDocTypeMetadata;
import org.talend.sap.model.idoc.ISAPSegment;

/**
 * SAP IDoc utility.
 */
public class SapIDocsUtils {

   private SapIDocsUtils() {
      // private constructor
   }

   /**
    * Create IDoc structure name from IDocTpe using the name and extension
    *
    * @param idocType the idocType
    * @return the valid node name
    */
   public static String toIDocStructName(ISAPIDocType idocType) {
      return SapIDocsNamingUtils.toIDocStructName(idocType.getName(),
            idocType.getExtensionName());
   }

   /**
    * Create segment structure name from ISAPSegment
    *
    * @param segment the segment
    * @return the valid node name
    */
   public static String toSegmentStructName(ISAPSegment segment) {
      return SapIDocsNamingUtils.toValidStructName(segment.getDefinitionName());
   }

   /**
    * To doc string.
    *
    * @param idocType the idoc type
    * @return the doc string
    */
   public static String toDocString(ISAPIDocType idocType) {
      // Builds "name[.extension][ - description][ [release]]". For example, name A, extension B,
      // description D and release R give "A.B - D [R]". Description and release are dropped when
      // blank, but the extension only when null.
      StringBuilder sb = new StringBuilder();
      sb.append(idocType.getName());
      if (idocType.getExtensionName() != null) {
         sb.append(".");
         sb.append(idocType.getExtensionName());
      }
      if (StringUtils.isNotBlank(idocType.getDescription())) {
         sb.append(" - ");
         sb.append(idocType.getDescription());
      }
      if (StringUtils.isNotBlank(idocType.getRelease())) {
         sb.append(" [");
         sb.append(idocType.getRelease());
         sb.append("]");
      }
      return sb.toString();
   }

   /**
    * Sort.
    *
    * @param idocTypes the idoc types
    */
   public static List<ISAPIDocType> sort(List<ISAPIDocType> idocTypes) {
      // Sorts in place and returns the same list: by name, then by extension name. With equal
      // names, a type without an extension comes before one with an extension. A null name throws
      // NullPointerException.
      Collections.sort(idocTypes, new Comparator<ISAPIDocType>() {
         @Override
         public int compare(ISAPIDocType d0, ISAPIDocType d1) {
            int res = d0.getName().compareTo(d1.getName());
            if (res == 0) {
               if (d0.getExtensionName() == null && d1.getExtensionName() == null) {
                  return 0;
               } else if (d0.getExtensionName() == null) {
                  return -1;
               } else if (d1.getExtensionName() == null) {
                  return 1;
               } else {
                  return d0.getExtensionName().compareTo(d1.getExtensionName());
               }
            }
            return res;
         }
      });
      return idocTypes;
   }
   
   /**
    * Load.
    *
    * @param inputStream the input stream
    */
   public static ISAPIDocTypeMetadata load(InputStream inputStream) {
      return load(inputStream, "UTF-8");
   }
   
   /**
    * Load.
    *
    * @param inputStream the input stream
    */
   public static ISAPIDocTypeMetadata load(InputStream inputStream, String charsetName) {
      // Try-with-resources closes the reader, and with it the given stream. Any failure, including
      // an unknown charset name, is rethrown unchecked with only its message.
      try (Reader reader = new InputStreamReader(inputStream, charsetName);) {
         return load(reader);

      } catch (Exception ex) {
         throw new RuntimeException(ex.getMessage());
      }

   }
   
   /**
    * Load.
    *
    * @param reader the reader to read Idoc from.
    * @return the JSON idoc type metadata
    */
   public static ISAPIDocTypeMetadata load(Reader reader) {
      SAPIDocTypeMetadata metadata = null;
      try {
         Gson gson = new Gson();
         metadata = gson.fromJson(reader, SAPIDocTypeMetadata.class);

      } catch (Exception e) {
         throw new RuntimeException(Messages.SapIDocWrongJsonFormat_message, e);
      }

      // Gson returns null for an empty document. Metadata without a name is also rejected.
      if (metadata == null || metadata.getName() == null) {
         throw new RuntimeException(Messages.SapIDocWrongJsonFormat_message);
      }
      // Gson only fills fields, so the parent-child links are set up here before the metadata is
      // returned.
      metadata.setUpParentChildRelation();

      return metadata;
   }
   
   public static int toOccurMin(long min) {
      // Only the lower bound is clamped. For example, -5000000000 becomes Integer.MIN_VALUE.
      return min < Integer.MIN_VALUE ? Integer.MIN_VALUE : Long.valueOf(min).intValue();
   }

   public static int toOccurMax(long max) {
      // Clamps to the int range. For example, 5000000000 becomes 2147483647.
      return max > Integer.MAX_VALUE ? Integer.MAX_VALUE : Long.valueOf(max).intValue();
   }
}
