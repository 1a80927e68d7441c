/*
 * A static sync hook called when a light channel changes level; its body does nothing.
 */
package org.zenvovel.eink;

public abstract class LightSync {
    public static void sync(LevelController.LevelHost channel) {
    }
}
