/*
 * Forwards messages to a java.util.logging logger, an anonymous one until setLogger replaces it;
 * warn and error map to WARNING and SEVERE.
 */
package fish.evatuna.metamorphosis.util

object Logger {
    private var logger: java.util.logging.Logger = java.util.logging.Logger.getAnonymousLogger()

    fun info(msg: String) {
        logger.info(msg)
    }

    fun warn(msg: String) {
        logger.warning(msg)
    }

    fun error(msg: String) {
        logger.severe(msg)
    }

    fun setLogger(logger: java.util.logging.Logger) {
        Logger.logger = logger
    }
}
