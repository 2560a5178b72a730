package ru.pelvovan.app.ui.client

/** Адресат обращения. */
enum class TopicTo { Coach, Office, Cert, Support }
