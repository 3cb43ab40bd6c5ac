package com.valtano.transform.runtime;

import org.talend.transform.runtime.api.Section;

/**
 * Marker interface, includes only public api so far
 *
 */
public interface SectionInternal extends Section {

}
