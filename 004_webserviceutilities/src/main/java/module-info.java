/**
 * Exports the web service utilities package and requires no other module.
 */
module eclipse.framework.WebServiceUtilities {
	exports com.obnedor.framework.webserviceutilities;
}
