/*
 * Declares a factory whose construct() returns a non-null object.
 */
package reflection

interface ObjectFactory {
    fun construct(): Any
}
