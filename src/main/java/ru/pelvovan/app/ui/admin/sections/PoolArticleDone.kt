/*
 * Holds a request integer plus nullable from and to strings, compared by value.
 */
package ru.pelvovan.app.ui.admin.sections

data class PoolArticleDone(val request: Int, val from: String?, val to: String?)
