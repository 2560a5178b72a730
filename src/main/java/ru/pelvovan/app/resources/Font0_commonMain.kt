/*
 * Declares three font resources as lazy extension properties on Res.font and registers them by
 * name into a map the caller passes in. Each FontResource id is the font name with a font: prefix.
 * Each resource has one item with an empty qualifier set, and its path joins MD with the .ttf file
 * name. The collector reads each property, so calling it also starts the lazy creation of all
 * three fonts.
 */
package ru.pelvovan.app.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import kotlin.collections.setOf

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  // Keys are the bare names without the font: prefix used in the ids, and put replaces any entry
  // already stored under the same key.
  map.put("source_serif_4_italic", Res.font.source_serif_4_italic)
  map.put("source_serif_4_regular", Res.font.source_serif_4_regular)
  map.put("source_serif_4_semibold", Res.font.source_serif_4_semibold)
}

/**
 * Same prefix that Res.readBytes and Res.getUri prepend, so these font paths resolve under the
 * same directory.
 */
private const val MD = "composeResources/ru.pelvovan.app.resources/"

internal val Res.font.source_serif_4_italic: FontResource by lazy {
      FontResource("font:source_serif_4_italic", setOf(
        ResourceItem(setOf(), "${MD}font/source_serif_4_italic.ttf", -1, -1),
      ))
    }

internal val Res.font.source_serif_4_regular: FontResource by lazy {
      FontResource("font:source_serif_4_regular", setOf(
        ResourceItem(setOf(), "${MD}font/source_serif_4_regular.ttf", -1, -1),
      ))
    }

internal val Res.font.source_serif_4_semibold: FontResource by lazy {
      FontResource("font:source_serif_4_semibold", setOf(
        ResourceItem(setOf(), "${MD}font/source_serif_4_semibold.ttf", -1, -1),
      ))
    }
