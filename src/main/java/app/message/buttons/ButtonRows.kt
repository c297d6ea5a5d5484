package app.message.buttons

/**
 * A message's bot buttons, row by row, as the message lays them out.
 */
data class ButtonRows(val rows: List<List<MessageButton>>) : List<List<MessageButton>> by rows
