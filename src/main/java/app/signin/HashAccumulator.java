package app.signin;

/**
 * Rolling hash seeded with 1 using the factor-31 scheme; call order changes the result.
 */
public final class HashAccumulator {
    private int hash = 1;

    public final void accumulate(Object paramObject) {
        // A null argument adds 0, so accumulate(null) on a fresh instance gives 1 * 31 + 0 = 31.
        this.hash = this.hash * 31 + (paramObject == null ? 0 : paramObject.hashCode());
    }

    public final int getHash() {
        return this.hash;
    }

    public final void accumulateBoolean(boolean paramBoolean) {
        // true adds 1 and false adds 0, so the order of the booleans matters.
        this.hash = this.hash * 31 + (paramBoolean ? 1 : 0);
    }
}
