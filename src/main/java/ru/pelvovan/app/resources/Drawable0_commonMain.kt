/*
 * Builds lazily created drawable resource descriptors, one extension property on Res.drawable per
 * image, plus a function that copies all of them into a map keyed by name. Each descriptor pairs
 * an id of the form "drawable:<name>" with one file path made from the MD prefix, the drawable
 * folder and the file name with its extension. No descriptor exists until its property is first
 * read, and later reads return that same object. The collector at the end reads every property in
 * turn, so one call creates the whole set and gives callers a lookup by plain name instead of by
 * property.
 */
package ru.pelvovan.app.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Prefix put in front of every path in this file; it ends in a slash so "drawable/..." can be
 * added directly. For example, MD + "drawable/trophy.png" gives
 * "composeResources/ru.pelvovan.app.resources/drawable/trophy.png". As a private const it is
 * inlined where it is used and can only be seen inside this file. Changing it moves the lookup
 * folder for all entries at once.
 */
private const val MD: String = "composeResources/ru.pelvovan.app.resources/"

/**
 * Extension property whose value comes from a top-level lazy delegate. The initializer runs once,
 * on the first read, and the result is cached. Kotlin's default synchronized mode means that even
 * when two threads read it first at the same time, only one instance is built. The delegate is not
 * tied to a receiver instance, so every read anywhere returns that same object.
 */
internal val Res.drawable.cloud_behaviour: DrawableResource by lazy {
      // The id string and the path are kept apart: "drawable:cloud_behaviour" names the resource,
      // and the single ResourceItem holds where the file is. The empty qualifier set means this
      // item has no locale, theme or density variant, so it is the only candidate in any
      // environment. The two -1 arguments are the offset and size, and -1 says that no byte range
      // inside a larger file is given.
      DrawableResource("drawable:cloud_behaviour", setOf(
        ResourceItem(setOf(), "${MD}drawable/cloud_behaviour.png", -1, -1),
    ))
}

/**
 * The name is written three times here: in the property, as the id suffix and as the file name.
 * The path alone is what finds the file. The id and the map key further down are separate copies
 * of the name, so renaming an image means editing every copy. For example, cup_bronze gives id
 * "drawable:cup_bronze" and path MD + "drawable/cup_bronze.png".
 */
internal val Res.drawable.cup_bronze: DrawableResource by lazy {
      DrawableResource("drawable:cup_bronze", setOf(
        ResourceItem(setOf(), "${MD}drawable/cup_bronze.png", -1, -1),
    ))
}

/**
 * Trace: MD plus "drawable/cup_gold.png" gives
 * "composeResources/ru.pelvovan.app.resources/drawable/cup_gold.png", which is the string the
 * library opens. Because the path is plain text, the compiler does not check that the file exists.
 */
internal val Res.drawable.cup_gold: DrawableResource by lazy {
      DrawableResource("drawable:cup_gold", setOf(
        ResourceItem(setOf(), "${MD}drawable/cup_gold.png", -1, -1),
    ))
}

internal val Res.drawable.cup_silver: DrawableResource by lazy {
      DrawableResource("drawable:cup_silver", setOf(
        ResourceItem(setOf(), "${MD}drawable/cup_silver.png", -1, -1),
    ))
}

/**
 * This is the first entry whose path ends in .xml. The library's painter loading uses that ending
 * to tell a vector file from a bitmap, so the extension written here must match the file's real
 * format. Apart from that string, the item is built exactly like the .png entries.
 */
internal val Res.drawable.ic_arrow_left: DrawableResource by lazy {
      DrawableResource("drawable:ic_arrow_left", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_arrow_left.xml", -1, -1),
    ))
}

internal val Res.drawable.ic_arrows_left_right: DrawableResource by lazy {
      DrawableResource("drawable:ic_arrows_left_right", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_arrows_left_right.xml", -1, -1),
    ))
}

/**
 * The id, path and map key are compared as exact strings, never by prefix. So
 * "drawable:ic_calendar" and the following "drawable:ic_calendar_blank" are unrelated entries,
 * even though one name starts with the other.
 */
internal val Res.drawable.ic_calendar: DrawableResource by lazy {
      DrawableResource("drawable:ic_calendar", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_calendar.xml", -1, -1),
    ))
}

internal val Res.drawable.ic_calendar_blank: DrawableResource by lazy {
      DrawableResource("drawable:ic_calendar_blank", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_calendar_blank.xml", -1, -1),
    ))
}

internal val Res.drawable.ic_camera: DrawableResource by lazy {
      DrawableResource("drawable:ic_camera", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_camera.xml", -1, -1),
    ))
}

/**
 * Case matters in the path string. "ic_caret_right.xml" must match the packaged file name exactly
 * on file systems that tell upper case from lower case.
 */
internal val Res.drawable.ic_caret_right: DrawableResource by lazy {
      DrawableResource("drawable:ic_caret_right", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_caret_right.xml", -1, -1),
    ))
}

internal val Res.drawable.ic_chart_bar: DrawableResource by lazy {
      DrawableResource("drawable:ic_chart_bar", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_chart_bar.xml", -1, -1),
    ))
}

internal val Res.drawable.ic_chat_circle: DrawableResource by lazy {
      DrawableResource("drawable:ic_chat_circle", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_chat_circle.xml", -1, -1),
    ))
}

internal val Res.drawable.ic_check_circle: DrawableResource by lazy {
      DrawableResource("drawable:ic_check_circle", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_check_circle.xml", -1, -1),
    ))
}

internal val Res.drawable.ic_doc: DrawableResource by lazy {
      DrawableResource("drawable:ic_doc", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_doc.xml", -1, -1),
    ))
}

internal val Res.drawable.ic_file_text: DrawableResource by lazy {
      DrawableResource("drawable:ic_file_text", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_file_text.xml", -1, -1),
    ))
}

/**
 * Checked across the whole list: every ic_ entry points to an .xml file, every tile_ entry to a
 * .webp file, and all remaining entries to a .png file. Sorting by name keeps each prefix group
 * together.
 */
internal val Res.drawable.ic_insights: DrawableResource by lazy {
      DrawableResource("drawable:ic_insights", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_insights.xml", -1, -1),
    ))
}

internal val Res.drawable.ic_magnifying_glass: DrawableResource by lazy {
      DrawableResource("drawable:ic_magnifying_glass", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_magnifying_glass.xml", -1, -1),
    ))
}

internal val Res.drawable.ic_medal: DrawableResource by lazy {
      DrawableResource("drawable:ic_medal", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_medal.xml", -1, -1),
    ))
}

internal val Res.drawable.ic_megaphone: DrawableResource by lazy {
      DrawableResource("drawable:ic_megaphone", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_megaphone.xml", -1, -1),
    ))
}

internal val Res.drawable.ic_notebook: DrawableResource by lazy {
      DrawableResource("drawable:ic_notebook", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_notebook.xml", -1, -1),
    ))
}

/**
 * Building a descriptor opens no file, so reading this property succeeds even if the image is
 * missing or misnamed. Any such problem shows up only when the library later opens the path to
 * load the image.
 */
internal val Res.drawable.ic_paper_plane_right: DrawableResource by lazy {
      DrawableResource("drawable:ic_paper_plane_right", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_paper_plane_right.xml", -1, -1),
    ))
}

internal val Res.drawable.ic_paperclip: DrawableResource by lazy {
      DrawableResource("drawable:ic_paperclip", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_paperclip.xml", -1, -1),
    ))
}

internal val Res.drawable.ic_people: DrawableResource by lazy {
      DrawableResource("drawable:ic_people", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_people.xml", -1, -1),
    ))
}

internal val Res.drawable.ic_phone: DrawableResource by lazy {
      DrawableResource("drawable:ic_phone", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_phone.xml", -1, -1),
    ))
}

internal val Res.drawable.ic_plus: DrawableResource by lazy {
      DrawableResource("drawable:ic_plus", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_plus.xml", -1, -1),
    ))
}

internal val Res.drawable.ic_receipt: DrawableResource by lazy {
      DrawableResource("drawable:ic_receipt", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_receipt.xml", -1, -1),
    ))
}

internal val Res.drawable.ic_sauna: DrawableResource by lazy {
      DrawableResource("drawable:ic_sauna", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_sauna.xml", -1, -1),
    ))
}

/**
 * Like all entries here, the item list holds exactly one element. A set with one item is what the
 * library chooses from when it resolves the resource for the current environment.
 */
internal val Res.drawable.ic_support: DrawableResource by lazy {
      DrawableResource("drawable:ic_support", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_support.xml", -1, -1),
    ))
}

internal val Res.drawable.ic_swimming_pool: DrawableResource by lazy {
      DrawableResource("drawable:ic_swimming_pool", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_swimming_pool.xml", -1, -1),
    ))
}

internal val Res.drawable.ic_tray: DrawableResource by lazy {
      DrawableResource("drawable:ic_tray", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_tray.xml", -1, -1),
    ))
}

internal val Res.drawable.ic_user_check: DrawableResource by lazy {
      DrawableResource("drawable:ic_user_check", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_user_check.xml", -1, -1),
    ))
}

internal val Res.drawable.ic_user_circle: DrawableResource by lazy {
      DrawableResource("drawable:ic_user_circle", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_user_circle.xml", -1, -1),
    ))
}

internal val Res.drawable.ic_users: DrawableResource by lazy {
      DrawableResource("drawable:ic_users", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_users.xml", -1, -1),
    ))
}

/**
 * This is a .png path, so it does not end in .xml and goes down the bitmap loading branch rather
 * than the vector one.
 */
internal val Res.drawable.logo_kasatka: DrawableResource by lazy {
      DrawableResource("drawable:logo_kasatka", setOf(
        ResourceItem(setOf(), "${MD}drawable/logo_kasatka.png", -1, -1),
    ))
}

/**
 * The three mascot_ entries share one structure. None of them has qualifiers, so the same file is
 * used in light and dark themes and for every screen density.
 */
internal val Res.drawable.mascot_bear: DrawableResource by lazy {
      DrawableResource("drawable:mascot_bear", setOf(
        ResourceItem(setOf(), "${MD}drawable/mascot_bear.png", -1, -1),
    ))
}

internal val Res.drawable.mascot_dolphin: DrawableResource by lazy {
      DrawableResource("drawable:mascot_dolphin", setOf(
        ResourceItem(setOf(), "${MD}drawable/mascot_dolphin.png", -1, -1),
    ))
}

internal val Res.drawable.mascot_elephant: DrawableResource by lazy {
      DrawableResource("drawable:mascot_elephant", setOf(
        ResourceItem(setOf(), "${MD}drawable/mascot_elephant.png", -1, -1),
    ))
}

/**
 * The four medal_ entries follow the same rules: one unqualified item each, a .png file, and an id
 * made by putting "drawable:" in front of the property name.
 */
internal val Res.drawable.medal_attendance: DrawableResource by lazy {
      DrawableResource("drawable:medal_attendance", setOf(
        ResourceItem(setOf(), "${MD}drawable/medal_attendance.png", -1, -1),
    ))
}

internal val Res.drawable.medal_discipline: DrawableResource by lazy {
      DrawableResource("drawable:medal_discipline", setOf(
        ResourceItem(setOf(), "${MD}drawable/medal_discipline.png", -1, -1),
    ))
}

internal val Res.drawable.medal_effort: DrawableResource by lazy {
      DrawableResource("drawable:medal_effort", setOf(
        ResourceItem(setOf(), "${MD}drawable/medal_effort.png", -1, -1),
    ))
}

internal val Res.drawable.medal_progress: DrawableResource by lazy {
      DrawableResource("drawable:medal_progress", setOf(
        ResourceItem(setOf(), "${MD}drawable/medal_progress.png", -1, -1),
    ))
}

/**
 * The four nomination_ entries come next in name order. Their paths differ only in the file name
 * after "drawable/".
 */
internal val Res.drawable.nomination_breakthrough: DrawableResource by lazy {
      DrawableResource("drawable:nomination_breakthrough", setOf(
        ResourceItem(setOf(), "${MD}drawable/nomination_breakthrough.png", -1, -1),
    ))
}

internal val Res.drawable.nomination_iron_will: DrawableResource by lazy {
      DrawableResource("drawable:nomination_iron_will", setOf(
        ResourceItem(setOf(), "${MD}drawable/nomination_iron_will.png", -1, -1),
    ))
}

internal val Res.drawable.nomination_king_of_start: DrawableResource by lazy {
      DrawableResource("drawable:nomination_king_of_start", setOf(
        ResourceItem(setOf(), "${MD}drawable/nomination_king_of_start.png", -1, -1),
    ))
}

internal val Res.drawable.nomination_team_soul: DrawableResource by lazy {
      DrawableResource("drawable:nomination_team_soul", setOf(
        ResourceItem(setOf(), "${MD}drawable/nomination_team_soul.png", -1, -1),
    ))
}

/**
 * The symbol_ entries are plain .png bitmaps. symbol_half_sun is a separate resource from
 * symbol_sun, with its own id, path and map key.
 */
internal val Res.drawable.symbol_cloud: DrawableResource by lazy {
      DrawableResource("drawable:symbol_cloud", setOf(
        ResourceItem(setOf(), "${MD}drawable/symbol_cloud.png", -1, -1),
    ))
}

internal val Res.drawable.symbol_half_sun: DrawableResource by lazy {
      DrawableResource("drawable:symbol_half_sun", setOf(
        ResourceItem(setOf(), "${MD}drawable/symbol_half_sun.png", -1, -1),
    ))
}

internal val Res.drawable.symbol_sun: DrawableResource by lazy {
      DrawableResource("drawable:symbol_sun", setOf(
        ResourceItem(setOf(), "${MD}drawable/symbol_sun.png", -1, -1),
    ))
}

/**
 * This is the first .webp entry. Since the path does not end in .xml, it is decoded as a bitmap
 * just like the .png files, and only the file name's ending differs.
 */
internal val Res.drawable.tile_client_awards: DrawableResource by lazy {
      DrawableResource("drawable:tile_client_awards", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_client_awards.webp", -1, -1),
    ))
}

internal val Res.drawable.tile_client_certificate: DrawableResource by lazy {
      DrawableResource("drawable:tile_client_certificate", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_client_certificate.webp", -1, -1),
    ))
}

internal val Res.drawable.tile_client_chats: DrawableResource by lazy {
      DrawableResource("drawable:tile_client_chats", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_client_chats.webp", -1, -1),
    ))
}

internal val Res.drawable.tile_client_children: DrawableResource by lazy {
      DrawableResource("drawable:tile_client_children", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_client_children.webp", -1, -1),
    ))
}

internal val Res.drawable.tile_client_documents: DrawableResource by lazy {
      DrawableResource("drawable:tile_client_documents", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_client_documents.webp", -1, -1),
    ))
}

internal val Res.drawable.tile_client_events: DrawableResource by lazy {
      DrawableResource("drawable:tile_client_events", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_client_events.webp", -1, -1),
    ))
}

internal val Res.drawable.tile_client_media: DrawableResource by lazy {
      DrawableResource("drawable:tile_client_media", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_client_media.webp", -1, -1),
    ))
}

internal val Res.drawable.tile_client_notifications: DrawableResource by lazy {
      DrawableResource("drawable:tile_client_notifications", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_client_notifications.webp", -1, -1),
    ))
}

internal val Res.drawable.tile_client_receipts: DrawableResource by lazy {
      DrawableResource("drawable:tile_client_receipts", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_client_receipts.webp", -1, -1),
    ))
}

internal val Res.drawable.tile_client_schedule: DrawableResource by lazy {
      DrawableResource("drawable:tile_client_schedule", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_client_schedule.webp", -1, -1),
    ))
}

internal val Res.drawable.tile_client_support: DrawableResource by lazy {
      DrawableResource("drawable:tile_client_support", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_client_support.webp", -1, -1),
    ))
}

/**
 * The tile_coach_ group has twelve entries, from absent to support. Each is built the same way as
 * the tile_client_ entries above it.
 */
internal val Res.drawable.tile_coach_absent: DrawableResource by lazy {
      DrawableResource("drawable:tile_coach_absent", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_coach_absent.webp", -1, -1),
    ))
}

internal val Res.drawable.tile_coach_calendar: DrawableResource by lazy {
      DrawableResource("drawable:tile_coach_calendar", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_coach_calendar.webp", -1, -1),
    ))
}

internal val Res.drawable.tile_coach_chats: DrawableResource by lazy {
      DrawableResource("drawable:tile_coach_chats", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_coach_chats.webp", -1, -1),
    ))
}

internal val Res.drawable.tile_coach_groups: DrawableResource by lazy {
      DrawableResource("drawable:tile_coach_groups", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_coach_groups.webp", -1, -1),
    ))
}

internal val Res.drawable.tile_coach_handovers: DrawableResource by lazy {
      DrawableResource("drawable:tile_coach_handovers", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_coach_handovers.webp", -1, -1),
    ))
}

internal val Res.drawable.tile_coach_journal: DrawableResource by lazy {
      DrawableResource("drawable:tile_coach_journal", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_coach_journal.webp", -1, -1),
    ))
}

internal val Res.drawable.tile_coach_notifications: DrawableResource by lazy {
      DrawableResource("drawable:tile_coach_notifications", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_coach_notifications.webp", -1, -1),
    ))
}

internal val Res.drawable.tile_coach_personal: DrawableResource by lazy {
      DrawableResource("drawable:tile_coach_personal", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_coach_personal.webp", -1, -1),
    ))
}

internal val Res.drawable.tile_coach_profile: DrawableResource by lazy {
      DrawableResource("drawable:tile_coach_profile", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_coach_profile.webp", -1, -1),
    ))
}

internal val Res.drawable.tile_coach_requests: DrawableResource by lazy {
      DrawableResource("drawable:tile_coach_requests", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_coach_requests.webp", -1, -1),
    ))
}

internal val Res.drawable.tile_coach_schedule: DrawableResource by lazy {
      DrawableResource("drawable:tile_coach_schedule", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_coach_schedule.webp", -1, -1),
    ))
}

internal val Res.drawable.tile_coach_support: DrawableResource by lazy {
      DrawableResource("drawable:tile_coach_support", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_coach_support.webp", -1, -1),
    ))
}

/**
 * The nine tile_kid_ entries start here. Lazy creation means a screen that uses only some of them
 * creates only those descriptors, unless the collector below has already been called.
 */
internal val Res.drawable.tile_kid_docs: DrawableResource by lazy {
      DrawableResource("drawable:tile_kid_docs", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_kid_docs.webp", -1, -1),
    ))
}

internal val Res.drawable.tile_kid_edit: DrawableResource by lazy {
      DrawableResource("drawable:tile_kid_edit", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_kid_edit.webp", -1, -1),
    ))
}

internal val Res.drawable.tile_kid_guardian: DrawableResource by lazy {
      DrawableResource("drawable:tile_kid_guardian", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_kid_guardian.webp", -1, -1),
    ))
}

internal val Res.drawable.tile_kid_memo: DrawableResource by lazy {
      DrawableResource("drawable:tile_kid_memo", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_kid_memo.webp", -1, -1),
    ))
}

internal val Res.drawable.tile_kid_pay: DrawableResource by lazy {
      DrawableResource("drawable:tile_kid_pay", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_kid_pay.webp", -1, -1),
    ))
}

internal val Res.drawable.tile_kid_requests: DrawableResource by lazy {
      DrawableResource("drawable:tile_kid_requests", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_kid_requests.webp", -1, -1),
    ))
}

internal val Res.drawable.tile_kid_training: DrawableResource by lazy {
      DrawableResource("drawable:tile_kid_training", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_kid_training.webp", -1, -1),
    ))
}

internal val Res.drawable.tile_kid_transfer: DrawableResource by lazy {
      DrawableResource("drawable:tile_kid_transfer", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_kid_transfer.webp", -1, -1),
    ))
}

internal val Res.drawable.tile_kid_visits: DrawableResource by lazy {
      DrawableResource("drawable:tile_kid_visits", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_kid_visits.webp", -1, -1),
    ))
}

/**
 * The sixteen tile_staff_ entries run from clients to summary. Each path points into the same
 * drawable folder under MD, because this file uses no subfolders.
 */
internal val Res.drawable.tile_staff_clients: DrawableResource by lazy {
      DrawableResource("drawable:tile_staff_clients", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_staff_clients.webp", -1, -1),
    ))
}

internal val Res.drawable.tile_staff_coaches: DrawableResource by lazy {
      DrawableResource("drawable:tile_staff_coaches", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_staff_coaches.webp", -1, -1),
    ))
}

internal val Res.drawable.tile_staff_events: DrawableResource by lazy {
      DrawableResource("drawable:tile_staff_events", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_staff_events.webp", -1, -1),
    ))
}

internal val Res.drawable.tile_staff_finance: DrawableResource by lazy {
      DrawableResource("drawable:tile_staff_finance", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_staff_finance.webp", -1, -1),
    ))
}

internal val Res.drawable.tile_staff_groups: DrawableResource by lazy {
      DrawableResource("drawable:tile_staff_groups", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_staff_groups.webp", -1, -1),
    ))
}

internal val Res.drawable.tile_staff_hall: DrawableResource by lazy {
      DrawableResource("drawable:tile_staff_hall", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_staff_hall.webp", -1, -1),
    ))
}

internal val Res.drawable.tile_staff_journal: DrawableResource by lazy {
      DrawableResource("drawable:tile_staff_journal", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_staff_journal.webp", -1, -1),
    ))
}

internal val Res.drawable.tile_staff_notifications: DrawableResource by lazy {
      DrawableResource("drawable:tile_staff_notifications", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_staff_notifications.webp", -1, -1),
    ))
}

internal val Res.drawable.tile_staff_pool: DrawableResource by lazy {
      DrawableResource("drawable:tile_staff_pool", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_staff_pool.webp", -1, -1),
    ))
}

internal val Res.drawable.tile_staff_receipts: DrawableResource by lazy {
      DrawableResource("drawable:tile_staff_receipts", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_staff_receipts.webp", -1, -1),
    ))
}

internal val Res.drawable.tile_staff_sauna: DrawableResource by lazy {
      DrawableResource("drawable:tile_staff_sauna", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_staff_sauna.webp", -1, -1),
    ))
}

internal val Res.drawable.tile_staff_sessions: DrawableResource by lazy {
      DrawableResource("drawable:tile_staff_sessions", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_staff_sessions.webp", -1, -1),
    ))
}

internal val Res.drawable.tile_staff_settings: DrawableResource by lazy {
      DrawableResource("drawable:tile_staff_settings", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_staff_settings.webp", -1, -1),
    ))
}

internal val Res.drawable.tile_staff_shifts: DrawableResource by lazy {
      DrawableResource("drawable:tile_staff_shifts", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_staff_shifts.webp", -1, -1),
    ))
}

internal val Res.drawable.tile_staff_sick: DrawableResource by lazy {
      DrawableResource("drawable:tile_staff_sick", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_staff_sick.webp", -1, -1),
    ))
}

internal val Res.drawable.tile_staff_summary: DrawableResource by lazy {
      DrawableResource("drawable:tile_staff_summary", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_staff_summary.webp", -1, -1),
    ))
}

/**
 * tile_support_desk fits none of the tile_client_, tile_coach_, tile_kid_ or tile_staff_ groups.
 * It sorts after them because "support" comes after "staff".
 */
internal val Res.drawable.tile_support_desk: DrawableResource by lazy {
      DrawableResource("drawable:tile_support_desk", setOf(
        ResourceItem(setOf(), "${MD}drawable/tile_support_desk.webp", -1, -1),
    ))
}

/**
 * trophy is the last entry in ascending name order. The collector below uses the same order, so
 * the two lists can be compared line by line.
 */
internal val Res.drawable.trophy: DrawableResource by lazy {
      DrawableResource("drawable:trophy", setOf(
        ResourceItem(setOf(), "${MD}drawable/trophy.png", -1, -1),
    ))
}

/**
 * Fills a map that the caller owns. It does not clear the map, so other entries remain, and an
 * entry with a key used here is replaced. Callers must opt in to InternalResourceApi to call it.
 * Each key is the plain name without the "drawable:" prefix. Reading each property forces its lazy
 * initializer, so after the call all 98 descriptors exist. Calling it again puts the same cached
 * instances under the same keys and leaves the map unchanged.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Key and id differ by the prefix: the key "cloud_behaviour" maps to a descriptor whose id is
  // "drawable:cloud_behaviour". A lookup that uses the id as the key finds nothing.
  map.put("cloud_behaviour", Res.drawable.cloud_behaviour)
  map.put("cup_bronze", Res.drawable.cup_bronze)
  map.put("cup_gold", Res.drawable.cup_gold)
  map.put("cup_silver", Res.drawable.cup_silver)
  map.put("ic_arrow_left", Res.drawable.ic_arrow_left)
  map.put("ic_arrows_left_right", Res.drawable.ic_arrows_left_right)
  map.put("ic_calendar", Res.drawable.ic_calendar)
  map.put("ic_calendar_blank", Res.drawable.ic_calendar_blank)
  map.put("ic_camera", Res.drawable.ic_camera)
  map.put("ic_caret_right", Res.drawable.ic_caret_right)
  map.put("ic_chart_bar", Res.drawable.ic_chart_bar)
  map.put("ic_chat_circle", Res.drawable.ic_chat_circle)
  map.put("ic_check_circle", Res.drawable.ic_check_circle)
  map.put("ic_doc", Res.drawable.ic_doc)
  map.put("ic_file_text", Res.drawable.ic_file_text)
  map.put("ic_insights", Res.drawable.ic_insights)
  map.put("ic_magnifying_glass", Res.drawable.ic_magnifying_glass)
  map.put("ic_medal", Res.drawable.ic_medal)
  map.put("ic_megaphone", Res.drawable.ic_megaphone)
  map.put("ic_notebook", Res.drawable.ic_notebook)
  map.put("ic_paper_plane_right", Res.drawable.ic_paper_plane_right)
  map.put("ic_paperclip", Res.drawable.ic_paperclip)
  map.put("ic_people", Res.drawable.ic_people)
  map.put("ic_phone", Res.drawable.ic_phone)
  map.put("ic_plus", Res.drawable.ic_plus)
  map.put("ic_receipt", Res.drawable.ic_receipt)
  map.put("ic_sauna", Res.drawable.ic_sauna)
  map.put("ic_support", Res.drawable.ic_support)
  map.put("ic_swimming_pool", Res.drawable.ic_swimming_pool)
  map.put("ic_tray", Res.drawable.ic_tray)
  map.put("ic_user_check", Res.drawable.ic_user_check)
  map.put("ic_user_circle", Res.drawable.ic_user_circle)
  map.put("ic_users", Res.drawable.ic_users)
  // Put returns the value it replaced, and that value is ignored here. Only the final state of the
  // map matters to the caller.
  map.put("logo_kasatka", Res.drawable.logo_kasatka)
  map.put("mascot_bear", Res.drawable.mascot_bear)
  map.put("mascot_dolphin", Res.drawable.mascot_dolphin)
  map.put("mascot_elephant", Res.drawable.mascot_elephant)
  map.put("medal_attendance", Res.drawable.medal_attendance)
  map.put("medal_discipline", Res.drawable.medal_discipline)
  map.put("medal_effort", Res.drawable.medal_effort)
  map.put("medal_progress", Res.drawable.medal_progress)
  map.put("nomination_breakthrough", Res.drawable.nomination_breakthrough)
  map.put("nomination_iron_will", Res.drawable.nomination_iron_will)
  map.put("nomination_king_of_start", Res.drawable.nomination_king_of_start)
  map.put("nomination_team_soul", Res.drawable.nomination_team_soul)
  map.put("symbol_cloud", Res.drawable.symbol_cloud)
  map.put("symbol_half_sun", Res.drawable.symbol_half_sun)
  map.put("symbol_sun", Res.drawable.symbol_sun)
  // For any entry not read before, this put is where its lazy initializer runs. The map therefore
  // holds the same instance that later reads of the property return.
  map.put("tile_client_awards", Res.drawable.tile_client_awards)
  map.put("tile_client_certificate", Res.drawable.tile_client_certificate)
  map.put("tile_client_chats", Res.drawable.tile_client_chats)
  map.put("tile_client_children", Res.drawable.tile_client_children)
  map.put("tile_client_documents", Res.drawable.tile_client_documents)
  map.put("tile_client_events", Res.drawable.tile_client_events)
  map.put("tile_client_media", Res.drawable.tile_client_media)
  map.put("tile_client_notifications", Res.drawable.tile_client_notifications)
  map.put("tile_client_receipts", Res.drawable.tile_client_receipts)
  map.put("tile_client_schedule", Res.drawable.tile_client_schedule)
  map.put("tile_client_support", Res.drawable.tile_client_support)
  // All keys in this function are different, so no put here overwrites another. If two keys ever
  // matched, put would silently keep only the later descriptor.
  map.put("tile_coach_absent", Res.drawable.tile_coach_absent)
  map.put("tile_coach_calendar", Res.drawable.tile_coach_calendar)
  map.put("tile_coach_chats", Res.drawable.tile_coach_chats)
  map.put("tile_coach_groups", Res.drawable.tile_coach_groups)
  map.put("tile_coach_handovers", Res.drawable.tile_coach_handovers)
  map.put("tile_coach_journal", Res.drawable.tile_coach_journal)
  map.put("tile_coach_notifications", Res.drawable.tile_coach_notifications)
  map.put("tile_coach_personal", Res.drawable.tile_coach_personal)
  map.put("tile_coach_profile", Res.drawable.tile_coach_profile)
  map.put("tile_coach_requests", Res.drawable.tile_coach_requests)
  map.put("tile_coach_schedule", Res.drawable.tile_coach_schedule)
  map.put("tile_coach_support", Res.drawable.tile_coach_support)
  map.put("tile_kid_docs", Res.drawable.tile_kid_docs)
  map.put("tile_kid_edit", Res.drawable.tile_kid_edit)
  map.put("tile_kid_guardian", Res.drawable.tile_kid_guardian)
  map.put("tile_kid_memo", Res.drawable.tile_kid_memo)
  map.put("tile_kid_pay", Res.drawable.tile_kid_pay)
  map.put("tile_kid_requests", Res.drawable.tile_kid_requests)
  map.put("tile_kid_training", Res.drawable.tile_kid_training)
  map.put("tile_kid_transfer", Res.drawable.tile_kid_transfer)
  map.put("tile_kid_visits", Res.drawable.tile_kid_visits)
  // The keys are inserted in ascending order, so a map that keeps insertion order lists them
  // alphabetically. A hash map gives no order.
  map.put("tile_staff_clients", Res.drawable.tile_staff_clients)
  map.put("tile_staff_coaches", Res.drawable.tile_staff_coaches)
  map.put("tile_staff_events", Res.drawable.tile_staff_events)
  map.put("tile_staff_finance", Res.drawable.tile_staff_finance)
  map.put("tile_staff_groups", Res.drawable.tile_staff_groups)
  map.put("tile_staff_hall", Res.drawable.tile_staff_hall)
  map.put("tile_staff_journal", Res.drawable.tile_staff_journal)
  map.put("tile_staff_notifications", Res.drawable.tile_staff_notifications)
  map.put("tile_staff_pool", Res.drawable.tile_staff_pool)
  map.put("tile_staff_receipts", Res.drawable.tile_staff_receipts)
  map.put("tile_staff_sauna", Res.drawable.tile_staff_sauna)
  map.put("tile_staff_sessions", Res.drawable.tile_staff_sessions)
  map.put("tile_staff_settings", Res.drawable.tile_staff_settings)
  map.put("tile_staff_shifts", Res.drawable.tile_staff_shifts)
  map.put("tile_staff_sick", Res.drawable.tile_staff_sick)
  map.put("tile_staff_summary", Res.drawable.tile_staff_summary)
  map.put("tile_support_desk", Res.drawable.tile_support_desk)
  // This is the last of 98 puts, one for each property above. An entry declared above but left out
  // here would still work through its property but could not be found by name in the map.
  map.put("trophy", Res.drawable.trophy)
}
