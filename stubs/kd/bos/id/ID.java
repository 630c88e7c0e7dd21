/* Stand-in for the host platform API: turns a string id into a long id, the same long for the same string. */
package kd.bos.id;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class ID {
    public static long toLongId(String id) {
        return UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits() & Long.MAX_VALUE;
    }
}
