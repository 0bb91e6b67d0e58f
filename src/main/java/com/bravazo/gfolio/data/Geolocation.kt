/*
 * Serializable place record with coordinates; local_names and state fall back to null when absent
 * from decoded input.
 */
package com.bravazo.gfolio.data

import kotlinx.serialization.Serializable

@Serializable
data class Geolocation(
    val name: String,
    val local_names: LocalName? = null,
    val lat: Double,
    val lon: Double,
    val country: String,
    val state: String? = null
)
