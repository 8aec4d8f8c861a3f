package ru.bradelin.viewer.ui

/** A monitor present on the remote host. */
data class RemoteMonitor(val index: Int, val label: String, val active: Boolean)
