/*
 * Plain holder for three GATT connection settings: the autoConnect flag, transport and PHY. Each
 * has a getter and setter with no checks, and a fresh instance holds false and zeros.
 */
package com.clj.fastble.conn;

public class BleConnectInfo {
    //gatt连接参数
    private boolean autoConnect;
    /**
     * Transport and PHY are kept as raw ints, so any value set comes back unchanged from its
     * getter.
     */
    private int transport;
    private int phy;

    /**
     * 是否执行耗电自动连接(默认为false)
     */
    public boolean isAutoConnect() {
        return autoConnect;
    }

    /**
     * 设置是否执行耗电自动连接(默认为false)
     */
    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    /**
     * 获取gatt连接TRANSPORT参数
     */
    public int getTransport() {
        return transport;
    }

    /**
     * 设置gatt连接TRANSPORT参数
     */
    public void setTransport(int transport) {
        this.transport = transport;
    }

    /**
     * 获取gatt连接PHY参数
     */
    public int getPhy() {
        return phy;
    }

    /**
     * 设置gatt连接PHY参数
     */
    public void setPhy(int phy) {
        this.phy = phy;
    }
}
