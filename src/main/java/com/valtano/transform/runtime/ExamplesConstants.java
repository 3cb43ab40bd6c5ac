/*
 * Holds the string constants the examples share: names of example projects and folders, map and
 * structure paths, sample data files, and a small inline input document with the output expected
 * from the example map. Values that begin with a slash are full paths under the Examples project;
 * the others are relative names.
 */
package com.valtano.transform.runtime;

/**
 * Contains constants that are used across the examples.
 */
public class ExamplesConstants {

	/** Examples Zip file name. */
	public static final String EXAMPLES_ZIP = "Examples.zip"; //$NON-NLS-1$ 

	/**
	 * Name of the general examples project; every full path below starts with it.
	 */
	public static final String EXAMPLE_PROJECT = "Examples"; //$NON-NLS-1$ 

	/**
	 * Separate project name for the EDI examples.
	 */
	public static final String EXAMPLE_EDI_PROJECT = "Examples EDI"; //$NON-NLS-1$ 

	/**
	 * Folder names for example structures, given without any leading path.
	 */
	@SuppressWarnings("nls")
	public static final String EXAMPLE_JAVA_STRUCT_FOLDER = "Java"; //$NON-NLS-1$ 

	@SuppressWarnings("nls")
	public static final String EXAMPLE_MULTIINPUTOUTPUT_STRUCT_FOLDER = "MultiInputOutput"; //$NON-NLS-1$ 

	/** Maps. */

	@SuppressWarnings("nls") public static final String EXAMPLE_MAP = "PayPal/POPayPal_PO2"; //$NON-NLS-1$
	/**
	 * One-row input document kept inline so the example map can run without reading a file; its
	 * values reappear in EXAMPLE_OUTPUT.
	 */
	@SuppressWarnings("nls") public static final String EXAMPLE_INPUT = "<pp:PayPal xmlns:pp='http://www.paypal.com/xml'><row><txn_id>8RE5</txn_id><payment_date>Feb-09-2004</payment_date><first_name>Donald</first_name><last_name>Duck</last_name><address_name>Donald Duck</address_name><address_street>100 Disney Avenue</address_street></row></pp:PayPal>"; //$NON-NLS-1$
	/**
	 * Output expected from EXAMPLE_MAP on EXAMPLE_INPUT: an XML declaration, a newline, no
	 * indentation, and empty elements where the input has no value, such as Email; Note holds one
	 * space.
	 */
	@SuppressWarnings("nls") public static final String EXAMPLE_OUTPUT = "<?xml version=\"1.0\" ?>\n<PurchaseOrders><Order><Id>8RE5</Id><PersonName>Donald Duck</PersonName><Email></Email><Address><Line1>100 Disney Avenue</Line1></Address><Items></Items><Amount></Amount><Note> </Note></Order></PurchaseOrders>"; //$NON-NLS-1$	

	@SuppressWarnings("nls") public static final String EXAMPLE_DOC_PAYPAL_IN = "/Examples/Sample Data/CSV/PurchaseOrderPayPal/PayPal.xml";	

	@SuppressWarnings("nls") public static final String EXAMPLE_DOC_PAYPAL_OUT = "/Examples/Sample Data/PayPal/PurchaseOrder2/PO2SampleNotPretty.xml";	

	@SuppressWarnings("nls") public static final String EXAMPLE_DOC_ACME_FLAT = "/Examples/Sample Data/Simple/AcmeRetailer/AcmePOFileFlat/POFileFlat";	

	@SuppressWarnings("nls") public static final String EXAMPLE_DOC_ACME = "/Examples/Sample Data/Simple/AcmeRetailer/AcmePOFile/POs.xml";	

	@SuppressWarnings("nls") public static final String EXAMPLE_DOC_POSTANDARD = "/Examples/Sample Data/Simple/POStandard/POFile/POs.xml";	

	/**
	 * Relative map name; EXAMPLE_MAP_ACME_TO_FLAT_FULL_PATH is this name with the Maps folder
	 * prefix.
	 */
	@SuppressWarnings("nls") public static final String EXAMPLE_MAP_ACME_TO_FLAT = "Simple/AcmePOToFlat";

	/**
	 * Full path form of EXAMPLE_MAP.
	 */
	@SuppressWarnings("nls") public static final String EXAMPLE_MAP_FULL_PATH = "/Examples/Maps/PayPal/POPayPal_PO2";

	@SuppressWarnings("nls") public static final String EXAMPLE_NSCONT_FULL_PATH = "/Examples/Namespace Containers/PayPal";

	@SuppressWarnings("nls") public static final String EXAMPLE_MAP_ACME_TO_FLAT_FULL_PATH = "/Examples/Maps/Simple/AcmePOToFlat";

	/** Structures. */

	@SuppressWarnings("nls") public static final String EXAMPLE_STRUCTURES = "Examples/Structures";	

	@SuppressWarnings("nls") public static final String EXAMPLE_STRUCTURE = "/Examples/Structures/Simple/POStandard/POFile";

	@SuppressWarnings("nls") public static final String EXAMPLE_COBOL_STRUCTURE = "/Examples/Structures/COBOL/CUSTOMER-DATA";

	/**
	 * Binary sample data read with the COBOL structure above.
	 */
	@SuppressWarnings("nls") public static final String EXAMPLE_DOC_COBOL = "/Examples/Sample Data/COBOL/CUSTOMER-DATA/fcustdat.bin";

	@SuppressWarnings("nls") public static final String EXAMPLE_SAPIDOCS_STRUCTURE = "/Examples/Structures/SAPIDOCS/IDocs/ORDERS02";

  /**
   * Text sample data paired with EXAMPLE_SAPIDOCS_STRUCTURE.
   */
  @SuppressWarnings("nls") public static final String EXAMPLE_DOC_SAPIDOCS = "/Examples/Sample Data/SAPIDOCS/ORDERS02.txt";

}
