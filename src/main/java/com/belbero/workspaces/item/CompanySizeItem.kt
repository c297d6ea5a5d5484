/*
 * List row for one CompanySize, titled by its own title resource.
 */
package com.belbero.workspaces.item

import account.CompanySize
import app.listcontroller.Decorations

class CompanySizeItem(
    value: CompanySize,
    decorations: Decorations
) : SingleOptionItem<CompanySize>(value, value.title, decorations)
