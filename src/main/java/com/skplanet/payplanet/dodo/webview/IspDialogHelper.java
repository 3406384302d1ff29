/*
 * Builds the dialogs shown when the ISP app is missing or the user cancels, and reports the user's
 * choice to the page through the bridge. getIspAlertDialog fills resultJson and a nested extra
 * object with decoded key/value pairs, then returns a two-button dialog that uses this object as
 * its listener. onClick may start a market download, and it always sends resultJson afterwards.
 * getPaymentCancelDialog sends the same resultJson, so that dialog carries data only after
 * getIspAlertDialog has run. startMarketDownload uses the device carrier to choose between a
 * broadcast and one of two store URIs.
 */
package com.skplanet.payplanet.dodo.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.skplanet.payplanet.dodo.webview.intr.JsBridge;
import com.skplanet.payplanet.iap.client.PayplanetContext;

import org.json.JSONException;
import org.json.JSONObject;

public class IspDialogHelper implements DialogInterface.OnClickListener {
	/**
	 * decode reads consecutive runs from this table, and some entries are also used directly as
	 * decoder arguments. Entries therefore cannot be moved without changing those strings.
	 */
	private static final short[] ENCODED = {65, -77, -24, -121, 101, 74, 86, 97, 80, -276, -2832, -14412, 47, 78, 91, 136,
			15111, -427, -14420, 16212, -3292, 6808, -4420, -14868, 14576, -480, -13832, 15150, 749, 4165, 60, -19698,
			124, 14546, 5135, -4875, 3896, -18284, 16212, -3292, -12656, 11040, 4820, 5780, -5565, 4165, 1236, -20891,
			89, 97, 74, 87, 93, 85, 101, 131, 99, 88, 24, 91, 88, 95, 85, 83, 100, 71, 95, 94, 73, 157, 62, 83, 93, 94,
			82, 78, 124, 62, 78, 91, 121, 58, 86, 101, 81, 85, 95, 84, 78, 91, 121, 28, 77, 94, 154, 28, 88, 73, 163,
			57, 60, 78, 91, 135, 43, 98, 74, 91, 94, 93, 137, 89, 90, -6932, 3832, -17996, 12944, 3252, -4980, 4820,
			5780, -5565, 4165, 1236, -20891, 3048, 83, 91, 103, 83, 95, 70, 102, 73, 95, 98, 65, 105, 75, 87, 98, 82,
			89, 3252, 93, 74, 162, -6932, -14252, 12944, 3252, -3292, 96, 89, 88, 76, 90, 151, 19, 96, 79, 158, 19, 96,
			98, 83, 144, 44, 130, 88, 88, 88, 57, 90, 85, 100, 80, 118, 66, 77, 80, 97, 90, 85, 102, 85, 91, 97, 96, 79,
			95, 89, 97, 74, 87, 93, 85, 101, 131, 99, 88, 18, 93, 92, 79, 90, 88, 87, 93, 85, 101, 142, 62, 83, 93, 94,
			82, 78, 124, 62, 78, 91, 121, 58, 86, 101, 81, 85, 95, 84, 78, 91, 121, 28, 77, 94, 154, 28, 88, 73, 163,
			57, 60, 78, 91, 135, 43, 98, 74, 91, 94, 93, 137, 89, 90, 79, 82, 94, 87, 103, 80, -6932, 7284, -21448,
			12944, 3252, 3532, -4440, 875, 4165, 60, -19698, 102, 19860, -4000, -15596, 21448, -6932, -3300, 4036,
			-14812, 14204, 1639, 105, -752, -14770, 73, 88, 121, 87, 88, 88, 88, 88, 86, 85, 86, 94, 88, 76, 99, 87,
			4820, -4868, 96, 79, 96, 74, 88, 106, 82, 90, 75, 98, 74, 91, 94, 93, 142, 29, 83, 82, 103, 79, 82, 158, 37,
			86, 71, 99, 82, 89, 152, 48, 101, 92, 70, 3885, 652, -16156, 15111, 805, -3748, 3140, 6668, -21448, 16212,
			-3292, 6808, -5456, -13832, 15150, 74, 763, 4165, 60, -19698, 102, 11971, 3885, 652, -16156, 15111, 805,
			-3748, 3140, -14868, 16212, -3292, -12656, 10676, -10500, 19860, -4000, -15596, 15772, 3952, -8508, 5240,
			-1284, -14658, 96, 73, 100, 81, 99, 93, 87, 79, 82, 99, 91, 85, 92, 75};
	/**
	 * Combined with masks and offsets to form most decoder arguments. Because it is not final,
	 * changing it alters those strings.
	 */
	private static int keyBase = 60;
	private final String dialogTitle = decode((byte) (keyBase & 0xea), 9477, (short) 257);
	private final String dialogMessage = decode((byte) 26, 5901, (short) 5);
	/**
	 * The cancel dialog's title and message are decoded once, when the instance is constructed.
	 */
	private final String paymentCancelTitle = decode((byte) (keyBase + 1), 9477, (short) (ENCODED[166] - 1));
	private final String paymentCancelMessage = decode((byte) 53, 9477, (short) 109);
	// Input variables
	private Activity activity = null;
	private JsBridge jsBridge = null;
	private String paymentId = null;
	// internal variables
	private JSONObject extraJson = new JSONObject();
	/**
	 * Package-visible and shared by both dialogs. It stays empty until getIspAlertDialog fills it.
	 */
	JSONObject resultJson = new JSONObject();

	public IspDialogHelper(Activity activity, JsBridge jsBridge, String pid) {
		this.activity = activity;
		this.jsBridge = jsBridge;
		this.paymentId = pid;
	}

	public void startMarketDownload() {
		String carrier = PayplanetContext.getInstance().getIapDeviceInfo().getDeviceCarrier();
		// Carrier is matched by hash first, then by value.
		int target = -1;
		switch (carrier.hashCode()) {
			case 3433: {
				byte lengthKey = (byte) (keyBase + 4);
				// 0xd10a | lengthKey folds the length key into the start offset, so both arguments
				// follow keyBase.
				if (carrier.equals(decode(lengthKey, 0xd10a | lengthKey, (short) 251))) {
					target = 2;
				}
				break;
			}
			case 113948:
				if (carrier.equals(decode((byte) (keyBase + 3), 53570, (short) 300))) {
					target = 0;
				}
				break;
			case 3320081:
				if (carrier.equals(decode((byte) ENCODED[70], 53577, (short) 140))) {
					target = 3;
				}
				break;
			case 3532497:
				if (carrier.equals(decode((byte) ENCODED[70], 53570, (short) 184))) {
					target = 1;
				}
				break;
			default:
				break;
		}
		// Targets 0 and 1, and unmatched carriers at -1, all send the broadcast. Only targets 2
		// and 3 open a store URI, each with its own decoded address.
		switch (target) {
			case 0:
			case 1: {
				sendMarketBroadcast();
				break;
			}
			case 2: {
				openMarketUri(decode((byte) 0, 53574, (short) ENCODED[167]));
				break;
			}
			case 3: {
				openMarketUri(decode((byte) 1, 53574, (short) 187));
				break;
			}
			default: {
				sendMarketBroadcast();
				break;
			}
		}
	}

	public AlertDialog getIspAlertDialog() {
		try {
			// A JSONException returns null and leaves the objects partly filled, so callers must
			// handle a null dialog. A repeated call overwrites the same keys rather than adding
			// duplicates.
			resultJson.put(decode((byte) (keyBase - 5), 53588, (short) (ENCODED[168] - 1)), PayplanetContext.getInstance().getIAP_API_VERSION());
			resultJson.put(decode((byte) (keyBase - 4), 53580, (short) (keyBase | 0x142)), paymentId);
			resultJson.put(decode((byte) keyBase, 53576, (short) 377), decode((byte) ENCODED[81], 53573, (short) (ENCODED[80] + 1)));
			extraJson.put(decode((byte) ENCODED[70], 53586, (short) 295), decode((byte) ENCODED[70], keyBase | 0xd140, (short) 148));
			// This is the same decode call that produces dialogTitle, so it yields the identical
			// interned string.
			extraJson.put(decode((byte) (keyBase - 1), 53576, (short) 302), decode((byte) (keyBase & 0xea), 9477, (short) 257));
			// extraJson is nested only after its own puts, so resultJson carries both levels.
			resultJson.put(decode((byte) keyBase, 53571, (short) 0), extraJson);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		byte lengthKey = (byte) (keyBase + 4);
		// Both buttons use this object's onClick, which tells them apart by the which value.
		return new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert).setTitle(decode(lengthKey, lengthKey | 0xc29, (short) ENCODED[80])).setMessage(dialogMessage).setPositiveButton(decode((byte) (keyBase + 4), 4241, (short) 147), this).setNegativeButton(decode(lengthKey, lengthKey | 0x38d, (short) 139), this).create();
	}

	public AlertDialog getPaymentCancelDialog() {
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setTitle(paymentCancelTitle);
		alertDialog.setMessage(paymentCancelMessage);
		// Confirming reports resultJson with the literal code SYSTEM. Declining only closes the
		// dialog and reports nothing.
		alertDialog.setPositiveButton(decode((byte) ENCODED[0], 2989, (short) 282), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				jsBridge.onPaymentResult("SYSTEM", resultJson.toString());
			}
		});
		alertDialog.setNegativeButton(decode((byte) (keyBase + 3), 3185, (short) 298), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		return alertDialog.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button starts the download. Every click, including the negative one,
		// still reports resultJson to the bridge afterwards.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			startMarketDownload();
		}
		jsBridge.onPaymentResult(decode((byte) keyBase, 53602, (short) (keyBase | 0xc0)), resultJson.toString());
	}

	private void sendMarketBroadcast() {
		Intent intent = new Intent();
		intent.setAction(decode((byte) 34, 53586, (short) ENCODED[157]));
		intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		}
		// The extra's key and value are decoded separately. The value's start offset ORs the
		// length key into 0xd140.
		String extraKey = decode((byte) (keyBase + 3), 53600, (short) 182);
		byte lengthKey = (byte) (keyBase & 0xf7);
		intent.putExtra(extraKey, decode(lengthKey, 0xd140 | lengthKey, (short) 282));
		activity.sendBroadcast(intent);
	}

	private void openMarketUri(String uri) {
		Intent intent = new Intent(decode((byte) (keyBase & 0xea), 53588, (short) 308));
		intent.setData(Uri.parse(uri));
		try {
			// Any exception from starting the activity, not only a missing handler, is caught and
			// shown as a short toast instead.
			activity.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(activity, decode((byte) 21, 0, (short) 333), Toast.LENGTH_SHORT).show();
		}
	}

	// Decodes a string from the encoded table.
	private static String decode(byte lengthKey, int start, short index) {
		// Builds count = 66 - lengthKey characters. The value starts at 53685 - start, and each
		// following character subtracts data[index + 4 + k] from the previous value and adds 88.
		// lengthKey must stay below 66, or the first write fails. Results are interned.
		int value = 53685 - start;
		short[] data = ENCODED;
		int count = 66 - lengthKey;
		int dataIndex = index + 4;
		int position = 0;
		char[] chars = new char[count];
		int last = count - 1;
		while (true) {
			chars[position] = (char) value;
			if (position == last) {
				return new String(chars).intern();
			}
			position++;
			value = value - data[dataIndex] + 88;
			dataIndex++;
		}
	}
}
