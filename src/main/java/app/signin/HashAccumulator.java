/*
 * Folds values into a hash starting from 1 as hash*31 plus each value's hash, with null as 0 and
 * true as 1, so null then true gives 962.
 */
package app.signin;

public final class HashAccumulator {
    private int hash = 1;

    public final void accumulate(Object value) {
        this.hash = this.hash * 31 + (value == null ? 0 : value.hashCode());
    }

    public final int getHash() {
        return this.hash;
    }

    public final void accumulateBoolean(boolean value) {
        this.hash = this.hash * 31 + (value ? 1 : 0);
    }
}
