/*
 * A single int constant named vkid_cacerts_pins; nothing here reads it.
 */
package com.vk.id.network;

public final class R$raw {
    public static final int vkid_cacerts_pins = 2131951621;
}
