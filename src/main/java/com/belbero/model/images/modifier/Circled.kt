/*
 * Memberless marker interface; CircleAvatarImage implements it as a type tag.
 */
package com.belbero.model.images.modifier

interface Circled
