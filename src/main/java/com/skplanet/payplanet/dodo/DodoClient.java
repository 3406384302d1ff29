/*
 * Entry point for payment and command requests from a plugin callback. Each request is validated
 * first, and a nonzero code comes back at once as a bundle holding that code and its message. A
 * valid payment has its parameters partly encoded and starts the IapWeb activity, carrying the
 * request and a WebBridge as extras. A valid command is either served by the CacheManager or
 * handed to a CommandExecutor. Either path returns a success bundle with the request uid right
 * away, and the bundle keys and extra names are rebuilt at run time by decodeString from
 * dataTable.
 */
package com.skplanet.payplanet.dodo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapWeb;
import com.skplanet.payplanet.dodo.util.CommandRunner;
import com.skplanet.payplanet.dodo.util.DodoRequest;
import com.skplanet.payplanet.dodo.util.CommandResultHandler;
import com.skplanet.payplanet.dodo.util.CommandExecutor;
import com.skplanet.payplanet.dodo.webview.intr.WebBridge;
import com.skplanet.payplanet.iap.client.ClientManager;
import com.skplanet.payplanet.internal.crypto.DataEncoder;
import com.skplanet.payplanet.internal.crypto.CryptoFixes;
import com.skplanet.payplanet.internal.misc.CacheManager;

public class DodoClient {

    public static final String EXTRA_REQUEST_ID = "req.id";
    public static final String EXTRA_REQUEST_RESCODE = "req.rescode";
    public static final String EXTRA_REQUEST_RESMSG = "req.resmsg";
    public static final String REQUEST = "request";
    public static final String RESULT_RECEIVER = "resultreceiver";

    /**
     * handler, executor and cacheManager are per-client state. The public methods are
     * synchronized, so the lazy set-up of executor and cacheManager happens one call at a time.
     */
    private Context context;
    private Handler handler;
    private CommandExecutor executor;
    private CacheManager cacheManager;
    public ClassLoader mClassLoader;

    /**
     * Signed running differences read by decodeString. Every bundle key, extra name and request
     * separator used in this class starts somewhere in this table.
     */
    private static final byte[] dataTable = {

            (byte)0x24, (byte)0xee, (byte)0x75, (byte)0xa7, (byte)0x02, (byte)0xfd, (byte)0xf5, (byte)0x11,
            (byte)0xee, (byte)0x11, (byte)0xeb, (byte)0x0f, (byte)0xf3, (byte)0x0c, (byte)0xf8, (byte)0xf3,
            (byte)0x0c, (byte)0xbd, (byte)0x3b, (byte)0xfb, (byte)0xf3, (byte)0x0e, (byte)0x02, (byte)0xf7,
            (byte)0x08, (byte)0xfe, (byte)0xf3, (byte)0xfe, (byte)0x02, (byte)0x04, (byte)0x0d, (byte)0xef,
            (byte)0x0d, (byte)0xf3, (byte)0x0c, (byte)0xbd, (byte)0x44, (byte)0xf3, (byte)0x0e, (byte)0xfa,
            (byte)0x06, (byte)0xf4, (byte)0xf3, (byte)0x0c, (byte)0x04, (byte)0xf0, (byte)0x0e, (byte)0x01,
            (byte)0x13, (byte)0x0c, (byte)0x04, (byte)0xf0, (byte)0x0e, (byte)0x01, (byte)0xac, (byte)0x53,
            (byte)0x02, (byte)0xee, (byte)0x00, (byte)0x02, (byte)0x0e, (byte)0x00, (byte)0xf3, (byte)0x0c,
            (byte)0xbd, (byte)0x44, (byte)0xf3, (byte)0x0e, (byte)0xf0, (byte)0x0c, (byte)0xf5, (byte)0x01
    };

    /**
     * Callers use keyValue & 0x17f, which is 0xcc & 0x17f = 0x4c = 76, as a seed.
     */
    private static int keyValue = 0xcc;

    /**
     * Every call returns a new client. Nothing is shared between clients except the static tables.
     */
    public static final DodoClient getClient(Context context){
        return new DodoClient(context);
    }

    private DodoClient(Context context) {
        this.context = context;
        // new Handler() binds to the Looper of the constructing thread and throws if that thread
        // has none. The client must therefore be built on a thread with a Looper, such as the main
        // thread.
        handler = new Handler();
        mClassLoader = context.getClassLoader();
        CryptoFixes.apply();
    }

    //결제를 담당
    public synchronized Bundle handlePaymentRequest(String param, IapPlugin.RequestCallback callback) {
        // The callback is checked before validation, so a missing callback always yields -1 even
        // when the parameters are bad.
        if(handler == null){
            return createResultBundle(-1);
        }

        if(callback == null) {
            return createResultBundle(-1);
        }

        // On failure, the code and its message go back to the caller and no activity is started.
        int validationCode = new PaymentRequestValidator(context, param).validate();
        if(validationCode != 0) {
            return createResultBundle(validationCode);
        }

        DodoRequest encryptedParam
                = DodoRequest.makePaymentRequest(encodeRequestString(param), callback);
        WebBridge webHelper = new WebBridge(encryptedParam, handler);

        Intent subIntent = new Intent();
        subIntent.setClass(context, IapWeb.class);
        // seedKey is sign-extended before >>> 1, so a negative seedKey turns into a large int
        // whose low 8 bits become the offset. If seedKey were 0x44 (68), the offset would be 34.
        byte lengthKey = (byte)dataTable[24], seedKey = (byte)(lengthKey | 0x44);
        // IapWeb has to look these extras up under the same decoded names.
        subIntent.putExtra(decodeString(lengthKey, seedKey, (byte)(seedKey >>> 1)), encryptedParam);
        subIntent.putExtra(
                decodeString((byte)dataTable[47], (byte)(keyValue & 0x17f), (byte)-dataTable[45]),
                webHelper
                );
        subIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // PaymentRequestValidator returns -1 for any context that is not an Activity, so this call
        // always starts from an Activity and needs no FLAG_ACTIVITY_NEW_TASK.
        context.startActivity(subIntent);
        // Returns as soon as the activity is requested. The payment outcome travels with the
        // request and its callback.
        return createSuccessBundle(encryptedParam);
    }

    //커맨드 처리
    public synchronized Bundle handleCommandRequest(String param, IapPlugin.RequestCallback callback) {

        if(callback == null) {
            return createResultBundle(-1);
        }

        int validationCode = new CommandRequestValidator(context, param).validate();
        if(validationCode != 0) {
            return createResultBundle(validationCode);
        }

        final DodoRequest encryptedParam = DodoRequest.makeCommandRequest(param, callback);

        // Fetched on the first command and reused by this client afterwards.
        if(cacheManager == null) {
            cacheManager = ClientManager.getInstance().getCacheManager();
        }

        // The method returns early only when checkData and processDodoRequest both succeed.
        // Otherwise the request falls through and is executed.
        if(cacheManager.checkData(encryptedParam)) {
            if(cacheManager.processDodoRequest(encryptedParam)) {
                return createSuccessBundle(encryptedParam);
            }
        }

        CommandRunner commandRunner = new CommandRunner(context, encryptedParam);

        // One executor is created lazily and reused for every later command on this client.
        if(executor == null) {
            executor = new CommandExecutor();
        }

        executor = executor;

        CommandResultHandler resultHandler = new CommandResultHandler();
        // Each command gets a fresh runner and result handler, while the executor is shared.
        executor.execute(commandRunner, encryptedParam, resultHandler);

        return createSuccessBundle(encryptedParam);
    }

    // Bundle carrying a result code and its message
    private static Bundle createResultBundle(int bundleCode){
        // Uses the same key derivation as createSuccessBundle, so callers find the code and
        // message under the same names on both paths.
        Bundle result = new Bundle();
        byte lengthKey = (byte)dataTable[29], seedKey = (byte)(lengthKey | 0x48);
        // dataTable[18] - 1 is computed as an int before the byte cast, so only its low 8 bits
        // become the offset.
        result.putInt(decodeString(lengthKey, seedKey, (byte)(dataTable[18] -1)), bundleCode );
        result.putString(

                decodeString((byte) -dataTable[19], (byte)(keyValue & 0x17f), (byte) 29),
                IapValidationConstant.getBundleResultMessage(bundleCode)
        );
        return result;
    }

    private static Bundle createSuccessBundle(DodoRequest encryptedParam){
        // Carries code 0, a message decoded from dataTable rather than getBundleResultMessage(0),
        // and the request uid under a third key.
        Bundle result = new Bundle();
        byte lengthKey = (byte)dataTable[29], seedKey = (byte)(lengthKey | 0x48);
        result.putInt(
                decodeString(lengthKey, seedKey, (byte)(dataTable[18] -1)),
                IapValidationConstant.BUNDLE_CODE_SUCCESS
                );
        result.putString(
                decodeString((byte) -dataTable[19], (byte)(keyValue & 0x17f), (byte) 29),
                decodeString((byte)dataTable[58], (byte)(dataTable[58] | 0x2c), (byte)(dataTable[58] | 0x2c))
        );
        result.putString(
                decodeString((byte) -dataTable[23], (byte)(keyValue & 0x17f), (byte) -dataTable[6]),
                encryptedParam.getUid()
        );

        return result;
    }

    public void exitGracefully(){
        // Does nothing for a client that has never run a command, because the executor is created
        // only at that point.
        if(executor != null){
            executor.shutdownNow();
        }
    }

    // Encodes the value of the matching entries in the request string
    private static String encodeRequestString(String param){
        // Splits the parameters on a decoded separator and rejoins them with it. For a piece
        // containing a decoded marker, it keeps the text before a decoded delimiter and replaces
        // what follows with DataEncoder output. With delimiter D, the piece xDyDz becomes xD +
        // encode(y), so z is not kept.
        StringBuilder sb = new StringBuilder();

        byte lengthKey = (byte)dataTable[21], seedKey = (byte)dataTable[58];
        // String.split takes a regular expression, so the decoded separator is matched as a regex,
        // and trailing empty pieces are dropped.
        String keys[] = param.split(decodeString(lengthKey, seedKey, (byte) seedKey));

        int i = 0;
        for(String key : keys){
            if(key.contains(decodeString((byte) -dataTable[5], 74, (byte)dataTable[58])) == true){
                String values[] = key.split(decodeString((byte)dataTable[21], 23, (byte)(dataTable[18] -1)));
                sb.append(values[0]).append(decodeString((byte)dataTable[21], 23, (byte)(dataTable[18] -1)));
                if(values.length > 1 && values[1] != null){
                    try {
                        // getBytes() uses the platform default charset. If encoding throws, the
                        // prefix and delimiter stay but no value follows them.
                        sb.append(new String(DataEncoder.encode(values[1].getBytes())));
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                sb.append(key);
            }
            // The separator goes only between pieces, never after the last one.
            if(i < keys.length - 1) {
                byte separatorLengthKey = (byte)dataTable[21], separatorSeedKey = (byte)dataTable[58];
                sb.append(decodeString(separatorLengthKey, separatorSeedKey, (byte)separatorSeedKey));
            }

            i++;
        }

        return sb.toString();
    }

    // Rebuilds a string from the running differences stored in dataTable
    private static String decodeString(int lengthKey, int seedKey, int offset) {
        // The output has 15 - lengthKey characters and starts at seedKey + 0x26. Each later
        // character adds the next entry, read from offset + 4 onward. For example, lengthKey 12
        // gives 3 characters built from entries offset + 4 and offset + 5.
        int i = 0;
        int j = seedKey + 0x26;
        byte[] key = new byte[15 - lengthKey];
        int k = key.length - 1;
        int l = offset + 4;
        int m = l;

        do {

            key[i] = (byte)j;
            if(i == k) {
                return new String(key, 0).intern();
            }
            j += dataTable[m];
            i++;
            m++;
        } while (true);
    }

}
