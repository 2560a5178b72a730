package ru.pelvovan.app.ui.admin

/** Default `contentType` for an [items] call: every item gets a null content type. */
private object TwinPairDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
