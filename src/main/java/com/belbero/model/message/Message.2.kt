package com.belbero.model.message

/**
 * Matches one line break of any style; CRLF is tried first, so it counts once.
 */
internal val enters = Regex("\\r\\n|\\r|\\n")

/**
 * One match per run of consecutive breaks, e.g. "\n\r\n" is a single match.
 */
internal val breaksRun = Regex("(?:\\r\\n|\\r|\\n)+")
