package ru.pelvovan.app.ui.admin.sections

/**
 * Отказ в медиа; [why] — причина отказа.
 */
private class MediaRefusal(why: String) : Exception(why)
