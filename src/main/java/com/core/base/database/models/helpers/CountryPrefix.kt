/*
 * Immutable value holding a country code, a prefix and a country name as strings.
 */
package com.core.base.database.models.helpers

data class CountryPrefix(val code: String, val prefix: String, val countryName: String)
