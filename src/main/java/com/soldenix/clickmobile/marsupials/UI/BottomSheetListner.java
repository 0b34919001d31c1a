/*
 * Callback whose single method receives the BottomSheetObject of a clicked item.
 */
package com.soldenix.clickmobile.marsupials.UI;

import com.soldenix.clickmobile.marsupials.UI.Fragments.BottomSheetObject;

public interface BottomSheetListner {
    void onItemClick(BottomSheetObject item);
}
