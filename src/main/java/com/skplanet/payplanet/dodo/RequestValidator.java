/*
 * Runs a set of boolean checks on the host app before a payment. The checks cover whether the
 * payment activity is declared with the needed configChanges, whether the required permissions are
 * granted (install-time or runtime), whether a version metadata entry matches the client's API
 * version, whether a network is connected, and whether the parameter text holds two required
 * fields. Each check is independent and reads the static activity and parameter. A failure the
 * user should see shows a short Toast and returns false. All names, keys and messages come from
 * decodeString, so the arguments of each call fix which string is used.
 */
package com.skplanet.payplanet.dodo;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.skplanet.payplanet.iap.client.PayplanetContext;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RequestValidator
	implements IapChecker
{
	/**
	 * Shared by every instance; the checks that touch the package manager, permissions or network
	 * dereference it, so it must be assigned before they run.
	 */
	protected static Activity activity;
	/**
	 * Read by validateMandatory and checkJsonValidation; only checkJsonValidation tolerates null
	 * or empty text.
	 */
	protected static String parameter;

	/**
	 * Feeds the arguments of many decodeString calls, so changing it changes which strings every
	 * such call produces.
	 */
	private static int cipherSeed = 71;
    /**
     * decodeString reads consecutive entries as deltas from fixed positions, so inserting or
     * removing an entry shifts every string that reads past it.
     */
    private static final short[] cipherTable = {64, -69, 102, -51, 722, 575, 680, 631, 640, 647, 671, 629, 636, 651, 643, 635,
            670, 632, 645, 625, 663, 629, 646, 641, 633, 661, 626, 661, 623, 654, 639, 629, 661, 627, 656, 652, 653,
            641, 640, 653, 650, 621, 583, 715, 642, 659, 560, 692, 661, 646, 652, 634, 650, 642, 657, 607, 664, 657,
            631, 650, 642, 657, 562, 713, 663, 623, 646, 655, 648, 633, 650, 643, 566, 723, 632, 644, 662, 641, 563,
            652, 653, 641, 640, 653, 650, 621, 583, 692, 661, 646, 652, 634, 650, 642, 575, 722, 631, 656, 636, 575,
            717, 654, 561, 722, 645, 649, 560, 714, 653, 650, 637, 634, 656, 643, 644, 635, 642, 661, 633, 657, 631,
            655, 649, 659, 644, 637, 639, 652, 653, 641, 640, 653, 650, 621, 583, 721, 636, 659, 625, 592, 699, 641,
            663, 625, 579, 722, 645, 649, 560, 714, 653, 650, 637, 634, 657, 634, 658, 641, 638, 639, 590, 710, 633,
            657, 639, 640, 654, 644, 634, 650, 643, 580, 680, 631, 642, 646, 648, 657, 627, 670, 632, 638, 650, 652,
            653, 641, 640, 653, 650, 621, 583, 723, 643, 635, 575, 723, 635, 574, 711, 656, 643, 636, 647, 642, 608,
            681, 637, 657, 637, 642, 658, 561, 727, 630, 659, 644, 633, 649, 637, 573, 717, 654, 561, 721, 640, 654,
            644, 634, 649, 637, 722, 575, 671, 649, 650, 629, 657, 640, 635, 659, 656, 642, 581, 713, 636, 649, 640,
            633, 657, 635, 659, 574, 698, 655, 633, 655, 579, 671, 668, 659, 619, 658, 641, 652, 653, 641, 640, 653,
            650, 621, 583, 721, 636, 659, 625, 592, 699, 641, 663, 625, 579, 723, 631, 652, 639, 642, 661, 560, 722,
            645, 649, 560, 714, 653, 650, 637, 634, 657, 634, 658, 641, 638, 639, 590, 710, 633, 657, 639, 640, 654,
            644, 634, 650, 643, 580, 680, 631, 640, 647, 671, 629, 636, 651, 643, 635, 670, 632, 645, 625, 663, 629,
            657, 634, 658, 641, 638, 639, 590, 710, 633, 657, 639, 640, 654, 644, 634, 650, 643, 652, 653, 641, 640,
            653, 650, 621, 583, 677, 659, 637, 666, 635, 627, 657, 645, 634, 650, 643, 598, 717, 654, 561, 722, 645,
            649, 560, 730, 623, 655, 641, 639, 636, 659, 632, 651, 633, 722, 575, 663, 646, 644, 646, 658, 644, 656,
            627, 635, 659, 647, 636, 647, 637, 664, 632, 645, 625, 663, 629, 636, 659, 590, 683, 659, 637, 634, 667,
            627, 657, 645, 634, 650, 643, 7664, -3100, 18728, -13976, 4340, 11568, -9832, -8624, 9076, 11956, -13703,
            -2205, 17840, -18316, -248, 20496, 695, 638, 650, 593, -15236, 844, 16324, -20496, 10836, -2916, 15152,
            -10328, -3116, 4441, -8221, 672, 20430, 722, 575, 680, 631, 642, 646, 648, 657, 627, 670, 632, 638, 650,
            652, 653, 641, 640, 653, 650, 621, 583, 724, 633, 657, 639, 640, 654, 644, 634, 650, 643, 566, 722, 645,
            649, 560, 709, 655, 644, 647, 652, 626, 643};

	private final String mainActivityName;
	private final String metadataApiVersionKey;
	private final String permissionPrefix;
	private final String[] requiredPermissions;

    /**
     * Each field uses the same decodeString arguments as the matching inline call in the checks,
     * so the stored and recomputed strings are equal; keep both in step when editing either.
     */
    public RequestValidator()
	{
		this.mainActivityName = decodeString(19, 0xeb, 44109);
		this.metadataApiVersionKey = decodeString(10, 0x192, 0xac00 | cipherSeed);
		this.permissionPrefix = decodeString(13, 0x146, 0xac08 | cipherSeed);
		// With cipherSeed 71, (cipherSeed & 0x1e) is 6, so the first entry is 11 characters long;
		// the array must keep 4 entries because checkPermission loops to a fixed 4.
		this.requiredPermissions = (new String[] {
				decodeString((byte)(cipherSeed & 0x1e), 0xe1, 44171), decodeString(18, 0x17c, 44171), decodeString(9, 0x1c1, 44171), decodeString(14, -1, 44171)
		});
	}

	protected boolean hasPaymentActivity()
	{
		PackageManager packageManager = activity.getPackageManager();
		String packageName = activity.getPackageName();
		try
		{
			// GET_ACTIVITIES fills the declared activities of this package, which are scanned in
			// order until the first name match.
			ActivityInfo ai[] = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).activities;
			int i = 0;
			do
			{
				if(i >= ai.length)
					break;
				if(ai[i].name.equals(decodeString(19, 0xeb, 44109)))
				{
					// 0x80 is ActivityInfo.CONFIG_ORIENTATION and 0x20 is CONFIG_KEYBOARD_HIDDEN;
					// both bits must be set, otherwise the activity is found but rejected with a
					// message.
					if((ai[i].configChanges & 0x80) != 0 && (ai[i].configChanges & 0x20) != 0)
						return true;
					Toast.makeText(activity, decodeString(43, 178, 44117), 0).show();
					return false;
				}
				i++;
			} while(true);
		}
		catch(android.content.pm.PackageManager.NameNotFoundException nameNotFoundException)
		{
			Toast.makeText(activity, decodeString(29, 3 + cipherSeed, 44117), 0).show();
		}
		// Reached when no declared activity matches, which shows no message, or after the package
		// lookup failed.
		return false;
	}

	protected boolean checkPermission()
	{
		PackageManager packageManager = activity.getPackageManager();
		String packageName = activity.getPackageName();
		String[] requiredPermissions = this.requiredPermissions;
		for (int i=0; i<4; )
		{
			String permission = requiredPermissions[i];
			// Each entry is a format string filled with the same prefix held in permissionPrefix;
			// -1 is PackageManager.PERMISSION_DENIED, and the first denied permission ends the
			// loop.
			if(packageManager.checkPermission(String.format(permission, decodeString(13, 0x146, 0xac08 | cipherSeed)), packageName) == -1)
			{
				Toast.makeText(activity, decodeString(26, 0x1ce, 44117), 0).show();
				return false;
			}
			i++;
		}
		return true;
	}

	protected boolean checkPermissionForAndroidM()
	{
		List<String> permissions = new LinkedList<>();
		// checkSelfPermission exists only from API 23, so this check suits only devices at that
		// level or above.
		if (activity.checkSelfPermission(decodeString(30, 0x124, 0xac08 | cipherSeed)) != PackageManager.PERMISSION_GRANTED) {
			permissions.add(decodeString(30, 0x124, 0xac08 | cipherSeed));
		}
		if (activity.checkSelfPermission(decodeString(25, 149, 0xac08 | cipherSeed)) != PackageManager.PERMISSION_GRANTED) {
			permissions.add(decodeString(25, 149, 0xac08 | cipherSeed));
		}
		if (permissions.size() > 0) {
			Toast.makeText(activity, decodeString(29, 0x1a0, 0), 0).show();
			// The request code equals the number of missing permissions, 1 or 2. The grant arrives
			// asynchronously, so false here means permission was asked for, not refused.
			activity.requestPermissions(permissions.toArray(new String[permissions.size()]), permissions.size());
			return false;
		}
		return true;
	}

	protected boolean checkMetadata()
	{
		try
		{
			ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = appInfo.metaData;
			if(metaData == null)
			{
				Toast.makeText(activity, decodeString(30, 0x102, 44117), 0).show();
				return false;
			}
			if(metaData.containsKey(decodeString(10, 0x192, 0xac00 | cipherSeed))) {
				// Integer.parseInt throws NumberFormatException for a non-numeric version string,
				// and this method does not catch it.
				if(metaData.getInt(decodeString(10, 0x192, 0xac00 | cipherSeed)) != Integer.parseInt(PayplanetContext.getInstance().getIAP_API_VERSION()))
				{
					Toast.makeText(activity, decodeString(28, 0x110 | cipherSeed, 44117), 0).show();
					return false;
				}
			}else {
				Toast.makeText(activity, decodeString(23, 122, 44117), 0).show();
				return  false;
			}
			return true;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			Toast.makeText(activity, decodeString(40, 30, 44117), 0).show();
			e.printStackTrace();
			return false;
		}
	}

	protected boolean checkNetworkState()
	{
		// With seed 71, (cipherSeed & 0x1f) is 7, giving a 12-character name for getSystemService.
		ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(decodeString((byte)(cipherSeed & 0x1f), 0x6b, 44109));
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// Both no active network and a network that is present but not connected give false, with
		// no message.
		if(ni == null)
			return false;
		if (!ni.isConnected()) {
			PayplanetContext.getInstance().getSandboxMode();
			return false;
		}

		return true;

	}

	protected boolean validateMandatory()
	{
		boolean valid = true;
		// Plain substring tests on the raw text, so a key appearing anywhere, even inside a value,
		// passes; parameter must be non-null here.
		if(!parameter.contains(decodeString(0, 0x76, 0xac08 | cipherSeed)))
		{
			valid=false;
			return valid;
		}
		if(!parameter.contains(decodeString((byte)(cipherSeed & 0x1d), cipherSeed >>> 2, 44096)))
		{
			valid=false;
			return valid;
		}
		return valid;
	}

	protected boolean checkJsonValidation()
	{
		if(TextUtils.isEmpty(parameter))
			return false;
		JSONObject json = null;
		try
		{
			json = new JSONObject(parameter);
		}
		catch(JSONException e)
		{
			return false;
		}
		// (cipherSeed & 1) is 1, so this key is 6 characters long; the next key is 5.
		if(!json.has(decodeString((byte)(cipherSeed & 1), 0x176 | (byte)(cipherSeed & 1), 44099)))
			return false;
		if(!json.has(decodeString(0, 0x1a, 44096)))
			return false;
		return true;
	}

	// Rebuilds an obfuscated string from the character table.
	private static String decodeString(int len, int start, int key) {
		// Produces 5 + len characters. The first is 44208 - key, and each later one adds
		// table[offset] - 644 to the one before, with offset running upward from start + 5. A call
		// therefore reads len + 4 entries, and len must be at least -4.
		short[] table = RequestValidator.cipherTable;

		char[] buf = new char[5 + len];
		int offset = start + 4;
		int i = 44208 - key;
		for (int j = -1, n = buf.length - 1; ; ) {
			j++;
			offset++;
			buf[j] = (char) i;
			if (j == n) {
				// intern() makes every call with the same arguments return the same String
				// instance.
				return new String(buf).intern();
			}
			i += table[offset] - 644;
		}
	}
}
