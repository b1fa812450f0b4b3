/*
 * Pins FileNameHelper's naming rules. Format codes 0 to 4 map to 3gp, mp4, amr, wav and pcm, read
 * from the text after the last dot in any case, with -1 when nothing matches. Recording paths keep
 * the name before its first dot and add the chosen format's extension. Directory and name join
 * with a slash, and the file name is split off after the last slash.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FileNameHelperTest {

    private final FileNameHelper helper = new FileNameHelper();

    @Test
    public void formatComesFromTheLastExtensionInAnyCase() {
        assertEquals(0, helper.getFormatFromExtension("a.3gp"));
        assertEquals(1, helper.getFormatFromExtension("a.mp4"));
        assertEquals(2, helper.getFormatFromExtension("a.amr"));
        assertEquals(3, helper.getFormatFromExtension("a.WAV"));
        assertEquals(4, helper.getFormatFromExtension("my.take.pcm"));
        // Only the last extension counts, so ".wav.txt" is unknown, and a name with no dot gives
        // -1 even when it spells a format.
        assertEquals(-1, helper.getFormatFromExtension("a.wav.txt"));
        assertEquals(-1, helper.getFormatFromExtension("wav"));
    }

    @Test
    public void recordingPathTakesTheChosenFormatsExtensionOnce() {
        // "Memo.mp3.x" is cut at its first dot, so neither old extension survives; a null
        // directory yields the bare name and an empty name yields null.
        assertEquals("/r/Memo.wav", helper.buildFilePath(3, "Memo.mp3.x", "/r"));
        assertEquals("Memo.amr", helper.buildFilePath(2, "Memo", null));
        assertNull(helper.buildFilePath(0, "", "/r"));
        // An extension that already matches the format is not added a second time.
        assertEquals("Memo.pcm", helper.addExtension(4, "Memo.pcm"));
        assertEquals("Memo.mp4", helper.withDefaultExtension(1, "Memo", "Old.3gp"));
        // An empty name falls back to the previous name unchanged, and an unknown format code (7)
        // leaves the name with no extension added.
        assertEquals("Old.3gp", helper.withDefaultExtension(1, "", "Old.3gp"));
        assertEquals("Memo", helper.withDefaultExtension(7, "Memo", "Old.3gp"));
    }

    @Test
    public void pathsJoinAndSplitAtTheLastSlash() {
        assertEquals("/r/Memo.wav", FileNameHelper.buildPath("Memo.wav", "/r"));
        assertNull(FileNameHelper.buildPath("", "/r"));
        assertEquals("Memo.wav", FileNameHelper.getFileName("/r/s/Memo.wav"));
        assertEquals("Memo.wav", FileNameHelper.getFileName("Memo.wav"));
    }
}
