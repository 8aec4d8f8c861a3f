package ru.bradelin.viewer.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

// Creates a fresh, empty state for the document selected in LegalDocumentsDialog.
private val LegalDocumentsSelectedState: () -> MutableState<String> = { mutableStateOf("") }
