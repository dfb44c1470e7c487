/*
 * Checks SecurityRegistry, a shared INSTANCE that maps filter names to handler classes and creates
 * a new handler on each lookup, together with FilterHandler, which reads the FILTER name from a
 * dictionary and asks for the matching handler. The two nested handler classes are registered to
 * make construction fail in the two ways reflection reports, a missing no-argument constructor and
 * a constructor that throws.
 */
package app.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.objects.DictionaryObject;
import app.objects.NameObject;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.junit.Test;

public class SecurityRegistryTest {

    /**
     * Lacking a no-argument constructor, a lookup is expected to fail with a NoSuchMethodException
     * as its cause.
     */
    public static class NoDefaultConstructor extends SecurityHandler {
        public NoDefaultConstructor(String arg) {}
    }

    /**
     * Its constructor throws, so the failure reaches the caller wrapped in an
     * InvocationTargetException.
     */
    public static class FailingHandler extends SecurityHandler {
        public FailingHandler() {
            throw new IllegalStateException("boom");
        }
    }

    private static FilterHandler filterHandler(String filterName) {
        DictionaryObject dictionary = new DictionaryObject();
        dictionary.setName(NameObject.FILTER, filterName);
        return new FilterHandler(dictionary);
    }

    @Test
    public void looksUpHandlersByFilterName() {
        SecurityRegistry registry = SecurityRegistry.INSTANCE;
        SecurityHandler standard = registry.getHandler("Standard");
        assertTrue(standard instanceof StandardSecurityHandler);
        // Each lookup creates a new handler rather than returning a shared one.
        assertNotSame(standard, registry.getHandler("Standard"));
        assertTrue(registry.getHandler("Adobe.PubSec") instanceof AdobePubSecHandler);
        assertNull(registry.getHandler("Unknown"));

        assertEquals("Adobe.PubSec", filterHandler("Adobe.PubSec").getFilterName());
    }

    @Test
    public void createHandlerGivesTheRegisteredHandlerOrThrowsNamingTheFilter() throws IOException {
        assertTrue(filterHandler("Standard").createHandler() instanceof StandardSecurityHandler);
        assertTrue(filterHandler("Adobe.PubSec").createHandler() instanceof AdobePubSecHandler);
        // Both a name no handler is registered for and a dictionary without any FILTER entry must
        // raise an IOException whose message ends in the filter name getFilterName reports.
        for (FilterHandler handler : new FilterHandler[] {filterHandler("Unknown"), new FilterHandler(new DictionaryObject())}) {
            try {
                handler.createHandler();
                fail();
            } catch (IOException e) {
                assertEquals("No security handler for filter " + handler.getFilterName(), e.getMessage());
            }
        }
    }

    @Test
    public void registrationAndInstantiationFailures() {
        SecurityRegistry registry = SecurityRegistry.INSTANCE;
        try {
            // Registering another class under a name already taken throws, and the existing
            // handler stays in place.
            registry.register("Standard", AdobePubSecHandler.class, AdobePubSecFilter.class);
            fail();
        } catch (IllegalStateException expected) {
        }
        assertTrue(registry.getHandler("Standard") instanceof StandardSecurityHandler);

        // INSTANCE is shared across tests, so these registrations use names that no other lookup
        // uses.
        registry.register("Test.NoDefault", NoDefaultConstructor.class, Object.class);
        registry.register("Test.Failing", FailingHandler.class, String.class);
        try {
            registry.getHandler("Test.NoDefault");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof NoSuchMethodException);
        }
        try {
            registry.getHandler("Test.Failing");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof InvocationTargetException);
        }
    }
}
