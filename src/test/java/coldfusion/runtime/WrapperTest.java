/*
 * Builds a BootstrapClassLoader over the coldfusion.classPath folder and installs it as the shared
 * instance. It then serializes each wrapper and reads it back, expecting reading to yield the
 * named engine class loaded by that loader with the wrapper's data kept. One test covers every
 * wrapper in turn, ending with a session scope stub whose inner scope must come back with memory
 * tracking set up again.
 */
package coldfusion.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import coldfusion.bootstrap.BootstrapClassLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.junit.Test;

public class WrapperTest {

    private final BootstrapClassLoader bcl;

    public WrapperTest() throws IOException {
        URL stubs = new File(System.getProperty("coldfusion.classPath")).toURI().toURL();
        bcl = new BootstrapClassLoader(new URL[] {stubs}, getClass().getClassLoader(), new Properties(), new Vector(), null);
        // JUnit creates a new instance for each test method, so the shared instance is replaced
        // before each test.
        BootstrapClassLoader.setInstance(bcl);
    }

    /* Written, then read as a container's session store reads: classes through the context class loader */
    private static Object roundTrip(Object value) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        // The wrapper classes themselves resolve through the thread's context loader, which this
        // test never sets to bcl; the engine class is still expected from bcl, as restored checks.
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
            protected Class<?> resolveClass(ObjectStreamClass desc) throws ClassNotFoundException {
                return Class.forName(desc.getName(), false, Thread.currentThread().getContextClassLoader());
            }
        };
        return in.readObject();
    }

    /* The engine's class, from the bootstrap loader */
    private Object restored(Object value, String engineClass) throws Exception {
        Object restored = roundTrip(value);
        assertEquals(engineClass, restored.getClass().getName());
        assertSame(bcl, restored.getClass().getClassLoader());
        return restored;
    }

    private static Object field(Object value, String name) throws Exception {
        // getField finds public fields only, which is how the restored classes expose their data.
        return value.getClass().getField(name).get(value);
    }

    @Test
    public void everyWrapperRestoresEngineValueThroughBootstrapLoader() throws Exception {
        StructWrapper struct = new StructWrapper();
        // The Map.of result is immutable, so it is copied into a HashMap before being handed to
        // the wrapper.
        struct.setMap(new HashMap(Map.of("answer", 42)));
        assertEquals(Map.of("answer", 42), restored(struct, "coldfusion.runtime.Struct"));

        ArrayWrapper array = new ArrayWrapper();
        array.setDimension(1);
        array.setValueList(Arrays.asList("a", "b"));
        assertEquals(Arrays.asList("a", "b"), restored(array, "coldfusion.runtime.Array"));
        // A second round trip with a type name set expects the values, the type name and dimension
        // 1 to be kept.
        array.setTypeName("string");
        Object typed = restored(array, "coldfusion.runtime.Array");
        assertEquals(Arrays.asList("a", "b", "string", 1),
                Arrays.asList(((java.util.List) typed).get(0), ((java.util.List) typed).get(1), field(typed, "typeName"), field(typed, "dimension")));

        OleDateTimeWrapper date = new OleDateTimeWrapper();
        date.setTime(1234567L);
        assertEquals(1234567L, ((Date) restored(date, "coldfusion.runtime.OleDateTime")).getTime());

        TemplateProxyWrapper cfc = new TemplateProxyWrapper();
        cfc.setTempThisScopeMap(new HashMap(Map.of("name", "cart")));
        cfc.setTempVarScopeMap(new HashMap(Map.of("items", 3)));
        cfc.setCfcFullyQualifiedName("shop.Cart");
        Object proxy = restored(cfc, "coldfusion.runtime.TemplateProxy");
        assertEquals(Arrays.asList(Map.of("name", "cart"), Map.of("items", 3), "shop.Cart"),
                Arrays.asList(field(proxy, "thisScope"), field(proxy, "varScope"), field(proxy, "name")));
        // Setting the persistent flag is expected to restore the persistent subclass with the same
        // name.
        cfc.setPersistent(true);
        assertEquals("shop.Cart", field(restored(cfc, "coldfusion.orm.PersistentTemplateProxy"), "name"));

        QueryVectorWrapper column = new QueryVectorWrapper();
        column.setName("price");
        // The restored column keeps the wrapper it was built from, so the check reads the name
        // back through that wrapper; the next five checks follow the same pattern.
        assertEquals("price", ((QueryVectorWrapper) field(restored(column, "coldfusion.runtime.QueryVector"), "wrapper")).getName());

        QueryTableWrapper query = new QueryTableWrapper();
        query.setFetch_size(50);
        assertEquals(50, ((QueryTableWrapper) field(restored(query, "coldfusion.sql.QueryTable"), "wrapper")).getFetch_size());

        QueryTableMetaDataWrapper meta = new QueryTableMetaDataWrapper();
        meta.setColumn_label(new String[] {"price"});
        assertEquals("price", ((QueryTableMetaDataWrapper) field(restored(meta, "coldfusion.sql.QueryTableMetaData"), "wrapper")).getColumn_label()[0]);

        TableWrapper table = new TableWrapper();
        table.setNext("next");
        assertEquals("next", ((TableWrapper) field(restored(table, "coldfusion.sql.Table"), "wrapper")).getNext());

        ImqTableWrapper imq = new ImqTableWrapper();
        imq.setRow_count(7);
        assertEquals(7, ((ImqTableWrapper) field(restored(imq, "coldfusion.sql.imq.imqTable"), "wrapper")).getRow_count());

        JavaProxyWrapper java = new JavaProxyWrapper();
        java.setMObject("text");
        assertEquals("text", ((JavaProxyWrapper) field(restored(java, "coldfusion.runtime.java.JavaProxy"), "wrapper")).getMObject());

        // Loading and constructing Scope through bcl makes it bcl's class rather than the test
        // loader's.
        Map scope = (Map) bcl.loadClass("coldfusion.runtime.Scope").getConstructor().newInstance();
        scope.put("user", "ann");
        J2eeSessionScopeStub session = (J2eeSessionScopeStub) roundTrip(new J2eeSessionScopeStub(scope));
        assertEquals("ann", session.get("user"));
        Object restoredScope = session.getJ2eeSessionScope();
        assertSame(bcl, restoredScope.getClass().getClassLoader());
        // The memory tracker field is transient, so it is null after reading unless set up again;
        // one reload is expected.
        Object tracker = restoredScope.getClass().getMethod("getMemoryTrackerProxy").invoke(restoredScope);
        assertEquals(1, field(tracker, "reloads"));
    }
}
