/*
 * Static helpers for IDoc names. They split a "type.extension" resource name, build structure
 * names in which every character other than a letter, digit or underscore becomes an underscore,
 * and strip a leading "IDoc" label from descriptions before capitalizing them.
 */
package com.valtano.transform.rep.idocs;

import com.valtano.util.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SapIDocsNamingUtils
{
  private static final String IDOC_EXTENSION_NAME_SEP = ".";
  private static final Pattern STRUCTURE_NAME_INVALID_CHARS_PATTERN = Pattern.compile("[^a-zA-Z0-9_]");
  private static final Pattern IDOC_DESCRIPTION_PATTERN = Pattern.compile("\\s*IDoc\\b\\s*[:\\-]?\\s*(.*?)", Pattern.CASE_INSENSITIVE);

  public static String[] toIDocId(String idocTypeResourceName)
  {
    String[] idocId = new String[2];

    if (idocTypeResourceName == null)
    {
      return idocId;
    }

    // The split happens at the last dot, so "A.B.C" gives ["A.B", "C"]. A name with no dot gives
    // [name, null], a single leading dot only gives [name without dot, null], a trailing dot gives
    // an empty extension, and a null name gives [null, null].
    int pos = idocTypeResourceName.lastIndexOf(IDOC_EXTENSION_NAME_SEP);
    if (pos < 0)
    {
      idocId[0] = idocTypeResourceName;
      return idocId;
    }
    if (pos == 0)
    {
      idocId[0] = idocTypeResourceName.substring(1);
      return idocId;
    }

    idocId[0] = idocTypeResourceName.substring(0, pos);
    idocId[1] = idocTypeResourceName.substring(pos + 1);

    return idocId;
  }

  public static String toIDocStructName(String name, String extensionName)
  {
    return toValidStructName(name) + (extensionName == null ? "" : IDOC_EXTENSION_NAME_SEP + toValidStructName(extensionName));
  }
  
  public static String toIDocStructName(String name, String sapRelease, String extensionName)
  {
    // The release is not sanitized: "MY-T", "740" and "E X" become "MY_T[740].E_X".
    return toValidStructName(name) +
      (sapRelease == null ? "" : "[" + sapRelease + "]") + 
        (extensionName == null ? "" : IDOC_EXTENSION_NAME_SEP + toValidStructName(extensionName));
  }

  public static String toValidStructName(String hint)
  {
    if (hint == null)
    {
      return null;
    }

    return SapIDocsNamingUtils.STRUCTURE_NAME_INVALID_CHARS_PATTERN.matcher(hint).replaceAll("_");
  }

  public static String normalizeDescription(String description)
  {
    if (description == null)
    {
      return "";
    }

    // The pattern must match the whole string, so "IDoc: order data" gives "Order data". "IDocs
    // list" fails the word boundary after "IDoc" and is kept whole, and only then capitalized.
    Matcher m = IDOC_DESCRIPTION_PATTERN.matcher(description);

    return com.valtano.util.StringUtils.capitalize(m.matches() ? m.group(1) : description);
  }
}
