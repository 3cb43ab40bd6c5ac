/*
 * Converts an expression-language string into TDM expression text. The input is parsed into a node
 * tree, which an AvroExprGenerator (given the path provider) walks to build a GenNode tree. That
 * tree is optionally optimized and then rendered into a buffer. The provider, input and optimize
 * flag are mutable instance state, so set them before each convert() call.
 */
package com.valtano.transform.expr.gen;

import com.valtano.transform.expr.Messages;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.expression.language.ExprLangException;
import org.talend.transform.expression.language.ExpressionParser;
import org.talend.transform.expression.language.Node;

public class TdmExprConverter {

    /**
     * The logger
     */
    private static final Logger _log = LoggerFactory.getLogger(TdmExprConverter.class);

    /** How to convert avro paths into Tdm paths */
    private TdmPathProvider _provider;

    /** String to convert */
    private String _input;

    /** Optimize the resulting expression */
    private boolean _optim = false;

    public void setProvider(TdmPathProvider provider) {
        this._provider = provider;
    }

    /**
     * Unlike setProvider and optimize, this returns the converter so that convert() can be
     * chained.
     */
    public TdmExprConverter setInputString(String inputString) {
        this._input = inputString;
        return this;
    }

    public void optimize(boolean optim) {
        this._optim = optim;
    }

    public String convert() {
        ExpressionParser parser = new ExpressionParser();
        Node model = null;
        try {
            model = parser.parse(_input);
        } catch (ExprLangException e) {
            // A parse failure is logged with the offending input and rethrown unchecked, so
            // convert() either returns full text or throws; it never returns partial text.
            _log.error(NLS.bind(Messages.TDMExpressionConverter_parsingError, _input), e);

            // we can't do much
            throw new RuntimeException(e);
        }

        // generate the function call for TDM
        AvroExprGenerator generator = new AvroExprGenerator();
        generator.setProvider(_provider);
        GenNode genNode = (GenNode) model.accept(generator);

        // The optimizer runs on the tree before generate(), so its effect shows in the output only
        // after optimize(true); the flag is false by default.
        if (_optim) {
            GenExprOptimizer optimizer = new GenExprOptimizer();
            optimizer.optimize(genNode);
        }

        StringBuffer buf = new StringBuffer();
        genNode.generate(buf);

        return buf.toString();
    }
}
