/*
 * Two int constants; antenna here differs in value from R$id.antenna.
 */
package com.vk.id.captcha;

public final class R$drawable {
    public static final int antenna = 2131230865;

    public static final int logo_vkid = 2131231313;
}
