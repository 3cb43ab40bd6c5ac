// Stand-in for the maker's schema parser library (org.talend.transform.parser.model), which can't be had; written from this project's callers.
package org.talend.transform.parser.model;

import java.util.concurrent.atomic.AtomicLong;

/** Ids unique across folders, structures and types of all models in the process. */
final class Uids {

    private static final AtomicLong _next = new AtomicLong();

    private Uids() {
    }

    static Long next() {
        return _next.incrementAndGet();
    }
}
