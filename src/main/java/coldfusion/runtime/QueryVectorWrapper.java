/*
 * Serializable form of a query vector that holds a name and a table object. On reading,
 * readResolve swaps in a coldfusion.runtime.QueryVector built from this wrapper by its
 * wrapper-type constructor, loaded through the bootstrap class loader.
 */
package coldfusion.runtime;

import coldfusion.bootstrap.BootstrapClassLoader;

import java.io.Serializable;
import java.lang.reflect.Constructor;

public class QueryVectorWrapper implements Serializable {
    
    private String name;
    private Object table;
    
    public QueryVectorWrapper() {
    }
    
    /**
     * Failures, including a missing class or constructor, are rethrown as RuntimeException.
     */
    public Object readResolve() {
        Class qtVectorClass = null;
        BootstrapClassLoader bootStrapClassLoader = BootstrapClassLoader.instance();
        try {
            qtVectorClass = Class.forName("coldfusion.runtime.QueryVector", true, bootStrapClassLoader);
            Class[] constArgs = new Class[] {getClass()};
            Constructor ct = qtVectorClass.getConstructor(constArgs);
            Object[] args = new Object[] { this };
            return ct.newInstance(args);
        } catch ( Throwable e ) {
            throw new RuntimeException( e );
        }        
    }
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getTable() {
        return table;
    }

    public void setTable(Object table) {
        this.table = table;
    }
    
    
}
