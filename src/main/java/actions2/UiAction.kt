package actions2

/**
 * Something a view model hands its screen to carry out: navigate, show a message, start an intent.
 * Screens receive these through handleAction.
 */
interface UiAction

/**
 * The actions of this package take any UiAction, so Action names the same type.
 */
typealias Action = UiAction

/**
 * An action that BaseScreen.dispatchAction carries out itself; screens ignore other actions unless
 * they handle them.
 */
interface ActionMarker : UiAction
