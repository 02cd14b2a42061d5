/*
 * Turns hardware gamepad keys and remote-control keys into bound actions. A key is mapped to a
 * gamepad code and the binding for that code is looked up. The binding's BindingEvent is filled
 * with its target and a GpEvent, and the built event is sent through redispatchEvent. The class
 * also recognises the menu key and volume keys for callers.
 */
package com.talsavia.ptsdk.core.input;

import android.view.KeyEvent;
import android.view.View;

import com.talsavia.ptsdk.core.BindingTable;
import com.talsavia.ptsdk.core.KeyBinding;
import com.talsavia.ptsdk.core.control.BindingEvent;
import com.talsavia.ptsdk.core.menu.MenuManager;
import com.talsavia.ptsdk.core.event.GpEvent;
import com.talsavia.ptsdk.core.event.TranslatedEvent;
import com.talsavia.ptsdk.core.input2.GamepadDevice;
import com.talsavia.ptsdk.util.Logger;

public class KeyEventTranslator extends BaseEventTranslator {

    private BindingTable keyBindings = BindingTable.getInstance();

    public boolean translateKeyEvent(GamepadDevice dev, KeyEvent keyEvent) {
        Logger.d("KeyEventTranslator","Start to translate key event: " + keyEvent.getKeyCode() + ", event="+keyEvent.getAction());
        TranslatedEvent te = null;
        // A result of -1 means the key has no gamepad code, and nothing is dispatched.
        int gpCode = gpMapper.mapKey(keyEvent);
        
        if (gpCode != -1) {
        	KeyBinding binding = keyBindings.getBinding(gpCode);
        	if (binding != null) {
	        	// The BindingEvent belongs to the binding and is reused, so target and gpEvent are
	        	// overwritten on every call before build.
	        	BindingEvent bevent = binding.event;
	        	bevent.target = binding.target;
	        	bevent.gpEvent = GpEvent.create(gpCode, keyEvent.getAction(), keyEvent.getEventTime());
	        	te = bevent.build();
	            redispatchEvent(te);
        	}
        }
        // Always returns true, so the caller treats every key as consumed, whether bound or not.
        return true;
    }

    public boolean handleMenuKey(KeyEvent event) {
        boolean ret = false;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MENU:
                // Both the down and the up of the menu key are consumed, but only the down shows
                // the menu.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    MenuManager.getInstance().setVisible(View.VISIBLE);
                }
                ret = true;
                break;
            default:
            	break;
        }
        return ret;
    }

    public boolean isVolumeKey(KeyEvent keyEvent) {
        return (keyEvent.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN || keyEvent.getKeyCode() == KeyEvent.KEYCODE_VOLUME_MUTE || keyEvent.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP);
    }

    public boolean translateRemoteKey(KeyEvent keyEvent) {
        Logger.d("KeyEventTranslator","Start to translate RemoteController key event: " + keyEvent.getKeyCode() + ", event=" + keyEvent.getAction());
        boolean ret = true;
        TranslatedEvent te = null;
        // Back and Escape map to gamepad code 4, every other remote key to 96
        int gpCode = 96;
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK
                || keyEvent.getKeyCode() == KeyEvent.KEYCODE_ESCAPE)
            gpCode = 4;

        KeyBinding binding = keyBindings.getBinding(gpCode);
        if (binding != null) {
	        BindingEvent bevent = binding.event;
	        bevent.target = binding.target;
	        bevent.gpEvent = GpEvent.create(gpCode, keyEvent.getAction(), keyEvent.getEventTime());
	        te = bevent.build();
	        redispatchEvent(te);
        }
        return ret;
    }
}
