/*
 * Serializable form of a date-time value reduced to one long field. readResolve rebuilds
 * coldfusion.runtime.OleDateTime through the bootstrap class loader by calling its (long)
 * constructor with that value.
 */
package coldfusion.runtime;

import coldfusion.bootstrap.BootstrapClassLoader;

import java.io.Serializable;
import java.lang.reflect.Constructor;

public class OleDateTimeWrapper implements Serializable {
  
    private long time;
    public OleDateTimeWrapper() {
    }
    public long getTime() {
        return time;
    }
    public void setTime(long time) {
        this.time = time;
    }
    
    public Object readResolve() {
        Class dateTimeClass = null;
        BootstrapClassLoader bootStrapClassLoader = BootstrapClassLoader.instance();
        
        try {
            
            dateTimeClass = 
                Class.forName("coldfusion.runtime.OleDateTime", true, bootStrapClassLoader);
            Class[] argumentClasses = new Class[] {long.class};
            Constructor ct = dateTimeClass.getConstructor(argumentClasses);
            // The value is boxed because reflective construction takes Object arguments and
            // unboxes them to the long parameter.
            Object[] args = new Object[] {new Long(this.time)};
            return ct.newInstance(args);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }
}
