package com.jetbrains.rd.ide.document

/** The host's side of one document shared with a client: the version of its text the client is in step with. */
class PatchEngineDocumentSynchronizer {
  @Volatile
  var version: Int = 0
}
