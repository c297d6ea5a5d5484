package app.messenger.component

import app.attachment.AttachTask

// Newest attachment first; tasks without an attach compare as null
internal class AttachCreatedAtComparator : Comparator<AttachTask> {
    override fun compare(o1: AttachTask, o2: AttachTask): Int {
        // Arguments are swapped for descending order; compareValues ranks null lowest, so null
        // timestamps sort last.
        return compareValues(o2.attach?.createdAt, o1.attach?.createdAt)
    }
}
