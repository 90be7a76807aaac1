package coldfusion.runtime;

import coldfusion.bootstrap.BootstrapClassLoader;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class ArrayWrapper implements Serializable {

    private int dimension;
    private java.util.Collection valueList;
    private String typeName;
    
    /**
     * Java serialization calls this after the fields are read, so the stream yields the rebuilt
     * array instead of this wrapper. Any failure, from class lookup through addAll, is rethrown as
     * RuntimeException.
     */
    public Object readResolve() {
        Class arrayClass = null;
        Object arrayInstance = null;
        BootstrapClassLoader bootStrapClassLoader = BootstrapClassLoader.instance();
        try {
            arrayClass = Class.forName("coldfusion.runtime.Array", true, bootStrapClassLoader);
            // A null typeName selects the one-argument (int) constructor, and a non-null one
            // selects (int, String). The argument array built below must match the choice made
            // here.
            Class[] constArgs = typeName != null ? new Class[] {int.class, String.class} : new Class[] {int.class};
            Constructor ct = arrayClass.getConstructor(constArgs);
            Object[] args = null;
            if(typeName != null)
                args = new Object[] {new Integer(dimension), typeName};
            else
                args = new Object[] { new Integer(dimension)};
                
            arrayInstance = ct.newInstance(args);
            
            // The whole stored collection goes to addAll in one call. If valueList was never set,
            // null is passed and the outcome depends on Array.addAll.
            args = new Object[] {valueList};
            Class[] methodArgs = new Class[] {java.util.Collection.class};
            Method addAll = arrayClass.getMethod("addAll", methodArgs);
            addAll.invoke(arrayInstance, args);
            return arrayInstance;
        } catch ( Throwable e ) {
            throw new RuntimeException( e );
        }        
    }

    public int getDimension() {
        return dimension;
    }

    public void setDimension(int dimension) {
        this.dimension = dimension;
    }

    public java.util.Collection getValueList() {
        return valueList;
    }

    public void setValueList(java.util.Collection valueList) {
        this.valueList = valueList;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }
    
}
