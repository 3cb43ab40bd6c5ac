/*
 * Holds a compiled function body as an iterator pipeline with its stream count, output stream and
 * expected argument count. A call compares the number of argument streams with _arg_num, reports a
 * mismatch through the context, and then passes the stored body pipeline and the caller's input to
 * clone_pipeline.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.util.Util;

/**
   Defined function in the XQuery compiler environment
*/
// FIXME implement recursive call.
final class DefinedFunction extends Function
{
    final short _number_of_streams;
    final Iterator _body_pipeline;
    final short _output_stream;
    final int _arg_num;
	
    public DefinedFunction(short number_of_streams, Iterator body_pipeline,
						   short output_stream, int arg_num)
    {
	_number_of_streams = number_of_streams;
	_body_pipeline = body_pipeline;
	_output_stream = output_stream;
		_arg_num = arg_num;
    }
	
	
    static Iterator clone_pipeline(Iterator pipeline, Iterator input)
    {
		Iterator np = (Iterator)(pipeline.clone());
		Util.impossible("recursive loop here");
		return np;
    }
	
	Iterator function(short stream, short[] argument_streams, Iterator input) {
		if (argument_streams.length != _arg_num) {
			_context.error("Wrong number of arguments in a function call");	   
		}
		return clone_pipeline(_body_pipeline,input);
	}

}
