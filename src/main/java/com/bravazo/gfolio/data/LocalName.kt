/*
 * Holds an optional name for each of eleven two-letter language codes, one nullable string per
 * code.
 */
package com.bravazo.gfolio.data

import kotlinx.serialization.Serializable

/**
 * The null defaults let decoding accept input missing any language key, leaving that field null.
 */
@Serializable
data class LocalName(
    val cs: String? = null,
    val de: String? = null,
    val en: String? = null,
    val fr: String? = null,
    val es: String? = null,
    val it: String? = null,
    val nl: String? = null,
    val ja: String? = null,
    val pt: String? = null,
    val ru: String? = null,
    val sv: String? = null,
)
