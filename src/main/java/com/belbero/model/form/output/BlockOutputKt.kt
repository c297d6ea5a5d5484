/*
 * A missing output is treated the same as an empty one.
 */
package com.belbero.model.form.output

val BlockOutput?.isNullOrEmpty get() = this?.isEmpty ?: true
