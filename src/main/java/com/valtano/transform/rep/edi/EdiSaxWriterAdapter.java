/*
 * Adapts an EdiSaxWriter to the SaxWriterAdapterBase output contract. Setting either a byte stream
 * or a character stream builds a new EdiSaxWriter over it, using the base schema and the stored
 * configuration, and installs it through setSaxWriter. Whichever setter runs last decides the
 * active writer. Neither setter clears the other stream field, so it keeps whatever was set
 * earlier.
 */
package com.valtano.transform.rep.edi;

import com.valtano.transform.rep.SaxWriterAdapterBase;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.func.IoRuntime;

import java.io.OutputStream;
import java.io.Writer;

import org.apache.avro.Schema;
import org.talend.transform.io.edi.EdiConfiguration;
import org.talend.transform.io.edi.EdiSaxWriter;

public class EdiSaxWriterAdapter extends SaxWriterAdapterBase<EdiSaxWriter>
{

   private OutputStream     _outputStream;

   private Writer           _writer;

   private EdiConfiguration _configuration;

   private boolean _addNewLineForSegment = false;

   public EdiSaxWriterAdapter(Schema recordSchema,
         ExecutionStatusInternal results, MapExecutionContextInternal mapEc, IoRuntime ioRuntime, EdiConfiguration configuration,
         boolean includeSegmentNewLine)
   {
      super(recordSchema, results, mapEc,ioRuntime);
      _configuration = configuration;
      // Kept so that each writer created later by either setter gets the same segment newline
      // setting.
      _addNewLineForSegment = includeSegmentNewLine;
   }

   @Override
   public Writer getOutputCharStream()
   {
      return _writer;
   }

   @Override
   public void setOutputByteStream(OutputStream outputStream)
   {
      _outputStream = outputStream;
      // Each call builds and installs a new writer, replacing any writer set before.
      setWriter(new EdiSaxWriter(getSchema(),
                                 _configuration,
                                 _outputStream));
   }

   @Override
   public OutputStream getOutputByteStream()
   {
      return _outputStream;
   }

   @Override
   public void setOutputCharStream(Writer writer)
   {
      _writer = writer;
      setWriter(new EdiSaxWriter(getSchema(), _configuration, _writer));
   }


   private void setWriter(EdiSaxWriter saxWriter)
   {
      // The flag is applied before installing, so the base class never holds a writer without it.
      saxWriter.addNewLineForSegment(_addNewLineForSegment);
      setSaxWriter(saxWriter);
   }
}
