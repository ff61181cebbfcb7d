/*
 * Stand-in for the platform's short unique id: 16 characters taken from a random UUID.
 */
package kd.bos.dataentity.utils;

import java.util.UUID;

public class Uuid16 {

    public static String create() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }
}
