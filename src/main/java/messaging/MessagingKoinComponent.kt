/*
 * A marker interface that extends KoinComponent and adds no members.
 */
package messaging

import org.koin.core.component.KoinComponent

interface MessagingKoinComponent : KoinComponent
