/*
 * Gathers this package's Eclipse resource property keys and, when the class loads, fills ALL with
 * the inherited base keys followed by the transform keys.
 */
package com.valtano.transform;

import com.valtano.base.BaseResourceProperties;

import org.eclipse.core.runtime.QualifiedName;

public class ResourceProperties extends BaseResourceProperties
{
    public static final QualifiedName REP_NODE_TYPE = new QualifiedName(
        "com.valtano.transform", "repNodeType");

    public static final QualifiedName JAVA_CLASSPATH = new QualifiedName(
        "com.valtano.transform", "javaClasspath");

    public static final QualifiedName JAVA_INIT_CLASS = new QualifiedName(
        "com.valtano.transform", "javaInitClass");

    public static final QualifiedName[] ALL_TRANSFORM =
    { REP_NODE_TYPE, JAVA_CLASSPATH, JAVA_INIT_CLASS };

    /**
     * Its size is the sum of both arrays' lengths, so the static block fills every slot and leaves
     * no nulls.
     */
    public static QualifiedName[] ALL = new QualifiedName[ALL_BASE.length
        + ALL_TRANSFORM.length];

    //
    // Initialization code
    //
    static
    {
        // allCount carries over from the first loop to the second, so the transform keys land
        // right after the last base key.
        int allCount = 0;
        for (int i = 0; i < ALL_BASE.length; i++)
        {
            ALL[allCount++] = ALL_BASE[i];
        }
        for (int i = 0; i < ALL_TRANSFORM.length; i++)
        {
            ALL[allCount++] = ALL_TRANSFORM[i];
        }
    }

}
