package com.valtano.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.invoke.MethodType;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * General helpers: reporting impossible states, escaping, stream reading and small conversions.
 */
public class Util
{
  private static final Logger _log = LoggerFactory.getLogger(Util.class);

  /** The encoding used when a representation names none. */
  private static final String DEFAULT_ENCODING = "UTF-8";

  private static final Set<String> JAVA_KEYWORDS = Set.of("abstract", "assert", "boolean",
      "break", "byte", "case", "catch", "char", "class", "const", "continue", "default", "do",
      "double", "else", "enum", "extends", "false", "final", "finally", "float", "for", "goto",
      "if", "implements", "import", "instanceof", "int", "interface", "long", "native", "new",
      "null", "package", "private", "protected", "public", "return", "short", "static",
      "strictfp", "super", "switch", "synchronized", "this", "throw", "throws", "transient",
      "true", "try", "void", "volatile", "while");

  private static final Set<String> SOURCE_CONTROL_DIRS = Set.of("CVS", ".svn", ".git", ".hg",
      ".bzr");

  /** Reports a state that can't happen: logs it and throws {@link ImpossibleException}. */
  public static void impossible()
  {
    impossible(null, null);
  }

  public static void impossible(String message)
  {
    impossible(message, null);
  }

  public static void impossible(Throwable t)
  {
    impossible(null, t);
  }

  public static void impossible(String message, Throwable t)
  {
    if (message == null && t instanceof ImpossibleException)
      throw (ImpossibleException)t;
    String text = "Impossible condition" + (message != null ? ": " + message
        : t != null ? ": " + t : "");
    _log.error(text, t);
    throw new ImpossibleException(text, t);
  }

  /** Called where a feature is not implemented. */
  public static void implementmeDie()
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  public static String getLineSep()
  {
    return System.lineSeparator();
  }

  /** Returns n spaces. */
  public static String indent(int n)
  {
    return " ".repeat(Math.max(n, 0));
  }

  public static int id(Object o)
  {
    return System.identityHashCode(o);
  }

  /** Short identity of an object for traces, e.g. "ElemNode@1b6d3586". */
  public static String thisId(Object o)
  {
    return o == null ? "null" : o.getClass().getSimpleName() + "@" + Integer.toHexString(id(o));
  }

  public static String arrayToString(String[] a)
  {
    return a == null ? "" : String.join(" ", a);
  }

  /** The default encoding of the machine. */
  public static String getDefaultEncoding()
  {
    return Charset.defaultCharset().name();
  }

  /** The given encoding, or UTF-8 when it is null or empty. */
  public static String getEncodingOrDefault(String encoding)
  {
    return encoding == null || encoding.isEmpty() ? DEFAULT_ENCODING : encoding;
  }

  /** Quotes a CSV field when it holds a comma, quote or line break; quotes are doubled. */
  public static String escapeForCsv(String s)
  {
    if (s == null)
      return "";
    if (s.indexOf(',') < 0 && s.indexOf('"') < 0 && s.indexOf('\n') < 0 && s.indexOf('\r') < 0)
      return s;
    return "\"" + s.replace("\"", "\"\"") + "\"";
  }

  /** Escapes double quotes as \" for a quoted value that ExprParser reads back. */
  public static String escapeQuotes(String s)
  {
    return s == null ? null : s.replace("\"", "\\\"");
  }

  /**
   * Resolves backslash escapes: \t, \n, \r, \f, \b, \\, \", \' and \\uXXXX. Any other backslash
   * is kept.
   */
  public static String unescape(String s)
  {
    return unescape(s, false);
  }

  /** Resolves only the line escapes \n and \r (and \\). */
  public static String unescapeNewline(String s)
  {
    return unescape(s, true);
  }

  private static String unescape(String s, boolean newlineOnly)
  {
    if (s == null || s.indexOf('\\') < 0)
      return s;
    StringBuilder sb = new StringBuilder(s.length());
    int len = s.length();
    for (int i = 0; i < len; i++)
    {
      char c = s.charAt(i);
      if (c != '\\' || i + 1 == len)
      {
        sb.append(c);
        continue;
      }
      char d = s.charAt(i + 1);
      String out = switch (d)
      {
        case 'n' -> "\n";
        case 'r' -> "\r";
        case '\\' -> "\\";
        case 't' -> newlineOnly ? null : "\t";
        case 'f' -> newlineOnly ? null : "\f";
        case 'b' -> newlineOnly ? null : "\b";
        case '"', '\'' -> newlineOnly ? null : String.valueOf(d);
        case 'u' -> newlineOnly || i + 6 > len || !s.substring(i + 2, i + 6).matches(
            "\\p{XDigit}{4}") ? null : String.valueOf((char)Integer.parseInt(s.substring(i + 2,
            i + 6), 16));
        default -> null;
      };
      if (out == null)
      {
        sb.append(c);
        continue;
      }
      sb.append(out);
      i += d == 'u' ? 5 : 1;
    }
    return sb.toString();
  }

  /** Replaces XML entity and character references (&amp;lt; &amp;#65; ...) by their characters. */
  public static String unescapeAll(String s)
  {
    if (s == null || s.indexOf('&') < 0)
      return s;
    StringBuilder sb = new StringBuilder(s.length());
    int i = 0;
    while (i < s.length())
    {
      char c = s.charAt(i);
      int semi = c == '&' ? s.indexOf(';', i) : -1;
      String rep = semi > i + 1 ? entity(s.substring(i + 1, semi)) : null;
      if (rep == null)
      {
        sb.append(c);
        i++;
      }
      else
      {
        sb.append(rep);
        i = semi + 1;
      }
    }
    return sb.toString();
  }

  private static String entity(String name)
  {
    switch (name)
    {
      case "lt": return "<";
      case "gt": return ">";
      case "amp": return "&";
      case "quot": return "\"";
      case "apos": return "'";
    }
    try
    {
      if (name.startsWith("#x") || name.startsWith("#X"))
        return Character.toString(Integer.parseInt(name.substring(2), 16));
      if (name.startsWith("#"))
        return Character.toString(Integer.parseInt(name.substring(1)));
    }
    catch (IllegalArgumentException e)
    {
      // not a character reference; kept as is
    }
    return null;
  }

  /** Prefixes each line with its number, for showing generated query text. */
  public static String lineNumberString(String s)
  {
    if (s == null)
      return null;
    StringBuilder sb = new StringBuilder();
    String[] lines = s.split("\r\n|\r|\n", -1);
    for (int i = 0; i < lines.length; i++)
      sb.append(String.format("%4d: ", i + 1)).append(lines[i]).append('\n');
    return sb.toString();
  }

  /** Appends "_" to a name that is a Java keyword or literal. */
  public static String fixJavaKeyword(String name)
  {
    return JAVA_KEYWORDS.contains(name) ? name + "_" : name;
  }

  public static boolean isSourceControlDir(String name)
  {
    return SOURCE_CONTROL_DIRS.contains(name);
  }

  /**
   * True when the name can be used as a node's file name as is: it starts with a letter or "_",
   * holds no character that a file system forbids, and is no Windows device name. Callers put
   * "S" in front of a name that fails.
   */
  public static boolean isValidFileName(String name)
  {
    if (name == null || name.isEmpty())
      return false;
    char first = name.charAt(0);
    if (!Character.isLetter(first) && first != '_')
      return false;
    for (int i = 0; i < name.length(); i++)
    {
      char c = name.charAt(i);
      if (c < ' ' || "\\/:*?\"<>|".indexOf(c) >= 0)
        return false;
    }
    int dot = name.indexOf('.');
    String base = dot < 0 ? name : name.substring(0, dot);
    return !base.toUpperCase().matches("CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9]");
  }

  public static File fileFromURIString(String uri) throws URISyntaxException
  {
    return new File(new URI(uri));
  }

  public static InputStream getInputStreamFromClassPath(Class<?> cls, String path)
  {
    return cls.getResourceAsStream(path);
  }

  /** Reads the whole stream as UTF-8 and closes it. */
  public static String getStringFromInputStream(InputStream is) throws IOException
  {
    return getStringFromInputStream(is, null);
  }

  /** Reads the whole stream in the encoding (UTF-8 when null) and closes it. */
  public static String getStringFromInputStream(InputStream is, String encoding)
      throws IOException
  {
    return getStringFromReader(new InputStreamReader(is, getEncodingOrDefault(encoding)));
  }

  /** Reads the whole reader and closes it. */
  public static String getStringFromReader(Reader reader) throws IOException
  {
    try (Reader r = reader)
    {
      StringWriter sw = new StringWriter();
      r.transferTo(sw);
      return sw.toString();
    }
  }

  /** The text form of a property value; null gives "". */
  public static String valueToString(Object value)
  {
    return value == null ? "" : value.toString();
  }

  /**
   * Converts the text form of a property value to the type a setter takes: String, char, or any
   * type with a static valueOf(String) (primitives through their wrappers, enums).
   */
  public static Object valueFromString(Class<?> type, String value)
  {
    if (value == null || type == String.class || type == Object.class)
      return value;
    if (type == char.class || type == Character.class)
      return value.isEmpty() ? null : value.charAt(0);
    Class<?> boxed = MethodType.methodType(type).wrap().returnType();
    try
    {
      return boxed.getMethod("valueOf", String.class).invoke(null, value.trim());
    }
    catch (ReflectiveOperationException e)
    {
      impossible("Can't convert \"" + value + "\" to " + type.getName(), e);
      return null;
    }
  }

  /** True for a value that equals its type's default: false, zero, "" or '\0'. */
  public static boolean isDefault(Object value)
  {
    if (value instanceof Boolean)
      return !(Boolean)value;
    if (value instanceof Number)
      return ((Number)value).doubleValue() == 0;
    if (value instanceof String)
      return ((String)value).isEmpty();
    if (value instanceof Character)
      return (Character)value == 0;
    return value == null;
  }
}
