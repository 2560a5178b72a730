package ru.pelvovan.app.ui.admin.sections

/** The draft open in the editor. */
data class NewsDraft(
    val session: Long = 0,
    val id: String? = null,
    val published: Boolean = false,
    val publishedAt: String? = null,
    val title: String = "",
    val body: String = "",
    val images: List<DraftImage> = emptyList(),
    val dirty: Boolean = false,
    val titleError: String? = null,
    val bodyError: String? = null,
)
