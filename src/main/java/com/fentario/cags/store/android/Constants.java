package com.fentario.cags.store.android;

/**
 * States of purchases and restores as the stores report them to NativeInterface.
 */
public class Constants {
	/**
	 * The order fixes each constant's ordinal; keep it stable if anything reads the ordinals.
	 */
	public enum PurchaseState {
		COMPLETE, PURCHASED, CANCELED, REFUNDED, FAILED
	}

	public enum RestoreState {
		COMPLETE, ABORTED, ERROR
	}
}
