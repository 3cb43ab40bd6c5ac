/*
 * Contract for finding and loading SAP IDoc type metadata. It covers connecting, searching for
 * IDoc types, and fetching the chosen types as criteria.
 */
package com.valtano.transform.rep.idocs;

import java.util.List;

/**
 * Metadata provider for SAP IDocs across multiple Releases.
 */
public interface SapIDocsMetaProvider {

  interface SearchResult {
    String getIDocTypeName();

    String getIDocTypeExtension();

    String getIDocTypeDescription();

    String getIDocTypeFriendlyName();

    String getSapRelease();
  }

  /**
   * Fetch criteria carry the same fields as a search result, plus a setter for the SAP release.
   */
  interface FetchCriteria extends SearchResult {
    void setSapRelease(String release);
  }

  boolean connect();

  boolean isConnected();

  String getConnectionRelease();

  boolean search();

  List<SearchResult> getSearchResults();

  List<FetchCriteria> getFetchCriteria();

  void setFetchCriteria(List<FetchCriteria> searchResults);

  boolean fetch();

  /**
   * The overloads take criteria directly, and the last also takes a listener that is notified
   * before and after each document is fetched.
   */
  boolean fetch(List<FetchCriteria> criteria);

  boolean fetch(List<FetchCriteria> criteria, FetchListener listener);

  interface FetchListener {
    boolean fetching(SearchResult document);

    boolean fetched(SearchResult document);
  }

}
