package file.transfer;

import android.util.Log;

public final class SegmentWindow {

	/**
	 * Sequence ids are split into segments of 32768. A slot index is the id minus segmentBase *
	 * 32768.
	 */
	private int segmentBase;
	private int head;
	private int tail;
	private int cursor;
	private int remaining;
	private int capacity;

	/**
	 * Unreceived slots form a doubly linked list from head to tail. -1 marks no previous slot and
	 * -2 marks no next slot.
	 */
	private Slot[] slots;

	private final class Slot {
		public int next = 0;
		public int prev = 0;
		public boolean received = false;

		public Slot() {
		}
	}

	public SegmentWindow(int start, int initialCapacity) {
		this.slots = new Slot[initialCapacity];

		for (int i = 0; i < slots.length; i++) {
			slots[i] = new Slot();
		}

		// The first argument is the segment base and the second the number of slots in use.
		this.reset(start, initialCapacity);
	}

	/**
	 * start is the number of slots in use, counted from index 0. It must not exceed slots.length.
	 */
	private synchronized void reset(int segmentBase, int start) {

		// Offset the start
		this.segmentBase = segmentBase;

		this.head = 0;
		this.tail = start - 1;
		this.cursor = 0;
		this.remaining = start;
		this.capacity = start;

		if (start == 1) {
			// A single slot is both head and tail.
			slots[0].prev = -1;
			slots[0].next = -2;
			slots[0].received = false;
		} else {
			// Initialize all slots.
			for (int i = 0; i < start; i++) {
				Slot s = this.slots[i];
				s.received = false;
				if (i == head) {
					s.prev = -1;
					s.next = i + 1;
				} else if (i == tail) {
					s.prev = i - 1;
					s.next = -2;
				} else {
					s.prev = i - 1;
					s.next = i + 1;
				}
			}
		}
	}

	// Advance the cursor
	public synchronized int advance() {

		// At the tail this returns -2, which is not a valid slot index.
		this.cursor = this.slots[this.cursor].next;

		return this.cursor;
	}

	// Mark a specific sequence number
	public synchronized void markReceived(int sequenceId) {

		if (sequenceId / 32768 < this.segmentBase) {
			Log.d("Jdoe", "SequenceId from old segment so returning. The id :" + sequenceId);
			return;
		}

		// Index of the sequence id within the current segment
		int index = sequenceId - (this.segmentBase * 32768);

		if (index < 0 || index >= this.capacity) {
			Log.d("Jdoe", "SequenceId outside the current segment so returning. The id :" + sequenceId);
			return;
		}

		// A repeated id was taken off the list already.
		if (this.slots[index].received) {
			return;
		}

		this.remaining--;

		Slot s = this.slots[index];
		s.received = true;

		if (index == this.head && index == this.tail) {

			// Don't do anything

		} else if (index == this.head) {

			// Take it off the top
			this.head = s.next;
			// head moves to the next unreceived slot.
			this.slots[this.head].prev = -1;

		} else if (index == this.tail) {

			// Take it off the bottom
			this.tail = s.prev;
			this.slots[this.tail].next = -2;

		} else if (index <= this.head && index >= tail) {

			// Don't do anything

		} else {

			// Take it out of the middle
			this.slots[s.next].prev = s.prev;
			this.slots[s.prev].next = s.next;

		}

	}

	public synchronized boolean isReceived(int sequenceId) {

		int index;

		// If the sequenceId is less than segment base then the packet has be
		// received
		if (sequenceId / 32768 < this.segmentBase) {
			Log.d("Jdoe", "SequenceId from old segment so returning. The id :" + sequenceId);
			// Ids from earlier segments count as received.
			return true;
		}

		index = sequenceId - (this.segmentBase * 32768);

		if (index < 0 || index >= this.capacity) {

			Log.d("Jdoe", "This sequenceId should not yet been received :| ");

			// Ids outside the current segment are also reported as received.
			return true;
		}

		Slot s = this.slots[index];

		return s.received;
	}

	public synchronized void resize(int segmentBase, int newCapacity) {
		// Slots are reused, so the window can shrink or reset but never grow past the
		// constructor's capacity.
		if (newCapacity > slots.length) {
			throw new ArrayIndexOutOfBoundsException(
					"The new size must be less or equal to the initialized one");
		} else {
			this.reset(segmentBase, newCapacity);
		}
	}

	public synchronized void rewind() {
		// Restarts the cursor at the first slot not yet received.
		this.cursor = this.head;
	}

	public synchronized int getHead() {
		return this.head;
	}

	public synchronized int getRemaining() {
		return remaining;
	}

}
