/*
 * Chooses between two proactivity levels, gentle or leading.
 */
package art.dinkel.mindora.domain

enum class Proactivity { GENTLE, LEADING }
