/*
 * Resolves paths relative to this package's composeResources directory, either by reading the
 * bytes in a suspend call or by returning a URI. Its empty nested objects serve as receivers for
 * the extension properties of each resource kind.
 */
package ru.pelvovan.app.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.readResourceBytes
import org.jetbrains.compose.resources.getResourceUri

@OptIn(InternalResourceApi::class)
internal object Res {
  public suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/ru.pelvovan.app.resources/$path")

  public fun getUri(path: String): String = getResourceUri("composeResources/ru.pelvovan.app.resources/$path")

  public object array

  public object drawable

  public object font

  public object plurals

  public object string
}
