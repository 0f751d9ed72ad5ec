package com.g5e;

/**
 * The Facebook object that KDNativeContext hands to native for an app id.
 */
public class KDNativeFacebook {
    protected final KDNativeContext m_NativeContext;
    protected final int m_NativeHandle;
    protected final String m_AppId;

    /**
     * All three fields are final, so the context, handle and app id stay fixed for this object's
     * lifetime.
     */
    public KDNativeFacebook(KDNativeContext context, int nativeHandle, String appId) {
        m_NativeContext = context;
        m_NativeHandle = nativeHandle;
        m_AppId = appId;
    }
}
