/*
 * Maps security handler names to handler classes and builds a new handler on each lookup through
 * its no-argument constructor. The single INSTANCE registers the two built-in handlers when it is
 * constructed, and FilterHandler asks it for the handler named by a filter dictionary. Loading the
 * class also adds CryptoProvider to the JCA providers.
 */
package app.security;

import app.crypto.CryptoProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

public final class SecurityRegistry {
    public static final SecurityRegistry INSTANCE = new SecurityRegistry();
    private final Map handlers = new HashMap();
    private final Map handlersByType = new HashMap();

    static {
        Security.addProvider(new CryptoProvider());
    }

    private SecurityRegistry() {
        register("Standard", StandardSecurityHandler.class, StandardFilter.class);

        register("Adobe.PubSec", AdobePubSecHandler.class, AdobePubSecFilter.class);
    }

    private SecurityHandler instantiateHandler(Class type, Class[] paramTypes, Object[] args) {
        try {
            Constructor constructor = type.getDeclaredConstructor(paramTypes);
            SecurityHandler securityHandler = (SecurityHandler) constructor.newInstance(args);
            return securityHandler;
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    public SecurityHandler getHandler(String name) {
        Class type = (Class) this.handlers.get(name);
        if (type == null) {
            // Unknown names give null; FilterHandler turns that into an IOException when a handler
            // is requested.
            return null;
        }
        // No instance is cached: each call reflectively builds a new handler, and any reflection
        // failure is rethrown as an unchecked exception.
        return this.instantiateHandler(type, new Class[0], new Object[0]);
    }

    public void register(String name, Class handler, Class filter) {
        if (this.handlers.containsKey(name)) {
            throw new IllegalStateException("The security handler name is already registered");
        }
        this.handlers.put(name, handler);
        this.handlersByType.put(filter, handler);
    }
}
