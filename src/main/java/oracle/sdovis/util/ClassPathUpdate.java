package oracle.sdovis.util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Adds a jar file to the application class path at run time, so classes in it can be loaded by
 * name.
 */
public class ClassPathUpdate
{
    public static void addFile(String fileName) throws IOException
    {
        File f = new File(fileName);
        if (!f.exists())
            throw new IOException("File not found: " + fileName);
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        try
        {
            if (loader instanceof URLClassLoader)
            {
                Method m = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
                m.setAccessible(true);
                m.invoke(loader, f.toURI().toURL());
            }
            else
            {
                // the application class loader of Java 9 and later
                Method m = loader.getClass().getDeclaredMethod(
                               "appendToClassPathForInstrumentation", String.class);
                m.setAccessible(true);
                m.invoke(loader, f.getAbsolutePath());
            }
        }
        catch (Exception e)
        {
            throw new IOException("Unable to add " + fileName + " to the class path: " + e, e);
        }
    }
}
