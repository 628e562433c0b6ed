/*
 * The two update flows a caller can ask for: flexible or immediate.
 */
package model

enum class UpdateType {
    FLEXIBLE,
    IMMEDIATE
}
