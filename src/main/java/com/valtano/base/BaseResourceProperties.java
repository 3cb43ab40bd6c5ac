package com.valtano.base;

import org.eclipse.core.runtime.QualifiedName;

/**
 * The names of the persistent resource properties kept by ProjectProperties.
 */
public class BaseResourceProperties
{
    public static final String QUALIFIER = "com.valtano.base"; //$NON-NLS-1$

    /** The order of a folder or object among its siblings */
    public static final QualifiedName ORDER = new QualifiedName(QUALIFIER, "order"); //$NON-NLS-1$

    /** On a project: the folder, relative to the project, that holds the object type folders */
    public static final QualifiedName ROOT = new QualifiedName(QUALIFIER, "root"); //$NON-NLS-1$

    /** On a project: the version of the properties file */
    public static final QualifiedName VERSION = new QualifiedName(QUALIFIER, "version"); //$NON-NLS-1$

    public static final QualifiedName[] ALL_BASE = { ORDER, ROOT, VERSION };
}
