/*
 * Two int constants named fade_in and fade_out, valued one apart.
 */
package com.vk.id.captcha;

public final class R$anim {
    public static final int fade_in = 2130771996;

    public static final int fade_out = 2130771997;
}
