/*
 * Serializable carrier for query column metadata: a column count; arrays of column labels, case
 * flags, type codes, type names, table names, searchable flags and nullable values; a predefined
 * flag; and an extended metadata object. The setters fill it before writing. After reading,
 * readResolve loads coldfusion.sql.QueryTableMetaData through the bootstrap class loader and hands
 * it this whole wrapper through a constructor that takes the wrapper type.
 */
package coldfusion.runtime;

import coldfusion.bootstrap.BootstrapClassLoader;

import java.io.Serializable;
import java.lang.reflect.Constructor;

public class QueryTableMetaDataWrapper implements Serializable {

    private int column_count;
    private String column_label[];
    private boolean column_case[];
    private int column_type[];
    private String column_type_names[];
    /**
     * These three arrays start null and stay null after reading unless they were set before
     * writing, so code that consumes them must allow null.
     */
    private String column_table_names[] = null;
    private boolean column_isSearchable[] = null;
    private int column_isNullable[] = null;
    /**
     * A newly constructed wrapper is predefined; a deserialized one takes the value from the
     * stream instead.
     */
    private boolean predefined = true;
    private Object extendedMeta;

    public QueryTableMetaDataWrapper() {
       
    }
    
    /**
     * The returned metadata object replaces this wrapper in the deserialized graph. A missing
     * class or constructor, or an error thrown inside the constructor, is rethrown as
     * RuntimeException.
     */
    public Object readResolve() {
        Class qtMetaDataClass = null;
        BootstrapClassLoader bootStrapClassLoader = BootstrapClassLoader.instance();
        try {
            qtMetaDataClass = Class.forName("coldfusion.sql.QueryTableMetaData", true, bootStrapClassLoader);
            Class[] constArgs = new Class[] {getClass()};
            Constructor ct = qtMetaDataClass.getConstructor(constArgs);
            Object[] args = new Object[] { this };
            return ct.newInstance(args);
        } catch ( Throwable e ) {
            throw new RuntimeException( e );
        }        
    }
    public int getColumn_count() {
        return column_count;
    }

    public void setColumn_count(int column_count) {
        this.column_count = column_count;
    }

    /**
     * Array getters return the stored arrays themselves, so a caller's changes alter this wrapper.
     */
    public String[] getColumn_label() {
        return column_label;
    }

    public void setColumn_label(String[] column_label) {
        this.column_label = column_label;
    }

    public boolean[] getColumn_case() {
        return column_case;
    }

    public void setColumn_case(boolean[] column_case) {
        this.column_case = column_case;
    }

    public int[] getColumn_type() {
        return column_type;
    }

    public void setColumn_type(int[] column_type) {
        this.column_type = column_type;
    }

    public String[] getColumn_type_names() {
        return column_type_names;
    }

    public void setColumn_type_names(String[] column_type_names) {
        this.column_type_names = column_type_names;
    }

    public String[] getColumn_table_names() {
        return column_table_names;
    }

    public void setColumn_table_names(String[] column_table_names) {
        this.column_table_names = column_table_names;
    }

    public boolean[] getColumn_isSearchable() {
        return column_isSearchable;
    }

    public void setColumn_isSearchable(boolean[] column_isSearchable) {
        this.column_isSearchable = column_isSearchable;
    }

    public int[] getColumn_isNullable() {
        return column_isNullable;
    }

    public void setColumn_isNullable(int[] column_isNullable) {
        this.column_isNullable = column_isNullable;
    }

    public boolean isPredefined() {
        return predefined;
    }

    public void setPredefined(boolean predefined) {
        this.predefined = predefined;
    }

    public Object getExtendedMeta() {
        return extendedMeta;
    }

    public void setExtendedMeta(Object extendedMeta) {
        this.extendedMeta = extendedMeta;
    }
    
}
