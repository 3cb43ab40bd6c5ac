package com.valtano.transform.struct;

import com.valtano.base.AppRuntime;
import com.valtano.base.BaseExecutionStatus;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.SAXEventRecorder;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.func.IoWriteRuntimeImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.runtime.rep.XmlRepRuntimeImpl;
import com.valtano.util.HexFormatter;
import com.valtano.util.Serializer;
import com.valtano.util.TeeOutputStream;
import com.valtano.util.TeeWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Rep Type Node, base of all the rep types
 */
public class RepTypeNode extends BaseTypeNode {
    private static final Logger _log = LoggerFactory.getLogger(RepTypeNode.class);
    /**
     * These static fields hold the output seen by the last getResultLength call. They are shared
     * across all instances until resetTest clears them.
     */
    public static String _testRunOutput;
    public static byte[] _testRunOutputBytes;

    public static void resetTest() {
        _testRunOutput = null;
        _testRunOutputBytes = null;
    }

    public RepTypeNode(AppRuntime runtime, int typeNumber, String desc) {
        super(runtime, typeNumber, desc);
    }

    /**
     * Replays previously recorded SAX events for a document that has no rep,
     * using the default XML writer.
     *
     * @param recorder
     * @param outputProps
     * @param ec
     * @return the result holding the serialized output
     * @throws SAXException
     * @throws IOException
     */
    public StreamResult showUsingNoRep(SAXEventRecorder recorder, Properties outputProps, MapExecutionContextInternal ec)
            throws SAXException, IOException {

        Serializer ser = XmlRepRuntimeImpl.getDefaultWriter(outputProps, ec);

        return replayToSerializer(ser, null, recorder, ec);
    }

    // Serialization - obtain the writer or output stream that is used to hold
    // the serialized data

    public static boolean USE_OUTPUT_VALIDATION = true;

    /**
     * When sr is null, a new in-memory result is created: a byte stream for binary reps, otherwise
     * a StringWriter. A caller-supplied sr uses its writer if one is set, otherwise its output
     * stream.
     */
    public static StreamResult setupWriter(RepRuntime repRuntime, Serializer saxWriter, MapExecutionContextInternal ec,
            StreamResult sr, boolean useOutputValidation) {

        boolean writer;

        if (sr == null) {
            sr = new StreamResult();
            if (repRuntime != null && repRuntime.isUseBinaryStream()) {
                writer = false;
                sr.setOutputStream(new ByteArrayOutputStream());
            } else {
                writer = true;
                sr.setWriter(new StringWriter());
            }
        } else {
            if (sr.getWriter() != null) {
                writer = true;

            } else {
                writer = false;
            }
        }

        // Set this up in case output validation is turned on
        if (useOutputValidation) {
            // Recording must be set up before the serializer is attached, so that the serializer
            // writes to whatever streams recording installs.
            IoWriteRuntimeImpl.setupOutputStreamRecording(ec, sr);
        }

        if (writer) {
            saxWriter.setOutputCharStream(sr.getWriter());
        } else {
            saxWriter.setOutputByteStream(sr.getOutputStream());
        }
        return sr;
    }

    /**
     * Returns the output length in bytes or characters, and stores the output in the static test
     * fields as a side effect. Byte output must end in a ByteArrayOutputStream.
     */
    public static int getResultLength(StreamResult sr, MapExecutionContextInternal ec) {

        int length = 0;
        if (sr.getOutputStream() != null) {
            byte[] output = ((ByteArrayOutputStream) TeeOutputStream.getUltimateOutputStream(sr
                    .getOutputStream())).toByteArray();
            length = output.length;
            _testRunOutputBytes = output;
        } else {
            String output = TeeWriter.getUltimateWriter(sr.getWriter()).toString();
            length = output.length();
            _testRunOutput = output;
        }

        // With no serialized output, the count falls back to recorded events. For example, 7
        // events minus start and end document gives 5.
        if (length == 0 && ec.getOutputRecorder() != null) {
            // Subtract 2 for start and end document

            length = ec.getOutputRecorder().getEventCount() - 2;

        }

        // A recorder holding fewer than 2 events would give a negative count, which is clamped to
        // 0.
        if (length < 0) {
            length = 0;
        }
        return length;

    }

    /**
     * Convert the output result to a string; binary output is returned as a
     * hex dump
     *
     * @param sr
     * @param encoding
     * @return the output as a string
     */
    public static String getStringFromResult(StreamResult sr, String encoding) {
        if (sr.getOutputStream() != null) {
            byte[] output = ((ByteArrayOutputStream) TeeOutputStream.getUltimateOutputStream(sr
                    .getOutputStream())).toByteArray();
            return HexFormatter.dump(output, true, encoding);
        } else {
            return TeeWriter.getUltimateWriter(sr.getWriter()).toString();
        }
    }

    /**
     * Character output yields null; only byte output can be read back.
     */
    public static InputStream getInputStreamFromResult(StreamResult sr) {
        if (sr.getOutputStream() != null) {
            byte[] output = ((ByteArrayOutputStream) TeeOutputStream.getUltimateOutputStream(sr
                    .getOutputStream())).toByteArray();
            return new ByteArrayInputStream(output);
        } else {
            return null;
        }
    }

    /**
     * Replay the recorded events into the given serializer. The recorded
     * events include the StartDocument and EndDocument.
     *
     * @param ser the serializer to use
     */
    public StreamResult replayToSerializer(Serializer ser, RepRuntime repRuntime, SAXEventRecorder recorder,
            MapExecutionContextInternal ec) throws SAXException, IOException {

        // Swap the execution status
        ExecutionStatusInternal oldExecutionStatus = ec.getExecutionStatusInternal();
        // A fresh status collects only the problems raised by this replay. The caller's status is
        // restored in the finally block.
        ec.setExecutionStatus(new ExecutionStatusImpl(getRuntime()));

        // Swap the result

        Result saveResult = ec.getResult();
        try {
            // USE_OUTPUT_VALIDATION is passed, so recording is set up only when that
            // flag is true.
            StreamResult sr = setupWriter(repRuntime, ser, ec, null, USE_OUTPUT_VALIDATION);

            ec.setResult(sr);

            ContentHandler contentHandler = ser.asContentHandler();
            // This plays the events into the serializer, it ends up in the
            // StreamResult provided to the serializer (or a TeeWriter if an
            // output recorder was installed)
            recorder.replay(contentHandler);

            ExecutionStatus executionStatus = ec.getExecutionStatus();

            // Show the errors found while replaying
            if (executionStatus.getOverallSeverity() > 0) {
                RuntimeEditor editor = (RuntimeEditor) ec.getRuntime().getEditor();
                if (editor != null) {
                    editor.showResultsDialog(NLS.bind(Messages.RepTypeNode_ErrorsInShowing, getName()),
                            (BaseExecutionStatus) ec.getExecutionStatus());
                }
            }
            return sr;
        } finally {
            // Restore the execution status and the result
            ec.setExecutionStatus(oldExecutionStatus);
            ec.setResult(saveResult);
        }
    }

    /**
     * Return the list of available rep TypeNodes, the types that can be
     * created under the struct type.
     */
    public List<BaseTypeNode> getAvailableReps() {

        // The list comes from the type registered under 162, not from this node.
        BaseTypeNode headerType = this.getRuntime().getType(NodeTypeNumbers.REP_HEADER);

        return headerType.getCreateSubordinateTypes();
    }

}
