/*
 * Five int constants naming view ids; antenna holds a different value than R$drawable.antenna.
 */
package com.vk.id.captcha;

public final class R$id {
    public static final int antenna = 2131427425;

    public static final int progress_bar = 2131428074;

    public static final int retry_btn = 2131428095;

    public static final int vkid_logo = 2131428338;

    public static final int webview = 2131428340;
}
