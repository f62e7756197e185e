/*
 * Provides a null-tolerant equality test and a builder for strings such as Point{x=1, y=null}.
 * ToStringHelper keeps name=value entries in the order they are added. Its toString joins them
 * with commas inside braces, after the object's simple class name.
 */
package gms.auth;

import java.util.ArrayList;

import com.google.android.gms.common.internal.Preconditions;

public final class Objects {
    public static boolean equal(Object a, Object b) {
        // True when both are null or the same reference; otherwise a's equals decides, and a null
        // a with a non-null b gives false.
        return a == b || (a != null && a.equals(b));
    }

    public static final class ToStringHelper {
        private final Object object;
        private final ArrayList<String> valuePairs;

        ToStringHelper(Object object) {
            // A null object is rejected here, because toString later calls getClass on it.
            Preconditions.checkNotNull(object);
            this.object = object;
            this.valuePairs = new ArrayList<>();
        }

        @Override
        public final String toString() {
            // 100 is only the starting capacity; the builder grows for longer output.
            StringBuilder sb = new StringBuilder(100);
            sb.append(this.object.getClass().getSimpleName());
            sb.append('{');
            int size = this.valuePairs.size();
            for (int i = 0; i < size; i++) {
                sb.append(this.valuePairs.get(i));
                // No separator follows the last entry; for example, entries x=1 and y=2 give
                // Point{x=1, y=2}, and no entries give Point{}.
                if (i < size - 1) {
                    sb.append(", ");
                }
            }
            sb.append('}');
            return sb.toString();
        }

        /**
         * A null value is shown as "null".
         */
        public final void add(String name, Object value) {
            this.valuePairs.add(name + "=" + value);
        }
    }

    public static ToStringHelper toStringHelper(Object object) {
        return new ToStringHelper(object);
    }
}
