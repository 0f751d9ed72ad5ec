package com.g5e;

/**
 * The store object that KDNativeContext hands to native for a store provider.
 */
public class KDNativeStore {
    protected final KDNativeContext m_NativeContext;
    protected final int m_NativeHandle;
    protected final String m_ProviderName;

    private KDNativeStore(KDNativeContext context, int nativeHandle, String providerName) {
        m_NativeContext = context;
        m_NativeHandle = nativeHandle;
        m_ProviderName = providerName;
    }

    /**
     * The constructor is private, so this factory is the only way to build a store, and every call
     * returns a new instance.
     */
    static KDNativeStore create(KDNativeContext context, int nativeHandle, String providerName) {
        return new KDNativeStore(context, nativeHandle, providerName);
    }
}
