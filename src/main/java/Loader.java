/*
 * Opens a named resource from the jar root and turns a missing one into an IOException carrying
 * the name.
 */
import java.io.IOException;
import java.io.InputStream;

public class Loader {
    public static InputStream open(String name) throws IOException {
        InputStream stream = Loader.class.getResourceAsStream("/" + name);
        if (stream == null) {
            throw new IOException(name);
        }

        return stream;
    }
}
