/*
 * Reads the timezones.json asset and decodes it into a TimeZone list with createJson.
 */
@file:JvmName("TimeZoneKt")

package com.belbero.model.user.timezone

import android.content.Context
import app.json.joda.createJson

/**
 * use closes the reader even when decoding throws.
 */
fun Context.getStoredTimeZones(): List<TimeZone> = assets
  .open("timezones.json")
  .bufferedReader()
  .use { createJson().decodeFromString<List<TimeZone>>(it.readText()) }
