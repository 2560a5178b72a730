// Stand-in for the RuStore SDK core (ru.rustore.sdk:core), which is not served: the push availability answer.
package ru.rustore.sdk.core.feature.model

sealed class FeatureAvailabilityResult {
    object Available : FeatureAvailabilityResult()

    object Unavailable : FeatureAvailabilityResult()
}
