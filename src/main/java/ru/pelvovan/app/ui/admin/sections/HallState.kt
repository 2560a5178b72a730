package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.data.remote.CandidateList
import ru.pelvovan.app.data.remote.HallBoard
import ru.pelvovan.app.data.remote.NominationRule

/** `candidates` — уже полученные наборы кандидатов; `candidatesLoading` — ключи
    наборов, которые ещё загружаются; `candidatesFailed` — ключи наборов,
    которые получить не получилось. */
data class HallState(
    val loading: Boolean = true,
    val board: HallBoard? = null,
    val rules: List<NominationRule> = emptyList(),
    val candidates: List<CandidateList> = emptyList(),
    val candidatesLoading: Set<String> = emptySet(),
    val candidatesFailed: Set<String> = emptySet(),
    val viewing: ViewedFile? = null,
    val message: String? = null,
    val error: String? = null,
)
