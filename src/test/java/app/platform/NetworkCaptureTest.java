/*
 * Checks the OutputStream that e_2.a wraps around a target. Gzip bytes written to it come out
 * decompressed in the target, and a bad gzip header surfaces as an IOException from close.
 */
package app.platform;

import static org.junit.Assert.*;

import com.efs.sdk.net.a.a.e_2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class NetworkCaptureTest {
    @Test
    public void gunzipsIntoTarget() throws Exception {
        StringBuilder text = new StringBuilder();
        // This builds about 18 KB of repetitive text, so the compressed input is far shorter than
        // the expected output.
        for (int i = 0; i < 2000; i++) text.append("line ").append(i).append('\n');
        byte[] plain = text.toString().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(gz)) {
            zip.write(plain);
        }
        ByteArrayOutputStream target = new ByteArrayOutputStream();
        OutputStream out = e_2.a(target);
        out.write(gz.toByteArray());
        out.close();
        assertArrayEquals(plain, target.toByteArray());

        // a header that is not gzip: close reports the reader's IOException
        OutputStream bad = e_2.a(new ByteArrayOutputStream());
        // Two bytes cannot form a gzip header, and the failure is expected at close, not at write.
        bad.write(new byte[] {'n', 'o'});
        try {
            bad.close();
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("GZIP"));
        }
    }
}
