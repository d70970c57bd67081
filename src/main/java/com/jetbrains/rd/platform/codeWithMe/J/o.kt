package com.jetbrains.rd.platform.codeWithMe.J

/** Receives the state of a guest's redirected connection. */
class o
