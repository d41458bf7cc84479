package art.dinkel.mindora.domain

/**
 * Sessions default to NORMAL; PRIVATE must be set explicitly.
 */
enum class SessionKind {
    /** Default session kind. */
    NORMAL,

    /** Private session. */
    PRIVATE,
}
