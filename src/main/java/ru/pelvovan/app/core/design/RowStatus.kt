/*
 * Four fixed row status values, declared in the order Crit, Wait, Ok, Info.
 */
package ru.pelvovan.app.core.design

enum class RowStatus { Crit, Wait, Ok, Info }
