package stubs;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.ContentHandlerFactory;
import java.net.URLConnection;

/**
 * The host's part of URLConnection.getContent(): Android has no content handlers, so any content, an
 * image too, comes back as its InputStream, where the desktop JDK would give an AWT image source.
 */
public class StreamContentHandlerFactory implements ContentHandlerFactory {
    /** Sets the factory once per JVM; the later Robolectric sandboxes find it set. */
    static void install() {
        try {
            URLConnection.setContentHandlerFactory(new StreamContentHandlerFactory());
        } catch (Error alreadySet) {
        }
    }

    @Override
    public ContentHandler createContentHandler(String mimetype) {
        return new ContentHandler() {
            @Override
            public Object getContent(URLConnection connection) throws IOException {
                return connection.getInputStream();
            }
        };
    }
}
