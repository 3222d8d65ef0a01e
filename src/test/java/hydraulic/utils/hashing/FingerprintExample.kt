package hydraulic.utils.hashing

import dev.progress4j.api.ProgressReport
import java.nio.file.Path

// Prints the fingerprint and path of each file named on the command line; progress goes to standard error.
fun main(args: Array<String>) {
    val tracker = ProgressReport.Tracker {
        System.err.println("${it.message}: ${it.completed} of ${it.expectedTotal} ${it.units}")
    }
    for (arg in args) println("${Path.of(arg).fingerprint(tracker)} $arg")
}
