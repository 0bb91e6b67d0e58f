package com.bravazo.gfolio.operations

import com.bravazo.gfolio.data.Geolocation
import io.ktor.util.reflect.TypeBase

// Keeps the Geolocation type argument available at runtime for Ktor.
class SnapWeatherOperationsCompanionZipInlinedGetDefaultClosure : TypeBase<Geolocation>()
