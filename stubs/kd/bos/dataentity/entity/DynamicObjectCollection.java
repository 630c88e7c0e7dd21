/* Stand-in for the host platform API: the rows of an entry or multi-value field. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
