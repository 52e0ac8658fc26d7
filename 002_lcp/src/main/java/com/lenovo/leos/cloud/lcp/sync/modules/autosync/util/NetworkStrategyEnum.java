package com.lenovo.leos.cloud.lcp.sync.modules.autosync.util;

/** When the automatic backup may use the network; a switched-on module asks for strategy 1. */
public enum NetworkStrategyEnum {
	/** Any connected network. */
	ANY_NETWORK(1);

	private final int value;

	NetworkStrategyEnum(int value) {
		this.value = value;
	}

	/** The strategy of that value, or null when there is none. */
	public static NetworkStrategyEnum getEnum(int value) {
		for (NetworkStrategyEnum strategy : values()) {
			if (strategy.value == value) {
				return strategy;
			}
		}
		// Callers must handle null, for 0 or any value other than 1.
		return null;
	}
}
