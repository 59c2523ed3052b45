// Part of the in-process stand-in vCenter / ESX host agent (see StandInVCenter): its inventory of
// managed objects, the property collector that reads it (retrieveProperties, filters and
// waitForUpdates) and the event and task history collectors over its event and task history.
package standin.vcenter;

import com.vmware.vim25.*;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * One set of property filters serves every caller and outlives logout, where a vCenter property
 * collector's filters belong to the session that made them and end with it.
 */
abstract class StandInCollector {
    final Map<ManagedObjectReference, ManagedObject> objects = new LinkedHashMap<ManagedObjectReference, ManagedObject>();
    final List<Event> events = new ArrayList<Event>();
    private final Map<ManagedObjectReference, Filter> filters = new LinkedHashMap<ManagedObjectReference, Filter>();
    private int ids;
    private int chains;
    private int version;
    private int cancels;
    private int waiting;

    /** A property filter and what it last reported per object. */
    private static final class Filter {
        ManagedObjectReference ref;
        PropertyFilterSpec spec;
        boolean partialUpdates;
        Map<ManagedObjectReference, Map<String, Object>> reported = new LinkedHashMap<ManagedObjectReference, Map<String, Object>>();
    }

    /** A new managed object; a value ending in "-" gets the next id appended. */
    synchronized ManagedObject create(String type, String value) {
        ManagedObject mo = new ManagedObject(this, type, value.endsWith("-") || value.startsWith("group-") ? value + (++ids) : value);
        objects.put(mo.getRef(), mo);
        return mo;
    }

    synchronized ManagedObject get(ManagedObjectReference ref) {
        return ref == null ? null : objects.get(ref);
    }

    synchronized int nextChain() {
        return ++chains;
    }

    /** Wakes waitForUpdates after a change of the inventory. */
    synchronized void changed() {
        notifyAll();
    }

    static ManagedObjectReference[] refs(Object value) {
        if (value instanceof ManagedObjectReference) {
            return new ManagedObjectReference[] { (ManagedObjectReference) value };
        }
        return value instanceof ManagedObjectReference[] ? (ManagedObjectReference[]) value : new ManagedObjectReference[0];
    }

    /** Type test with the inheritance the code relies on (a cluster is a ComputeResource). */
    static boolean isA(String type, String base) {
        // Only these types are known, so types vCenter also has, such as VirtualApp under
        // ResourcePool or StoragePod under Folder, match nothing but their own name here.
        return type.equals(base) || "ComputeResource".equals(base) && "ClusterComputeResource".equals(type)
                || "ManagedEntity".equals(base) && Set.of("Folder", "Datacenter", "ComputeResource", "ClusterComputeResource",
                        "ResourcePool", "HostSystem", "VirtualMachine", "Datastore", "Network").contains(type);
    }

    // ---- property collector ---------------------------------------------------------------------

    public synchronized ObjectContent[] retrieveProperties(ManagedObjectReference _this, PropertyFilterSpec[] specSet)
            throws RuntimeFault {
        List<ObjectContent> contents = new ArrayList<ObjectContent>();
        for (Map.Entry<ManagedObject, Set<String>> e : collect(specSet).entrySet()) {
            List<DynamicProperty> props = new ArrayList<DynamicProperty>();
            for (String path : e.getValue()) {
                Object value = e.getKey().get(path);
                if (value != null) {
                    DynamicProperty prop = new DynamicProperty();
                    prop.setName(path);
                    prop.setVal(wire(value));
                    props.add(prop);
                }
            }
            ObjectContent content = new ObjectContent();
            content.setObj(e.getKey().getRef());
            content.setPropSet(props.toArray(new DynamicProperty[0]));
            contents.add(content);
        }
        return contents.toArray(new ObjectContent[0]);
    }

    /**
     * The objects the specs select, each with the union of the paths its type is asked for. An
     * object reached through a TraversalSpec with skip set is walked on but not reported.
     */
    private Map<ManagedObject, Set<String>> collect(PropertyFilterSpec[] specSet) throws RuntimeFault {
        Map<ManagedObject, Set<String>> result = new LinkedHashMap<ManagedObject, Set<String>>();
        for (PropertyFilterSpec spec : specSet) {
            Map<String, TraversalSpec> named = new HashMap<String, TraversalSpec>();
            Set<ManagedObject> found = new LinkedHashSet<ManagedObject>();
            Set<String> visited = new HashSet<String>();
            for (ObjectSpec os : spec.getObjectSet()) {
                index(os.getSelectSet(), named);
            }
            for (ObjectSpec os : spec.getObjectSet()) {
                ManagedObject start = get(os.getObj());
                if (start == null) {
                    // A plain RuntimeFault here, where vCenter throws ManagedObjectNotFound, a
                    // RuntimeFault subtype, for an object that is gone or unknown.
                    RuntimeFault fault = new RuntimeFault();
                    fault.setFaultString("The object has already been deleted or has not been completely created");
                    throw fault;
                }
                if (!Boolean.TRUE.equals(os.getSkip())) {
                    found.add(start);
                }
                walk(start, os.getSelectSet(), named, found, visited);
            }
            for (ManagedObject mo : found) {
                for (PropertySpec ps : spec.getPropSet()) {
                    if (isA(mo.getType(), ps.getType())) {
                        Set<String> paths = result.computeIfAbsent(mo, k -> new LinkedHashSet<String>());
                        if (Boolean.TRUE.equals(ps.getAll())) {
                            paths.addAll(mo.props.keySet());
                        }
                        if (ps.getPathSet() != null) {
                            paths.addAll(Arrays.asList(ps.getPathSet()));
                        }
                    }
                }
            }
        }
        return result;
    }

    private static void index(SelectionSpec[] selectSet, Map<String, TraversalSpec> named) {
        for (SelectionSpec s : selectSet == null ? new SelectionSpec[0] : selectSet) {
            if (s instanceof TraversalSpec && (s.getName() == null || named.putIfAbsent(s.getName(), (TraversalSpec) s) == null)) {
                index(((TraversalSpec) s).getSelectSet(), named);
            }
        }
    }

    private void walk(ManagedObject mo, SelectionSpec[] selectSet, Map<String, TraversalSpec> named, Set<ManagedObject> found,
            Set<String> visited) {
        for (SelectionSpec s : selectSet == null ? new SelectionSpec[0] : selectSet) {
            TraversalSpec ts = s instanceof TraversalSpec ? (TraversalSpec) s : named.get(s.getName());
            if (ts == null || !isA(mo.getType(), ts.getType()) || !visited.add(mo.getRef().get_value() + "/" + System.identityHashCode(ts))) {
                continue;
            }
            for (ManagedObjectReference ref : refs(mo.get(ts.getPath()))) {
                ManagedObject target = get(ref);
                if (target != null) {
                    if (!Boolean.TRUE.equals(ts.getSkip())) {
                        found.add(target);
                    }
                    walk(target, ts.getSelectSet(), named, found, visited);
                }
            }
        }
    }

    /** Arrays go out wrapped in their ArrayOf type, as on the wire. */
    static Object wire(Object value) {
        Class<?> type = value.getClass();
        if (!type.isArray() || type.getComponentType().isPrimitive()) {
            return value;
        }
        try {
            String name = type.getComponentType().getSimpleName();
            Object wrapper = Class.forName("com.vmware.vim25.ArrayOf" + name).getDeclaredConstructor().newInstance();
            wrapper.getClass().getMethod("set" + name, type).invoke(wrapper, value);
            return wrapper;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no ArrayOf type for " + type, e);
        }
    }

    public synchronized ManagedObjectReference createFilter(ManagedObjectReference _this, PropertyFilterSpec spec,
            boolean partialUpdates) {
        Filter filter = new Filter();
        filter.ref = create("PropertyFilter", "filter-").getRef();
        filter.spec = spec;
        filter.partialUpdates = partialUpdates;
        filters.put(filter.ref, filter);
        return filter.ref;
    }

    public synchronized void destroyPropertyFilter(ManagedObjectReference _this) {
        filters.remove(_this);
        objects.remove(_this);
    }

    /**
     * Blocks until a filter's objects change (the first call for a filter reports them all as
     * entering) or until cancelWaitForUpdates, which makes it throw RequestCanceled.
     */
    public synchronized UpdateSet waitForUpdates(ManagedObjectReference _this, String version) throws RuntimeFault {
        // The version argument is ignored: each call reports what changed since this filter's
        // previous report, whoever received it, where vCenter reports changes since the version
        // passed in, so a repeated or empty version never brings back the full initial set here.
        int cancel = cancels;
        while (true) {
            if (cancel != cancels) {
                throw new RequestCanceled();
            }
            List<PropertyFilterUpdate> updates = new ArrayList<PropertyFilterUpdate>();
            for (Filter filter : filters.values()) {
                PropertyFilterUpdate update = update(filter);
                if (update != null) {
                    updates.add(update);
                }
            }
            if (!updates.isEmpty()) {
                UpdateSet set = new UpdateSet();
                set.setVersion(String.valueOf(++this.version));
                set.setFilterSet(updates.toArray(new PropertyFilterUpdate[0]));
                return set;
            }
            try {
                waiting++;
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RequestCanceled();
            } finally {
                waiting--;
            }
        }
    }

    /** Whether a caller is blocked in waitForUpdates, i.e. has seen every change so far. */
    public synchronized boolean isWaitedOn() {
        return waiting > 0;
    }

    /**
     * Cancels every waitForUpdates call blocked at that moment, where vCenter cancels only the
     * calling session's wait.
     */
    public synchronized void cancelWaitForUpdates(ManagedObjectReference _this) {
        cancels++;
        notifyAll();
    }

    private PropertyFilterUpdate update(Filter filter) throws RuntimeFault {
        Map<ManagedObjectReference, Map<String, Object>> now = new LinkedHashMap<ManagedObjectReference, Map<String, Object>>();
        for (Map.Entry<ManagedObject, Set<String>> e : collect(new PropertyFilterSpec[] { filter.spec }).entrySet()) {
            Map<String, Object> values = new LinkedHashMap<String, Object>();
            for (String path : e.getValue()) {
                values.put(path, e.getKey().get(path));
            }
            now.put(e.getKey().getRef(), values);
        }
        List<ObjectUpdate> objectUpdates = new ArrayList<ObjectUpdate>();
        for (Map.Entry<ManagedObjectReference, Map<String, Object>> e : now.entrySet()) {
            Map<String, Object> before = filter.reported.get(e.getKey());
            List<PropertyChange> changes = new ArrayList<PropertyChange>();
            for (Map.Entry<String, Object> p : e.getValue().entrySet()) {
                Object old = before == null ? null : before.get(p.getKey());
                Object val = p.getValue();
                if (before != null && same(old, val) || before == null && val == null) {
                    continue;
                }
                if (val == null) {
                    changes.add(change(p.getKey(), PropertyChangeOp.remove, null));
                } else if (before != null && filter.partialUpdates && old != null && old.getClass().isArray() && val.getClass().isArray()) {
                    List<Object> seen = Arrays.asList((Object[]) old);
                    for (int i = 0; i < Array.getLength(val); i++) {
                        if (seen.stream().noneMatch(Predicate.isEqual(Array.get(val, i)))) {
                            changes.add(change(p.getKey(), PropertyChangeOp.add, Array.get(val, i)));
                        }
                    }
                } else {
                    changes.add(change(p.getKey(), PropertyChangeOp.assign, wire(val)));
                }
            }
            if (before == null || !changes.isEmpty()) {
                objectUpdates.add(objectUpdate(e.getKey(), before == null ? ObjectUpdateKind.enter : ObjectUpdateKind.modify, changes));
            }
        }
        for (ManagedObjectReference gone : filter.reported.keySet()) {
            if (!now.containsKey(gone)) {
                objectUpdates.add(objectUpdate(gone, ObjectUpdateKind.leave, new ArrayList<PropertyChange>()));
            }
        }
        filter.reported = now;
        if (objectUpdates.isEmpty()) {
            return null;
        }
        PropertyFilterUpdate update = new PropertyFilterUpdate();
        update.setFilter(filter.ref);
        update.setObjectSet(objectUpdates.toArray(new ObjectUpdate[0]));
        return update;
    }

    private static boolean same(Object a, Object b) {
        return a instanceof Object[] && b instanceof Object[] ? Arrays.equals((Object[]) a, (Object[]) b) : Objects.equals(a, b);
    }

    private static PropertyChange change(String name, PropertyChangeOp op, Object val) {
        PropertyChange change = new PropertyChange();
        change.setName(name);
        change.setOp(op);
        change.setVal(val);
        return change;
    }

    private static ObjectUpdate objectUpdate(ManagedObjectReference obj, ObjectUpdateKind kind, List<PropertyChange> changes) {
        ObjectUpdate update = new ObjectUpdate();
        update.setObj(obj);
        update.setKind(kind);
        update.setChangeSet(changes.toArray(new PropertyChange[0]));
        return update;
    }

    // ---- history collectors ---------------------------------------------------------------------

    /** The entity and the entities above it: parents, and for a VM its host and resource pool too. */
    private Set<ManagedObjectReference> lineage(ManagedObjectReference entity) {
        Set<ManagedObjectReference> lineage = new LinkedHashSet<ManagedObjectReference>();
        List<ManagedObjectReference> todo = new ArrayList<ManagedObjectReference>(List.of(entity));
        while (!todo.isEmpty()) {
            ManagedObject mo = get(todo.remove(0));
            if (mo != null && lineage.add(mo.getRef())) {
                for (String path : new String[] { "parent", "runtime.host", "resourcePool" }) {
                    if (mo.get(path) instanceof ManagedObjectReference) {
                        todo.add((ManagedObjectReference) mo.get(path));
                    }
                }
            }
        }
        return lineage;
    }

    /** Whether something about the given entities (none: the root folder) is about entity, itself or below. */
    private boolean about(List<ManagedObjectReference> subjects, ManagedObjectReference entity, boolean recursive) {
        for (ManagedObjectReference subject : subjects) {
            if (subject.equals(entity) || recursive && lineage(subject).contains(entity)) {
                return true;
            }
        }
        return subjects.isEmpty() && (recursive || objects.values().iterator().next().getRef().equals(entity));
    }

    private ManagedObject collector(String type, int[] pageSize, Supplier<Object> page) {
        ManagedObject collector = create(type, "session[stand-in]" + type + "-");
        return collector.set("latestPage", page).set("pageSize", pageSize);
    }

    private static <T> T[] latest(List<T> items, int[] pageSize, T[] type) {
        return items.subList(Math.max(0, items.size() - pageSize[0]), items.size()).toArray(type);
    }

    /**
     * Only filter.entity and the end of filter.time are applied, while the begin time, event
     * types, chain, user and category of EventFilterSpec are ignored; recursion all follows the
     * lineage and children acts as self, where vCenter also takes the entity's direct children.
     */
    public synchronized ManagedObjectReference createCollectorForEvents(ManagedObjectReference _this, EventFilterSpec filter) {
        int[] pageSize = { 10 };
        return collector("EventHistoryCollector", pageSize, () -> {
            List<Event> page = new ArrayList<Event>();
            for (Event event : events) {
                List<ManagedObjectReference> subjects = new ArrayList<ManagedObjectReference>();
                if (event.getVm() != null) {
                    subjects.add(event.getVm().getVm());
                }
                if (event.getHost() != null) {
                    subjects.add(event.getHost().getHost());
                }
                EventFilterSpecByEntity by = filter.getEntity();
                if ((by == null || about(subjects, by.getEntity(), by.getRecursion() == EventFilterSpecRecursionOption.all))
                        && (filter.getTime() == null || filter.getTime().getEndTime() == null
                                || !event.getCreatedTime().after(filter.getTime().getEndTime()))) {
                    page.add(event);
                }
            }
            return latest(page, pageSize, new Event[0]);
        }).getRef();
    }

    /**
     * Only filter.entity and the end of filter.time are applied, while the other TaskFilterSpec
     * fields, such as state, user and begin time, are ignored; every recursion but self acts as
     * all, so children also matches entities further down, unlike vCenter.
     */
    public synchronized ManagedObjectReference createCollectorForTasks(ManagedObjectReference _this, TaskFilterSpec filter) {
        int[] pageSize = { 10 };
        return collector("TaskHistoryCollector", pageSize, () -> {
            List<TaskInfo> page = new ArrayList<TaskInfo>();
            for (ManagedObject task : objects.values()) {
                if ("Task".equals(task.getType())) {
                    TaskInfo info = (TaskInfo) task.get("info");
                    TaskFilterSpecByEntity by = filter.getEntity();
                    Calendar end = filter.getTime() == null ? null : filter.getTime().getEndTime();
                    if ((by == null || about(List.of((ManagedObjectReference) task.get("entity")), by.getEntity(),
                            !"self".equals(String.valueOf(by.getRecursion())))) && (end == null || !info.getQueueTime().after(end))) {
                        page.add(info);
                    }
                }
            }
            return latest(page, pageSize, new TaskInfo[0]);
        }).getRef();
    }

    public synchronized void setCollectorPageSize(ManagedObjectReference _this, int maxCount) {
        ((int[]) get(_this).get("pageSize"))[0] = maxCount;
    }

    public synchronized void destroyCollector(ManagedObjectReference _this) {
        if (_this != null) {
            objects.remove(_this);
        }
    }
}
