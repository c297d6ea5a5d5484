package app.user.defaults

import com.belbero.model.user.request.EmployeesParameters

/** Default [EmployeesParameters] for employee requests. */
internal val defaultParameters = EmployeesParameters(
    10,
)
