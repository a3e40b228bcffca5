/*
 * Stand-in for outside code: the roots of a FileProvider, by name, under its authority.
 */
package unnamed;

import java.io.File;
import java.util.HashMap;

public class FileProviderRoots {
    public final String authority;
    public final HashMap<String, File> roots = new HashMap<>();

    public FileProviderRoots(String authority) {
        this.authority = authority;
    }
}
