package com.jetbrains.rdserver.lux.services

import com.intellij.openapi.components.Service
import com.jetbrains.rd.ide.model.LxImage
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rdserver.lux.adaptor.LuxComponentAdapter
import java.awt.Color
import java.awt.Image

/** Keeps the windows that clients show through lux, by lux id, and the images their drawing uses. */
@Service
class LuxHostService {
  val components = ViewableMap<Int, LuxComponentAdapter>()
  val imageCache = LuxImageCache()

  fun unluxifyComponent(luxId: Int) {
    components.remove(luxId)
  }
}

/** Gives each image part drawn for the client one id, so that the client keeps it once. */
class LuxImageCache {
  private val images = HashMap<List<Any?>, LxImage>()

  fun cache(img: Image, bgColor: Color?, sx: Int, sy: Int, width: Int, height: Int, forceHidpi: Boolean): LxImage =
    synchronized(images) {
      images.getOrPut(listOf(img, bgColor, sx, sy, width, height, forceHidpi)) { LxImage(images.size + 1, width, height) }
    }
}
