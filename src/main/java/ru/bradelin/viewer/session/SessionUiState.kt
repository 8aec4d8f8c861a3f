package ru.bradelin.viewer.session

import android.graphics.Bitmap

/** Snapshot the screen observes. The [frame] bitmap is null until a video frame arrives. */
data class SessionUiState(
  val status: SessionStatus = SessionStatus.Idle,
  val message: String = "",
  val frame: Bitmap? = null,
  /** Sequence number of [frame]. */
  val frameSeq: Long = 0L,
  val nativeW: Int = 0,
  val nativeH: Int = 0,
  val logs: List<String> = emptyList(),
  // Host cursor sprite state.
  val cursorX: Int = 0,
  val cursorY: Int = 0,
  val cursorVisible: Boolean = false,
  val cursorShapeId: Int = 0,
  val cursorShapes: Map<Int, RemoteCursorShape> = emptyMap(),
  /** True once the host has sent cursor state. */
  val hasCursorState: Boolean = false,
  /** Host screens. */
  val monitors: List<HostMonitor> = emptyList(),
  /** Currently-selected monitor index. */
  val activeMonitor: Int = 0,
  /** True while the host password prompt is shown. */
  val askHostPassword: Boolean = false,
  /** True while waiting for the host user to accept the connection. */
  val hostAcceptedPending: Boolean = false,
  /** Inline error on the connect prompt; empty when there is none. */
  val connectPromptError: String = "",
)
