package com.belrovex.service

import kotlinx.coroutines.CompletableDeferred

// Suspends until the wake signal completes.
internal suspend fun awaitWake(wake: CompletableDeferred<Unit>) {
    // Returns at once if wake is already complete, and rethrows if it completed exceptionally.
    wake.await()
}
