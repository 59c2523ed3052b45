// Part of the in-process stand-in vCenter / ESX host agent (see StandInVCenter): one managed object
// of its inventory, its properties kept as a tree of maps whose leaves are values or vim25 beans.
// A property path ("summary.config.name", "child[\"host/vim\"].config") is read through the maps
// and, below them, through the beans' getters by reflection.
package standin.vcenter;

import com.vmware.vim25.ManagedObjectReference;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ManagedObject {
    private static final Pattern STEP = Pattern.compile("\\.?([A-Za-z_][A-Za-z0-9_]*)(?:\\[\"([^\"]*)\"\\])?");

    private final ManagedObjectReference ref = new ManagedObjectReference();
    private final Object owner;
    final Map<String, Object> props = new LinkedHashMap<String, Object>();

    ManagedObject(Object owner, String type, String value) {
        this.owner = owner;
        ref.setType(type);
        ref.set_value(value);
    }

    public ManagedObjectReference getRef() {
        return ref;
    }

    public String getType() {
        return ref.getType();
    }

    /**
     * Sets the property at a dotted path, making the maps on the way, and wakes the property
     * collector's waiters. A Supplier is read on each access.
     */
    @SuppressWarnings("unchecked")
    public ManagedObject set(String path, Object value) {
        synchronized (owner) {
            put(path, value);
            owner.notifyAll();
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    private void put(String path, Object value) {
        Map<String, Object> map = props;
        String[] names = path.split("\\.");
        for (int i = 0; i < names.length - 1; i++) {
            Object next = map.get(names[i]);
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                map.put(names[i], next);
            }
            map = (Map<String, Object>) next;
        }
        map.put(names[names.length - 1], value);
    }

    /** Appends an element to the typed array at a path (made on first use). */
    @SuppressWarnings("unchecked")
    public <T> T add(String path, Class<T> type, T element) {
        synchronized (owner) {
            return append(path, type, element);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T append(String path, Class<T> type, T element) {
        T[] old = (T[]) read(path);
        T[] now = (T[]) Array.newInstance(type, old == null ? 1 : old.length + 1);
        if (old != null) {
            System.arraycopy(old, 0, now, 0, old.length);
        }
        now[now.length - 1] = element;
        put(path, now);
        owner.notifyAll();
        return element;
    }

    /** Reads a property path; null when any step is unset. */
    public Object get(String path) {
        synchronized (owner) {
            return read(path);
        }
    }

    private Object read(String path) {
        Object cur = props;
        Matcher m = STEP.matcher(path);
        int end = 0;
        while (cur != null && end < path.length() && m.find(end) && m.start() == end) {
            cur = step(value(cur), m.group(1));
            if (m.group(2) != null) {
                cur = keyed(value(cur), m.group(2));
            }
            end = m.end();
        }
        // A path that does not parse to its end, or that names a property neither the maps nor the
        // beans have, gives null here, where a vCenter property collector answers a path its type
        // lacks with an InvalidProperty fault.
        return end == path.length() ? value(cur) : null;
    }

    private static Object value(Object o) {
        return o instanceof Supplier ? ((Supplier<?>) o).get() : o;
    }

    private static Object step(Object cur, String name) {
        if (cur == null) {
            return null;
        }
        if (cur instanceof Map) {
            return ((Map<?, ?>) cur).get(name);
        }
        String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (String prefix : new String[] { "get", "is" }) {
            try {
                Method getter = cur.getClass().getMethod(prefix + cap);
                return getter.invoke(cur);
            } catch (NoSuchMethodException e) {
                // try the next form
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    private static Object keyed(Object array, String key) {
        if (array != null && array.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(array); i++) {
                Object element = Array.get(array, i);
                Object k = step(element, "key");
                if (k != null && key.equals(k.toString())) {
                    return element;
                }
            }
        }
        return null;
    }
}
