package x2

/** A task that the app runs for one call from its front end. */
interface a_2 {
    /** Runs the task and returns its result. */
    fun a(): Any?
}
