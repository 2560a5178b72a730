/*
 * Three fixed button variants: Primary, Secondary and Ghost.
 */
package ru.pelvovan.app.core.design

enum class PoolButtonVariant { Primary, Secondary, Ghost }
