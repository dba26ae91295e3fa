/*
 * Checks that HexString2Bytes turns each pair of hex digits into one byte: 26 digits give 13
 * bytes, and "0a" becomes 0x0a.
 */
package lanmerio.protocol;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class BluetoothBaseProtocolTest {
    @Test
    public void packsTheTripIdsHexDigitsTwoToAByte() {
        assertArrayEquals(new byte[]{0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xab, (byte) 0xcd, (byte) 0xef,
                0x0a, (byte) 0xbc, (byte) 0xde, (byte) 0xf0, 0x12},
                BluetoothBaseProtocol.HexString2Bytes("0123456789abcdef0abcdef012"));
    }
}
