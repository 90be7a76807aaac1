/*
 * Serializable form of a struct: a map plus the name of the struct class to rebuild. readResolve
 * uses the named class when it loads and is assignable to coldfusion.runtime.Struct, and Struct
 * itself otherwise. It constructs that class from this wrapper and records the wrapper-to-struct
 * pair in the map the struct exposes through getStructWrapperMap.
 */
package coldfusion.runtime;

import coldfusion.bootstrap.BootstrapClassLoader;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

public class StructWrapper implements Serializable {

    private java.util.Map map;
    private String structClassName;
    
    public Object readResolve() {
        Class structClass = null;
        Object structInstance = null;
        BootstrapClassLoader bootStrapClassLoader = BootstrapClassLoader.instance();
        try {
            // A null name means the default class, and this step also writes that name back into
            // the wrapper.
            if(this.structClassName == null)
                this.structClassName = "coldfusion.runtime.Struct"; 
            Class defaultStructClass = Class.forName( "coldfusion.runtime.Struct", true, bootStrapClassLoader );
            try {
                // Loading with initialize set to false means a class rejected by the check below
                // is not initialized here.
                structClass = Class.forName( structClassName, false, bootStrapClassLoader );
                // For example, a name that fails to load, or a class outside the Struct hierarchy,
                // both end up as Struct.
                if (!defaultStructClass.isAssignableFrom( structClass )) {
                    structClass = defaultStructClass;
                }
            } catch (java.lang.ClassNotFoundException e) { // fall back to the default struct class
                structClass = defaultStructClass;
            }
            Class[] argumentClasses = new Class[] { this.getClass() };
            Constructor ct = structClass.getConstructor(argumentClasses);
            Object[] args = new Object[] { this };
            structInstance = ct.newInstance(args);
            
            Method getStructWrapperMapMethod = structClass.getMethod("getStructWrapperMap", null );
            
            // The cast requires getStructWrapperMap to return a WeakHashMap. Because this wrapper
            // is the key, the entry can be dropped once the wrapper is no longer strongly
            // reachable.
            WeakHashMap structWrapperMap = ( WeakHashMap ) getStructWrapperMapMethod.invoke( structInstance, null );
            structWrapperMap.put( this, structInstance );
            return structInstance;
        } catch ( Throwable e ) {
            throw new RuntimeException( e );
        }        
    }
        
    
    public void setMap(java.util.Map map) {
        this.map = map;
    }
    
    public java.util.Map getMap() {
        return this.map;
    }

    public String getStructClassName() {
        return structClassName;
    }

    public void setStructClassName(String structClassName) {
        this.structClassName = structClassName;
    }
    
}
