/*
 * Stand-in for the platform's class registry: resolves a class by name on the class path.
 */
package kd.bos.dataentity;

import kd.bos.exception.KDException;

public class TypesContainer {

    @SuppressWarnings("unchecked")
    public static <T> Class<T> getOrRegister(String className) {
        try {
            return (Class<T>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new KDException("class not found: " + className, e);
        }
    }
}
