package app.callbacks;

/**
 * Marker for the app's activities, fragments and helpers; it declares no callbacks.
 */
public interface ActivityCallbacks {
}
