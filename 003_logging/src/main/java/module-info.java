/**
 * Exports the framework logging package, built on java.logging.
 */
module eclipse.framework.Logging {
	requires java.logging;
	exports com.intuit.dms.framework.logging;
}
