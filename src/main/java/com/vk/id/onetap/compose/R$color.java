/*
 * Eleven int color constants in ascending order. vkid_black_alpha12, vkid_transparent, vkid_white
 * and vkid_white_alpha12 hold the same values as the identically named fields in
 * com.vk.id.multibranding.R$color, and each class declares them separately.
 */
package com.vk.id.onetap.compose;

public final class R$color {
    public static final int vkid_azure_300 = 2131100593;

    public static final int vkid_azure_A100 = 2131100594;

    public static final int vkid_background_modal_inverse = 2131100596;

    public static final int vkid_black = 2131100599;

    public static final int vkid_black_alpha12 = 2131100600;

    public static final int vkid_gray_subhead = 2131100604;

    public static final int vkid_transparent = 2131100611;

    public static final int vkid_ui_background_secondary_alpha = 2131100612;

    public static final int vkid_ui_dark_background_secondary_alpha = 2131100613;

    public static final int vkid_white = 2131100614;

    public static final int vkid_white_alpha12 = 2131100615;
}
