package art.dinkel.mindora.domain

/**
 * Stored by name in sessions; renaming a constant breaks loading of existing data.
 */
enum class CoachMode { UNDERSTAND, STABILIZE, ACT }
