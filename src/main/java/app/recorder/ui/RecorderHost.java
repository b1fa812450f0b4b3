/*
 * Declares operations on the host activity; the recorder fragment calls only openScreen, passing a
 * screen number and hints.
 */
package app.recorder.ui;

import android.os.Bundle;

/**
 * Callbacks back to activity
 */
public interface RecorderHost {

    public void openScreen(int which, Bundle args);
    public void setFileNameText(String name, int format);
    public void playRecording(String baseName, int format);
    public void openDialog(int which, Bundle args);

}
