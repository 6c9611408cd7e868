/*
 * Interface that supplies a View on request through getView.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.view.View;

public interface ViewProvider {
	public abstract View getView();
}
