package com.lantelio.spi;

/**
 * Finds the provider of a service interface for a client class: the class
 * named after the interface with "Impl" appended, in the client's package.
 */
public final class Manager
{
    private Manager() {}

    /**
     * Returns a new instance of the provider of spi for client, or null where
     * the client's package has none.
     */
    public static Object get(Class client, Class spi)
    {
        String name = client.getName();
        // For client a.b.C and spi Executor this gives a.b.ExecutorImpl; a client in the default
        // package gives just ExecutorImpl.
        name = name.substring(0, name.lastIndexOf('.') + 1) + spi.getSimpleName() + "Impl";
        try {
            // Loaded and initialised through the client's class loader.
            Class provider = Class.forName(name, true, client.getClassLoader());
            // A class of that name that does not implement spi counts as no provider.
            if (!spi.isAssignableFrom(provider)) {
                return null;
            }
            return provider.getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            // A provider that exists but cannot be built through its no-argument constructor is an
            // error, unlike a missing one.
            throw new IllegalStateException(e.toString());
        }
    }
}
