/*
 * Defines three diagnostic styles, ordered from CAUTIOUS through BALANCED to DIRECT.
 */
package art.dinkel.mindora.domain

enum class DiagnosticStyle { CAUTIOUS, BALANCED, DIRECT }
