package ru.pelvovan.app.data.remote

/** Значения `kind` канала чата. */
object ChatKind {
    /**
     * Both constants are inlined where used, so changing one needs those callers recompiled.
     */
    const val COACH = "coach"

    const val OFFICE = "office"
}
