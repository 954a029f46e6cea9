// Stand-in server: the class loader a plugin is created through.
package standin.server;

import java.io.*;
import java.net.*;
import java.util.jar.JarFile;

// The plugin's own classes (in its jar or folder) are loaded here first, so each instance has its own statics;
// everything else from the parent first, then from URLs the plugin adds (its downloaded libraries).
public final class PluginClassLoader extends URLClassLoader {
    static { registerAsParallelCapable(); }

    private final File source;
    private final JarFile jar;

    public PluginClassLoader(File source, ClassLoader parent) throws IOException {
        super(new URL[] {source.toURI().toURL()}, parent);
        this.source = source;
        this.jar = source.isDirectory() ? null : new JarFile(source);
    }

    private boolean own(String path) { return jar != null ? jar.getEntry(path) != null : new File(source, path).isFile(); }

    // A resource of the plugin's own jar or folder only.
    public URL ownResource(String name) { return own(name) ? findResource(name) : null; }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            // Own classes are tried before the parent here, whereas Bukkit's loader asks its
            // parent first.
            if (c == null && own(name.replace('.', '/') + ".class")) c = findClass(name);
            if (c == null) {
                try {
                    c = getParent().loadClass(name);
                } catch (ClassNotFoundException e) {
                    c = findClass(name);
                }
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    @Override
    public void close() throws IOException {
        if (jar != null) jar.close();
        super.close();
    }
}
