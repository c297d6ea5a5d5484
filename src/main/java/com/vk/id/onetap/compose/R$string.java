/*
 * Fifty-two int string constants in ascending value order, whose names follow a few shared
 * patterns. Being static final ints with constant initializers, they are copied into any code that
 * reads them at compile time. A changed value therefore reaches that code only after it is
 * recompiled.
 */
package com.vk.id.onetap.compose;

public final class R$string {
    /**
     * The _short variant sits next to the full text, one value apart.
     */
    public static final int vkid_auth_use_another_account = 2132018785;

    public static final int vkid_auth_use_another_account_short = 2132018786;

    /**
     * Each action word comes in three forms, plain, _as and _with_vkid, at consecutive values:
     * vkid_calculate 2132018787, vkid_calculate_as 2132018788, vkid_calculate_with_vkid
     * 2132018789.
     */
    public static final int vkid_calculate = 2132018787;

    public static final int vkid_calculate_as = 2132018788;

    public static final int vkid_calculate_with_vkid = 2132018789;

    public static final int vkid_get = 2132018790;

    public static final int vkid_get_as = 2132018791;

    public static final int vkid_get_with_vkid = 2132018792;

    /**
     * Values jump here from 2132018792 to 2132018800, so this class holds none of 2132018793
     * through 2132018799. vkid_log_in adds a fourth form, _with_vkid_short.
     */
    public static final int vkid_log_in = 2132018800;

    public static final int vkid_log_in_as = 2132018801;

    public static final int vkid_log_in_with_vkid = 2132018802;

    public static final int vkid_log_in_with_vkid_short = 2132018803;

    /**
     * The run resumes at 2132018808, just after the four multibranding strings end at 2132018807.
     */
    public static final int vkid_open = 2132018808;

    public static final int vkid_open_as = 2132018809;

    public static final int vkid_open_with_vkid = 2132018810;

    public static final int vkid_order = 2132018811;

    public static final int vkid_order_as = 2132018812;

    public static final int vkid_order_with_vkid = 2132018813;

    public static final int vkid_participate = 2132018814;

    public static final int vkid_participate_as = 2132018815;

    public static final int vkid_participate_with_vkid = 2132018816;

    public static final int vkid_place_order = 2132018817;

    public static final int vkid_place_order_as = 2132018818;

    public static final int vkid_place_order_with_vkid = 2132018819;

    /**
     * From here each scenario has three entries in a row: a title, button text for no user, and
     * button text for a user found. vkid_scenario_common_description is the one entry outside that
     * pattern.
     */
    public static final int vkid_scenario_common_description = 2132018820;

    public static final int vkid_schenario_application_title = 2132018821;

    public static final int vkid_schenario_application_vkid_button_text_no_user = 2132018822;

    public static final int vkid_schenario_application_vkid_button_text_user_found = 2132018823;

    public static final int vkid_schenario_enter_service_title = 2132018824;

    public static final int vkid_schenario_enter_service_vkid_button_text_no_user = 2132018825;

    public static final int vkid_schenario_enter_service_vkid_button_text_user_found = 2132018826;

    public static final int vkid_schenario_enter_to_account_title = 2132018827;

    public static final int vkid_schenario_enter_to_account_vkid_button_text_no_user = 2132018828;

    public static final int vkid_schenario_enter_to_account_vkid_button_text_user_found = 2132018829;

    public static final int vkid_schenario_order_in_service_title = 2132018830;

    public static final int vkid_schenario_order_in_service_vkid_button_text_no_user = 2132018831;

    public static final int vkid_schenario_order_in_service_vkid_button_text_user_found = 2132018832;

    public static final int vkid_schenario_order_title = 2132018833;

    public static final int vkid_schenario_order_vkid_button_text_no_user = 2132018834;

    public static final int vkid_schenario_order_vkid_button_text_user_found = 2132018835;

    public static final int vkid_schenario_registration_for_the_event_title = 2132018836;

    public static final int vkid_schenario_registration_for_the_event_vkid_button_text_no_user = 2132018837;

    public static final int vkid_schenario_registration_for_the_event_vkid_button_text_user_found = 2132018838;

    public static final int vkid_send_request = 2132018839;

    public static final int vkid_send_request_as = 2132018840;

    public static final int vkid_send_request_with_vkid = 2132018841;

    /**
     * Three sheet-state texts: failure, failure retry and success.
     */
    public static final int vkid_sheet_state_auth_failed = 2132018842;

    public static final int vkid_sheet_state_auth_failed_retry = 2132018843;

    public static final int vkid_sheet_state_auth_success = 2132018844;

    /**
     * The final trio ends the run at 2132018847.
     */
    public static final int vkid_sign_up = 2132018845;

    public static final int vkid_sign_up_as = 2132018846;

    public static final int vkid_sign_up_with_vkid = 2132018847;
}
