/*
 * True when the two arguments differ as strings, not as numbers.
 */
package com.valtano.transform.runtime.xqpull;

final class neq_fnc extends Function {
    String internal(String[] args) {
        return boolValue(!args[0].equals(args[1]));
    }
}
