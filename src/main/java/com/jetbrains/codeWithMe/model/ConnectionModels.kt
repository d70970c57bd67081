package com.jetbrains.codeWithMe.model

/** How a guest's connection reaches the host. */
enum class ConnectionKind { WsRelay }

/** The settings of a connection target. */
class EndpointSettings
