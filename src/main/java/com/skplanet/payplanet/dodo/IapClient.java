/*
 * Entry point the plugin layer calls to start a payment or a command. A payment is checked by
 * PaymentValidator, its marked parameter values are passed through CryptoEncoder, and it is handed
 * with a DodoResultReceiver to the IapWeb activity. A command is checked by CommandValidator, then
 * served from the CacheManager when possible or run on a lazily created RequestExecutor. Both
 * synchronized methods return a Bundle at once with a code and a message, plus the request uid on
 * success.
 */
package com.skplanet.payplanet.dodo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapWeb;
import com.skplanet.payplanet.dodo.util.IapQueryTask;
import com.skplanet.payplanet.dodo.util.IapRequest;
import com.skplanet.payplanet.dodo.util.QueryCompletionListener;
import com.skplanet.payplanet.dodo.util.RequestExecutor;
import com.skplanet.payplanet.dodo.webview.intr.DodoResultReceiver;
import com.skplanet.payplanet.iap.client.PayplanetContext;
import com.skplanet.payplanet.internal.crypto.CryptoEncoder;
import com.skplanet.payplanet.internal.crypto.CryptoInitializer;
import com.skplanet.payplanet.internal.misc.CacheManager;

/**
 * 모듈간 연동 시 사용되는 API 인터페이스 . 모듈간 데이터 전송 시 사용되어지는 method 및 bundle 인터페이스
 * 정의되어 있음.
 */
public class IapClient {

	private static int keySeed = 204;
	private static final byte[] lookupBytes = {(byte) 36, (byte) -18, (byte) 117, (byte) -89, (byte) 2,
			(byte) -3,
			(byte) -11, (byte) 17, (byte) -18, (byte) 17, (byte) -21, (byte) 15, (byte) -13,
			(byte) 12, (byte) -8, (byte) -13, (byte) 12, (byte) -67, (byte) 59, (byte) -5,
			(byte) -13, (byte) 14,
			(byte) 2, (byte) -9, (byte) 8, (byte) -2, (byte) -13, (byte) -2, (byte) 2,
			(byte) 4, (byte) 13,
			(byte) -17, (byte) 13, (byte) -13, (byte) 12, (byte) -67, (byte) 68, (byte) -13,
			(byte) 14, (byte) -6,
			(byte) 6, (byte) -12, (byte) -13, (byte) 12, (byte) 4, (byte) -16, (byte) 14,
			(byte) 1, (byte) 19,
			(byte) 12, (byte) 4, (byte) -16, (byte) 14, (byte) 1, (byte) -84, (byte) 83,
			(byte) 2, (byte) -18,
			(byte) 0, (byte) 2, (byte) 14, (byte) 0, (byte) -13, (byte) 12, (byte) -67,
			(byte) 68, (byte) -13,
			(byte) 14, (byte) -16, (byte) 12, (byte) -11, (byte) 1};

	public ClassLoader mClassLoader;

	private Context appContext;
	private Handler handler;
	/**
	 * Created by the first command that misses the cache and reused by every later command of this
	 * client.
	 */
	private RequestExecutor executor;
	private CacheManager cacheManager;

	/**
	 * REQUEST 인자 전달 을 위한 key 값
	 */
	public static final String REQUEST = "request";
	/**
	 * Response 결과를 viewer 전달 하기 위한 ResultReceiver key 값
	 */
	public static final String RESULT_RECEIVER = "resultreceiver";

	public static final String EXTRA_REQUEST_ID = "req.id";
	public static final String EXTRA_REQUEST_RESCODE = "req.rescode";
	public static final String EXTRA_REQUEST_RESMSG = "req.resmsg";

	/**
	 * 연산을 수행할 Client 객체 return.
	 */
	public static final IapClient getClient(Context context) {
		// A new client is built on every call, so each caller gets its own handler, executor and
		// cache reference.
		return new IapClient(context);
	}

	private IapClient(Context context) {
		this.appContext = context;
		// The no-argument Handler binds to the calling thread's Looper, so the client must be
		// built on a thread that has one; DodoResultReceiver delivers results through it.
		this.handler = new Handler();

		this.mClassLoader = appContext.getClassLoader();

		// Runs on every construction, before any request can reach CryptoEncoder in
		// encodeParameters.
		CryptoInitializer.apply();
	}

	/**
	 * 결제요청에 대한 API 매서드.
	 * 결제의 결과를 @link {@link IapRequest}객체 확인할 수 있다.
	 * 
	 * @param parameter
	 *            결제요청 들어오는 String 값
	 * @param requestCallback
	 *            결제 수행의 결과를 전달받기 위한 callback 객체
	 * @return 결제가 성공적으로 시작되었으면 {@link IapClient#makeSuccessBundle}실패 시에는
	 *         {@link IapClient#makeErrorBundle}가 반환된다.
	 */
	public synchronized Bundle handlePaymentRequest(final String parameter, final IapPlugin.RequestCallback requestCallback) {

		if (handler != null) {
			// A missing callback is rejected with M1 before validation, since results would have
			// nowhere to go.
			if (requestCallback == null) {
				return makeErrorBundle(IapValidationConstant.BUNDLE_CODE_M1);
			}
		} else {
			return makeErrorBundle(IapValidationConstant.BUNDLE_CODE_M1);
		}

		// Validation comes first, so a failing request starts no activity and its code goes
		// straight into the error bundle.
		int error = new PaymentValidator(appContext, parameter).validate();
		if (error != IapValidationConstant.BUNDLE_CODE_SUCCESS) {
			return makeErrorBundle(error);
		}

		IapRequest dodoRequest = IapRequest.makePaymentRequest(encodeParameters(parameter), requestCallback);

		DodoResultReceiver dodoReceiver = new DodoResultReceiver(dodoRequest, handler);

		Intent intent = new Intent();
		intent.setClass(appContext, IapWeb.class);

		// The request and receiver travel as extras under keys rebuilt at run time, and the
		// receiving activity must read the same keys.
		intent.putExtra(decodeString((byte) lookupBytes[24],
				(byte) (lookupBytes[24] | 0x44),
				(byte) ((byte) (lookupBytes[24] | 0x44) >>> 1)),
				dodoRequest);
		intent.putExtra(decodeString((byte) lookupBytes[47], (byte) (keySeed & 0x17f), (byte) -lookupBytes[45]),
				dodoReceiver);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		appContext.startActivity(intent);

		// Success means only that the activity was started; the payment outcome arrives later
		// through the callback.
		return makeSuccessBundle(dodoRequest);
	}

	/**
	 * commandrequest에 대한 API 매서드.
	 * dodoCommand 에 대한 처리를 수행한다.
	 * 결제의 결과를 @link {@link IapRequest}객체 확인할 수 있다.
	 * 
	 * @param command
	 *            명령
	 * @param requestCallback
	 *            결제 수행의 결과를 전달받기 위한 callback 객체
	 * @return commandrequest가 성공적으로 시작되었으면 {@link IapClient#makeSuccessBundle}실패 시에는
	 *         {@link IapClient#makeErrorBundle}가 반환된다.
	 */
	public synchronized Bundle handleCommandRequest(final String command, final IapPlugin.RequestCallback requestCallback) {

		if (requestCallback == null) {
			return makeErrorBundle(IapValidationConstant.BUNDLE_CODE_M1);
		}

		int error = new CommandValidator(appContext, command).validate();
		if (error != IapValidationConstant.BUNDLE_CODE_SUCCESS) {
			return makeErrorBundle(error);
		}

		IapRequest dodoRequest = IapRequest.makeCommandRequest(command, requestCallback);

		if (cacheManager == null)
			cacheManager = PayplanetContext.getInstance().getCacheManager();
		// If cached data exists and processDodoRequest reports that it handled the request, the
		// method returns without using the executor; otherwise it falls through to a normal
		// operation.
		if (cacheManager.checkData(dodoRequest)) {
			/* cache manager에 cache가 있으면 cache의 명령을 실행한다. */
			if (cacheManager.processDodoRequest(dodoRequest))
				return makeSuccessBundle(dodoRequest);
		}

		IapQueryTask operation = new IapQueryTask(appContext, dodoRequest);

		if (this.executor == null)
			this.executor = new RequestExecutor();
		QueryCompletionListener listener = new QueryCompletionListener();

		// The method returns success right after handing over the work, without waiting for the
		// result.
		this.executor.execute(operation, dodoRequest, listener);

		return makeSuccessBundle(dodoRequest);
	}

	private static Bundle makeErrorBundle(int errorCode) {

		Bundle result = new Bundle();
		result.putInt(
				decodeString((byte) lookupBytes[29], (byte) ((byte) lookupBytes[29] | (byte) 72),
						(byte) (lookupBytes[18] - 1)),
				errorCode);
		// Error and success bundles share the code and message keys, so callers read both alike;
		// only success adds the uid.
		result.putString(decodeString((byte) -lookupBytes[19], (byte) (keySeed & 0x17f), 29),
				IapValidationConstant.getBundleResultMessage(errorCode));

		return result;
	}

	private static Bundle makeSuccessBundle(IapRequest dodoRequest) {

		Bundle result = new Bundle();
		result.putInt(
				decodeString((byte) lookupBytes[29], (byte) ((byte) lookupBytes[29] | (byte) 72),
						(byte) (lookupBytes[18] - 1)),
				IapValidationConstant.BUNDLE_CODE_SUCCESS);
		result.putString(decodeString((byte) -lookupBytes[19], (byte) (keySeed & 0x17f), 29),
				decodeString((byte) lookupBytes[58], (byte) ((byte) lookupBytes[58] | (byte) 44),
						(byte) ((byte) lookupBytes[58] | (byte) 44)));
		result.putString(decodeString((byte) -lookupBytes[23], (byte) (keySeed & 0x17f), (byte) -lookupBytes[6]),
				dodoRequest.getUid());

		return result;
	}

	public void exitGracefully() {

		if (executor != null) {
			executor.shutdownNow();
		}
	}


	private static String encodeParameters(String param) {

		StringBuilder parameterBuilder = new StringBuilder();
		final String lineSeparator = decodeString((byte) lookupBytes[21],
				(byte) lookupBytes[58],
				(byte) lookupBytes[58]);
		// String.split treats the separator as a regular expression and drops trailing empty
		// entries.
		String[] parameters = param.split(lineSeparator);
		final String encodeKey = decodeString((byte) -lookupBytes[5],
				74,
				(byte) lookupBytes[58]);
		final String keyValueSeparator = decodeString((byte) lookupBytes[21],
				(byte) (0x17),
				(byte) (lookupBytes[18] - 1));
		for (int i = 0, j = parameters.length; i < j; i++) {
			// Only entries containing the marked key have their value encoded; all other entries
			// are copied unchanged.
			if (parameters[i].contains(encodeKey)) {
				// and set the right parameter
				String[] subparams = parameters[i].split(keyValueSeparator);
				// Only the first two pieces are used, so any text after a second key-value
				// separator is dropped.
				parameterBuilder.append(subparams[0]).append(keyValueSeparator);
				if ((subparams.length > 1) && subparams[1] != null) {
					try {
						parameterBuilder
								.append(new String(CryptoEncoder.encode(subparams[1].getBytes())));
					} catch (Exception e) {
						// If encoding throws, or no value follows the separator, the entry is left
						// as its name plus the separator.
						e.printStackTrace();
					}
				}
			} else {
				parameterBuilder.append(parameters[i]);
			}

			// Separators go only between entries, so three entries yield two separators and none
			// trailing.
			if (i < j - 1) {
				parameterBuilder.append(lineSeparator);
			}
		}
		return parameterBuilder.toString();
	}

	/**
	 * lookupBytes 테이블에서 문자열을 복원한다.
	 */
	private static String decodeString(int intdata, int seedData, int blockNum) {
		// The length is 15 minus intdata, so intdata 3 gives 12 characters; the first character is
		// seedData plus 38 and each later one adds the next table entry.
		int resultLen = 15 - intdata;
		byte[] source = lookupBytes;
		byte[] resultBytes = new byte[resultLen];
		int rearEnd = resultLen - 1;
		int lookupIndex = blockNum + 4;
		int cipherByte = seedData + 38;
		int currentIndex = 0;
		while (true) {
			resultBytes[currentIndex] = (byte) cipherByte;
			int nextIndex = currentIndex + 1;
			if (currentIndex == rearEnd) {
				return new String(resultBytes, 0).intern();
			}
			cipherByte += source[lookupIndex];
			lookupIndex++;
			currentIndex = nextIndex;
		}
	}
}
