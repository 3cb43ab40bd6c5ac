/*
 * Divides the first argument by the second after toInt, via intValue.
 */
package com.valtano.transform.runtime.xqpull;

final class div_fnc extends Function {
    String internal(String[] args) {
        return intValue(toInt(args[0]) / toInt(args[1]));
    }
}
