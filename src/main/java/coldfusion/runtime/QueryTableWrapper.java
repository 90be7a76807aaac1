/*
 * Serializable carrier for a query table's state: update count, fetch size, a read-null flag, a
 * position, a mutable flag and a table object. Java serialization calls readResolve after reading.
 * That method substitutes a new coldfusion.sql.QueryTable, loaded through the bootstrap class
 * loader and built from this wrapper.
 */
package coldfusion.runtime;

import coldfusion.bootstrap.BootstrapClassLoader;

import java.io.Serializable;
import java.lang.reflect.Constructor;

public class QueryTableWrapper implements Serializable {
    
    private int update_count;
    private int fetch_size;
    private boolean read_null = false;
    /**
     * For a new wrapper, pos starts at 0 and mutable at true; a deserialized wrapper takes both
     * from the stream.
     */
    private int pos = 0;
    private boolean mutable = true;
    private Object table;

    public QueryTableWrapper() {
        
    }
    
    /**
     * The wrapper itself is the only constructor argument, so QueryTable must offer a constructor
     * taking QueryTableWrapper. Otherwise getConstructor fails and a RuntimeException ends
     * deserialization.
     */
    public Object readResolve() {
        Class qtClass = null;
        BootstrapClassLoader bootStrapClassLoader = BootstrapClassLoader.instance();
        try {
            qtClass = Class.forName("coldfusion.sql.QueryTable", true, bootStrapClassLoader);
            Class[] constArgs = new Class[] {getClass()};
            Constructor ct = qtClass.getConstructor(constArgs);
            Object[] args = new Object[] { this };
            return ct.newInstance(args);
        } catch ( Throwable e ) {
            throw new RuntimeException( e );
        }        
    }

    public int getUpdate_count() {
        return update_count;
    }

    public void setUpdate_count(int update_count) {
        this.update_count = update_count;
    }

    public int getFetch_size() {
        return fetch_size;
    }

    public void setFetch_size(int fetch_size) {
        this.fetch_size = fetch_size;
    }

    public boolean isRead_null() {
        return read_null;
    }

    public void setRead_null(boolean read_null) {
        this.read_null = read_null;
    }

    

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public Object getTable() {
        return table;
    }

    public void setTable(Object table) {
        this.table = table;
    }

    public boolean isMutable() {
        return mutable;
    }

    public void setMutable(boolean mutable) {
        this.mutable = mutable;
    }
    

    
}
