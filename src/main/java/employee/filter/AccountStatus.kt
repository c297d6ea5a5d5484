package employee.filter

/**
 * An employee account's state as the employees search filters it (`statuses[]`).
 */
enum class AccountStatus {
    Active,
    Suspended,
    Invited
}
