/*
 * Adapts PhoneStateListener to a small callback interface. Each call-state change goes to the
 * registered listener, if one is set, and then to the superclass.
 */
package com.lg.flutter_installapk_plugin;

import android.telephony.PhoneStateListener;

public class PhoneCallLisenter extends PhoneStateListener {
    public interface CallStateListenter {
        public void onCallStateChanged(int state, String incomingNumber);
    }

    /**
     * Null until setListenter is called. A replacement takes effect from the next state change.
     */
    private CallStateListenter listenter;

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        if (listenter!=null) {
            listenter.onCallStateChanged(state, incomingNumber);
        }
        super.onCallStateChanged(state, incomingNumber);
    }

    public void setListenter(CallStateListenter listenter) {
        this.listenter = listenter;
    }
}
