/*
 * Loads localized message texts into the public static String fields. When the class is first
 * used, the static block has NLS fill each field from the bundle entry whose key matches the field
 * name. The private constructor keeps the class from being instantiated.
 */
package com.valtano.transform.runtime.rep;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS
{
  private static final String BUNDLE_NAME = "com.valtano.transform.runtime.rep.messages";//$NON-NLS-1$

  public static String JavaRepRuntimeImpl_Class;

  public static String JavaRepRuntimeImpl_Converter;

  public static String JavaRepRuntimeImpl_Element;

  public static String JavaRepRuntimeImpl_Field;

  public static String JavaRepRuntimeImpl_ItemType;

  public static String JavaRepRuntimeImpl_Property;

  public static String JavaRepRuntimeImpl_RequiredType;

  public static String RepRuntimeImpl_0_A;
  public static String RepRuntimeImpl_0_B;

  public static String AdapterConfigurationCache_NoConfig;

  public static String JavaRepRuntimeImpl_Unsupported;

  public static String DatabaseRepRuntimeImpl_Unsupported;

  static
  {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  private Messages()
  {
  }

}
