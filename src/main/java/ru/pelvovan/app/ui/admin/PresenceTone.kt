/*
 * Defines the three tones that a PresenceLabel pairs with its text.
 */
package ru.pelvovan.app.ui.admin

enum class PresenceTone { App, Outdated, Quiet }
