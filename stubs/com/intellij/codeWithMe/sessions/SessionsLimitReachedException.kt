// Stand-in for the IDE platform: the session service refused a new session because of its limit.
package com.intellij.codeWithMe.sessions

class SessionsLimitReachedException(message: String?) : Exception(message)
