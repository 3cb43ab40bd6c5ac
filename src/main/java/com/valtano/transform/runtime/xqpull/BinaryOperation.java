package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;

/**
 * A binary operation whose tuples are delimited by a kicker stream: the result of a tuple is
 * produced when the kicker ends the tuple, with whatever the operands delivered so far (an absent
 * operand counts as empty).
 */
final class BinaryOperation extends BinaryOpr
{
    final short _kicker;

    public BinaryOperation(short stream, short left, short right, short kicker, Function function,
        Iterator input)
    {
        super(stream, left, right, function, input);
        _kicker = kicker;
    }

    @Override
    protected void operand(Event t, int which)
    {
        // The operands' own ends of tuple don't produce anything
        if (t._event != Event.END_OF_TUPLE)
            super.operand(t, which);
    }

    @Override
    protected void other(Event t)
    {
        if (t._stream == _kicker && t._event == Event.END_OF_TUPLE)
            produce(t._level);
    }

    @Override
    public String toString()
    {
        return _function.getClass().getName() + "(" + _stream + "," + _left + "," + _right + ",k" + _kicker + ")";
    }
}
