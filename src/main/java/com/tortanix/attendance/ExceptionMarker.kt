package com.tortanix.attendance

private class ExceptionMarker(
    private val reason: String,
    private val controller: AppController,
    private val now: Long,
) : (Event) -> Event {
    /**
     * Clears any earlier note and sets confirmSynced to false, so the changed event counts as unsynced.
     */
    override fun invoke(e: Event): Event = e.copy(
        confirmStatus = "exception",
        confirmReason = reason,
        confirmNote = "",
        confirmedBy = controller.operatorName,
        confirmedAt = now,
        confirmSynced = false,
    )
}
