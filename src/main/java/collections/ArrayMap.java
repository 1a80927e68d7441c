/*
 * Stores a map in one Object array of alternating keys and values: each key sits at an even index
 * with its value in the next slot, in insertion order. Lookups scan the key slots linearly, and
 * adding or removing a key reallocates the array. A null array and a zero-length array both mean
 * empty, and null keys and values are rejected. keySet and values return unmodifiable copies,
 * while the entries from entrySet read and write the live array.
 */
package collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ArrayMap implements Map {

    /**
     * Its length is twice the number of mappings; it is null after clear or after removing the
     * last pair.
     */
    private Object[] entries;
    
    /**
     * Steps by two from index 0 so only key slots are compared. A null key returns -1, so get and
     * containsKey give null and false for it instead of throwing.
     */
    private int indexOfKey(Object key) {
        if (this.isEmpty() || null == key)
            return -1;
        
        for (int i = 0; i < entries.length;) {
            if (key.equals(entries[i])) 
                return i;
            else 
                i += 2;
        }
        
        return -1;
    }
    
    private int indexOfValue(Object value) {
        if (this.isEmpty() || null == value)
            return -1;
        
        // Starts at 1 so only value slots are visited.
        for (int i = 1; i < entries.length;) {
            if (value.equals(entries[i])) 
                return i;
            else 
                i += 2;
        }
        
        return -1;
    }
    
    @Override
    public void clear() {
        this.entries = null;
    }

    @Override
    public boolean containsKey(Object key) {
        return indexOfKey(key) >= 0;
    }

    @Override
    public boolean containsValue(Object value) {
        return indexOfValue(value) >= 0;
    }

    @Override
    public Set entrySet() {
        if (this.isEmpty())
            return Collections.EMPTY_SET;
        
        Set result = new LinkedHashSet();
        for (int i = 0; i < entries.length; i += 2) {
            result.add(new ArrayMapEntry(i));
        }
        return Collections.unmodifiableSet(result);
    }

    @Override
    public Object get(Object key) {
        int index = this.indexOfKey(key);
        if (index < 0)
            return null;
        else
            return entries[index + 1];
    }

    @Override
    public boolean isEmpty() {
        return entries == null || entries.length == 0;
    }

    @Override
    public Set keySet() {
        if (this.isEmpty())
            return Collections.EMPTY_SET;
        
        Set result = new LinkedHashSet();
        for (int i = 0; i < entries.length; i += 2) {
            result.add(entries[i]);
        }
        
        return Collections.unmodifiableSet(result);
    }

    /**
     * Example: with {a,1}, put(b,2) grows the array to {a,1,b,2} and returns null; put(a,3) then
     * overwrites slot 1 in place and returns the old 1.
     */
    @Override
    public Object put(Object key, Object value) {
        if (key == null || value == null)
            throw new NullPointerException("Key or value must not be null.");
        
        if (entries == null) {
            entries = new Object[]{key, value};
            return null;
        } else {
            int index = this.indexOfKey(key);
            if (index < 0) {
                Object[] newEntries = new Object[entries.length + 2];
                System.arraycopy(entries, 0, newEntries, 0, entries.length);
                newEntries[entries.length] = key;
                newEntries[entries.length + 1] = value;
                entries = newEntries;
                return null;
            } else {
                Object result = entries[index + 1];
                entries[index + 1] = value;
                return result;
            }
        }
    }
    
    @Override
    final public void putAll(Map mapping) {
        if (entries == null || entries.length == 0) {
            // Sized exactly, since a Map argument cannot repeat keys.
            Object[] newEntries = new Object[mapping.size() << 1];
            int i = 0;
            for (Object o : mapping.entrySet()) {
                Map.Entry e = (Map.Entry)o;
                if (e.getKey() == null || e.getValue() == null)
                    throw new NullPointerException("Key or value must not be null.");
                newEntries[i++] = e.getKey();
                newEntries[i++] = e.getValue();
            }
            entries = newEntries;
        } else {
            int index;
            // Allocated for the worst case where every key is new. Keys already present are
            // overwritten in the copied prefix, new ones are appended, and the array is then
            // trimmed. For example, {a,1} plus {a,2, b,3} gives length 6, with a's value set at
            // slot 1 and b at slots 2 and 3, trimmed to 4.
            Object[] newEntries = new Object[entries.length + (mapping.size() << 1)];
            System.arraycopy(entries, 0, newEntries, 0, entries.length);
            int i = entries.length;
            for (Object o : mapping.entrySet()) {
                Map.Entry e = (Map.Entry)o;
                if (e.getKey() == null || e.getValue() == null)
                    throw new NullPointerException("Key or value must not be null.");
                // indexOfKey searches the old array, whose indices stay valid in the copied
                // prefix.
                if ((index = this.indexOfKey(e.getKey())) >= 0)
                    newEntries[index + 1] = e.getValue();
                else {
                    newEntries[i++] = e.getKey();
                    newEntries[i++] = e.getValue();
                }
            }
            if (i < newEntries.length) {
                Object[] tmp = new Object[i];
                System.arraycopy(newEntries, 0, tmp, 0, i);
                newEntries = tmp;
            }
            entries = newEntries;
        }
    }
    
    @Override
    public Object remove(Object key) {
        int index = this.indexOfKey(key);
        if (index < 0)
            return null;
        else {
            Object result = entries[index + 1];
            Object[] newEntries;
            // Removing the only pair resets the array to null rather than a zero-length array.
            if (entries.length == 2) {
                entries = null;
                return result;
            }
            else
                newEntries = new Object[entries.length - 2];
            // Copies the slots before the pair and shifts the rest left by two; for example,
            // removing b (index 2) from {a,1,b,2,c,3} leaves {a,1,c,3}.
            System.arraycopy(entries, 0, newEntries, 0, index);
            System.arraycopy(entries, index + 2, newEntries, index, entries.length - index - 2);
            entries = newEntries;
            return result;
        }
    }

    @Override
    public int size() {
        if (entries == null)
            return 0;
        else
            return entries.length >> 1;
    }

    @Override
    public Collection values() {
        if (this.isEmpty())
            return Collections.EMPTY_SET;
        
        // Shifting by 1 halves the length to give the capacity, and stepping by 1 << 1 = 2 from
        // index 1 visits each value slot.
        final int MULTIPLIER = 1;
        List result = new ArrayList(entries.length >> MULTIPLIER); 
        for (int i = 1; i < entries.length; i += 1 << MULTIPLIER) {
            result.add(entries[i]);
        }
        
        return Collections.unmodifiableList(result);
    }

    
    
    
    /**
     * Holds only the key's index and reads the map's current array at that index on each call, so
     * setValue writes through to the map.
     */
    private class ArrayMapEntry implements Map.Entry {

        private final int index;

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ArrayMapEntry)) return false;
            ArrayMapEntry e = (ArrayMapEntry)o;
            return this.getKey().equals(e.getKey()) && this.getValue().equals(e.getValue());
        }

        @Override
        public Object getKey() {
            return entries[index];
        }

        @Override
        public Object getValue() {
            return entries[index + 1];
        }

        /**
         * Hashes by key alone, which is consistent with equals because equal entries have equal
         * keys.
         */
        @Override
        public int hashCode() {
            return entries[index].hashCode();
        }

        @Override
        public Object setValue(Object value) {
            if (value == null)
                throw new NullPointerException("Key or value must not be null.");
            Object result = this.getValue();
            entries[index + 1] = value;
            return result;
        }

        ArrayMapEntry(int index) {
            this.index = index;
        }
        
    }
}
