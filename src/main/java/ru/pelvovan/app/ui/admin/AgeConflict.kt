package ru.pelvovan.app.ui.admin

import ru.pelvovan.app.data.remote.Group

/** Конфликт возраста спортсмена с группой [group]. */
data class AgeConflict(val athleteId: String, val group: Group, val message: String)
