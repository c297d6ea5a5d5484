package employee.filter

/**
 * The order of the employees list: by creation, oldest or newest first, or by name.
 */
enum class EmployeeSorting {
    OldFirst,
    NewFirst,
    ByAlphabet
}
