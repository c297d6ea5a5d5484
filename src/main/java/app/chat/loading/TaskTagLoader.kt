/*
 * Marker type that gives the tag-loading extensions access to Koin.
 */
package app.chat.loading

import org.koin.core.component.KoinComponent

interface TaskTagLoader : KoinComponent
