/*
 * Serializable node holding next and prev objects and a third object stored as imqTableWrapper.
 * readResolve replaces the node with a coldfusion.sql.Table created by passing this wrapper to
 * that class's constructor, loaded through the bootstrap class loader.
 */
package coldfusion.runtime;

import coldfusion.bootstrap.BootstrapClassLoader;

import java.io.Serializable;
import java.lang.reflect.Constructor;

public class TableWrapper implements Serializable {

    private Object next;
    private Object prev ;
    private Object imqTableWrapper ;

    public TableWrapper() {
         
    }
    
    /**
     * next and prev are ordinary fields, so the objects they reference are written with this one.
     * A chain of linked nodes is therefore serialized as a whole.
     */
    public Object readResolve() {
        Class tableClass = null;
        BootstrapClassLoader bootStrapClassLoader = BootstrapClassLoader.instance();
        try {
            tableClass = Class.forName("coldfusion.sql.Table", true, bootStrapClassLoader);
            Class[] constArgs = new Class[] {getClass()};
            Constructor ct = tableClass.getConstructor(constArgs);
            Object[] args = new Object[] { this };
            return ct.newInstance(args);
        } catch ( Throwable e ) {
            throw new RuntimeException( e );
        }        
    }

    public Object getNext() {
        return next;
    }
    
    public void setNext(Object next) {
        this.next = next;
    }
    
    public Object getPrev() {
        return prev;
    }
    
    public void setPrev(Object prev) {
        this.prev = prev;
    }
    
    public Object getImqTableWrapper() {
        return imqTableWrapper ;
    }
    
    public void setImqTableWrapper(Object imqTableWrapper ) {
        this.imqTableWrapper  = imqTableWrapper ;
    }
}
