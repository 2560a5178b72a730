package ru.pelvovan.app.ui.client

import ru.pelvovan.app.data.remote.SecondParentMatch

/** Заявка на доступ: идентификатор заявки (если есть) и найденное совпадение второго родителя. */
data class AccessAsk(val requestId: String?, val match: SecondParentMatch)
