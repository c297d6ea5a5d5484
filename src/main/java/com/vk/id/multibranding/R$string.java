package com.vk.id.multibranding;

/**
 * Four int string constants with consecutive values: a note and one title each for mail, ok and
 * vk.
 */
public final class R$string {
    public static final int vkid_oauth_list_widget_note = 2132018804;

    public static final int vkid_oauth_list_widget_title_mail = 2132018805;

    public static final int vkid_oauth_list_widget_title_ok = 2132018806;

    public static final int vkid_oauth_list_widget_title_vk = 2132018807;
}
