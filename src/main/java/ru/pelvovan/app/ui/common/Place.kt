/*
 * Three constants, Member, Gone and Guest, with no fields or behaviour.
 */
package ru.pelvovan.app.ui.common

enum class Place { Member, Gone, Guest }
