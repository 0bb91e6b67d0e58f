/*
 * Serializable min and max pair, nested as the temp field of DailyForecast.
 */
package com.bravazo.gfolio.data

import kotlinx.serialization.Serializable

@Serializable
data class DailyTemps(
    val min: Float,
    val max: Float
)
