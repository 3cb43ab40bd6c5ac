/*
 * True when the second argument is a substring of the first.
 */
package com.valtano.transform.runtime.xqpull;

final class contains_fnc extends Function {
    String internal(String[] args) {
        return boolValue(args[0].indexOf(args[1]) >= 0);
    }
}
