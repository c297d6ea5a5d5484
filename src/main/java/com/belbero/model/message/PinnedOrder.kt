/*
 * Two sort orders, named after the pinned-at and created-at timestamps.
 */
package com.belbero.model.message

enum class PinnedOrder {
    PINNED_AT,
    CREATED_AT
}
