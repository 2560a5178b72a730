@file:JvmName("AppKt")

package ru.pelvovan.app

// Инициализируется в App.onCreate.
lateinit var androidContext: App
