/*
 * Maps function names to Function objects through a fixed 997-bucket hash table whose buckets are
 * singly linked chains.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.transform.codegen.xqpull.XqpRuntimeContext;

public class FunctionTable {

    static final int symbol_table_size = 997;

    FunctionCell symbol_table[];

    XqpRuntimeContext _context;

    final class FunctionCell {

        String _name;

        Function _binding;

        FunctionCell _next;

        FunctionCell(String name, Function binding, FunctionCell next) {
            _name = name;
            _binding = binding;
            _next = next;
        }
    }

    public FunctionTable(XqpRuntimeContext context) {
        _context = context;
        symbol_table = new FunctionCell[symbol_table_size];
        for (int i = 0; i < symbol_table_size; i++) {
            symbol_table[i] = null;
        }
    }

    public void print() {
        for (int i = 0; i < symbol_table_size; i++) {
            for (FunctionCell s = symbol_table[i]; s != null; s = s._next) {
                System.out.println(s._name + " " + s._binding);
            }
        }
    }

    int hash(String s) {
        return Math.abs(s.hashCode()) % symbol_table_size;
    }

    public void insert(String key, Function binding) {
        // New cells go to the front of the chain, so inserting a name again shadows the earlier
        // binding instead of replacing it.
        int loc = hash(key);
        symbol_table[loc] = new FunctionCell(key, binding, symbol_table[loc]);
    }

    public Function lookup(String key) {
        int loc = hash(key);
        FunctionCell s = symbol_table[loc];
        // Returns the first match in the chain, which is the most recently inserted binding for
        // the key.
        while (s != null) {
            if (s._name.equals(key)) {
                return s._binding;
            }
            s = s._next;
        }
        // An unknown name is reported through the context; null is returned if the error call
        // comes back.
        _context.error("Undefined function: " + key);
        return null;
    }
}
