/*
 * A stored choice for one feature: ask each time, or always allow, or always deny.
 */
package uk.co.pelvirel.daymeld.model

enum class GrantDecision {
    Ask,
    AllowAlways,
    DenyAlways,
}
