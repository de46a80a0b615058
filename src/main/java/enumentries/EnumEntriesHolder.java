/*
 * Serializes an enum's entries list as just its enum class. On deserialization, readResolve
 * rebuilds an EnumEntriesList from that class's current constants.
 */
package enumentries;

import java.io.Serializable;

public final class EnumEntriesHolder<E extends Enum<E>> implements Serializable {
    private static final long serialVersionUID = 0L;
    private final Class<E> c;

    public EnumEntriesHolder(E[] entries) {
        Class componentType = entries.getClass().getComponentType();
        c = componentType;
    }

    private final Object readResolve() {
        Enum[] enumConstants = (Enum[]) c.getEnumConstants();
        return new EnumEntriesList(enumConstants);
    }
}
