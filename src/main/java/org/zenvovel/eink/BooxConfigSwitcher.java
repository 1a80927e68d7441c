/*
 * Swaps a device configuration object for a separately created local copy and later puts the
 * original back, going only through the injected ConfigAccessor. applyLocalConfig records the
 * current and local objects in two fields that restoreOriginalConfig reads, so calls are meant to
 * pair apply then restore; a second apply while the local object is still current writes nothing.
 * All comparisons are by reference, and each write is read back to confirm it took effect.
 */
package org.zenvovel.eink;

final class BooxConfigSwitcher {
    interface ConfigAccessor {
        Object getCurrentConfig()
                throws IllegalAccessException, java.lang.reflect.InvocationTargetException;
        void setCurrentConfig(Object config)
                throws IllegalAccessException, java.lang.reflect.InvocationTargetException;
        Object createLocalConfig(Object baseConfig)
                throws IllegalAccessException, InstantiationException,
                java.lang.reflect.InvocationTargetException;
    }

    private final ConfigAccessor accessor;
    private Object originalConfig;
    private Object localConfig;

    BooxConfigSwitcher(ConfigAccessor accessor) {
        this.accessor = accessor;
    }

    boolean applyLocalConfig()
            throws IllegalAccessException, InstantiationException,
            java.lang.reflect.InvocationTargetException {
        Object current = accessor.getCurrentConfig();
        // Returns false without writing when the object already in force is the one this instance
        // installed; the null check stops a null current config from matching the unset field.
        if (current == localConfig && current != null) {
            return false;
        }
        Object candidate = accessor.createLocalConfig(current);
        if (candidate == null || candidate == current) {
            throw new IllegalStateException("Expected a separate BOOX configuration");
        }
        // Both fields are set before the write, so if setCurrentConfig throws or is not applied,
        // restoreOriginalConfig still has them to work from.
        originalConfig = current;
        localConfig = candidate;
        accessor.setCurrentConfig(candidate);
        if (accessor.getCurrentConfig() != candidate) {
            throw new IllegalStateException("BOOX did not apply local configuration");
        }
        return true;
    }

    boolean restoreOriginalConfig()
            throws IllegalAccessException, java.lang.reflect.InvocationTargetException {
        if (localConfig == null) {
            return false;
        }
        boolean restored = false;
        // Writes back only while the local object is still current; if something else replaced it,
        // that newer config is left alone and false is returned, but the fields are cleared either
        // way.
        if (accessor.getCurrentConfig() == localConfig) {
            restored = true;
            accessor.setCurrentConfig(originalConfig);
            if (accessor.getCurrentConfig() != originalConfig) {
                throw new IllegalStateException("BOOX did not restore local configuration");
            }
        }
        originalConfig = null;
        localConfig = null;
        return restored;
    }
}
