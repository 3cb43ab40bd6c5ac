package com.valtano.util;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;

import org.w3c.dom.Document;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * A content handler that builds the SAX events it gets as nodes of a DOM document.
 */
public class SaxToDomHandler extends XMLFilterImpl
{
  public SaxToDomHandler(Document doc)
  {
    try
    {
      TransformerHandler th = ((SAXTransformerFactory)TransformerFactory.newDefaultInstance())
          .newTransformerHandler();
      th.setResult(new DOMResult(doc));
      setContentHandler(th);
    }
    catch (Exception e)
    {
      Util.impossible(e);
    }
  }
}
