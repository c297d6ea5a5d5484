package com.belbero.networking

/**
 * Thrown by a data point whose builder never set a loader.
 */
class LoadNotImplementedException : IllegalStateException("No loader was set for this data point")
