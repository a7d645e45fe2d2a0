/*
 * Plain holder filled in before a connection starts; every field but the type starts null. The
 * type is fixed to IKEv2 with EAP, so every profile reports the same VpnType. The port is an
 * Integer so that an unset port stays distinct from any number.
 */
package com.fenvezo.lunavpn.data;

/**
 * What the worker thread needs to start one connection.
 */
public class VpnProfile {
    private String mName, mGateway, mUsername, mPassword, mCertificate;
    private Integer mPort;
    private final VpnType mVpnType = VpnType.IKEV2_EAP;

    public enum VpnType {
        IKEV2_EAP("ikev2-eap");

        /**
         * The text form of the type.
         */
        private final String mIdentifier;

        VpnType(String identifier) {
            mIdentifier = identifier;
        }

        public String getIdentifier() {
            return mIdentifier;
        }
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getGateway() {
        return mGateway;
    }

    public void setGateway(String gateway) {
        this.mGateway = gateway;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        this.mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        this.mPassword = password;
    }

    public String getCertificate() {
        return mCertificate;
    }

    public void setCertificate(String certificate) {
        this.mCertificate = certificate;
    }

    public Integer getPort() {
        return mPort;
    }

    public void setPort(Integer port) {
        this.mPort = port;
    }

    public VpnType getVpnType() {
        return mVpnType;
    }
}
