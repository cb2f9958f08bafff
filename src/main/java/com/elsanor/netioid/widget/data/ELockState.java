/*
 * Maps each lock indicator state to two Android View visibilities: one for the plain indicator,
 * one for its glow.
 */
package com.elsanor.netioid.widget.data;

import android.view.View;

public enum ELockState {
	
	VISIBLE(View.VISIBLE, View.INVISIBLE),
	/**
	 * Shows only the glow view and hides the plain indicator, the reverse of VISIBLE.
	 */
	VISIBLE_GLOW(View.INVISIBLE, View.VISIBLE),
	INVISIBLE(View.INVISIBLE, View.INVISIBLE);
	
	private int visibility;
	private int visibilityGlow;
	
	private ELockState(int lockIndicatorVisibility, int lockIndicatorGlowVisibility) {
		this.visibility = lockIndicatorVisibility;
		this.visibilityGlow = lockIndicatorGlowVisibility;
	}
	
	public int getVisibility() {
		return visibility;
	}
	
	public int getVisibilityGlow() {
		return visibilityGlow;
	}

}
