/*
 * Serializable data holder pairing a Float speed with an Int deg value.
 */
package com.bravazo.gfolio.data

import kotlinx.serialization.Serializable

@Serializable
data class Wind(
    val speed: Float,
    val deg: Int
)
