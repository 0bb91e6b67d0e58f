/*
 * A forecast count and its list of daily forecasts, decoded from JSON.
 */
package com.bravazo.gfolio.data

import kotlinx.serialization.Serializable

@Serializable
data class WeatherForcasts(
    val cnt: Int,
    val list: Array<DailyForecast>
)
