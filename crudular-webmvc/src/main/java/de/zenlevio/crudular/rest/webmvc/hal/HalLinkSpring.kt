/*
 * Adapts a Spring HATEOAS LinkRelation to HalLink by passing its string value as the rel, while
 * every other link attribute stays optional and is forwarded unchanged.
 */
package de.zenlevio.crudular.rest.webmvc.hal

import de.zenlevio.crudular.api.rest.hal.HalLink
import org.springframework.hateoas.LinkRelation
import java.net.URI

class HalLinkSpring(
    rel: LinkRelation,
    href: String? = null,
    hreflang: String? = null,
    media: String? = null,
    title: String? = null,
    type: String? = null,
    deprecation: String? = null,
    profile: String? = null,
    name: String? = null,
    methods: List<String>? = null,
    uri: URI? = null,
) : HalLink(rel.value(), href, hreflang, media, title, type, deprecation, profile, name, methods, uri)
