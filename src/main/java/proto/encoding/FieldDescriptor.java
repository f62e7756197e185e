/*
 * Names a field and carries the annotations attached to it, keyed by annotation type, so encoders
 * can look them up. Instances come from create, with no annotations, or from a Builder that
 * collects annotations and freezes a copy on build. Equality and hashing use both the name and the
 * annotation map.
 */
package proto.encoding;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Describes a field by its name and its annotations. */
public final class FieldDescriptor {
  private final String name;
  private final Map<Class<?>, Object> properties;

  private FieldDescriptor(String name, Map<Class<?>, Object> properties) {
    this.name = name;
    this.properties = properties;
  }

  /** Returns a builder for a FieldDescriptor with the given name. */
  public static Builder builder(String name) {
    return new Builder(name);
  }

  /** Returns a FieldDescriptor with the given name, and no extra properties. */
  public static FieldDescriptor create(String name) {
    return new FieldDescriptor(name, Collections.emptyMap());
  }

  public String getName() {
    return name;
  }

  @SuppressWarnings("unchecked")
  public <T extends Annotation> T getAnnotation(Class<T> annotationType) {
    // Returns null when no annotation of that type was added; the cast holds because addAnnotation
    // keys each annotation by its own annotationType.
    return (T) properties.get(annotationType);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof FieldDescriptor)) {
      return false;
    }
    FieldDescriptor that = (FieldDescriptor) o;
    return name.equals(that.name) && properties.equals(that.properties);
  }

  @Override
  public int hashCode() {
    return 31 * name.hashCode() + properties.hashCode();
  }

  @Override
  public String toString() {
    return "FieldDescriptor{" + "name=" + name + ", properties=" + properties.values() + "}";
  }

  /** For building FieldDescriptor instances. */
  public static final class Builder {
    private final String name;
    private HashMap annotations = null;

    Builder(String name) {
      this.name = name;
    }

    public FieldDescriptor build() {
      // Because the map is copied, later addAnnotation calls do not change a descriptor that was
      // already built.
      return new FieldDescriptor(
          name,
          annotations == null
              ? Collections.emptyMap()
              : Collections.unmodifiableMap(new HashMap<>(annotations)));
    }

    public void addAnnotation(Annotation annotation) {
      if (annotations == null) {
        annotations = new HashMap();
      }
      // A second annotation of the same type replaces the first.
      annotations.put(annotation.annotationType(), annotation);
    }
  }
}
