package com.fenvezo.lunavpn.logic;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.fenvezo.lunavpn.data.VpnProfile;
import com.fenvezo.lunavpn.logic.imc.ImcState;
import com.fenvezo.lunavpn.logic.imc.RemediationInstruction;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the state of the VPN connection for the screens and CharonVpnService, which bind to it.
 * Changes may come from any thread; they take effect on the main thread, where the state is read.
 */
public class VpnStateService extends Service {
    private final List<VpnStateListener> mListeners = new ArrayList<>();
    private final IBinder mBinder = new LocalBinder();
    /**
     * Bound to the main looper, so changes posted from the worker thread are applied on the main
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private State mState = State.DISABLED;
    private ErrorState mError = ErrorState.NO_ERROR;
    private VpnProfile mProfile;
    /**
     * Volatile because it is set and read directly, not through the handler.
     */
    private volatile long mLastConnectionTime;
    private ImcState mImcState = ImcState.UNKNOWN;
    private final List<RemediationInstruction> mRemediationInstructions = new ArrayList<>();

    public enum State {
        DISABLED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        DISCONNECTING_SHOW_REPORT,
    }

    public enum ErrorState {
        NO_ERROR,
        AUTH_FAILED,
        PEER_AUTH_FAILED,
        LOOKUP_FAILED,
        UNREACHABLE,
        CERTIFICATE_UNAVAILABLE,
        GENERIC_ERROR,
        PURCHASE_REQUIRED,
        VIP_EXPIRED,
        ACQUIRE_FAIL,
    }

    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void registerListener(VpnStateListener listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(VpnStateListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Applies the change on the main thread, then tells the listeners, so that each listener
     * sees every state in the order it was set.
     */
    private void notifyListeners(final Runnable change) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                change.run();
                // Iterates over a copy, so a listener may unregister during its callback without
                // breaking the loop.
                for (VpnStateListener listener : new ArrayList<>(mListeners)) {
                    listener.stateChanged();
                }
            }
        });
    }

    /**
     * Returns the state as of the last applied change; a change still queued on the handler is not
     * visible yet.
     */
    public State getState() {
        return mState;
    }

    public ErrorState getErrorState() {
        return mError;
    }

    /**
     * When the tunnel of the current session was established, in epoch milliseconds.
     */
    public long getLastConnectionTime() {
        return mLastConnectionTime;
    }

    public void setLastConnectionTime(long time) {
        mLastConnectionTime = time;
    }

    /**
     * The state changes only when the post runs, so a getState right after this call may still
     * return the old state.
     */
    public void setState(final State state, Context context) {
        notifyListeners(new Runnable() {
            @Override
            public void run() {
                mState = state;
            }
        });
    }

    public void setError(final ErrorState error) {
        notifyListeners(new Runnable() {
            @Override
            public void run() {
                mError = error;
            }
        });
    }

    /**
     * A new attempt with the given profile: the error and the integrity check results of the
     * last one are cleared.
     */
    public void startConnection(final VpnProfile profile) {
        notifyListeners(new Runnable() {
            @Override
            public void run() {
                mProfile = profile;
                // All fields are reset in one runnable, so no listener ever sees the new profile
                // with the old error.
                mError = ErrorState.NO_ERROR;
                mImcState = ImcState.UNKNOWN;
                mRemediationInstructions.clear();
            }
        });
    }

    public void setImcState(final ImcState state) {
        notifyListeners(new Runnable() {
            @Override
            public void run() {
                mImcState = state;
            }
        });
    }

    /**
     * Instructions pile up until the next startConnection clears them.
     */
    public void addRemediationInstruction(final RemediationInstruction instruction) {
        notifyListeners(new Runnable() {
            @Override
            public void run() {
                mRemediationInstructions.add(instruction);
            }
        });
    }
}
