/*
 * Groups a child, a phone and a password, with an optional parent name that defaults to null.
 */
package ru.pelvovan.app.ui.admin

data class LoginPassword(val child: String, val phone: String, val password: String, val parentName: String? = null)
