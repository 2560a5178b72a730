package ru.pelvovan.app.ui.coach
