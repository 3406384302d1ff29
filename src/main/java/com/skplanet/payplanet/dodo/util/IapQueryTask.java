/*
 * Runs one query request as a Callable. call takes the uid and parameter text from the IapRequest,
 * and iapQuery adds device data and the uid, passed through PayloadCipher, to the parameter JSON.
 * postRequest then sends this over HTTPS and returns the body text. Every failure along this path
 * ends in a null result rather than an exception.
 */
package com.skplanet.payplanet.dodo.util;

import android.content.Context;

import com.skplanet.payplanet.dodo.BytesIapResponse;
import com.skplanet.payplanet.iap.client.PayplanetContext;
import com.skplanet.payplanet.internal.auth.IapDeviceInfo;
import com.skplanet.payplanet.internal.crypto.PayloadCipher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.concurrent.Callable;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

public class IapQueryTask implements Callable<com.skplanet.dodo.IapResponse> {

    private final IapRequest request;
    private final Context context;

    private static int cipherSeed = 103;
    /**
     * Used as both the connect and the read timeout, in milliseconds.
     */
    private final int timeoutMillis = 10000;
    private static final byte[] cipherTable = {
            65, 21, 84, 25, -5, 8, 19, -17, 2, -13, -5, -10, -7, -21, -6, -2, -3, 0, -4, -25, 5, -12, -5, 57, -65, -15,
            -2, -5, -50, -5, -12, 9, -15, -12, 65, -45, -43, 3, 5, -1, -7, -15, -12, 5, -3, -9, -2, -19, 2, -21, 13,
            -9, -3, -25, 13
    };

    public IapQueryTask(Context context, IapRequest request) {
        this.request = request;
        this.context = context;
    }

    /**
     * param must be JSON object text. A parse failure, unavailable device info outside sandbox
     * mode, or any exception here returns null before any network call.
     */
    public String iapQuery(Context context, String uid, String param) {
        JSONObject headerJson = null;
        try {
            headerJson = new JSONObject(param);

            IapDeviceInfo di = new IapDeviceInfo(context);
            boolean fillSuccess = di.getDeviceInfo();

            // Sandbox mode lets the request continue even when device info could not be filled.
            if (fillSuccess || PayplanetContext.getInstance().getSandboxMode()) {
                JSONObject dataJson = di.toJsonObject();
                dataJson.put(decodeString((byte)-cipherTable[18], (byte)(cipherSeed&186), (byte)-cipherTable[14]), uid);
                // The data JSON, uid included, is added only as the string returned by
                // PayloadCipher.getFullCipherText, not as a nested object.
                headerJson.put(decodeString(cipherTable[17], (byte)-cipherTable[36], cipherTable[5]), PayloadCipher.getFullCipherText(dataJson.toString()));
            } else {
                return null;
            }
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }

        return postRequest(PayplanetContext.getInstance().getQueryUrl(), headerJson.toString());
    }

    @Override
    public BytesIapResponse call() throws Exception {
        BytesIapResponse dodoResponse = null;

        String uid = request.getUid();
        String param = request.getParam();

        String queryResult = iapQuery(context, uid, param);

        // Null covers every failure (bad parameter, device info, network or a non-200 status);
        // none of these raises an exception.
        if (queryResult == null) {
            return dodoResponse;
        }

        // Wrapped with the default charset chosen by BytesIapResponse's one-argument constructor.
        dodoResponse = new BytesIapResponse(queryResult);

        return dodoResponse;
    }

    private String postRequest(String serverUrl, String body) {
        String response = null;
        HttpsURLConnection conn = null;

        try {
            URL url = new URL(serverUrl);
            // A non-HTTPS URL makes this cast throw ClassCastException, which the catch below
            // turns into a null response.
            conn = (HttpsURLConnection) url.openConnection();

            SSLContext sc = SSLContext.getInstance(decodeString(cipherTable[3], cipherTable[37], cipherTable[50]));
            // Null key and trust managers make the context use the platform defaults; only the
            // protocol name is chosen here.
            sc.init(null, null, new SecureRandom());
            conn.setSSLSocketFactory(sc.getSocketFactory());

            // Hostnames without the fixed substring are rejected outright; matching ones must
            // still pass the default verifier.
            conn.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String s, SSLSession sslSession) {
                    if (s.contains("billing.example")) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                    }
                    return false;
                }
            });

            conn.setConnectTimeout(timeoutMillis);
            conn.setReadTimeout(timeoutMillis);
            conn.setRequestMethod(decodeString(29, cipherTable[20], (byte)-cipherTable[21]));
            conn.setRequestProperty(decodeString(42, (short)23, (byte)-cipherTable[18]), decodeString((byte)-cipherTable[21], cipherTable[5], cipherTable[17]));
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.connect();

            BufferedOutputStream os = new BufferedOutputStream(conn.getOutputStream());
            os.write(body.getBytes(decodeString((byte)(cipherTable[3]-1), cipherTable[39], (byte)(cipherTable[39]&11))));
            os.flush();
            os.close();

            // Any status other than 200 leaves response null; a 200 body is read in 2048-byte
            // chunks until end of stream.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                byte[] data = new byte[2048];
                int read;

                while((read = bis.read(data, 0, 2048)) != -1) {
                    bos.write(data, 0, read);
                }

                byte[] result = bos.toByteArray();
                // Decoded with the platform default charset, while the request body was encoded
                // with the charset named on the write above.
                response = new String(result);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // closes the streams and the socket on every path
            if (conn != null) conn.disconnect();
        }
        return response;
    }

    // Rebuilds an obfuscated string from the byte table.
    private static String decodeString(int start, short key, short len) {
        byte[] table = IapQueryTask.cipherTable;
        // Produces 16 - len bytes, so len must be at most 15. The first byte is 109 - start, and
        // each next one subtracts table[offset] + 6, with offset reading upward from key + 5.
        byte[] buf = new byte[16 - len];
        int offset = key + 4;
        int value = 109 - start;
        for (int j = 0, n = buf.length; ; j++) {
            buf[j] = (byte) value;
            if (j + 1 == n) {
                return new String(buf, 0).intern();
            }
            offset++;
            value = value - table[offset] - 6;
        }
    }
}
