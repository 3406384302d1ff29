/*
 * The host's install-time part for the payment module in a Robolectric run, standing in for the
 * device's installer, a user granting permissions, the T-money app and the billing servers.
 * Order: install(application) before the launcher starts, startServers() before any payment or
 * command, stopServers() at the end.
 */
package com.skplanet.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.skplanet.payplanet.dodo.CommandValidator;
import com.skplanet.payplanet.iap.client.PayplanetContext;
import com.tmoney.inapp.BillingService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public final class PaymentHost {
	private static final String STORE_PASSWORD = "billing-stand-in";

	public static BillingServer billing;
	public static PaymentPageServer pages;

	/**
	 * Grants the manifest's permissions and those the module's checker requires, at install and at
	 * run time as a user would; the checker's come from its own values, since the manifest can't
	 * state a hidden name. Puts the API-version meta-data, whose name is hidden too, into the app's
	 * package info from the module's own values, and installs the T-money stand-in so that it
	 * resolves and binds.
	 */
	public static void install(Application application) throws Exception {
		PackageInfo app = shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName());
		CommandValidator checker = new CommandValidator(application, null);
		Set<String> permissions = new LinkedHashSet<>(Arrays.asList(app.requestedPermissions));
		for (String permission : ReflectionHelpers.<String[]>getField(checker, "requiredPermissions")) {
			permissions.add(String.format(permission, ReflectionHelpers.<String>getField(checker, "permissionPrefix")));
		}
		app.requestedPermissions = permissions.toArray(new String[0]);
		app.requestedPermissionsFlags = new int[app.requestedPermissions.length];
		Arrays.fill(app.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
		shadowOf(application).grantPermissions(app.requestedPermissions);

		String apiVersionKey = ReflectionHelpers.getField(checker, "metadataApiVersionKey");
		Constructor<PayplanetContext> settings = PayplanetContext.class.getDeclaredConstructor();
		settings.setAccessible(true);
		if (app.applicationInfo.metaData == null) {
			app.applicationInfo.metaData = new Bundle();
		}
		app.applicationInfo.metaData.putInt(apiVersionKey, Integer.parseInt(settings.newInstance().getIAP_API_VERSION()));

		ComponentName tmoney = new ComponentName("com.tmoney.inapp", "com.tmoney.inapp.BillingService");
		String action = "com.tmoney.action.TMONEY_INBILLING_SERVICE";
		shadowOf(application.getPackageManager()).addServiceIfNotPresent(tmoney);
		shadowOf(application.getPackageManager()).addIntentFilterForService(tmoney, new IntentFilter(action));
		Intent bind = new Intent(action).setComponent(tmoney)
				.setData(Uri.parse("intmoneybilling://" + application.getPackageName() + "/1"));
		IBinder binder = Robolectric.buildService(BillingService.class, bind).create().get().onBind(bind);
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind, tmoney, binder);
	}

	/**
	 * Starts the billing query server (HTTPS, its certificate trusted through
	 * javax.net.ssl.trustStore) and the payment-page server, and points PayplanetContext at them.
	 */
	public static void startServers() throws Exception {
		billing = new BillingServer(sslContext());
		pages = new PaymentPageServer();
		System.setProperty("payplanet.queryUrl", billing.url());
		System.setProperty("payplanet.paymentUrl", pages.url());
	}

	public static void stopServers() {
		billing.stop();
		pages.stop();
		System.clearProperty("payplanet.queryUrl");
		System.clearProperty("payplanet.paymentUrl");
	}

	/**
	 * A key pair for 127.0.0.1 made by keytool once per process; the same store serves the key
	 * and, as the client's trust store, the certificate.
	 */
	private static SSLContext sslContext() throws Exception {
		File store = new File(System.getProperty("java.io.tmpdir"), "billing-" + ProcessHandle.current().pid() + ".p12");
		if (!store.exists()) {
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "billing", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
					"-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
					"-keystore", store.getPath(), "-storepass", STORE_PASSWORD).inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
			store.deleteOnExit();
		}
		System.setProperty("javax.net.ssl.trustStore", store.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, STORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, STORE_PASSWORD.toCharArray());
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagers.getKeyManagers(), null, null);
		return sslContext;
	}
}
