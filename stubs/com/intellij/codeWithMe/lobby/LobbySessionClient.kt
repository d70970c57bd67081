// Stand-in for the IDE platform: the client of the lobby server's session events. No lobby server is
// reached here: the subscription receives nothing and ends when its coroutine is cancelled.
package com.intellij.codeWithMe.lobby

import kotlinx.coroutines.awaitCancellation

class LobbySessionClient {
  suspend fun subscribe(): Nothing = awaitCancellation()
}
