/*
 * Writes a WSDL whose single operation takes message In, with element Get, and returns message
 * Out, with element GetResponse. It imports the file with XsdImporterTest.importFile and checks
 * one structure per message element.
 */
package com.valtano.transform.rep.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** WSDL import from the editor command line: the message elements of one operation */
class WsdlImporterTest
{
    @Test
    void wsdlWithOneOperationGivesItsMessageStructures() throws Exception
    {
        Path wsdl = Files.writeString(Files.createTempDirectory("wsdl").resolve("q.wsdl"),
            "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' xmlns:t='urn:q' xmlns:xs='http://www.w3.org/2001/XMLSchema'"
            + " targetNamespace='urn:q'><types><xs:schema targetNamespace='urn:q' elementFormDefault='qualified'>"
            + "<xs:element name='Get'><xs:complexType><xs:sequence><xs:element name='sym' type='xs:string'/></xs:sequence>"
            + "</xs:complexType></xs:element><xs:element name='GetResponse'><xs:complexType><xs:sequence>"
            + "<xs:element name='price' type='xs:double'/></xs:sequence></xs:complexType></xs:element></xs:schema></types>"
            + "<message name='In'><part name='body' element='t:Get'/></message><message name='Out'><part name='body' element='t:GetResponse'/></message>"
            + "<portType name='Port'><operation name='Get'><input message='t:In'/><output message='t:Out'/></operation></portType></definitions>");
        // The files are named after the elements, not after the messages In and Out, and come back
        // sorted.
        assertEquals("[Get.xml, GetResponse.xml]", XsdImporterTest.importFile("WsdlImporterTest", "wsdl", wsdl, "qs"));
        // The WSDL's t prefix is kept with its namespace; xs:string gives data type 2, and
        // xs:double in the next tree gives 21.
        assertEquals("t:Get{urn:q} 1..1 g1 t0 d0 e0\n t:sym{urn:q} 1..1 g0 t2 d0 e0\n",
            XsdImporterTest.tree("/WsdlImporterTest/Structures/qs/Get"));
        assertEquals("t:GetResponse{urn:q} 1..1 g1 t0 d0 e0\n t:price{urn:q} 1..1 g0 t21 d0 e0\n",
            XsdImporterTest.tree("/WsdlImporterTest/Structures/qs/GetResponse"));
    }
}
