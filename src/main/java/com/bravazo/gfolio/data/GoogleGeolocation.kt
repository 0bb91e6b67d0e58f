/*
 * Serializable wrapper around exactly one GoogleLocation, encoded and decoded through
 * kotlinx.serialization.
 */
package com.bravazo.gfolio.data

import kotlinx.serialization.Serializable

@Serializable
data class GoogleGeolocation(
    val location: GoogleLocation
)
