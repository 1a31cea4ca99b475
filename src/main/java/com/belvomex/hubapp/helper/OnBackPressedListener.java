package com.belvomex.hubapp.helper;

/**
 * Implemented by components that react to back presses and return a boolean result.
 */
public interface OnBackPressedListener {
	boolean onBack();
}
