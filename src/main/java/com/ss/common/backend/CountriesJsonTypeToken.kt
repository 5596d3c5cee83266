package com.ss.common.backend

import com.google.gson.reflect.TypeToken
import com.ss.common.backend.api.CountryResponse

/** Gson type token for the list of countries read from assets.  */
class CountriesJsonTypeToken : TypeToken<List<CountryResponse>>()
