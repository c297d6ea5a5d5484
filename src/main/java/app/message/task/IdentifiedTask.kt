/*
 * Contract for tasks that expose a string identifier, as ChatMentionTask does.
 */
package app.message.task

public interface IdentifiedTask {

    public val id: String
}
