/*
 * Three int drawable constants, named for mail, ok and vk icons.
 */
package com.vk.id.multibranding;

public final class R$drawable {
    public static final int vkid_mail_icon_blue = 2131231418;

    public static final int vkid_ok_icon_yellow = 2131231419;

    public static final int vkid_vk_icon_blue = 2131231431;
}
