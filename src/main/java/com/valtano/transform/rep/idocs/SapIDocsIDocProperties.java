/*
 * Read and write the idoctyp, cimtyp and mestyp strings of an IDoc.
 */
package com.valtano.transform.rep.idocs;

public interface SapIDocsIDocProperties {

  String getIdoctyp();

  void setIdoctyp(String idocTyp);

  String getCimtyp();

  void setCimtyp(String cimTyp);

  String getMestyp();

  void setMestyp(String mesTyp);
}
