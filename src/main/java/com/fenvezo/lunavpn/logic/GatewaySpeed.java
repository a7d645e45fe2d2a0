/*
 * Pairs a server node with its measured speed and a relay flag. Sorting a list of these puts the
 * highest speed first, because compareTo compares the other's speed to this one's.
 */
package com.fenvezo.lunavpn.logic;

import app.model.ServerNode;

/**
 * A gateway with its measured speed; the natural order puts the fastest first.
 */
public class GatewaySpeed implements Comparable<GatewaySpeed> {
    private ServerNode gatewayVo;
    private long speed;
    private boolean relay;

    public ServerNode getGatewayVo() {
        return gatewayVo;
    }

    public void setGatewayVo(ServerNode gatewayVo) {
        this.gatewayVo = gatewayVo;
    }

    public long getSpeed() {
        return speed;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }

    public boolean isRelay() {
        return relay;
    }

    public void setRelay(boolean relay) {
        this.relay = relay;
    }

    @Override
    public int compareTo(GatewaySpeed other) {
        // Arguments reversed for descending order: this 300 and other 120 give Long.compare(120,
        // 300) = -1, so 300 comes first; Long.compare avoids the overflow a subtraction could hit.
        return Long.compare(other.speed, this.speed);
    }
}
