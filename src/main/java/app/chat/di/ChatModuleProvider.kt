package app.chat.di

import N4.j_2
import N4.n_2
import Q4.a_2
import lj.e_2
import lj.y_2

/**
 * Creates the default [j_2] from a new [y_2].
 */
private fun createDefaultModule(): j_2 =
    y_2().createModule()

/**
 * Wraps this instance into a [j_2].
 */
fun e_2.a_2.createModule(): j_2 =
    a_2.b(
        a_2.c(this),
    )

/**
 * Creates an [n_2.a_2] that lazily creates the default [j_2].
 */
fun createModuleDefinition(): n_2.a_2 =
    n_2.a_2({ createDefaultModule() })
