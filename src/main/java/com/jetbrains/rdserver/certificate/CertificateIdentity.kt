package com.jetbrains.rdserver.certificate

/** A guest's identity, taken from its client certificate: a title to show and an optional pseudonym. */
data class CertificateIdentity(val title: String, private val pseudonym: String? = null) {
  fun getPseudonym(): String? = pseudonym
}
