// Stand-in for Saxon-PE, which can't be had; written from this project's callers. It is the plain
// Saxon-HE configuration: isLicensedFeature answers as the free edition does.
package com.saxonica.config;

import net.sf.saxon.Configuration;

public class ProfessionalConfiguration extends Configuration {
}
