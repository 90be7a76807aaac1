package coldfusion.runtime;

import coldfusion.bootstrap.BootstrapClassLoader;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class TemplateProxyWrapper implements java.io.Externalizable {
    
    String cfcFullyQualifiedName = null;
    HashMap tempThisScopeMap = null;
    HashMap tempVarScopeMap = null;
    boolean persistent = false;
    
    /**
     * Externalizable requires this public no-argument constructor, which deserialization calls
     * before readExternal.
     */
    public TemplateProxyWrapper() {
        
    }
    
    /**
     * The read order must match writeExternal: this-scope map, var-scope map, name, then the
     * boolean. Changing one side without the other misreads the stream.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        tempThisScopeMap = (HashMap)in.readObject();
        tempVarScopeMap = (HashMap)in.readObject();        
        cfcFullyQualifiedName = (String)in.readObject();
        persistent = in.readBoolean();
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(tempThisScopeMap);
        out.writeObject(tempVarScopeMap);
        out.writeObject(cfcFullyQualifiedName);
        out.writeBoolean(persistent);
    }
    
    public Object readResolve() {        
        BootstrapClassLoader bootStrapClassLoader = BootstrapClassLoader.instance();
        try {
            // A true persistent flag selects PersistentTemplateProxy. Both classes need a
            // (HashMap, HashMap, String) constructor for the lookup below to succeed.
            String className = persistent ? "coldfusion.orm.PersistentTemplateProxy" : "coldfusion.runtime.TemplateProxy";                        
            Class templateProxyClass = Class.forName(className, true, bootStrapClassLoader);
            Class[] argumentClasses = new Class[] {HashMap.class, HashMap.class, String.class}; 
            Constructor ct = templateProxyClass.getConstructor( argumentClasses );
            Object[] args = new Object[] { tempThisScopeMap, tempVarScopeMap, cfcFullyQualifiedName };
            Object obj = ct.newInstance( args );
            
            Method getCfcWrapperMapMethod = templateProxyClass.getMethod( "getCfcWrapperMap", null );
            Map cfcWrapperMap = ( Map ) getCfcWrapperMapMethod.invoke( obj, null );
            // The wrapper is the key and the new proxy the value, in whatever map the proxy hands
            // back.
            cfcWrapperMap.put( this, obj );            
            return obj;
        } catch ( Throwable e ) {
            throw new RuntimeException( e );
        }
    }
    
    public void setCfcFullyQualifiedName(String cfcFullyQualifiedName) {
        this.cfcFullyQualifiedName = cfcFullyQualifiedName;
    }
    
    public void setTempThisScopeMap(HashMap tempThisScopeMap) {
        this.tempThisScopeMap = tempThisScopeMap;
    }
    
    public void setTempVarScopeMap(HashMap tempVarScopeMap) {
        this.tempVarScopeMap = tempVarScopeMap;
    }
    
    public HashMap getTempThisScopeMap() {
        return tempThisScopeMap;
    }
    
    public HashMap getTempVarScopeMap() {
        return tempVarScopeMap;
    }            
    
    /**
     * persistent has no getter; its value is used only in writeExternal and readResolve.
     */
    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }
}
