package app.sender

/**
 * Delivery status of an outgoing message.
 */
enum class DeliveryStatus {

    /**
     * Ordinals and compareTo follow declaration order, so reordering these constants changes them.
     */
    SENDING,
    SENT,
    ERROR,
    REMOVE
}
