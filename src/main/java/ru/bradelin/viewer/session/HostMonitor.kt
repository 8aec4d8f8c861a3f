package ru.bradelin.viewer.session

/** One host screen as listed by VMON. */
data class HostMonitor(val index: Int, val w: Int, val h: Int, val primary: Boolean)
