/*
 * Defines bit-flag helpers on Int and the rules that decide whether consecutive messages group,
 * then combines them in buildTaskFlags into one message's flag set. That set holds a group-start
 * bit, forward, delivery-state and attribute bits, with delivery bits stripped for messages not
 * sent by currentUserId. The two-argument functions delegate to the extension forms.
 */
package app.chat.tasks

import app.message.task.MessageTask
import com.belbero.model.message.Message
import com.belbero.model.message.MessageKind
import java.util.concurrent.TimeUnit
import kotlin.math.abs

fun Int.addFlag(flag: Int): Int = or(flag)

fun Int.addFlagIf(
    condition: Boolean,
    flag: Int,
): Int = if (condition) or(flag) else this

/**
 * Every mask bit must be set: hasFlag(14) needs 2, 4 and 8, while hasAnyFlag(14) needs just one of
 * them.
 */
fun Int.hasFlag(flag: Int): Boolean = and(flag) == flag

fun Int.hasAnyFlag(flag: Int): Boolean = and(flag) != 0

/**
 * Clears only the mask's bits: 14.removeFlag(12) gives 2.
 */
fun Int.removeFlag(flag: Int): Int = and(flag.inv())

fun Message.isWithinTime(
    other: Message,
    value: Long,
    unit: TimeUnit,
) = abs(createdAt.millis - other.createdAt.millis) < unit.toMillis(value)

fun Message.hasSameSender(other: Message) =
    displayName == other.displayName && displayAvatarUrl == other.displayAvatarUrl

fun Message.hasSameKind(other: Message) = kind == other.kind

/**
 * True when both messages or neither message is deleted.
 */
fun Message.hasSameDeletionState(other: Message) =
    deletedAt == null && other.deletedAt == null || deletedAt != null && other.deletedAt != null

fun Message.hasSameUser(other: Message) = userId == other.userId

/**
 * Messages can group only when the receiver's kind is USER or INTEGRATED; two messages that both
 * have id -1 group even when they are more than five minutes apart.
 */
fun Message.isGroupable(other: Message): Boolean =
    if (kind != MessageKind.USER && kind != MessageKind.INTEGRATED) {
        false
    } else {
        hasSameUser(other) &&
            hasSameKind(other) &&
            hasSameDeletionState(other) &&
            hasSameSender(other) &&
            (isWithinTime(other, 5, TimeUnit.MINUTES) || id == -1L && other.id == -1L)
    }

fun buildTaskFlags(
    task: MessageTask,
    previousTask: MessageTask?,
    initialFlags: Int = 0,
    currentUserId: Long = -1,
): Int {
    var flags = initialFlags

    // Start a new group unless the previous message can be grouped with this one
    if (previousTask == null || !previousTask.message.isGroupable(task.message)) {
        flags = flags.addFlag(2048)
    }

    if (task.forwardTask != null) {
        flags = flags.addFlag(8192)
    }

    // Add the delivery state unless one of the state flags is already set
    if (!flags.hasFlag(32) &&
        task.message.deletedAt == null &&
        !flags.hasAnyFlag(14)
    ) {
        // flagForMessageState gives at most one of 2, 4 or 8, the bits that mask 14 covers.
        flags = flags.addFlag(flagForMessageState(task.message))
    }

    // Bit 1024 in initialFlags, like a deletion, suppresses all four attribute bits.
    if (!flags.hasFlag(1024) && task.message.deletedAt == null) {
        if (task.message.important) {
            flags = flags.addFlag(64)
        }

        if (task.message.lightning) {
            flags = flags.addFlag(256)
        }

        if (task.message.pinned) {
            flags = flags.addFlag(128)
        }

        if (task.message.editedAt != null) {
            flags = flags.addFlag(512)
        }
    }

    // Strip the delivery state flags that do not apply to this message
    return when {
        // Own USER messages keep every delivery bit, own messages of other kinds keep only 2, and
        // other senders' messages lose 2, 4 and 8.
        task.message.userId == currentUserId && task.message.kind == MessageKind.USER -> flags
        task.message.userId == currentUserId ->
            flags.removeFlag(12)

        else ->
            flags.removeFlag(14)
    }
}

private fun flagForMessageState(message: Message?): Int =
    when {
        message == null -> 0

        // A -1 id wins over reading, and reading wins over a positive id; any other unread message
        // gives 0.
        message.id == -1L -> 2

        message.reading -> 8

        message.id > 0 -> 4

        else -> 0
    }

// The same operations in the two-argument shape that the message rows and item builders call.
@JvmName("addFlagOf")
fun addFlag(flags: Int, flag: Int): Int = flags.addFlag(flag)

@JvmName("addFlagIfOf")
fun addFlagIf(flags: Int, condition: Boolean, flag: Int): Int = flags.addFlagIf(condition, flag)

@JvmName("hasFlagOf")
fun hasFlag(flags: Int, flag: Int): Boolean = flags.hasFlag(flag)

@JvmName("hasAnyFlagOf")
fun hasAnyFlag(flags: Int, flag: Int): Boolean = flags.hasAnyFlag(flag)
