package com.valtano.transform.exporting;

import com.valtano.transform.struct.ElemNode;

import java.io.PrintWriter;

/**
 * This class produces plain POJOs that can be compiled or edited. No
 * annotations are added to the generated classes.
 */
public class ExporterJava extends ExporterJavaBase<ExporterJava>
{
    /**
     * Every hook below is left empty, so the generated classes get no imports and no annotations.
     */
    @Override
    public void addImports(PrintWriter w, int indent)
    {
    }

    @Override
    public void addClassAnnotations(ElemNode elem, String className, PrintWriter w, int indent)
    {
    }

    @Override
    public void addFieldAnnotations(ElemNode childElem, PrintWriter w, int indent)
    {
    }

    @Override
    public void addArrayAnnotations(ElemNode elem, PrintWriter w, int indent)
    {
    }

    @Override
    public void addXmlAttributeAnnotations(ElemNode elem, PrintWriter w, int indent)
    {
    }

    @Override
    public void addXmlAttributesWrapperAnnotations(ElemNode elem, PrintWriter w, int indent)
    {
    }

    /**
     * Returns this instance as the concrete type the generic base works with.
     */
    @Override
    public ExporterJava self()
    {
        return this;
    }
}
