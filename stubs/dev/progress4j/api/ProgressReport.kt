// Stand-in for progress4j's ProgressReport, which no registry serves: only what this project calls.
package dev.progress4j.api

data class ProgressReport(val message: String, val expectedTotal: Long, val completed: Long, val units: Units) {
    enum class Units { BYTES }

    /** Receives each report of a piece of work. */
    fun interface Tracker {
        fun report(progress: ProgressReport)
    }

    companion object {
        fun create(message: String, expectedTotal: Long, completed: Long, units: Units) =
            ProgressReport(message, expectedTotal, completed, units)
    }
}
