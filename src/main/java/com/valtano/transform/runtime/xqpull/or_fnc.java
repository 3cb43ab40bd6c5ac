/*
 * True when either argument equals trueV; short-circuits on the first.
 */
package com.valtano.transform.runtime.xqpull;

final class or_fnc extends Function {
    String internal(String[] args) {
        return boolValue(args[0].equals(trueV) || args[1].equals(trueV));
    }
}
