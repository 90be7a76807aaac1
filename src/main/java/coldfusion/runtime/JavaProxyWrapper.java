/*
 * Serializable holder for a class and an object, filled through its setters. When the holder is
 * read back, readResolve replaces it with a new coldfusion.runtime.java.JavaProxy. That class is
 * loaded through the bootstrap class loader and built by passing this wrapper to its constructor.
 */
package coldfusion.runtime;

import coldfusion.bootstrap.BootstrapClassLoader;

import java.io.Serializable;
import java.lang.reflect.Constructor;

public class JavaProxyWrapper implements Serializable {

    private Class mClazz;
    private Object mObject;

    public JavaProxyWrapper() {
        
    }
    
    /**
     * Any failure in lookup or construction is rethrown unchecked, which ends deserialization of
     * the enclosing object graph.
     */
    public  Object readResolve() {
        Class javaClass = null;
        BootstrapClassLoader bootStrapClassLoader = BootstrapClassLoader.instance();
        
        try {
            javaClass = Class.forName("coldfusion.runtime.java.JavaProxy", true, bootStrapClassLoader);
            Class[] constArgs = new Class[] {getClass()};
            
            Constructor ct = javaClass.getConstructor(constArgs);
            Object[] args = new Object[] { this };
            return ct.newInstance(args);
        } catch ( Throwable e ) {
            throw new RuntimeException(e);
        }    
    }

    
    public Object getMObject() {
        return mObject;
    }

    public void setMObject(Object mObject) {
        this.mObject = mObject;
    }

    public Class getMClazz() {
        return mClazz;
    }

    public void setMClazz(Class mClazz) {
        this.mClazz = mClazz;
    }

    

}
