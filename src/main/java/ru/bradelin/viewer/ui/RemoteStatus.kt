/*
 * Four connection states of a remote session, carrying no extra data.
 */
package ru.bradelin.viewer.ui

enum class RemoteStatus { Connected, Waiting, Reconnecting, Offline }
