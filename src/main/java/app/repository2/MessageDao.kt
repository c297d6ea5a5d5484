package app.repository2

import app.repository.MessageRepository

/**
 * The message component reaches the message repository under this name (marking a message important
 * and taking the mark away); it is the same class and the same Koin binding.
 */
typealias MessageDao = MessageRepository
