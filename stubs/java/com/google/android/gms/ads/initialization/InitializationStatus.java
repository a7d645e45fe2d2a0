/*
 * Stand-in for the ads SDK's initialization status type (the SDK is not served by the registry).
 */
package com.google.android.gms.ads.initialization;

/**
 * Unlike the SDK's interface, this one has no getAdapterStatusMap.
 */
public interface InitializationStatus {
}
