package com.jetbrains.rd.ide.model

/** A file that the other side sends: its name and its bytes. */
class FileTransmissionRequest(val fileName: String, val content: ByteArray)
