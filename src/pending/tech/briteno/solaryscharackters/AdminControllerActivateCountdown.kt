package tech.briteno.solaryscharackters

import kotlinx.coroutines.delay

suspend fun AdminController.runCountdown() {
    while (session != null) {
        // Whole seconds, truncated. An overdue deadline gives zero and ends the loop.
        val left = ((until - clock()) / 1_000).coerceAtLeast(0)
        if (left == 0L) {
            dropElevation()
            break
        }
        mutable.value = mutable.value.copy(secs = left)
        delay(1_000)
    }
}
