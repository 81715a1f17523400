package com.syrilor.app.ui

/** Empty handler that does nothing. */
val MainScreenNoOp: () -> Unit = {}
