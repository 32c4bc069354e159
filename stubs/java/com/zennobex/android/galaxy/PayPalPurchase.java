/*
 * Stand-in for the PayPal billing service, which is not part of this project: only the calls
 * that HyperApp and HyperJGX make. No payment is ever made; every purchase stays unpaid.
 */
package com.zennobex.android.galaxy;

import android.app.Activity;

public class PayPalPurchase {
	public static void initPayPal(Activity activity) {
	}

	public static void freePayPal() {
	}

	public static void update() {
	}

	public static void onActivityResult(int requestCode) {
	}
}
