package app.messenger.component

import app.attachment.AttachTask

// Newest attachment first; tasks without an attach compare as null
internal class AttachSortComparator2 : Comparator<AttachTask> {
    override fun compare(o1: AttachTask, o2: AttachTask): Int {
        // Swapped arguments give descending order; a null timestamp ranks lowest and sorts last.
        return compareValues(o2.attach?.createdAt, o1.attach?.createdAt)
    }
}
