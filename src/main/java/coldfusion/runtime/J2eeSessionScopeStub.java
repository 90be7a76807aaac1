/*
 * Map that forwards get, put and entrySet to a wrapped session scope map, so the scope can travel
 * with a serialized session. Both writeObject and readObject switch the thread's context class
 * loader to the bootstrap loader around default field I/O and restore the previous loader in
 * finally. After reading, the code reflectively calls setupMemoryTracking and
 * getMemoryTrackerProxy on the restored scope, and calls reload on the proxy when one is returned.
 */
package coldfusion.runtime;

import coldfusion.bootstrap.BootstrapClassLoader;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

public class J2eeSessionScopeStub extends  AbstractMap implements Serializable {
    
    /**
     * Other AbstractMap operations such as size and containsKey work through entrySet, so they
     * also reflect this wrapped map.
     */
    private Map j2eeScope;
    
    public J2eeSessionScopeStub(Map j2eeSessionScope) {
        this.j2eeScope = j2eeSessionScope;
    }
    
    public Object getJ2eeSessionScope() {
        return this.j2eeScope;
    }
    
    public Object get(Object key) {
        return this.j2eeScope.get(key);
    }

    public Object put(Object key, Object obj) {
        return this.j2eeScope.put(key, obj);
    }
        
    /**
     * The previous context loader is restored even when writing fails.
     */
    private void writeObject(java.io.ObjectOutputStream out) throws IOException {
        ClassLoader cur = Thread.currentThread().getContextClassLoader();
        try {
            ClassLoader bcl = BootstrapClassLoader.instance();
            Thread.currentThread().setContextClassLoader(bcl);
            out.defaultWriteObject();
        } finally {
            Thread.currentThread().setContextClassLoader(cur);
        }
    }

    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {        
        ClassLoader cur = Thread.currentThread().getContextClassLoader();
        try {
            ClassLoader bcl = BootstrapClassLoader.instance();
            // The loop has no time limit; it polls once a second until instance() is non-null. An
            // interrupt during sleep ends in the catch below as a RuntimeException.
            while (bcl == null) { // wait until the bootstrap class loader is available
                Thread.sleep(1000);
                bcl = BootstrapClassLoader.instance();
            }
            Thread.currentThread().setContextClassLoader(bcl);
            in.defaultReadObject();
            // The reflective calls expect j2eeScope to be an instance of coldfusion.runtime.Scope.
            // Otherwise, or if it is null, invoke throws, and the error surfaces as
            // RuntimeException.
            Class scopeClass = Class.forName("coldfusion.runtime.Scope", true, bcl);
            Method setupmemorytracking = scopeClass.getMethod("setupMemoryTracking", null);
            setupmemorytracking.invoke(j2eeScope, null);
            
            Method getmemoryTracking = scopeClass.getMethod("getMemoryTrackerProxy", null);         
            Object memoryTrackerProxy = getmemoryTracking.invoke(j2eeScope, null);
           
            // A null proxy means no tracker is attached, so the reload step is skipped.
            if(memoryTrackerProxy != null) {
                Class memoryTrackerProxyClass = Class.forName("coldfusion.monitor.memory.MemoryTrackerProxy", true, bcl);
                Method reloadmethod = memoryTrackerProxyClass.getMethod("reload", null);
                reloadmethod.invoke(memoryTrackerProxy, null);
            }
        } catch ( Throwable e ) {
            throw new RuntimeException( e );
        } finally {
            Thread.currentThread().setContextClassLoader(cur);
        }
    }
    
    @Override
    public Set entrySet() {       
        return this.j2eeScope.entrySet();
    }

}
