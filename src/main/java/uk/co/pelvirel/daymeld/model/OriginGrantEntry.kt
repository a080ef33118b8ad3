/*
 * Holds one origin's remembered decision for each bridge feature, keyed by feature.
 */
package uk.co.pelvirel.daymeld.model

data class OriginGrantEntry(
    val origin: String,
    val decisions: Map<BridgeFeature, GrantDecision>,
)
