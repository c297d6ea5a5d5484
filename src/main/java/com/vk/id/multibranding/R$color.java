/*
 * Six int color constants. Four share names and values with com.vk.id.onetap.compose.R$color:
 * vkid_black_alpha12, vkid_transparent, vkid_white and vkid_white_alpha12.
 */
package com.vk.id.multibranding;

public final class R$color {
    public static final int vkid_black_alpha12 = 2131100600;

    public static final int vkid_steel_gray_400 = 2131100607;

    public static final int vkid_text_dark_primary = 2131100608;

    public static final int vkid_transparent = 2131100611;

    public static final int vkid_white = 2131100614;

    public static final int vkid_white_alpha12 = 2131100615;
}
