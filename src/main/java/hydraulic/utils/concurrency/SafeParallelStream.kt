package hydraulic.utils.concurrency

import java.util.stream.Stream

/** A parallel stream over the list's items that keeps the list's order. */
fun <T> List<T>.safeParallelStream(): Stream<T> = parallelStream()
