/*
 * Numeric comparison after toInt: true when first is at least second.
 */
package com.valtano.transform.runtime.xqpull;

final class geq_fnc extends Function {
    String internal(String[] args) {
        return boolValue(toInt(args[0]) >= toInt(args[1]));
    }
}
