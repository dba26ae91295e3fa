package lanmerio.http;

/**
 * requestType is an HttpRequestKey value, and implementations switch on it to choose how json is
 * parsed.
 */
public interface HttpCallback {
    /**
     * 请求成功
     * @param requestType 请求类型
     * @param json 服务器返回的字符串
     */
    void onSuccessful(int requestType, String json);
    /**
     * 请求失败
     * @param requestType 请求类型
     * @param json 服务器返回的字符串
     */
    void unSuccessful(int requestType, String json);
    /**
     * 请求失败
     * @param requestType 请求类型
     * @param json 服务器返回的字符串
     */
    void onFailed(int requestType, String json);

}
