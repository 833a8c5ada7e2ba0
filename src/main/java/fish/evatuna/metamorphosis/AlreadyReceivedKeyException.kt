/*
 * Exception subtype of the sealed base that carries only a message.
 */
package fish.evatuna.metamorphosis

class AlreadyReceivedKeyException(message: String) : MetamorphosisException(message)
