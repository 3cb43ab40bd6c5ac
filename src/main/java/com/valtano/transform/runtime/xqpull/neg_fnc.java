/*
 * Negates the single argument after toInt; only args[0] is read.
 */
package com.valtano.transform.runtime.xqpull;

final class neg_fnc extends Function {
    String internal(String[] args) {
        return intValue(-toInt(args[0]));
    }
}
