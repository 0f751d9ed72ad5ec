// Stand-in for the Playnomics ad SDK: the listener of a shown placement.
package com.playnomics.android.sdk;

import java.util.Map;

public interface IPlaynomicsPlacementDelegate {
    void onShow(Map<String, Object> jsonData);

    void onTouch(Map<String, Object> jsonData);

    void onClose(Map<String, Object> jsonData);

    void onRenderFailed();
}
