/*
 * Holds proxy connection settings mapped from JSON through the Gson SerializedName keys, with the
 * port kept as text; it is the response type of the HttpAPIs config request.
 */
package ir.prisatra.core;

import com.google.gson.annotations.SerializedName;

public class Config {

    @SerializedName("proxy_addr")
    private String mProxyAddr;

    @SerializedName("proxy_port")
    private String mProxyPort;

    @SerializedName("transport")
    private String mTransport;

    public String getProxyAddr() {
        return mProxyAddr;
    }

    public void setProxyAddr(String proxyAddr) {
        this.mProxyAddr = proxyAddr;
    }

    public String getProxyPort() {
        return mProxyPort;
    }

    public void setProxyPort(String proxyPort) {
        this.mProxyPort = proxyPort;
    }

    public String getTransport() {
        return mTransport;
    }

    public void setTransport(String transport) {
        this.mTransport = transport;
    }
}
