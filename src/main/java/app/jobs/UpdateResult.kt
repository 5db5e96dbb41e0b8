package app.jobs

/** What recording a worker's result on the master did. */
enum class UpdateResult {
    /** Written to the master's job and payment as reported. */
    WRITE_THROUGH,
    /** The job was lost on the master and its receipt was recovered by the auto-pilot. */
    HANDLED_BY_AUTOPILOT
}
