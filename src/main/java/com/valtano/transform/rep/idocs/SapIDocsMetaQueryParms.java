/*
 * Query filters for SAP IDoc metadata: name, description, extension and a release matched with a
 * comparison operator.
 */
package com.valtano.transform.rep.idocs;

/**
 * Query conditions for SAP IDocs.
 */
public interface SapIDocsMetaQueryParms {
  /**
   * Selects how the query release is compared: less than, greater than or equal.
   */
  enum ReleaseOperator {
    LT, GT, EQ
  }

  String getQueryName();

  SapIDocsMetaQueryParms setQueryName(String name);

  String getQueryDescription();

  SapIDocsMetaQueryParms setQueryDescription(String description);

  String getQueryExtension();

  SapIDocsMetaQueryParms setQueryExtension(String extension);

  String getQueryRelease();

  SapIDocsMetaQueryParms setQueryRelease(String release);

  ReleaseOperator getQueryReleaseOperator();

  SapIDocsMetaQueryParms setQueryReleaseOperator(ReleaseOperator operator);
}
