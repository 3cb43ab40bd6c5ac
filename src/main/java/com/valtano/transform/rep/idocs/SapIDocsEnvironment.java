/*
 * Holds the SAP client, release, sender and receiver port, partner type and partner number, and
 * the IDoc creation date and time. Each value is read once, in the constructor, from a map
 * execution context's execution properties under the fixed keys declared here. All fields are
 * final, so one instance can be shared by the segments of a run; for example, a data segment takes
 * its default MANDT value from getSapClient.
 */
package com.valtano.transform.rep.idocs;

import com.valtano.transform.runtime.MapExecutionContextInternal;

import java.util.Map;

public class SapIDocsEnvironment
{
  /**
   * These are the property names looked up in the execution properties; the values must be Strings
   * for the casts in the constructor to succeed.
   */
  public static final String SAP_CLIENT = "context.sap_client";
  public static final String SAP_RELEASE = "context.sap_release";
  public static final String SAP_SNDPOR = "context.sap_sender_port";
  public static final String SAP_SNDPRT = "context.sap_sender_partner_type";
  public static final String SAP_SNDPRN = "context.sap_sender_partner_number";
  public static final String SAP_RCVPOR = "context.sap_receiver_port";
  public static final String SAP_RCVPRT = "context.sap_receiver_partner_type";
  public static final String SAP_RCVPRN = "context.sap_receiver_partner_number";
  public static final String SAP_CREDAT = "context.sap_idoc_create_date";
  public static final String SAP_CRETIM = "context.sap_idoc_create_time";
  
  private final String _sapClient;
  private final String _sapRelease;
  private final String _sapSndpor;
  private final String _sapSndprt;
  private final String _sapSndprn;
  private final String _sapRcvpor;
  private final String _sapRcvprt;
  private final String _sapRcvprn;
  private final String _sapCredat;
  private final String _sapCretim;

  public SapIDocsEnvironment(MapExecutionContextInternal ec)
  {
    Map<String, Object> props = ec.getExecutionProperties();
    // When a map exists, a key missing from it leaves that field null rather than empty, and a
    // value that is not a String throws ClassCastException. Only a missing map gives empty strings
    // throughout, so callers should handle both null and "".
    if (props != null)
    {
      _sapClient = (String)props.get(SAP_CLIENT);
      _sapRelease = (String)props.get(SAP_RELEASE);
      _sapSndpor = (String)props.get(SAP_SNDPOR);
      _sapSndprt = (String)props.get(SAP_SNDPRT);
      _sapSndprn = (String)props.get(SAP_SNDPRN);
      _sapRcvpor = (String)props.get(SAP_RCVPOR);
      _sapRcvprt = (String)props.get(SAP_RCVPRT);
      _sapRcvprn = (String)props.get(SAP_RCVPRN);
      _sapCredat = (String)props.get(SAP_CREDAT);
      _sapCretim = (String)props.get(SAP_CRETIM);
    }
    else
    {
      _sapClient = "";
      _sapRelease = "";
      _sapSndpor = "";
      _sapSndprt = "";
      _sapSndprn = "";
      _sapRcvpor = "";
      _sapRcvprt = "";
      _sapRcvprn = "";
      _sapCredat = "";
      _sapCretim = "";
    }
  }

  public String getSapClient()
  {
    return _sapClient;
  }

  public String getSapRelease()
  {
    return _sapRelease;
  }

  public String getSapSndpor()
  {
    return _sapSndpor;
  }

  public String getSapSndprt()
  {
    return _sapSndprt;
  }

  public String getSapSndprn()
  {
    return _sapSndprn;
  }

  public String getSapRcvpor()
  {
    return _sapRcvpor;
  }

  public String getSapRcvprt()
  {
    return _sapRcvprt;
  }

  public String getSapRcvprn()
  {
    return _sapRcvprn;
  }

  public String getSapCredat()
  {
    return _sapCredat;
  }

  public String getSapCretim()
  {
    return _sapCretim;
  }
}
