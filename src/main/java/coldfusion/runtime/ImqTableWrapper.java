/*
 * Serializable holder for a table's state: metadata, column names and count, a row vector, a row
 * count, head and tail objects and a cached flag. Java serialization writes this wrapper with its
 * fields. On reading, readResolve loads coldfusion.sql.imq.imqTable through the bootstrap class
 * loader and passes the whole wrapper to its constructor, so that class decides how the fields are
 * used.
 */
package coldfusion.runtime;

import coldfusion.bootstrap.BootstrapClassLoader;

import java.io.Serializable;
import java.lang.reflect.Constructor;

public class ImqTableWrapper implements Serializable {

    private Object metaData;
    private String col_names[];
    private int col_count;
    private java.util.Vector rowVector;
    private int row_count;
    private Object head;
    private Object tail;
    /**
     * A newly constructed wrapper starts uncached; a deserialized one takes the flag from the
     * stream.
     */
    private boolean cached = false;
    

    public ImqTableWrapper(){
        
    }
    
    /**
     * The returned object replaces this wrapper in the deserialized graph. The constructor is
     * looked up by this object's runtime class, so a subclass would need its own matching
     * constructor. Any failure is rethrown as RuntimeException.
     */
    public Object readResolve() {
        Class imqClass = null;
        BootstrapClassLoader bootStrapClassLoader = BootstrapClassLoader.instance();
        try {
            imqClass = Class.forName("coldfusion.sql.imq.imqTable", true, bootStrapClassLoader);
            Class[] constArgs = new Class[] {getClass()};
            Constructor ct = imqClass.getConstructor(constArgs);
            Object[] args = new Object[] { this };
            return ct.newInstance(args);
        } catch ( Throwable e ) {
            throw new RuntimeException( e );
        }        
    }

    public Object getMetaData() {
        return metaData;
    }

    public void setMetaData(Object metaData) {
        this.metaData = metaData;
    }

    /**
     * The stored array itself is returned, not a copy, so changes made through it alter this
     * wrapper.
     */
    public String[] getCol_names() {
        return col_names;
    }

    public void setCol_names(String[] col_names) {
        this.col_names = col_names;
    }

    public int getCol_count() {
        return col_count;
    }

    public void setCol_count(int col_count) {
        this.col_count = col_count;
    }

    public java.util.Vector getRowVector() {
        return rowVector;
    }

    public void setRowVector(java.util.Vector rowVector) {
        this.rowVector = rowVector;
    }

    public int getRow_count() {
        return row_count;
    }

    public void setRow_count(int row_count) {
        this.row_count = row_count;
    }

    public Object getHead() {
        return head;
    }

    public void setHead(Object head) {
        this.head = head;
    }

    public Object getTail() {
        return tail;
    }

    public void setTail(Object tail) {
        this.tail = tail;
    }

    public boolean isCached() {
        return cached;
    }
    
    public void setCached(boolean cached) {
        this.cached = cached;
    }
    
}
