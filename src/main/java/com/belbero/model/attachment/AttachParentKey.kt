/*
 * Declares an empty marker interface that imposes no members on implementers.
 */
package com.belbero.model.attachment

interface AttachParentKey
