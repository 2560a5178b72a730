package ru.pelvovan.app.ui.admin.sections
