package ru.pelvovan.app.ui.coach

/** Тренерский чат делится на части: хаб и каналы (родители/админ/тренеры/поддержка/группы). */
enum class CoachChatPart { Hub, Parents, Admin, Coaches, Support, Groups }
