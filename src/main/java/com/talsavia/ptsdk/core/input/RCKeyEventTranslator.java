/*
 * Translates key codes received from a remote controller. In emulator run mode the code is looked
 * up in the binding table, and the bound event is built with the current uptime; unbound codes are
 * dropped. In any other mode a plain type 1 key event is created from device, code and action and
 * routed as is. True is always returned.
 */
package com.talsavia.ptsdk.core.input;

import android.os.SystemClock;

import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.core.BindingTable;
import com.talsavia.ptsdk.core.EventFactory;
import com.talsavia.ptsdk.core.KeyBinding;
import com.talsavia.ptsdk.core.control.BindingEvent;
import com.talsavia.ptsdk.core.event.GpEvent;
import com.talsavia.ptsdk.core.event.TranslatedEvent;
import com.talsavia.ptsdk.util.Logger;

public class RCKeyEventTranslator extends BaseEventTranslator {

    private BindingTable keyBindings = BindingTable.getInstance();

    public boolean translateRcKey(int dev, int keycode, int action) {
        Logger.d("RCKeyEventTranslator","Start to translate gpcode=" + keycode + ", event=" + action);
        TranslatedEvent te = null;

        if (AppConfig.runMode == AppConfig.modeEmu) {
            KeyBinding binding = keyBindings.getBinding(keycode);
            if (binding == null) {
                return true;
            }
            BindingEvent bevent = binding.event;
            bevent.target = binding.target;
            bevent.gpEvent = GpEvent.create(keycode, action, SystemClock.uptimeMillis());
            te = bevent.build();
        } else {
            te = new TranslatedEvent(1, null, EventFactory.createKey(dev,
                    keycode, action));
        }
        redispatchEvent(te);
        return true;
    }
}
