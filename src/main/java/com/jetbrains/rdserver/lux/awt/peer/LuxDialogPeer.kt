@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.rdserver.lux.awt.peer

import java.awt.peer.DialogPeer

/** The AWT peer of a dialog that the client shows instead of this machine's screen; the lux toolkit makes it. */
abstract class LuxDialogPeer : DialogPeer
