/*
 * Interface for SAP connection settings used when reading IDoc metadata: client, user, password,
 * language, host, system number and extra connection properties. Each setter returns the same
 * interface type so calls can be chained, and copyTo moves the settings into another instance of
 * this type.
 */
package com.valtano.transform.rep.idocs;

import java.util.Map;

public interface SapIDocsMetaConnectionParms {

  SapIDocsMetaConnectionParms setSapClient(String client);

  SapIDocsMetaConnectionParms setSapUser(String user);

  SapIDocsMetaConnectionParms setSapPassword(String password);

  SapIDocsMetaConnectionParms setSapLanguage(String language);

  SapIDocsMetaConnectionParms setSapHost(String hostname);

  SapIDocsMetaConnectionParms setSapSysnr(String sysnr);

  /**
   * Takes any further connection properties as string key and value pairs, alongside the named
   * settings above.
   */
  SapIDocsMetaConnectionParms setSapOptionConnectionProperties(Map<String, String> prop);

  String getSapClient();

  String getSapUser();

  String getSapPassword();

  String getSapLanguage();

  String getSapHost();

  String getSapSysnr();

  Map<String, String> getSapOptionConnectionProperties();

  /**
   * Copies these settings into the given target instance.
   */
  void copyTo(SapIDocsMetaConnectionParms out);

  public static final String DEFAULT_SAP_CLIENT = "800";

  public static final String DEFAULT_SAP_SYSNR = "00";

  /**
   * Host, password and user have null defaults, while client, system number and language have
   * fixed string defaults.
   */
  public static final String DEFAULT_SAP_HOST = null;

  public static final String DEFAULT_SAP_LANGUAGE = "EN";

  public static final String DEFAULT_SAP_PASSWORD = null;

  public static final String DEFAULT_SAP_USER = null;

}
