/*
 * Bridges HTTP replies from RetrofitFactory to the Bluetooth layer. The constructor creates its
 * own RetrofitFactory and registers itself as that factory's responder, so the request methods at
 * the bottom start a POST whose outcome comes back to onSuccessful, unSuccessful or onFailed with
 * the same requestType. Successful replies become a Message sent to the RealBluetooth handler.
 * Refusals and failures go to the listeners held by the GATT callback, some of them posted to the
 * UI thread. Request parameters come from the static BluetoothConfig, and an order reply writes
 * back into it.
 */
package lanmerio.http;

import android.os.Message;
import android.util.ArrayMap;

import com.lanmerio.model.BluetoothErrorInfo;

import lanmerio.bluetooth.RealBluetooth;
import lanmerio.bluetooth.constant.LogMessage;
import lanmerio.model.BluetoothConfig;
import lanmerio.model.BluetoothModel;
import lanmerio.utils.ThreadHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * http请求结果的回调操作类
 */

public class HttpCallbackResult implements HttpCallback {

    private RealBluetooth mRealBluetooth;
    private final RetrofitFactory mRetrofitFactory;

    public HttpCallbackResult(RealBluetooth realBluetooth) {
        mRealBluetooth = realBluetooth;
        mRetrofitFactory = new RetrofitFactory();
        // Without this assignment the factory's response handlers would have no responder to call.
        mRetrofitFactory.httpResponder = this;
    }

    @Override
    public void onSuccessful(int requestType, String json) {

        // Taken from the Message pool; each case fills what and obj before the single send at the
        // end of the method.
        Message msg = Message.obtain();
        BluetoothModel model;
        switch (requestType) {
            case HttpRequestKey.GET_DEVICE_INFO_VERIFICATION:
                model = new BluetoothModel();
                try {
                    // Verification carries no data of its own; the model only flags that the keys
                    // were accepted.
                    model.isVerfication = true;
                    msg.what = requestType;
                    msg.obj = model;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case HttpRequestKey.GET_DEVICE_INFO_WITH_CONNECT:
            case HttpRequestKey.GET_DEVICE_INFO_WITH_OPENLOCK:
                try {
                    model = new BluetoothModel();
                    // Expects a data object holding mac, ble_st, ble_key and ble_pwd; a missing
                    // key throws JSONException, which the catch below handles.
                    JSONObject parseObject = new JSONObject(json);
                    JSONObject data = parseObject.getJSONObject("data");
                    // The MAC is upper-cased, so a reply of ab:cd:ef becomes AB:CD:EF.
                    model.macAddress = data.getString("mac").toUpperCase();
                    data.getInt("ble_st");
                    model.bleKey = data.getString("ble_key");
                    model.blePassword = data.getString("ble_pwd");
                    msg.what = requestType;
                    msg.obj = model;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case HttpRequestKey.GENERATE_ORDER_ID:
                try {
                    JSONObject parseObject = new JSONObject(json);
                    // The order id in data replaces the static tripId that generateOrder sent as
                    // serial_no, so later requests send the new id.
                    BluetoothConfig.tripId = parseObject.getString("data");
                    msg.what = requestType;
                    msg.obj = null;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
        // The handler chooses what to do by msg.what, which equals requestType on the parsed
        // paths.
        mRealBluetooth.getHandler().sendMessage(msg);
    }

    @Override
    public void unSuccessful(final int requestType, final String json) {
        switch (requestType) {
            case HttpRequestKey.GET_DEVICE_INFO_VERIFICATION:
                try {
                    // This case runs on the caller's thread, while the two cases below post to the
                    // UI thread; a null listener means nothing is reported.
                    if (mRealBluetooth.mGattCallback.getListenerInfo().mOnVerficationListenter != null) {
                        JSONObject parseObject = new JSONObject(json);
                        String reason = parseObject.getString("message");
                        final BluetoothErrorInfo errorInfo = new BluetoothErrorInfo();
                        // The server's message text is kept, but a refused verification always
                        // gets APPKEY_OR_PARTNERKEY_IS_ERROR as its code.
                        errorInfo.errorCode = LogMessage.APPKEY_OR_PARTNERKEY_IS_ERROR;
                        errorInfo.errorMessage = reason;
                        mRealBluetooth.mGattCallback.getListenerInfo().mOnVerficationListenter.onVerficationFailed(errorInfo);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case HttpRequestKey.GET_DEVICE_INFO_WITH_OPENLOCK:
                ThreadHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mRealBluetooth.mGattCallback.getListenerInfo().mOnUnlockListener == null) {
                            // A wake-up hears the refusal as the unlock listener would.
                            if (mRealBluetooth.mGattCallback.onWakeUpListener != null) {
                                mRealBluetooth.mGattCallback.onWakeUpListener.wakeUpCallback(LogMessage.SERVER_IS_ERROR, "network is error");
                            }
                            return;
                        }
                        // A fixed text is reported for unlock refusals instead of the server's
                        // reason.
                        mRealBluetooth.mGattCallback.getListenerInfo().mOnUnlockListener.unlockFailed("network is error");
                    }
                });
                break;
            case HttpRequestKey.GET_DEVICE_INFO_WITH_CONNECT:
                ThreadHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mRealBluetooth.mGattCallback.getListenerInfo().mOnConnectListenter == null) {
                            return;
                        }
                        // Unlike the unlock path, this path maps the server's errcode to an SDK
                        // error code.
                        mRealBluetooth.mGattCallback.getListenerInfo().mOnConnectListenter.onConnectFailed(parseResult(json));
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Maps errcode -1 to BIKE_NOT_EXIST and -100 to SERVER_IS_ERROR; any other code leaves
     * errorCode unset. For example, errcode -1 with message x gives BIKE_NOT_EXIST and x. If
     * parsing throws, the partly filled info is still returned.
     */
    private BluetoothErrorInfo parseResult(String json) {
        BluetoothErrorInfo errorInfo = new BluetoothErrorInfo();
        try {
            JSONObject jsonObject = new JSONObject(json);
            int code = jsonObject.getInt("errcode");
            String message = jsonObject.getString("message");
            errorInfo.errorMessage = message;
            if (code == -1) {
                errorInfo.errorCode = LogMessage.BIKE_NOT_EXIST;
            } else if (code == -100) {
                errorInfo.errorCode = LogMessage.SERVER_IS_ERROR;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return errorInfo;
    }

    @Override
    public void onFailed(int requestType, String json) {
        // json is ignored. A failed verification goes to the verification listener; every other
        // failure is reported as GET_DEVICE_INFO_FAILED.
        if (requestType == HttpRequestKey.GET_DEVICE_INFO_VERIFICATION) {
            if (mRealBluetooth.mGattCallback.getListenerInfo().mOnVerficationListenter != null) {
                BluetoothErrorInfo errorInfo = new BluetoothErrorInfo();
                errorInfo.errorCode = LogMessage.SERVER_IS_ERROR;
                errorInfo.errorMessage = "network is error";
                mRealBluetooth.mGattCallback.getListenerInfo().mOnVerficationListenter.onVerficationFailed(errorInfo);
            }
            return;
        }
        // The handler receives this as message code 4, with no object attached.
        mRealBluetooth.getHandler().sendEmptyMessage(HttpRequestKey.GET_DEVICE_INFO_FAILED);
    }

    /**
     * Sends type get_vehicle with both keys and the scanned qrCode; requestType decides which
     * onSuccessful branch handles the reply.
     */
    public void getDeviceInfo(int requestType) {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("t", "get_vehicle");
        map.put("ak", BluetoothConfig.BLUETOOTH_CONFIG.appKey);
        map.put("sk", BluetoothConfig.BLUETOOTH_CONFIG.partnerKey);
        map.put("id", BluetoothConfig.BLUETOOTH_CONFIG.qrCode);
        mRetrofitFactory.getDeviceInfo(map, requestType);
    }

    /**
     * Verification sends only the two keys, with no device id.
     */
    public void verfication(int requestType) {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("t", "verification");
        map.put("ak", BluetoothConfig.BLUETOOTH_CONFIG.appKey);
        map.put("sk", BluetoothConfig.BLUETOOTH_CONFIG.partnerKey);
        mRetrofitFactory.verifyKeys(map, requestType);
    }

    /**
     * serial_no carries the current tripId, and the reply's data then replaces it in onSuccessful.
     */
    public void generateOrder(int requestType) {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("t", "generate_seatcode_lockorder");
        map.put("ak", BluetoothConfig.BLUETOOTH_CONFIG.appKey);
        map.put("client_id", "CLIENT_ID_PLACEHOLDER");
        map.put("serial_no", BluetoothConfig.tripId);
        mRetrofitFactory.generateOrder(map, requestType);
    }

}
