package ru.pelvovan.app.ui.admin

// Значение по умолчанию для элементов архива: всегда null.
val ArchiveItemNullKey = { _: Any? -> null }
