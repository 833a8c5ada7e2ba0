/*
 * Another subtype of the sealed base exception that carries only a message.
 */
package fish.evatuna.metamorphosis

class InvalidKeyException(message: String) : MetamorphosisException(message)
