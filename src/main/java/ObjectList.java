/**
 * Growable array of non-null objects: add doubles the backing array when it is full, removeAt
 * shifts later items left, and clear starts over with a new 10-slot array.
 */
public final class ObjectList {

    private Object[] items = new Object[10];
    private int size;

    public ObjectList() {
        this(10);
    }

    /**
     * infoSize is not read; the backing array always starts with 10 slots.
     */
    private ObjectList(int infoSize) {
    }

    public final void add(Object obj) {
        // Null objects are dropped silently, so size counts only non-null items.
        if (obj == null) {
            return;
        }
        int newSize = this.size + 1;
        // Adding an 11th item to a full 10-slot array copies the items into 20 slots; the size + 1
        // check covers an array too small to double past it.
        if (newSize > this.items.length) {
            Object[] tempItem = items;
            newSize = this.items.length << 1;
            if (newSize < (this.size + 1)) {
                newSize = (this.size + 1);
            }
            items = new Object[newSize];
            System.arraycopy(tempItem, 0, items, 0, this.size);
        }
        items[size++] = obj;
    }

    public final void removeAt(int index) {
        if (index < 0 || index > size) {
            throw new ArrayIndexOutOfBoundsException(index + " index <> "
                    + size);
        }
        // Removing index 2 of 5 moves items 3 and 4 down to slots 2 and 3, and the now-stale slot
        // 4 is then nulled.
        System.arraycopy(items, index + 1, items, index, size - 1 - index);
        items[--size] = null;
    }

    public final void clear() {
        for (int i = 0; i < items.length; i++) {
            items[i] = null;
        }
        items = new Object[10];
        // Requests a collection after every reference has been dropped.
        System.gc();
        size = 0;
    }

    public final Object get(int index) {
        if (index < 0 || index > size) {
            return null;
        }
        return items[index];
    }

    public final int size() {
        return size;
    }

}
