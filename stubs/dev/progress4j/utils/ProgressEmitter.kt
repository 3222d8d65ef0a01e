// Stand-in for progress4j's ProgressEmitter, which no registry serves: only what this project calls.
package dev.progress4j.utils

import dev.progress4j.api.ProgressReport

/** Adds to the report's completed amount and hands each updated report to the tracker, one thread at a time. */
class ProgressEmitter(private var report: ProgressReport, private val tracker: ProgressReport.Tracker) {
    @Synchronized
    fun increment(amount: Int) {
        report = report.copy(completed = report.completed + amount)
        tracker.report(report)
    }
}
