package gms.auth;

import java.util.ArrayList;

import com.google.android.gms.common.internal.Preconditions;

public final class Objects {
    /**
     * True when both are null or the same reference; otherwise the result is a.equals(b).
     */
    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    public static final class ToStringHelper {
        private final Object object;
        private final ArrayList valuePairs;

        ToStringHelper(Object object) {
            Preconditions.checkNotNull(object);
            this.object = object;
            this.valuePairs = new ArrayList();
        }

        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder(100);
            sb.append(this.object.getClass().getSimpleName());
            sb.append('{');
            int size = this.valuePairs.size();
            for (int i = 0; i < size; i++) {
                sb.append((String) this.valuePairs.get(i));
                if (i < size - 1) {
                    sb.append(", ");
                }
            }
            sb.append('}');
            return sb.toString();
        }

        /**
         * A null value is shown as "null" by String.valueOf. The builder is sized exactly to
         * "name=value".
         */
        public final void add(String name, Object value) {
            ArrayList arrayList = this.valuePairs;
            String valueOf = String.valueOf(value);
            StringBuilder sb = new StringBuilder(name.length() + 1 + valueOf.length());
            sb.append(name);
            sb.append("=");
            sb.append(valueOf);
            arrayList.add(sb.toString());
        }
    }

    public static ToStringHelper toStringHelper(Object object) {
        return new ToStringHelper(object);
    }
}
