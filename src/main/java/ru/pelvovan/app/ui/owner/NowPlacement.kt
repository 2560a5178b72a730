package ru.pelvovan.app.ui.owner

import ru.pelvovan.app.data.remote.LaneNow

/** Current items placed by lane, plus those left in overflow. */
private class NowPlacement(val byLane: Map<Int, NowAt>, val overflow: List<LaneNow>)

/** An occupied now-cell; `guessed` marks a guessed entry. */
private class NowAt(val item: LaneNow, val guessed: Boolean)
