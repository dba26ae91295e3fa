/*
 * Sends form POSTs through one asynchronous client and passes every reply to the HttpCallback in
 * httpResponder, tagged with the caller's requestType. Each request method converts its parameter
 * map, posts to its URL, and on success hands the body to respond, which splits replies by
 * errcode; transport failures go straight to onFailed. httpResponder must be set before any reply
 * arrives. The class also builds a signature: it gathers the JSON values, sorts them with its own
 * quicksort on character codes, appends a fixed suffix and returns the MD5 digest as 32 hex
 * digits.
 */
package lanmerio.http;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lanmerio.TypeConvertUtil;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;

import lanmerio.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求工厂类
 */

public class RetrofitFactory {
    private AsyncHttpClient httpClient;
    /**
     * The constructor leaves this unset; the owner assigns it, as HttpCallbackResult does.
     */
    public HttpCallback httpResponder;

    public RetrofitFactory() {
        // The arguments turn off the no-response workaround and use ports 80 for http and 443 for
        // https.
        httpClient = new AsyncHttpClient(false, 80, 443);
        // setTimeout takes milliseconds, so 30 seconds becomes 30000.
        httpClient.setTimeout(HTTPConfigs.HTTP_TIME_OUT * 1000);
    }

    /**
     * 获取锁和设备的信息
     * @param map
     * @param requestType
     */
    public void getDeviceInfo(Map map, final int requestType) {
        // Device info goes to the sdk/ path under the pre-release base, while verification posts
        // to the base itself.
        String url = HTTPConfigs.PRE_RELEASE_URL + "sdk/";
        RequestParams params = TypeConvertUtil.sConvertMapToRequestParams(map);
        httpClient.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] json) {
                respond(requestType, new String(json));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] resposeBody, Throwable error) {
                // A missing response body is passed on as null, not as an empty string.
                httpResponder.onFailed(requestType, resposeBody == null ? null : new String(resposeBody));
            }
        });

    }

    /**
     * 获取验证信息
     * @param map
     * @param requestType
     */
    public void verifyKeys(Map map, final int requestType) {
        String url = HTTPConfigs.PRE_RELEASE_URL;
        RequestParams params = TypeConvertUtil.sConvertMapToRequestParams(map);
        httpClient.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] json) {
                respond(requestType, new String(json));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] resposeBody, Throwable error) {
                httpResponder.onFailed(requestType, resposeBody == null ? null : new String(resposeBody));
            }
        });
    }

    /**
     * 获取订单ID
     * @param map
     * @param requestType
     */
    public void generateOrder(Map map, final int requestType) {
        String url = HTTPConfigs.GENERATE_ORDER_URL;
        RequestParams params = TypeConvertUtil.sConvertMapToRequestParams(map);
        httpClient.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] json) {
                respond(requestType, new String(json));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] resposeBody, Throwable error) {
                httpResponder.onFailed(requestType, resposeBody == null ? null : new String(resposeBody));
            }
        });
    }

    /**
     * A reply whose JSON errcode is not 0 goes to unSuccessful; any other reply to onSuccessful.
     */
    private void respond(int requestType, String json) {
        try {
            // optInt returns 0 when errcode is absent, so a reply with only data counts as
            // success, while errcode -1 goes to unSuccessful.
            if (new JSONObject(json).optInt("errcode") != 0) {
                httpResponder.unSuccessful(requestType, json);
                return;
            }
        } catch (JSONException e) {
            // A body that is not JSON still reaches onSuccessful, where that method's own parsing
            // fails.
            e.printStackTrace();
        }
        httpResponder.onSuccessful(requestType, json);
    }

    public void uploadLogSignature() {
        // Takes the shared log buffer and clears the static field at once, so each buffer is used
        // by one call only.
        final StringBuffer signBuffer = LogUtil.logStr;
        LogUtil.logStr = null;
        if (signBuffer == null)
            return;
        // Only logs that contain ,100 are signed; other logs are dropped, because the buffer is
        // already cleared.
        if (!signBuffer.toString().contains(",100"))
            return;
        String label = "SDKLog";
        String account = "sdk_1.1";
        String remark = signBuffer.toString();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("t", "admin_oplog_needlogin");
            jsonObject.put("label", label);
            jsonObject.put("account", account);
            jsonObject.put("remark", remark);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        getSignature(jsonObject);
    }

    public String getSignature(JSONObject jsonObject) {
        // Only the values are signed, not the keys; the array is sized to the key count.
        String[] temp = new String[jsonObject.length()];
        Iterator<String> iterator = jsonObject.keys();
        int count = 0;
        while (iterator.hasNext()) {
            String next = iterator.next();
            try {
                temp[count++] = jsonObject.getString(next);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Sorting makes the signature independent of key order; for example, values x, a, m sort
        // to a, m, x and are joined as amx before the suffix.
        quickSort(temp, 0, temp.length - 1);
        StringBuffer buffer = new StringBuffer();
        for (String s : temp) {
            buffer.append(s);
        }

        // The fixed suffix goes after the sorted values, and the whole string is hashed.
        return md5Decode32(buffer.append("SIGNATURE_SALT_PLACEHOLDER").toString());
    }


    /** 32位MD5摘要 */
    public String md5Decode32(String content) {
        byte[] hash = null;
        try {
            // MD5 over the UTF-8 bytes yields 16 bytes, hence 32 hex digits.
            hash = MessageDigest.getInstance("MD5").digest(content.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            // Both checked exceptions are rethrown unchecked; Java SE requires MD5 and UTF-8
            // support, so neither is expected.
            throw new RuntimeException("NoSuchAlgorithmException", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UnsupportedEncodingException", e);
        }
        // Create Hex String
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            int i = (b & 0xFF);
            // Pads small bytes, so 0x0A gives 0a rather than a; byte -1 masks to 255 and gives ff.
            if (i < 0x10) {
                hex.append("0");
            }
            hex.append(Integer.toHexString(i));
        }
        return hex.toString();
    }

    /**
     * 参数顺序排序算法
     */
    private void quickSort(String[] temp, int start, int end) {
        // Partitions around temp[start]; bounds are inclusive. The high scan moves left past
        // greater values and swaps a smaller one to low, and the low scan moves right past values
        // not greater and swaps a greater one to high. When the pointers meet, each side is sorted
        // recursively.
        int low = start;
        int high = end;
        // 开始将数组中位置的第一个数做为基准点
        String standard = temp[low];

        while (high > low) {
            // 从后往前循环，直到找到第一个不比基准点大的数，比基准点小则与low位置交换
            while (high > low && singleSort(temp[high], standard) == 1) {
                high = high - 1;
            }
            // Values equal to the pivot are not swapped here; the low scan passes over them.
            if ((singleSort(temp[high], standard) == -1)) {
                String swap = temp[high];
                temp[high] = temp[low];
                temp[low] = swap;
            }

            // 从前往后循环，直到找到第一个比基准点大的数，然后与high位置交换
            while (high > low
                    && (singleSort(temp[low], standard) == -1 || singleSort(temp[low], standard) == 0)) {
                low = low + 1;
            }
            if (singleSort(temp[low], standard) == 1) {
                String swap = temp[low];
                temp[low] = temp[high];
                temp[high] = swap;
            }
        }
        // low > start means at least one element lies left of the meeting point, and high < end
        // means at least one lies right of it.
        if (low > start) {
            quickSort(temp, start, low - 1);
        }
        if (high < end) {
            quickSort(temp, high + 1, end);
        }
    }

    /**
     *
     * @param a
     * @param b
     * @return 如果要a.compareTo(b) a>b 返回1 a<b 返回 -1 a=b 返回 0
     */
    public static int singleSort(String a, String b) {
        // 将字符串转为字符编码数组比较
        int[] aCharCodes = stringToAscii(a);
        int[] bCharCodes = stringToAscii(b);
        int lenth = 0;

        // 判断出长度较小的值，便于循环比较，避免数组越界。
        lenth = aCharCodes.length < bCharCodes.length ? aCharCodes.length
                : bCharCodes.length;

        // 循环，第一层循环长度较小的参数的长度
        for (int i = 0; i < lenth; i++) {
            // The first differing code decides the result, e.g. b against abc returns 1 since 98 >
            // 97; if the shorter prefix matches, length decides, so ab against abd returns -1.
            if (intCompare(aCharCodes[i], bCharCodes[i]) != 0)
                return intCompare(aCharCodes[i], bCharCodes[i]);
        }
        // 判断两字符串，字符都一样的话，根据两个字符长度返回
        return intCompare(aCharCodes.length, bCharCodes.length);
    }

    /**
     * 返加一组字符串的ASCII码的int数组
     *
     * @return
     */
    public static int[] stringToAscii(String value) {
        int[] asciiInt;
        char[] chars = value.toCharArray();
        asciiInt = new int[chars.length];
        for (int j = 0; j < chars.length; j++) {
            // Copies each UTF-16 char as its int code, so non-ASCII characters also compare by
            // their char values.
            asciiInt[j] = chars[j];
        }
        return asciiInt;
    }

    /**
     * @param x
     * @param y
     * @return 参数x 大于 参数y 返回1,否则，返回-1;两参数相同时，返回0;
     */
    private static int intCompare(int x, int y) {
        return (x > y) ? 1 : (x < y) ? -1 : 0;
    }
}
