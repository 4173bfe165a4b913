/*
 * Tests of the parser method channel. Getters answer null before initParser, strings for the test
 * MP4 after it, and null again after dispose or for a file that cannot be read; unknown methods
 * must be notImplemented.
 */
package video.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import host.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VideoParserTest {
    private static final String PARSER = "ed.aliyun.video.parser.method";
    private final Host host = new Host();

    @Test
    public void answersTheFilesPropertiesUntilDisposed() {
        assertNull(host.call(PARSER, "getVideoWidth", null));
        // The relative path resolves against the working directory, so the tests must run from the
        // project root.
        host.call(PARSER, "initParser", new File("src/test/resources/tiny.mp4").getAbsolutePath());
        // ffprobe's figures for the file; durations in microseconds
        String[][] expected = {{"getVideoCodec", "h264"}, {"getVideoDuration", "1000000"}, {"getVideoFrameCount", "10"},
                {"getVideoBitrate", "15584"}, {"getVideoWidth", "64"}, {"getVideoHeight", "48"}, {"getVideoFrameRate", "10.0"},
                {"getVideoRotate", "0"}, {"getGopSize", "10"}, {"getAudioCodec", "aac"}, {"getAudioDuration", "1000000"},
                {"getAudioFrameCount", "9"}, {"getAudioBitrate", "28553"}, {"getAudioChannels", "1"},
                {"getAudioSampleRate", "8000"}, {"getAudioSoundFormat", "fltp"}, {"getFileDuration", "1000000"},
                {"getFileBitrate", "61512"}, {"getFileFormat", "isom"}};
        for (String[] getter : expected) {
            // The getter's name is the assertion message; replies are compared as strings, so a
            // frame rate must read exactly "10.0".
            assertEquals(getter[0], getter[1], host.call(PARSER, getter[0], null));
        }
        // Raw key 7 is expected to answer the same "48" that getVideoHeight gives.
        assertEquals("48", host.call(PARSER, "getValue", 7));
        host.call(PARSER, "dispose", null);
        assertNull(host.call(PARSER, "getVideoWidth", null));
    }

    @Test
    public void unreadableFileAnswersNull() {
        // initParser still has to reply for a missing file, or host.call fails.
        host.call(PARSER, "initParser", "/no/such/file.mp4");
        assertNull(host.call(PARSER, "getVideoWidth", null));
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        AssertionError error = assertThrows(AssertionError.class, () -> host.call(PARSER, "nosuch", null));
        assertEquals("nosuch is not implemented on " + PARSER, error.getMessage());
    }
}
