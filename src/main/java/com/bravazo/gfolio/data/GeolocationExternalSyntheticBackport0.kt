/*
 * Declares an empty public class with no fields, members or behavior.
 */
package com.bravazo.gfolio.data

public class `Geolocation$$ExternalSyntheticBackport0`
