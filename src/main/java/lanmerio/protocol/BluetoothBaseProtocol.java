/*
 * Builds the 16-byte plaintext block for a lock command, which BluetoothProtocolManager then
 * sends. Subclasses set command, token, password and optional orderData. getResult packs these
 * fields in that order, while getLoraResult packs the command followed by a 13-byte trip ID
 * decoded from hex. The block is built once and cached in result, so later calls on the same
 * instance return the same array.
 */
package lanmerio.protocol;

import android.util.Log;

import java.nio.ByteBuffer;

public class BluetoothBaseProtocol {
    protected ByteBuffer result;
    protected byte[] command;
    protected byte[] password;
    protected byte[] token;
    protected byte[] orderData;

    /**
     * Cloning keeps later changes to the caller's arrays out of the block; a null argument fails
     * here with NullPointerException.
     */
    public BluetoothBaseProtocol(byte[] command, byte[] token, byte[] password) {
        this.command = command.clone();
        this.password = password.clone();
        this.token = token.clone();
    }


    public byte[] getResult() {

        if (command == null || token == null || password == null) {

            try {
                throw new Exception("wrong bluetooth data");
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        // Unwritten bytes stay zero because ByteBuffer.allocate zero-fills; if command, password,
        // token and orderData together exceed 16 bytes, put throws BufferOverflowException.
        if (result == null) {
            result = ByteBuffer.allocate(16); //AES (128 bits, 16 bytes block)
            // Command Designator
            result.put(command);
            // Password
            result.put(password);
            // Token
            result.put(token);
            if (orderData != null) {
                result.put(orderData);
            }

        }

        if (result.capacity() < 16) {
            //pad with zeros up to 16 bytes
            try {
                result.put(new byte[16 - result.capacity()]);
            } catch (Exception e) {
                Log.d("", "");
            }

        }
        result.flip();

        // Returns the whole 16-byte backing array regardless of position or limit.
        return result.array();
    }

    public byte[] getLoraResult(String tripId) {
        if (command == null || token == null || password == null) {

            try {
                throw new Exception("wrong bluetooth data");
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        // Runs on every call, so a trip ID shorter than 26 characters throws even when the block
        // is already cached.
        byte[] tid = HexString2Bytes(tripId);
        if (result == null) {
            result = ByteBuffer.allocate(16); //AES (128 bits, 16 bytes block)
            // Command Designator
            result.put(command);
            // Trip ID
            result.put(tid);
        }

        if (result.capacity() < 16) {
            //pad with zeros up to 16 bytes
            try {
                result.put(new byte[16 - result.capacity()]);
            } catch (Exception e) {
                Log.d("", "");
            }
        }
        result.flip();

        return result.array();
    }

    // Packs 26 characters into 13 bytes, two characters per byte
    public static byte[] HexString2Bytes(String src){
        byte[] ret = new byte[13];
        byte[] tmp = src.getBytes();
        for(int i=0;i<13;i++){
            int j= i*2;
            // Example: a source starting "1A2B" gives ret[0]=0x1A and ret[1]=0x2B; characters past
            // the 26th are never read.
            ret[i] = uniteBytes(tmp[j],tmp[j+1]);
        }
        return ret;
    }

    public static byte uniteBytes(byte src0, byte src1) {
        // Example: '1' and 'A' give (1<<4)^10 = 0x1A; a non-hex character makes Character.digit
        // return -1, which yields 0xF0 as the high nibble.
        byte _b0 = (byte) Character.digit(src0, 16);

        _b0 = (byte)(_b0 << 4);

        byte _b1 = (byte) Character.digit(src1, 16);

        return (byte)(_b0 ^ _b1);
    }

    // Returns the lower three bytes of the value (big-endian), or null for 0
    public byte[] parseOrderDataToByte(int orderData) {

        // Zero returns null, so getResult appends no order data.
        if (orderData == 0) {
            return null;
        } else {
            byte[] intBuf = new byte[4];
            byte[] tempBuf = new byte[3];

            for (int i = 0; i < 4; i++) {
                // Example: 0x00012345 fills intBuf with 00 01 23 45 and returns 01 23 45; the top
                // byte is dropped, so values above 0xFFFFFF lose it.
                intBuf[i] = (byte) (orderData >> (24 - i * 8));
            }
            System.arraycopy(intBuf, 1, tempBuf, 0, 3);
            return tempBuf;
        }

    }

}
