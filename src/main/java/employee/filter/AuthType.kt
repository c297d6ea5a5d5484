package employee.filter

/**
 * How an employee signs in, as the employees search filters it (`auth_types[]`): password, SSO or
 * two-factor.
 */
enum class AuthType {
    Basic,
    SSO,
    TFA
}
