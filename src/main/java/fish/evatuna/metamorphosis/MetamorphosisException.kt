/*
 * Sealed base exception; its subclasses must share this package and module.
 */
package fish.evatuna.metamorphosis

sealed class MetamorphosisException(message: String) : Exception(message)
