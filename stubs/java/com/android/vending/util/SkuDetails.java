/* Stand-in for the in-app billing helper's product details (billing service not to be had here). */
package com.android.vending.util;

public class SkuDetails {
	private final String price;

	SkuDetails(String price) {
		this.price = price;
	}

	public String getPrice() {
		return price;
	}
}
