package com.syrilor.app

import kotlinx.coroutines.flow.MutableSharedFlow

object PushEvents {
    // MutableSharedFlow permite a cualquier parte del código (Service) hablar con la UI
    val flow = MutableSharedFlow<PushEvent>()
}
