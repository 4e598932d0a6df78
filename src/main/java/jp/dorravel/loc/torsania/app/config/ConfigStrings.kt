/*
 * Maps each named UI message, button label, error text and file extension to an Android string
 * resource id, and resolves it on demand. The Resources object is passed in by the caller,
 * typically from Config, and a null Resources yields null rather than an exception. Entries are
 * grouped by feature but share one lookup path, so adding a message only needs a new constant and
 * its string resource.
 */
package jp.dorravel.loc.torsania.app.config

import android.content.res.Resources
import jp.dorravel.loc.torsania.R

/**
 * rid is a var on enum singletons, so reassigning it changes the text for every caller in the
 * process.
 */
enum class ConfigStrings(var rid: Int) {
    // common
    DEFAULT_TITLE(R.string.dialog_default_title),
    DEFAULT_POSITIVE(R.string.dialog_default_button_title_positive),
    DEFAULT_NAGATIVE(R.string.dialog_default_button_title_nagative),
    DEFAULT_DONE(R.string.dialog_default_button_title_done),
    AUTH_FAILED_MESSAGE(R.string.dialog_auth_failed_message),
    APPLICATION_EXIT_MESSAGE(R.string.dialog_application_exit_message),

    // gps
    GPS_TRACKER_ALERT_MESSAGE(R.string.gps_tracker_set_alert_message),
    GPS_TRACKER_ALERT_POSITIVE(R.string.gps_tracker_set_alert_positive),
    /**
     * This uses the same resource id as GPS_TRACKER_MOCK_LOCATION_ALERT_NAGATIVE, so both
     * constants always render identical text and editing that string changes both alerts.
     */
    GPS_TRACKER_ALERT_NAGATIVE(R.string.gps_tracker_moc_location_alert_nagative),
    GPS_TRACKER_MOCK_LOCATION_ALERT_MESSAGE(R.string.gps_tracker_moc_location_alert_message),
    GPS_TRACKER_MOCK_LOCATION_ALERT_POSITIVE(R.string.gps_tracker_moc_location_alert_positive),
    GPS_TRACKER_MOCK_LOCATION_ALERT_NAGATIVE(R.string.gps_tracker_moc_location_alert_nagative),
    GPS_TRACKER_GOOGLE_SERVICES_NOT_INSTALL_MESSAGE(R.string.gps_tracker_google_services_not_installed_alert_message),
    GPS_TRACKER_GOOGLE_SERVICES_NOT_INSTALL_NAGATIVE(R.string.gps_tracker_google_services_not_installed_alert_nagative),

    // twitter
    TWITTER_ACCESS_TOKEN_NOT_FOUND_MESSAGE(R.string.twitter_access_token_not_found_message),
    TWITTER_ACCESS_TOKEN_NOT_FOUND_BUTTON_POSITIVE(R.string.twitter_access_token_not_found_button_positive),
    TWITTER_ALREADY_LINKED_IN_APP(R.string.twitter_already_linked_in_app),
    TWITTER_ALREADY_LINKED_ANOTHER_RID(R.string.twitter_already_linked_another_rid),
    TWITTER_MESSAGE_POST_SUCCESS(R.string.twitter_message_post_success),
    TWITTER_MESSAGE_POST_DUPLICATE(R.string.twitter_message_post_duplicate),
    TWITTER_MESSAGE_POST_UNKNOWN_ERROR(R.string.twitter_message_post_unknown_error),

    // bonds
    BONDS_LINK_SUCCESS_MESSAGE(R.string.bonds_link_success_message),

    // filename
    SOUND_PRESET_FILE_EXTENSION(R.string.sound_preset_file_extension),
    TTF_EXTENSION(R.string.ttf_extension),
    WOFF_EXTENSION(R.string.woff_extension),

    // error
    ERROR_ACCESS_TOKEN_NOT_FOUND(R.string.error_access_token_not_found),
    ERROR_INVALID_SNS_CONNECTION(R.string.error_invalid_sns_connection),

    ERROR_MISSING_MESSAGE(R.string.error_missing_message),
    ERROR_SOUND_FILE_NOTO_FOUND(R.string.error_sound_file_not_found),
    ERROR_PROFILE_VALUE_IS_NOT_CORRECT_TYPE(R.string.error_profile_value_is_not_correct_type),
    NEED_DOWNLOAD(R.string.need_download),
    MAP_FAILED_DOWNLOAD_MESSAGE(R.string.map_failed_download_message),

    // Network Error
    MAINTENANCE_TITLE(R.string.maintenance_title),
    MAINTENANCE_BUTTON_TITLE(R.string.maintenance_button_title),
    MAINTENANCE_ALERT_BODY_ERROR_UNKNOWN_DATA(R.string.maintenance_alert_body_error_unknown_data),
    COMMUNICATION_ERROR_TITLE(R.string.communication_error_title),
    COMMUNICATION_ERROR_BUTTON_TITLE_FINISH(R.string.communication_error_button_title_finish),
    COMMUNICATION_ERROR_BUTTON_TITLE_RETRY(R.string.communication_error_button_title_retry),
    COMMUNICATION_ERROR_FAILED_REQUEST(R.string.communication_error_failed_request),

    // sns modal
    SNS_MODAL_TWITTER_CONNECTION_TEXT(R.string.confdialog_sns_btn_text_connection),
    SNS_MODAL_TWITTER_RE_CONNECTION_TEXT(R.string.confdialog_sns_btn_text_re_connection),
    SNS_MODAL_TWITTER_CONNECTED_TEXT(R.string.confdialog_sns_connection_twitter_conected_text),

    // ClearCache
    DIALOG_CLEAR_CACHE_CLEARED_MESSAGE(R.string.dialog_clear_cache_cleared_message);


    /**
     * The safe call returns null when r is null; a rid with no matching resource still throws
     * Resources.NotFoundException from getString.
     */
    fun getMessage(r: Resources?): String? {
        return r?.getString(rid)
    }

    /**
     * The args are spread into getString's format arguments, so a resource "Saved %1$s" with
     * formatArgs "a.ttf" returns "Saved a.ttf"; surplus args are ignored, and too few make
     * getString throw.
     */
    fun getMessage(r: Resources?, vararg formatArgs: String): String? {
        return r?.getString(rid, *formatArgs)
    }
}
