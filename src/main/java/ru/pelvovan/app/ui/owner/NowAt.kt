package ru.pelvovan.app.ui.owner

import ru.pelvovan.app.data.remote.LaneNow

/** An occupied now-cell; `guessed` marks a guessed entry. */
private class NowAt(val item: LaneNow, val guessed: Boolean)
