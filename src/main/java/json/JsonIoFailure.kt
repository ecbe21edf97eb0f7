/*
 * Defines an unchecked exception that carries only a message.
 */
package json

class JsonIoFailure(message: String) : RuntimeException(message)
