/*
 * Eight int drawable constants, ascending by value. As compile-time constants they are copied into
 * code that reads them, which sees a changed value only after recompiling.
 */
package com.vk.id.onetap.compose;

public final class R$drawable {
    public static final int vkid_icon_blue = 2131231416;

    public static final int vkid_icon_white = 2131231417;

    public static final int vkid_onetap_bottomsheet_close = 2131231420;

    public static final int vkid_sheet_content_error = 2131231421;

    public static final int vkid_sheet_content_success = 2131231422;

    public static final int vkid_sheet_logo_light = 2131231425;

    public static final int vkid_sheet_spinner = 2131231426;

    public static final int vkid_spinner = 2131231429;
}
