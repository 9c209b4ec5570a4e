/*
 * Checks two helpers by their results: ResourceFetcher.extractLocale, reading a locale from the
 * bytes of a language pack, and CallbackOutputStream, handing written bytes to a Callback's result
 * and calling onResult.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import org.junit.Test;

public class FetcherHelpersTest {
    /** The locale of the pack's version is read from the third string, wherever its marker is. */
    @Test
    public void extractLocaleFindsTheVersionsLocale() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The twelve zero bytes and the first two strings come before the string the locale is
        // read from; writeUTF puts a two-byte length before each string.
        out.write(new byte[12]);
        out.writeUTF("a");
        out.writeUTF("b");
        out.writeUTF("Phone/1.0 locale-1,nb-no|2,de-de%rest");
        // The lookup reads the static languageVersion: with 1 the pair after "1," gives nb-no,
        // while 3 has no pair, so null is expected.
        AppContext.languageVersion = 1;
        assertEquals("nb-no", ResourceFetcher.extractLocale(bytes.toByteArray()));
        AppContext.languageVersion = 3;
        assertNull(ResourceFetcher.extractLocale(bytes.toByteArray()));
    }

    /** The stream hands what was written up to its first flush to the callback, once. */
    @Test
    public void callbackStreamHandsItsBytesOnce() throws Exception {
        final int[] calls = new int[1];
        Callback callback = new Callback() {
            public void onResult() {
                calls[0]++;
            }
        };
        CallbackOutputStream stream = new CallbackOutputStream(callback);
        stream.write("abc".getBytes());
        stream.flush();
        stream.write("def".getBytes());
        stream.flush();
        stream.close();
        assertEquals(1, calls[0]);
        assertEquals("abc", new String(callback.result));

        // The callback is shared, so its count goes on from 1; this stream is closed without a
        // flush and still hands over its bytes, making the count 2.
        CallbackOutputStream closed = new CallbackOutputStream(callback);
        closed.write("xyz".getBytes());
        closed.close();
        assertEquals(2, calls[0]);
        assertEquals("xyz", new String(callback.result));
    }
}
