/*
 * Violation builds validation errors by hand, without running a validator: it holds the four
 * reported values, Path wraps an ordered list of Nodes, and each Node carries only a name.
 */
package de.zenlevio.crudular.rest

import jakarta.validation.ConstraintViolation
import jakarta.validation.ElementKind
import jakarta.validation.metadata.ConstraintDescriptor
import tools.jackson.databind.annotation.JsonSerialize

/**
 * Minimal [ConstraintViolation] carrying a message, a message template, a property path and an invalid value.
 * All other members return null.
 *
 * The [Path] is rendered by Jackson via [ViolationPathSerializer].
 */
data class Violation(
    private val message_: String? = null,
    private val messageTemplate_: String? = null,
    private val propertyPath_: Path? = null,
    private val invalidValue_: Any? = null,
) : ConstraintViolation<Any> {

    override fun getMessage(): String? = message_

    override fun getMessageTemplate(): String? = messageTemplate_

    override fun getRootBean(): Any? = null
    override fun getRootBeanClass(): Class<Any>? = null

    override fun getLeafBean(): Any? = null

    override fun getExecutableParameters(): Array<Any>? = null

    override fun getExecutableReturnValue(): Any? = null

    /**
     * ConstraintViolationSerializer reads this and joins the named nodes with "/".
     */
    override fun getPropertyPath(): Path? = propertyPath_

    override fun getInvalidValue(): Any? = invalidValue_

    override fun getConstraintDescriptor(): ConstraintDescriptor<*>? = null

    override fun <U> unwrap(type: Class<U>): U? = this as? U

    @JsonSerialize(using = ViolationPathSerializer::class)
    data class Path(private val parts: List<Node>) : jakarta.validation.Path {
        /**
         * Path("address", "street") becomes two Nodes named address and street.
         */
        constructor(vararg parts: String) : this(parts.map { Node(it) })

        /**
         * Returns the backing list's iterator, so nodes come back in constructor order.
         */
        override fun iterator(): MutableIterator<jakarta.validation.Path.Node> =
            parts.iterator() as MutableIterator<jakarta.validation.Path.Node>
        /**
         * Gives the dotted form, e.g. "address.street"; JSON output uses "/" through
         * ViolationPathSerializer instead.
         */
        override fun toString() = parts.joinToString(".") { it.name }
    }

    data class Node(private val name_: String) : jakarta.validation.Path.Node {
        override fun getName() = name_

        /**
         * A Node never marks an iterable element and carries no index or key.
         */
        override fun isInIterable() = false

        override fun getIndex(): Int? = null

        override fun getKey(): Any? = null
        override fun getKind(): ElementKind? = null
        override fun <T : jakarta.validation.Path.Node> `as`(nodeType: Class<T>): T? = this as? T
    }
}
