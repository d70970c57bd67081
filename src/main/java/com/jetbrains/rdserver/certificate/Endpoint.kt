/*
 * Holds endpoint settings with optional, nullable primary and fallback URIs.
 */
package com.jetbrains.rdserver.certificate

import com.jetbrains.codeWithMe.model.EndpointSettings
import java.net.URI

data class Endpoint(val primaryUri: URI?, val settings: EndpointSettings, val fallbackUri: URI?)
