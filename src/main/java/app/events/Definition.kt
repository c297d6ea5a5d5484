package app.events

/**
 * Base definition of an event, that can be broadcasted by using [EventBus].
 */
open class Definition<T>
