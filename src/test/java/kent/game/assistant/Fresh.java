/*
 * Resets static state between tests by reflection. For each listed class it sets every non-final
 * static field of object or boolean type to null or false. For ActionController it does the same
 * to the instance fields of its one instance. Call it first in setup, before anything reads these
 * classes.
 */
package kent.game.assistant;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import kent.game.assistant.service.ActionController;
import kent.game.assistant.service.accessory.UpdateCH559Firmware;
import kent.game.assistant.service.accessory.UpdateNRFFirmware;
import kent.game.assistant.service.float_window.FloatWindowManager;

/**
 * Robolectric keeps the app's static state from one test to the next, as one process would: each
 * test starts the app afresh with this.
 */
public final class Fresh {
    public static void app() throws Exception {
        GameAssistantApplication.Activity = null;
        clear(FloatWindowManager.class, null);
        clear(UpdateManager.class, null);
        clear(UpdateCH559Firmware.class, null);
        clear(UpdateNRFFirmware.class, null);
        // WelcomeActivity holds the controller itself, so the one controller is emptied.
        clear(ActionController.class, ActionController.getInstance());
    }

    private static void clear(Class<?> type, Object instance) throws Exception {
        // getDeclaredFields covers only the class itself, not its superclasses.
        for (Field field : type.getDeclaredFields()) {
            boolean isStatic = Modifier.isStatic(field.getModifiers());
            // Skipped fields are final fields, primitives other than boolean, and fields of the
            // wrong kind: statics when an instance is given, instance fields when it is null. An
            // int field therefore keeps its value, while a boolean one becomes false.
            if (Modifier.isFinal(field.getModifiers()) || field.getType().isPrimitive() && field.getType() != boolean.class
                    || isStatic == (instance != null)) {
                continue;
            }
            field.setAccessible(true);
            // Object fields become null, so any list or map the class held is dropped rather than
            // emptied.
            field.set(instance, field.getType() == boolean.class ? false : null);
        }
    }
}
