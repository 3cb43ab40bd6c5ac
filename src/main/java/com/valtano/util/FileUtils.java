package com.valtano.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers.
 */
public class FileUtils
{
  /** Deletes a file, or a directory with everything in it. True when nothing is left. */
  public static boolean deleteFile(File file)
  {
    File[] children = file.listFiles();
    if (children != null)
    {
      for (File child : children)
        deleteFile(child);
    }
    return file.delete() || !file.exists();
  }

  /** Renames (moves) a file; true on success. */
  public static boolean renameFileTo(File from, File to)
  {
    if (from.renameTo(to))
      return true;
    try
    {
      Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
      return true;
    }
    catch (IOException e)
    {
      return false;
    }
  }

  /** Reads a whole file as UTF-8. */
  public static String getStringFromFile(File file) throws IOException
  {
    return Files.readString(file.toPath());
  }

  /** Writes the string in the encoding (UTF-8 when null), replacing the file. */
  public static void putStringToFile(File file, String s, String encoding) throws IOException
  {
    Files.write(file.toPath(), s.getBytes(Util.getEncodingOrDefault(encoding)));
  }

  public static void putBytesToFile(File file, byte[] bytes) throws IOException
  {
    Files.write(file.toPath(), bytes);
  }

  /** "a/b.c.xsd" gives "a/b.c"; a name without an extension is returned unchanged. */
  public static String removeExtension(String name)
  {
    if (name == null)
      return null;
    int dot = name.lastIndexOf('.');
    int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
    return dot > sep + 1 ? name.substring(0, dot) : name;
  }
}
