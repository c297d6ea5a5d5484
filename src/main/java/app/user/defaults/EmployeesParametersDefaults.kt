package app.user.defaults

import com.belbero.model.user.request.EmployeesParameters

/** Default [EmployeesParameters] for employee requests. */
val defaultParameters = EmployeesParameters(
    10,
)
