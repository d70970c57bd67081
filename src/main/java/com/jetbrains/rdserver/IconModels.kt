/*
 * Turns a Swing icon into a protocol icon model made of raw ARGB pixels.
 */
package com.jetbrains.rdserver

import com.jetbrains.ide.model.uiautomation.IconModel
import java.awt.image.BufferedImage
import javax.swing.Icon

/** Paints the icon into the pixels that the client shows. */
fun Icon.toProtocolModel(): IconModel {
  // An icon with zero or negative size still gets a 1×1 image, because BufferedImage rejects sizes
  // below one.
  val image = BufferedImage(iconWidth.coerceAtLeast(1), iconHeight.coerceAtLeast(1), BufferedImage.TYPE_INT_ARGB)
  val graphics = image.createGraphics()
  try {
    paintIcon(null, graphics, 0, 0)
  } finally {
    graphics.dispose()
  }
  // getRGB fills the array row by row with the image width as scanline, so a 16×16 icon gives 256
  // ints.
  return IconModel(image.width, image.height, image.getRGB(0, 0, image.width, image.height, null, 0, image.width))
}
