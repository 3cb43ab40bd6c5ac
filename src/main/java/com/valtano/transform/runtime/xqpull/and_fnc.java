/*
 * Logical and: true only when both arguments equal trueV exactly.
 */
package com.valtano.transform.runtime.xqpull;

final class and_fnc extends Function {
    String internal(String[] args) {
        return boolValue(args[0].equals(trueV) && args[1].equals(trueV));
    }
}
