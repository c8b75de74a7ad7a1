package de.zenlevio.crudular.meta

import de.zenlevio.crudular.api.HasBK
import de.zenlevio.crudular.api.data.Search
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable

/** The entity a [Search] implementation targets, or null when it is not declared concretely via [Search]. */
@Suppress("UNCHECKED_CAST")
internal fun Class<*>.searchEntityType(): Class<out HasBK<*>>? {
  val type = resolveTypeArgument(this, Search::class.java, 0, emptyMap()) ?: return null
  // A raw Search, or a type argument left as a type variable or wildcard, gives null here rather
  // than a wrong class.
  return type.rawClass()?.takeIf { HasBK::class.java.isAssignableFrom(it) } as Class<out HasBK<*>>?
}

/**
 * Resolves the `index`-th type argument of the [target] supertype as seen from [type], following
 * [TypeVariable] bindings through a chain of generic supertypes:
 *
 * ```
 * abstract class SearchBase<E : HasBK<*>> : Search<E>            // typeargs: [TypeVariable(E: HasBK)]
 * class CustomerSearch : SearchBase<CustomerEntity>()            // typeargs: [CustomerEntity]
 * ```
 *
 * Starting from `CustomerSearch`, the entity argument is a [TypeVariable] of `SearchBase`, which is bound
 * via [bindings] while descending through `SearchBase`'s supertypes to reach [Search].
 */
internal fun resolveTypeArgument(type: Class<*>, target: Class<*>, index: Int, bindings: Map<TypeVariable<*>, Type>): Type? {
  // The superclass is tried before the interfaces, and the first supertype chain that reaches the
  // target wins.
  for (supertype in listOfNotNull(type.genericSuperclass) + type.genericInterfaces) {
    val raw = supertype.rawClass() ?: continue
    val args = (supertype as? ParameterizedType)?.actualTypeArguments.orEmpty()
      .map { (it as? TypeVariable<*>)?.let { v -> bindings[v] ?: it } ?: it }
    if (raw == target) return args.getOrNull(index)
    // The bindings are rebuilt for each step: the raw supertype's own parameters are zipped with
    // the arguments just resolved.
    resolveTypeArgument(raw, target, index, raw.typeParameters.zip(args).toMap())?.let { return it }
  }
  return null
}

internal fun Type.rawClass(): Class<*>? = when (this) {
  is Class<*> -> this
  is ParameterizedType -> rawType as? Class<*>
  else -> null
}
