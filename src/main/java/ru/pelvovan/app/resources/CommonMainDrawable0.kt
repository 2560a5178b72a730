/*
 * Exposes a fixed set of drawable resources as read-only properties of one object, each filled on
 * demand. Every property is a lazy delegate whose block calls a private initializer with the same
 * name plus an init_ prefix, and that initializer returns the member of that name from
 * Res.drawable. The first read of a property runs this chain and caches the DrawableResource, and
 * later reads return the cached reference. The properties share no state with each other, so they
 * can be read in any order, and a property that is never read never runs its initializer.
 */
package ru.pelvovan.app.resources

import org.jetbrains.compose.resources.DrawableResource

/**
 * Members are marked public, but the object is internal, so code outside this module cannot reach
 * them. Loading the object only creates the lazy delegates. No initializer runs until its own
 * property is read.
 */
internal object CommonMainDrawable0 {
  /**
   * by lazy with no mode argument uses the synchronized mode. If several threads make the first
   * read at once, one of them runs init_cloud_behaviour under a lock and the others wait and get
   * its result. If the initializer throws, nothing is cached and the next read tries again.
   */
  public val cloud_behaviour: DrawableResource by lazy { init_cloud_behaviour() }

  /**
   * Each cup_ entry has its own lazy cell. Reading cup_bronze computes only that value and leaves
   * cup_gold and cup_silver uncomputed until they are read themselves.
   */
  public val cup_bronze: DrawableResource by lazy { init_cup_bronze() }

  public val cup_gold: DrawableResource by lazy { init_cup_gold() }

  public val cup_silver: DrawableResource by lazy { init_cup_silver() }

  /**
   * Trace of a first read of ic_arrow_left: the delegate finds no stored value, calls
   * init_ic_arrow_left, which reads Res.drawable.ic_arrow_left, then stores that instance. A
   * second read skips the call and returns the same reference, so the two reads compare equal with
   * ===.
   */
  public val ic_arrow_left: DrawableResource by lazy { init_ic_arrow_left() }

  public val ic_arrows_left_right: DrawableResource by lazy { init_ic_arrows_left_right() }

  public val ic_calendar: DrawableResource by lazy { init_ic_calendar() }

  /**
   * ic_calendar and ic_calendar_blank share a prefix but are separate properties with separate
   * initializers. Reading one does not compute or affect the other.
   */
  public val ic_calendar_blank: DrawableResource by lazy { init_ic_calendar_blank() }

  public val ic_camera: DrawableResource by lazy { init_ic_camera() }

  public val ic_caret_right: DrawableResource by lazy { init_ic_caret_right() }

  public val ic_chart_bar: DrawableResource by lazy { init_ic_chart_bar() }

  public val ic_chat_circle: DrawableResource by lazy { init_ic_chat_circle() }

  public val ic_check_circle: DrawableResource by lazy { init_ic_check_circle() }

  public val ic_doc: DrawableResource by lazy { init_ic_doc() }

  public val ic_file_text: DrawableResource by lazy { init_ic_file_text() }

  public val ic_insights: DrawableResource by lazy { init_ic_insights() }

  public val ic_magnifying_glass: DrawableResource by lazy { init_ic_magnifying_glass() }

  /**
   * ic_medal is a property of its own and is not tied to the medal_ entries further down. Each
   * name maps only to the Res.drawable member with exactly that name.
   */
  public val ic_medal: DrawableResource by lazy { init_ic_medal() }

  public val ic_megaphone: DrawableResource by lazy { init_ic_megaphone() }

  public val ic_notebook: DrawableResource by lazy { init_ic_notebook() }

  /**
   * The entries are kept in name order, which is why ic_paper_plane_right comes before
   * ic_paperclip: the underscore sorts before the letter c. The order has no effect at runtime,
   * because each value is computed only when its own property is read.
   */
  public val ic_paper_plane_right: DrawableResource by lazy { init_ic_paper_plane_right() }

  public val ic_paperclip: DrawableResource by lazy { init_ic_paperclip() }

  public val ic_people: DrawableResource by lazy { init_ic_people() }

  public val ic_phone: DrawableResource by lazy { init_ic_phone() }

  public val ic_plus: DrawableResource by lazy { init_ic_plus() }

  public val ic_receipt: DrawableResource by lazy { init_ic_receipt() }

  public val ic_sauna: DrawableResource by lazy { init_ic_sauna() }

  public val ic_support: DrawableResource by lazy { init_ic_support() }

  public val ic_swimming_pool: DrawableResource by lazy { init_ic_swimming_pool() }

  public val ic_tray: DrawableResource by lazy { init_ic_tray() }

  public val ic_user_circle: DrawableResource by lazy { init_ic_user_circle() }

  /**
   * ic_users and ic_user_circle resolve through different initializers. The shared start of their
   * names links nothing.
   */
  public val ic_users: DrawableResource by lazy { init_ic_users() }

  /**
   * Like every property here, this is a val with no setter. Once the first successful read stores
   * a value, that value never changes for the life of the object.
   */
  public val logo_kasatka: DrawableResource by lazy { init_logo_kasatka() }

  public val mascot_bear: DrawableResource by lazy { init_mascot_bear() }

  public val mascot_dolphin: DrawableResource by lazy { init_mascot_dolphin() }

  public val mascot_elephant: DrawableResource by lazy { init_mascot_elephant() }

  /**
   * The medal_ entries follow the same pattern as the rest: the lazy block names an initializer
   * whose suffix matches the property name. If a block named a different initializer, the property
   * would silently hand back another resource.
   */
  public val medal_attendance: DrawableResource by lazy { init_medal_attendance() }

  public val medal_discipline: DrawableResource by lazy { init_medal_discipline() }

  public val medal_effort: DrawableResource by lazy { init_medal_effort() }

  public val medal_progress: DrawableResource by lazy { init_medal_progress() }

  public val nomination_breakthrough: DrawableResource by lazy { init_nomination_breakthrough() }

  public val nomination_iron_will: DrawableResource by lazy { init_nomination_iron_will() }

  public val nomination_king_of_start: DrawableResource by lazy { init_nomination_king_of_start() }

  public val nomination_team_soul: DrawableResource by lazy { init_nomination_team_soul() }

  public val symbol_cloud: DrawableResource by lazy { init_symbol_cloud() }

  public val symbol_half_sun: DrawableResource by lazy { init_symbol_half_sun() }

  public val symbol_sun: DrawableResource by lazy { init_symbol_sun() }

  /**
   * The tile_ properties are grouped by the second word of their names only through alphabetical
   * order. Nothing in the code treats a group as a unit, and each entry is still resolved on its
   * own.
   */
  public val tile_client_awards: DrawableResource by lazy { init_tile_client_awards() }

  public val tile_client_certificate: DrawableResource by lazy { init_tile_client_certificate() }

  public val tile_client_chats: DrawableResource by lazy { init_tile_client_chats() }

  public val tile_client_children: DrawableResource by lazy { init_tile_client_children() }

  public val tile_client_documents: DrawableResource by lazy { init_tile_client_documents() }

  public val tile_client_events: DrawableResource by lazy { init_tile_client_events() }

  public val tile_client_media: DrawableResource by lazy { init_tile_client_media() }

  public val tile_client_notifications: DrawableResource by lazy { init_tile_client_notifications() }

  public val tile_client_receipts: DrawableResource by lazy { init_tile_client_receipts() }

  public val tile_client_schedule: DrawableResource by lazy { init_tile_client_schedule() }

  public val tile_client_support: DrawableResource by lazy { init_tile_client_support() }

  /**
   * tile_coach_schedule and tile_client_schedule are distinct properties with distinct
   * initializers. Reading one caches only that one.
   */
  public val tile_coach_absent: DrawableResource by lazy { init_tile_coach_absent() }

  public val tile_coach_chats: DrawableResource by lazy { init_tile_coach_chats() }

  public val tile_coach_groups: DrawableResource by lazy { init_tile_coach_groups() }

  public val tile_coach_handovers: DrawableResource by lazy { init_tile_coach_handovers() }

  public val tile_coach_journal: DrawableResource by lazy { init_tile_coach_journal() }

  public val tile_coach_notifications: DrawableResource by lazy { init_tile_coach_notifications() }

  public val tile_coach_profile: DrawableResource by lazy { init_tile_coach_profile() }

  public val tile_coach_requests: DrawableResource by lazy { init_tile_coach_requests() }

  public val tile_coach_schedule: DrawableResource by lazy { init_tile_coach_schedule() }

  public val tile_coach_support: DrawableResource by lazy { init_tile_coach_support() }

  public val tile_kid_docs: DrawableResource by lazy { init_tile_kid_docs() }

  public val tile_kid_edit: DrawableResource by lazy { init_tile_kid_edit() }

  public val tile_kid_guardian: DrawableResource by lazy { init_tile_kid_guardian() }

  public val tile_kid_memo: DrawableResource by lazy { init_tile_kid_memo() }

  public val tile_kid_pay: DrawableResource by lazy { init_tile_kid_pay() }

  public val tile_kid_requests: DrawableResource by lazy { init_tile_kid_requests() }

  public val tile_kid_training: DrawableResource by lazy { init_tile_kid_training() }

  public val tile_kid_transfer: DrawableResource by lazy { init_tile_kid_transfer() }

  public val tile_kid_visits: DrawableResource by lazy { init_tile_kid_visits() }

  /**
   * A failed first read here does not spoil the others. Because each lazy cell keeps its own
   * state, an exception from one initializer leaves the other properties readable.
   */
  public val tile_staff_clients: DrawableResource by lazy { init_tile_staff_clients() }

  public val tile_staff_coaches: DrawableResource by lazy { init_tile_staff_coaches() }

  public val tile_staff_events: DrawableResource by lazy { init_tile_staff_events() }

  public val tile_staff_finance: DrawableResource by lazy { init_tile_staff_finance() }

  public val tile_staff_groups: DrawableResource by lazy { init_tile_staff_groups() }

  public val tile_staff_hall: DrawableResource by lazy { init_tile_staff_hall() }

  public val tile_staff_journal: DrawableResource by lazy { init_tile_staff_journal() }

  public val tile_staff_notifications: DrawableResource by lazy { init_tile_staff_notifications() }

  public val tile_staff_pool: DrawableResource by lazy { init_tile_staff_pool() }

  public val tile_staff_receipts: DrawableResource by lazy { init_tile_staff_receipts() }

  public val tile_staff_sauna: DrawableResource by lazy { init_tile_staff_sauna() }

  public val tile_staff_sessions: DrawableResource by lazy { init_tile_staff_sessions() }

  public val tile_staff_settings: DrawableResource by lazy { init_tile_staff_settings() }

  public val tile_staff_shifts: DrawableResource by lazy { init_tile_staff_shifts() }

  public val tile_staff_sick: DrawableResource by lazy { init_tile_staff_sick() }

  public val tile_staff_summary: DrawableResource by lazy { init_tile_staff_summary() }

  /**
   * tile_support_desk, tile_client_support, tile_coach_support and ic_support each have their own
   * cached cell. Whether two of them end up holding the same instance depends only on what
   * Res.drawable returns for each name.
   */
  public val tile_support_desk: DrawableResource by lazy { init_tile_support_desk() }

  /**
   * To add an entry, add a property here and an init_ function below whose suffix matches. The
   * compiler rejects a lazy block that names a function that does not exist, but it does not catch
   * a block that names the wrong existing one.
   */
  public val trophy: DrawableResource by lazy { init_trophy() }
}

/**
 * The accessors in Drawable0_commonMain.kt build each DrawableResource; the initializers hand that
 * same instance over, so one name never yields two resources.
 */
private fun init_cloud_behaviour(): DrawableResource = Res.drawable.cloud_behaviour

/**
 * These initializers do no caching themselves, so every call reads Res.drawable again. The
 * single-computation guarantee comes entirely from the lazy delegates above. Each function is
 * private to this file and is named by exactly one lazy block, so in practice it runs once, or
 * again only after an earlier run threw.
 */
private fun init_cup_bronze(): DrawableResource = Res.drawable.cup_bronze

private fun init_cup_gold(): DrawableResource = Res.drawable.cup_gold

private fun init_cup_silver(): DrawableResource = Res.drawable.cup_silver

/**
 * The explicit DrawableResource return type matches the declared property type. This lets the lazy
 * block's inferred type line up with the property without a cast.
 */
private fun init_ic_arrow_left(): DrawableResource = Res.drawable.ic_arrow_left

private fun init_ic_arrows_left_right(): DrawableResource = Res.drawable.ic_arrows_left_right

private fun init_ic_calendar(): DrawableResource = Res.drawable.ic_calendar

private fun init_ic_calendar_blank(): DrawableResource = Res.drawable.ic_calendar_blank

private fun init_ic_camera(): DrawableResource = Res.drawable.ic_camera

private fun init_ic_caret_right(): DrawableResource = Res.drawable.ic_caret_right

private fun init_ic_chart_bar(): DrawableResource = Res.drawable.ic_chart_bar

private fun init_ic_chat_circle(): DrawableResource = Res.drawable.ic_chat_circle

private fun init_ic_check_circle(): DrawableResource = Res.drawable.ic_check_circle

private fun init_ic_doc(): DrawableResource = Res.drawable.ic_doc

private fun init_ic_file_text(): DrawableResource = Res.drawable.ic_file_text

private fun init_ic_insights(): DrawableResource = Res.drawable.ic_insights

private fun init_ic_magnifying_glass(): DrawableResource = Res.drawable.ic_magnifying_glass

private fun init_ic_medal(): DrawableResource = Res.drawable.ic_medal

private fun init_ic_megaphone(): DrawableResource = Res.drawable.ic_megaphone

private fun init_ic_notebook(): DrawableResource = Res.drawable.ic_notebook

private fun init_ic_paper_plane_right(): DrawableResource = Res.drawable.ic_paper_plane_right

private fun init_ic_paperclip(): DrawableResource = Res.drawable.ic_paperclip

private fun init_ic_people(): DrawableResource = Res.drawable.ic_people

private fun init_ic_phone(): DrawableResource = Res.drawable.ic_phone

private fun init_ic_plus(): DrawableResource = Res.drawable.ic_plus

private fun init_ic_receipt(): DrawableResource = Res.drawable.ic_receipt

private fun init_ic_sauna(): DrawableResource = Res.drawable.ic_sauna

private fun init_ic_support(): DrawableResource = Res.drawable.ic_support

private fun init_ic_swimming_pool(): DrawableResource = Res.drawable.ic_swimming_pool

private fun init_ic_tray(): DrawableResource = Res.drawable.ic_tray

private fun init_ic_user_circle(): DrawableResource = Res.drawable.ic_user_circle

private fun init_ic_users(): DrawableResource = Res.drawable.ic_users

/**
 * The property name is passed through unchanged to the Res.drawable member of the same name.
 * Renaming the property alone leaves this initializer pointing at the old member.
 */
private fun init_logo_kasatka(): DrawableResource = Res.drawable.logo_kasatka

private fun init_mascot_bear(): DrawableResource = Res.drawable.mascot_bear

private fun init_mascot_dolphin(): DrawableResource = Res.drawable.mascot_dolphin

private fun init_mascot_elephant(): DrawableResource = Res.drawable.mascot_elephant

private fun init_medal_attendance(): DrawableResource = Res.drawable.medal_attendance

private fun init_medal_discipline(): DrawableResource = Res.drawable.medal_discipline

private fun init_medal_effort(): DrawableResource = Res.drawable.medal_effort

private fun init_medal_progress(): DrawableResource = Res.drawable.medal_progress

private fun init_nomination_breakthrough(): DrawableResource = Res.drawable.nomination_breakthrough

private fun init_nomination_iron_will(): DrawableResource = Res.drawable.nomination_iron_will

private fun init_nomination_king_of_start(): DrawableResource = Res.drawable.nomination_king_of_start

private fun init_nomination_team_soul(): DrawableResource = Res.drawable.nomination_team_soul

private fun init_symbol_cloud(): DrawableResource = Res.drawable.symbol_cloud

private fun init_symbol_half_sun(): DrawableResource = Res.drawable.symbol_half_sun

private fun init_symbol_sun(): DrawableResource = Res.drawable.symbol_sun

/**
 * The initializers appear in the same order as the properties they serve. Keeping the two lists
 * aligned makes a missing or mismatched pair easy to spot when entries are added or removed.
 */
private fun init_tile_client_awards(): DrawableResource = Res.drawable.tile_client_awards

private fun init_tile_client_certificate(): DrawableResource = Res.drawable.tile_client_certificate

private fun init_tile_client_chats(): DrawableResource = Res.drawable.tile_client_chats

private fun init_tile_client_children(): DrawableResource = Res.drawable.tile_client_children

private fun init_tile_client_documents(): DrawableResource = Res.drawable.tile_client_documents

private fun init_tile_client_events(): DrawableResource = Res.drawable.tile_client_events

private fun init_tile_client_media(): DrawableResource = Res.drawable.tile_client_media

private fun init_tile_client_notifications(): DrawableResource = Res.drawable.tile_client_notifications

private fun init_tile_client_receipts(): DrawableResource = Res.drawable.tile_client_receipts

private fun init_tile_client_schedule(): DrawableResource = Res.drawable.tile_client_schedule

private fun init_tile_client_support(): DrawableResource = Res.drawable.tile_client_support

private fun init_tile_coach_absent(): DrawableResource = Res.drawable.tile_coach_absent

private fun init_tile_coach_chats(): DrawableResource = Res.drawable.tile_coach_chats

private fun init_tile_coach_groups(): DrawableResource = Res.drawable.tile_coach_groups

private fun init_tile_coach_handovers(): DrawableResource = Res.drawable.tile_coach_handovers

private fun init_tile_coach_journal(): DrawableResource = Res.drawable.tile_coach_journal

private fun init_tile_coach_notifications(): DrawableResource = Res.drawable.tile_coach_notifications

private fun init_tile_coach_profile(): DrawableResource = Res.drawable.tile_coach_profile

private fun init_tile_coach_requests(): DrawableResource = Res.drawable.tile_coach_requests

private fun init_tile_coach_schedule(): DrawableResource = Res.drawable.tile_coach_schedule

private fun init_tile_coach_support(): DrawableResource = Res.drawable.tile_coach_support

private fun init_tile_kid_docs(): DrawableResource = Res.drawable.tile_kid_docs

private fun init_tile_kid_edit(): DrawableResource = Res.drawable.tile_kid_edit

private fun init_tile_kid_guardian(): DrawableResource = Res.drawable.tile_kid_guardian

private fun init_tile_kid_memo(): DrawableResource = Res.drawable.tile_kid_memo

private fun init_tile_kid_pay(): DrawableResource = Res.drawable.tile_kid_pay

private fun init_tile_kid_requests(): DrawableResource = Res.drawable.tile_kid_requests

private fun init_tile_kid_training(): DrawableResource = Res.drawable.tile_kid_training

private fun init_tile_kid_transfer(): DrawableResource = Res.drawable.tile_kid_transfer

private fun init_tile_kid_visits(): DrawableResource = Res.drawable.tile_kid_visits

/**
 * As with every initializer here, this runs only when tile_staff_clients in CommonMainDrawable0 is
 * read for the first time. Being declared in this file does not make it run.
 */
private fun init_tile_staff_clients(): DrawableResource = Res.drawable.tile_staff_clients

private fun init_tile_staff_coaches(): DrawableResource = Res.drawable.tile_staff_coaches

private fun init_tile_staff_events(): DrawableResource = Res.drawable.tile_staff_events

private fun init_tile_staff_finance(): DrawableResource = Res.drawable.tile_staff_finance

private fun init_tile_staff_groups(): DrawableResource = Res.drawable.tile_staff_groups

private fun init_tile_staff_hall(): DrawableResource = Res.drawable.tile_staff_hall

private fun init_tile_staff_journal(): DrawableResource = Res.drawable.tile_staff_journal

private fun init_tile_staff_notifications(): DrawableResource = Res.drawable.tile_staff_notifications

private fun init_tile_staff_pool(): DrawableResource = Res.drawable.tile_staff_pool

private fun init_tile_staff_receipts(): DrawableResource = Res.drawable.tile_staff_receipts

private fun init_tile_staff_sauna(): DrawableResource = Res.drawable.tile_staff_sauna

private fun init_tile_staff_sessions(): DrawableResource = Res.drawable.tile_staff_sessions

private fun init_tile_staff_settings(): DrawableResource = Res.drawable.tile_staff_settings

private fun init_tile_staff_shifts(): DrawableResource = Res.drawable.tile_staff_shifts

private fun init_tile_staff_sick(): DrawableResource = Res.drawable.tile_staff_sick

private fun init_tile_staff_summary(): DrawableResource = Res.drawable.tile_staff_summary

/**
 * This is the only initializer for tile_support_desk. Any code that needs the resource goes
 * through CommonMainDrawable0, because private visibility keeps this function out of reach outside
 * the file.
 */
private fun init_tile_support_desk(): DrawableResource = Res.drawable.tile_support_desk

/**
 * This is the last pair in the list. A new entry whose name sorts after trophy would go after this
 * function and after the trophy property above.
 */
private fun init_trophy(): DrawableResource = Res.drawable.trophy
