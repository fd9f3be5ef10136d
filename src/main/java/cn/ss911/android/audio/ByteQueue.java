/*
 * Fixed-size circular byte buffer. add writes at end and read copies from start; each splits its
 * copy in two when it wraps past the array's end, while len tracks the bytes stored.
 */
package cn.ss911.android.audio;

public class ByteQueue {
    private int start = 0, end = 0, len = 0, capacity = 0;
    private String TAG = "HYREC";
    private byte buffer[];

    ByteQueue(int size) {
        capacity = size;
        buffer = new byte[size];
    }

    void reset() {
        start = end = len = 0;
    }

    void add(byte data[], int size) {
        int canWrite = Math.min(size, capacity - end);
        System.arraycopy(data, 0, buffer, end, canWrite);
        if (canWrite < size) {
            // reach end
            System.arraycopy(data, canWrite, buffer, 0, size - canWrite);
        }
        // Example with capacity 10 and end 8: adding 4 bytes writes 2 at indices 8 to 9 and 2 at
        // indices 0 to 1, then end becomes (8+4)%10 = 2.
        end = (end + size) % capacity;
        len += size;
    }

    int read(byte bt[], int size) {
        int canRead = Math.min(size, len);
        if (canRead > 0) {
            int fast = Math.min(canRead, (capacity - start));
            System.arraycopy(buffer, start, bt, 0, fast);
            if (fast < canRead)
                System.arraycopy(buffer, 0, bt, fast, canRead - fast);
            start = (start + canRead) % capacity;
            len -= canRead;
        }
        return canRead;
    }
}
