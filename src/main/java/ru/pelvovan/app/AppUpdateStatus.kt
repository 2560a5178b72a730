/*
 * Possible app update states, carried by AppUpdateAction.status.
 */
package ru.pelvovan.app

enum class AppUpdateStatus { Available, Downloading, Ready, Failed }
