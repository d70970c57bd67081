package com.jetbrains.codeWithMe.auth

/** What a guest presents to be let in at an endpoint. */
abstract class EndpointAuth
