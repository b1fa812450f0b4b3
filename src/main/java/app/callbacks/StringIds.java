/*
 * Re-exports the app's string resource ids from the generated R class as public constants, so
 * callers reach messages, dialog titles and button labels through StringIds. The values are ids,
 * not text: they must be resolved through Android Resources, for example getString(StringIds.ok),
 * before they are displayed.
 */
package app.callbacks;

import com.jbrumbaugh.myvoicerecorder.R;

public final class StringIds {
    /**
     * Each constant equals its R.string counterpart, so renaming or removing a resource breaks
     * this class at compile time rather than at runtime.
     */
    public static final int no_permissions_title = R.string.no_permissions_title;
    public static final int no_permissions = R.string.no_permissions;
    public static final int ok = R.string.ok;
    public static final int cancel = R.string.cancel;
    public static final int app_name = R.string.app_name;
    public static final int recording_is_live = R.string.recording_is_live;
    public static final int ringtone_not_supported_for_pcm = R.string.ringtone_not_supported_for_pcm;
    public static final int alarm_not_supported_for_pcm = R.string.alarm_not_supported_for_pcm;
    public static final int notification_not_supported_for_pcm = R.string.notification_not_supported_for_pcm;
    public static final int unable_to_create_video = R.string.unable_to_create_video;
    public static final int external_storage_is_not_mounted = R.string.external_storage_is_not_mounted;
    public static final int external_storage_unavailable_title = R.string.external_storage_unavailable_title;
    public static final int external_storage_unavailable_message = R.string.external_storage_unavailable_message;
    public static final int unable_to_access_app_folder = R.string.unable_to_access_app_folder;
    public static final int file_does_not_exist = R.string.file_does_not_exist;
    public static final int main_please_enter_a_filename = R.string.main_please_enter_a_filename;
    public static final int main_please_enter_a_valid_filename = R.string.main_please_enter_a_valid_filename;
}
