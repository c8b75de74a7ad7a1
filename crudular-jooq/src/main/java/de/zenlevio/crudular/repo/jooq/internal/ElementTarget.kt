package de.zenlevio.crudular.repo.jooq.internal

/** The scalar attributes of one element of a reference collection and whether the element is keyed. */
internal class ElementTarget(
  val attributes: List<DescriptorAttribute>,
  val keyed: Boolean,
  /** Maps an element to its leaf values. */
  val leaves: (Any) -> List<Any?>,
)
