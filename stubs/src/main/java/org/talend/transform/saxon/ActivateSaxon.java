// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.saxon;

import net.sf.saxon.Configuration;

/**
 * Licence activation of a Saxon PE configuration. Only Saxon-HE is available, which needs no
 * licence, so nothing is activated.
 */
public class ActivateSaxon {

    public static void activate(Configuration config) {
    }
}
