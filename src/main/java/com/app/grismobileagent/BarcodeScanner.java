package com.app.grismobileagent;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

/**
 * Turns a scanned barcode into a product code and a quantity. An EAN-13 (a piece product) is
 * looked up in name2.tovar_ean and gives delta 0: its quantity is entered in Tfrmaddkol. With
 * weight barcodes on (gs_const hasWeightBarcode), a code that starts with weightBarcodePrefix is
 * read as prefix + article (weightBarcodeArticleSize digits) + weight (the digits left before the
 * check digit, the last weightBarcodeDecimalSize of them decimals); the article is the product's
 * tcod (leading zeros ignored) and the weight is the quantity to add. Callbacks run on the UI
 * thread; onComplete follows every process call.
 */
public class BarcodeScanner {

	public static abstract class OnBarcodeProcessedListener {
		abstract void onFound(String barcode, String tcod, double delta, String shortIden);

		public void onError(String message) {

		}

		public void onComplete() {

		}
	}

	private final OnBarcodeProcessedListener mListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public BarcodeScanner(Context context, OnBarcodeProcessedListener listener) {
		mListener = listener;
	}

	public void process(final String barcode) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (!findWeightProduct(barcode) && !findEanProduct(barcode)) {
						mListener.onError(barcode);
					}
				} finally {
					mListener.onComplete();
				}
			}
		});
	}

	private boolean findEanProduct(String barcode) {
		String tcod = queryTcod("SELECT tcod FROM name2 WHERE trim(tovar_ean) = ?", barcode);
		if (tcod == null) return false;
		mListener.onFound(barcode, tcod, 0, "");
		return true;
	}

	private boolean findWeightProduct(String barcode) {
		if (!Main.GetConst("hasWeightBarcode", "").equals("1")) return false;
		String prefix = Main.GetConst("weightBarcodePrefix", "29");
		int articleSize;
		int decimalSize;
		try {
			articleSize = Integer.parseInt(Main.GetConst("weightBarcodeArticleSize", "5"));
			decimalSize = Integer.parseInt(Main.GetConst("weightBarcodeDecimalSize", "3"));
		} catch (NumberFormatException e) {
			return false;
		}
		int weightSize = 12 - prefix.length() - articleSize;
		if (prefix.equals("") || articleSize <= 0 || weightSize <= 0 || decimalSize < 0) return false;
		if (barcode.length() != 13 || !barcode.matches("[0-9]+") || !barcode.startsWith(prefix)) return false;

		String article = barcode.substring(prefix.length(), prefix.length() + articleSize);
		String weightDigits = barcode.substring(12 - weightSize, 12);

		String tcod = queryTcod("SELECT tcod FROM name2 WHERE ltrim(trim(tcod), '0') = ltrim(?, '0')", article);
		if (tcod == null) return false;

		double weight = Long.parseLong(weightDigits) / Math.pow(10, decimalSize);
		String shortIden = (String.format("%." + decimalSize + "f", weight)).replace(",", ".");
		mListener.onFound(barcode, tcod, weight, shortIden);
		return true;
	}

	private String queryTcod(String sql, String value) {
		Cursor c = Main.db.rawQuery(sql, new String[] {value});
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}
}
