/*
 * Multiplies both arguments after toInt, returning the product via intValue.
 */
package com.valtano.transform.runtime.xqpull;

final class times_fnc extends Function {
    String internal(String[] args) {
        return intValue(toInt(args[0]) * toInt(args[1]));
    }
}
