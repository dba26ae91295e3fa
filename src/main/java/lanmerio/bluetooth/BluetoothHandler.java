/*
 * Runs on the looper RealBluetooth supplies (the main looper) and advances RealBluetooth's flows
 * by switching on HttpRequestKey values in msg.what. The verification case stores the message's
 * BluetoothModel as the shared model that RealBluetooth reads. The device-info cases copy the lock
 * credentials and MAC into that model before connecting or ordering. The order case pads the trip
 * id and reconnects. Other keys are ignored.
 */
package lanmerio.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import lanmerio.http.HttpRequestKey;
import lanmerio.model.BluetoothConfig;
import lanmerio.model.BluetoothModel;

public class BluetoothHandler extends Handler {

    /**
     * Null until the verification case runs; RealBluetooth treats null as unverified.
     */
    public BluetoothModel mBluetoothModel;
    private RealBluetooth mRealBluetooth;

    public BluetoothHandler(Looper mainLooper, RealBluetooth mRealBluetooth) {
        super(mainLooper);
        this.mRealBluetooth = mRealBluetooth;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case HttpRequestKey.GENERATE_ORDER_ID:
                // Left-pads with zeros to 26 characters: "123" becomes 23 zeros followed by "123";
                // longer ids are left unchanged.
                StringBuffer sb = new StringBuffer(BluetoothConfig.tripId);
                while (sb.length() < 26) {
                    sb.insert(0, "0");
                }
                BluetoothConfig.tripId = sb.toString();
                // Passing null clears the connect listener, so failures fall through to the unlock
                // or wake-up listener.
                mRealBluetooth.connect(null);
                break;
            case HttpRequestKey.GET_DEVICE_INFO_FAILED:
                mRealBluetooth.getDeviceInfoFailed();
                break;
            case HttpRequestKey.GET_DEVICE_INFO_WITH_CONNECT:
                setBluetoothModel(msg);
                mRealBluetooth.connectDevice();
                break;

            case HttpRequestKey.GET_DEVICE_INFO_WITH_CLOSELOCK:
                setBluetoothModel(msg);

                mRealBluetooth.connect(null);
                break;

            case HttpRequestKey.GET_DEVICE_INFO_WITH_OPENLOCK:
                setBluetoothModel(msg);

                mRealBluetooth.generateOrder();
                break;
            case HttpRequestKey.GET_DEVICE_INFO_VERIFICATION:
                mBluetoothModel = (BluetoothModel) msg.obj;

                if (mRealBluetooth.mGattCallback.getListenerInfo().mOnVerficationListenter != null) {
                    mRealBluetooth.mGattCallback.getListenerInfo().mOnVerficationListenter.onVerficationSuccessful();
                }
                break;

        }
    }

    /**
     * Copies only password, key and MAC into the verified model, keeping its other fields; throws
     * if verification has not stored a model.
     */
    private void setBluetoothModel(Message msg) {
        if (mBluetoothModel == null) {
            throw new RuntimeException("unverfication");
        }
        BluetoothModel model = (BluetoothModel) msg.obj;
        mBluetoothModel.blePassword = model.blePassword;
        mBluetoothModel.bleKey = model.bleKey;
        mBluetoothModel.macAddress = model.macAddress;

    }
}
