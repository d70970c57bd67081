package com.jetbrains.rdserver.endpoint

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.URI

/** The session the host runs: its join [uri], its name, the call link if any, and the lifetime that ends it. */
class Endpoint(val uri: URI?, val name: String?, val joinLink: String?, val lifetimeDefinition: LifetimeDefinition)
