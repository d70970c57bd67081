/*
 * Holds the parts of a connection endpoint; ClientRedirector's connect uses the override address
 * in place of host when it is set.
 */
package com.jetbrains.rdserver.endpoint

import com.jetbrains.codeWithMe.auth.EndpointAuth

data class ConnectionTarget(
    val scheme: String?,
    val host: String?,
    val port: Int?,
    val path: String?,
    val auth: EndpointAuth?,
    val isSecure: Boolean,
    val isPersistent: Boolean,
    val query: String?,
    val overrideSpecificContainerAddressWithThis: String? = null
)
