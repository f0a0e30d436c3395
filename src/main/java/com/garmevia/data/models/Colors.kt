/*
 * Holds three colors as strings; no format is checked here.
 */
package com.garmevia.data.models

class Colors(val primaryColor: String, val secondaryColor: String, val tertiaryColor: String)
