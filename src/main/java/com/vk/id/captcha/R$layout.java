/*
 * Two int constants naming layouts, with consecutive values 2131624245 and 2131624246.
 */
package com.vk.id.captcha;

public final class R$layout {
    public static final int vk_captcha_fragment = 2131624245;

    public static final int vkcaptcha_activity = 2131624246;
}
