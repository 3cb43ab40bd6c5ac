package com.valtano.base;

import java.util.ArrayList;
import java.util.List;

/**
 * Paths of names separated by '/' (node paths and workspace paths). Empty components, as from a
 * leading separator, are not counted.
 */
public class PathUtils
{
    public static final char SEPARATOR_CHAR = '/';

    public static List<String> getPathAsList(String path)
    {
        List<String> list = new ArrayList<String>();
        for (String name : path.split(String.valueOf(SEPARATOR_CHAR)))
        {
            if (!name.isEmpty())
                list.add(name);
        }
        return list;
    }

    public static int getPathComponentCount(String path)
    {
        return getPathAsList(path).size();
    }

    /** The first count components; a leading separator of the path is kept. */
    public static String getFirstComponents(int count, String path)
    {
        List<String> names = getPathAsList(path);
        String first = String.join("/", names.subList(0, Math.min(count, names.size()))); //$NON-NLS-1$
        return path.startsWith("/") ? "/" + first : first; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /** The last count components, without a leading separator */
    public static String getLastComponents(int count, String path)
    {
        List<String> names = getPathAsList(path);
        return String.join("/", names.subList(Math.max(0, names.size() - count), names.size())); //$NON-NLS-1$
    }

    public static String getLastComponent(String path)
    {
        return getLastComponents(1, path);
    }
}
